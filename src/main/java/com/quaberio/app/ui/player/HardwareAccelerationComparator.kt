package com.quaberio.app.ui.player

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

import java.util.Comparator

import kotlin.comparisons.compareValues

class HardwareAccelerationComparator<T> : Comparator<T> {
    /**
     * False sorts before true, so hardware-accelerated codecs come last.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as MediaCodecInfo).hardwareAccelerated, (b as MediaCodecInfo).hardwareAccelerated)
}
