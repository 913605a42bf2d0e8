package com.quaberio.app.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * True on a TV: the UI mode is television, or the device declares the leanback feature
 * (Android TV / Google TV) or the Fire TV feature.
 */
fun Context.isTelevision(): Boolean {
    val ui = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        packageManager.hasSystemFeature("amazon.hardware.fire_tv")
}

/** Function form of [Context.isTelevision]; its own JVM name, since both take one Context. */
@JvmName("isTelevisionOf")
fun isTelevision(ctx: Context): Boolean = ctx.isTelevision()
