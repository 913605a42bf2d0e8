package com.quaberio.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

/**
 * Hands a stream or file off to another player app (see data.ExternalApp) with ACTION_VIEW.
 * A null package opens the system chooser instead.
 */
object ExternalPlayer {

    /** True when [pkg] is installed and visible to this app (the manifest's queries name it). */
    fun isInstalled(ctx: Context, pkg: String): Boolean =
        try {
            ctx.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /**
     * Opens [url] as [mime] in [pkg], or in the app the user picks from the chooser when [pkg] is
     * null, with [title] as the title extra the players read. Returns false when nothing was
     * launched (the package is not installed or the start failed), so the caller can fall back to
     * the built-in player.
     */
    fun launch(ctx: Context, pkg: String?, url: String, title: String, mime: String = "video/*"): Boolean {
        if (pkg != null && !isInstalled(ctx, pkg)) return false
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(url), mime)
            putExtra("title", title)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (pkg != null) setPackage(pkg)
        }
        val intent = if (pkg == null) Intent.createChooser(view, title) else view
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            ctx.startActivity(intent)
            true
        } catch (e: RuntimeException) {
            Log.w("Clones", "external player ${pkg ?: "chooser"} not launched", e)
            false
        }
    }
}
