package com.quaberio.app.local

/** One Continue Watching card. [show] is set for a series (grouped by show); null = a single item. */
data class ContinueEntry(val item: LocalItem, val resume: Resume?, val show: String?, val season: Int?, val touchedMs: Long) {
    /** Stable key for hiding; for a series it is per show, not per episode. */
    val key: String get() = show?.let { "show:$it" } ?: item.uri
    /**
     * Only show decides this; season may be null even for a series.
     */
    val isSeries get() = show != null
}
