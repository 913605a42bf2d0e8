package com.quaberio.app.ui.player

import com.quaberio.app.data.VideoQuality

/**
 * The quality a stream plays with: the [base] quality plus optional
 * [maxHeight] / [maxBitrate] caps (unbounded by default).
 */
internal data class EffectiveQuality(
    val base: VideoQuality,
    val maxHeight: Int = Int.MAX_VALUE,
    val maxBitrate: Int = Int.MAX_VALUE,
)
