package com.quaberio.app.local

/** Target of an open info/edit modal. */
data class InfoTarget(
    /** Local item being shown or edited. */
    val item: LocalItem? = null,
    /** Item queue for prev/next + position. */
    val queue: List<LocalItem> = emptyList(),
    /** Show group key. */
    val show: String? = null,
    /** Episodes of [show]. */
    val episodes: List<LocalItem> = emptyList(),
    /** Groups being edited. */
    val groups: List<String>? = null,
)
