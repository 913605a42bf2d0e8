package com.quaberio.app.ui.local

/** Parts of the period the player is on; [known] tells whether they are available. */
data class PlaybackMedia(
    val known: Boolean,
    val scheme: String?,
    val path: String?,
    val durationUs: Long,
    val periodUid: Any?,
)
