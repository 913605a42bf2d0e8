package com.quaberio.app.local

import android.content.Context

/** Watch list: item URI → time it was added, kept in SharedPreferences. */
class WatchListStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("clones_local_watchlist", Context.MODE_PRIVATE)
    /**
     * Skips entries whose value isn't a Long.
     */
    fun all(): Map<String, Long> = prefs.all.mapNotNull { (k, v) -> (v as? Long)?.let { k to it } }.toMap()
    /**
     * Re-adding an item overwrites its earlier timestamp.
     */
    fun add(uri: String, now: Long = System.currentTimeMillis()) { prefs.edit().putLong(uri, now).apply() }
    fun remove(uri: String) { prefs.edit().remove(uri).apply() }
}
