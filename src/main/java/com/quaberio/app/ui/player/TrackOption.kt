package com.quaberio.app.ui.player

import androidx.media3.common.Tracks

/**
 * group may be null. language defaults to null and ordinal to 0.
 */
data class TrackOption(
    val group: Tracks.Group?,
    val index: Int,
    val label: String,
    val selected: Boolean,
    val language: String? = null,
    val ordinal: Int = 0,
)
