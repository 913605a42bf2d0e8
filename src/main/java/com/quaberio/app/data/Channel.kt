package com.quaberio.app.data

/**
 * A playable channel. Domain model used throughout the app.
 *
 * Immutable data class.
 */
data class Channel(
    val id: String,
    val name: String,
    val category: String,
    val kind: ContentKind,
    /** Stream URL. */
    val url: String = "",
    val logo: String? = null,
    val description: String? = null,
    val number: Int? = null,
    val epgChannelId: String? = null,
    val xmltvId: String? = null,
    // Addition timestamp in milliseconds.
    val addedMs: Long = 0L
)
