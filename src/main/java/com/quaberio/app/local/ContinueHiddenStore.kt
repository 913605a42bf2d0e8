/*
 * Persists hidden Continue Watching keys with their hide time in private SharedPreferences.
 */
package com.quaberio.app.local

import android.content.Context
import android.content.SharedPreferences

/** Titles hidden from Continue Watching. key → hiddenAtMs. */
class ContinueHiddenStore(ctx: Context) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("clones_local_continue_hidden", Context.MODE_PRIVATE)
    /**
     * Entries whose stored value is not a Long are left out of the map.
     */
    fun all(): Map<String, Long> = prefs.all.mapNotNull { (k, v) -> (v as? Long)?.let { k to it } }.toMap()
    /**
     * Hiding a key again overwrites its time, and apply() writes asynchronously.
     */
    fun hide(key: String, now: Long = System.currentTimeMillis()) { prefs.edit().putLong(key, now).apply() }
}
