package com.quaberio.app.local

/** What a library row offers the comparator. */
data class Sortable(
    val key: String,
    val title: String,
    val year: Int?,
    val addedMs: Long,
    val watched: Boolean,
)
