package com.quaberio.app.local

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.io.File

internal object StorageAccess {

    /**
     * On R and later only All files access counts; below R the read permission is enough.
     */
    fun hasAllFilesAccess(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_EXTERNAL_STORAGE,
        ) == PackageManager.PERMISSION_GRANTED

    /** True when the OS prompt path is the vanilla runtime permission. */
    fun usesRuntimeRead(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.R

    /** This app's "All files access" page first, then the generic list,
     *  then this app's details page.
     */
    fun settingsIntents(packageName: String): List<Intent> {
        val pkg = Uri.parse("package:$packageName")
        return listOf(
            Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", pkg),
            Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"),
            Intent("android.settings.APPLICATION_DETAILS_SETTINGS", pkg),
        ).map { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    }

    fun openSettings(context: Context) {
        // Below R there is no settings page to open; the runtime permission prompt is used
        // instead.
        if (usesRuntimeRead()) return
        val targets = settingsIntents(context.packageName)
        // The first intent that starts wins. Missing or refused activities fall through to the
        // next, and the toast shows only when all fail.
        for (intent in targets) {
            try { context.startActivity(intent); return }
            catch (_: ActivityNotFoundException) {} catch (_: SecurityException) {}
        }
        Toast.makeText(
            context,
            "Open Settings, Apps, Clones, Permissions, Additional permissions, and turn Storage on.",
            Toast.LENGTH_LONG,
        ).show()
    }

    /** Device-side scan roots: primary storage plus removable/OTG volumes. */
    fun roots(context: Context): List<StorageRoot> {
        val out = linkedMapOf<String, StorageRoot>()
        fun add(dir: File?, label: String) {
            // Skip null dirs and anything keepStorageRoot rejects given its path and readability.
            if (dir == null || !keepStorageRoot(dir.absolutePath, dir.isDirectory && dir.canRead())) return
            // Collapse aliases of the same directory by canonical path,
            // keeping the label of the first one added.
            val key = runCatching { dir.canonicalPath }.getOrDefault(dir.absolutePath)
            out.putIfAbsent(key, StorageRoot(dir, label.ifBlank { dir.name }))
        }
        // Added first so its label wins when a volume below resolves to the same canonical path.
        add(Environment.getExternalStorageDirectory(), "Internal storage")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.getSystemService(StorageManager::class.java)
                ?.storageVolumes?.forEach { volume ->
                    val dir = volume.directory ?: return@forEach
                    val label = if (volume.isPrimary) "Internal storage"
                    else volume.getDescription(context)?.takeIf { it.isNotBlank() } ?: "USB ${dir.name}"
                    add(dir, label)
                }
        }
        // Also scan /storage directly for mounts StorageManager did not report;
        // canonical-path dedupe drops entries already added under another path.
        File("/storage").listFiles()?.forEach { child ->
            if (child.name.equals("emulated", ignoreCase = true) ||
                child.name.equals("self", ignoreCase = true)) return@forEach
            add(child, "USB ${child.name}")
        }
        // Insertion order is kept: internal storage first.
        return out.values.toList()
    }

    fun childFolders(dir: File): List<File> {
        val listed = dir.listFiles()?.toList()
            ?: dir.list()?.map { File(dir, it) }      // fallback when listFiles() returns null
            ?: return emptyList()
        // Sorted by name, ignoring case.
        return listed.filter { isWalkableDir(it) }
            .sortedBy { it.name.lowercase() }
    }
}

/**
 * Whether a storage directory may be offered as a browsable root.
 * Returns false when [readable] is false.
 */
internal fun keepStorageRoot(path: String, readable: Boolean): Boolean {
    if (!readable) return false
    // Trimming trailing slashes lets "/storage/" match the literal checks below; "/" collapses to
    // empty.
    val p = path.trimEnd('/')
    if (p.isEmpty() || p == "/") return false
    // /storage itself and raw mount roots are not user-facing import targets.
    if (p == "/storage" || p == "/mnt" || p == "/mnt/media_rw") return false
    val leaf = p.substringAfterLast('/')
    // "self" and "emulated" are not navigable storage.
    if (leaf.equals("self", ignoreCase = true) || leaf.equals("emulated", ignoreCase = true)) return false
    return true
}

/**
 * Parent path for a "go up" step, or null if there is nowhere meaningful to climb.
 * The storage roots accepted by [keepStorageRoot] are the ceiling.
 */
internal fun storageBrowseParent(path: String): String? {
    val current = path.trim().trimEnd('/')
    if (current.isEmpty()) return null
    // No "self"/"emulated" special-casing here: the parent itself is checked by keepStorageRoot.
    val parent = current.substringBeforeLast('/', "")
    if (!keepStorageRoot(parent, true)) return null
    return parent
}
