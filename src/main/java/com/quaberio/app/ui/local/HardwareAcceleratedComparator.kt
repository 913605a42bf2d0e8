package com.quaberio.app.ui.local

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import java.util.Comparator

// Orders decoder candidates by their hardwareAccelerated flag (software decoders first).
internal class HardwareAcceleratedComparator : Comparator<MediaCodecInfo> {
    /**
     * false sorts before true. sortedWith is stable, so decoders sharing a flag keep the order
     * from getDecoderInfos.
     */
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int =
        compareValues(a.hardwareAccelerated, b.hardwareAccelerated)
}
