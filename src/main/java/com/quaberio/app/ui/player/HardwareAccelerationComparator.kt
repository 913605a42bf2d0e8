/*
 * Orders codec infos by their hardware-accelerated flag, so ascending order puts software codecs
 * (false) before hardware ones (true).
 */
package com.quaberio.app.ui.player

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

import java.util.Comparator

class HardwareAccelerationComparator : Comparator<MediaCodecInfo> {
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int = compareValues(a.hardwareAccelerated, b.hardwareAccelerated)
}
