package com.quaberio.app.ui.player

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

/**
 * Shifts the reported audio render position by [AvSync.delayMs] so the player core
 * (clock vs media time) delivers each audio frame shifted by that delay.
 */
@UnstableApi
internal class AvSyncAudioSink(sink: AudioSink) : ForwardingAudioSink(sink) {
    /**
     * Only the reported position is shifted. Audio data and every other call pass through
     * unchanged to the wrapped sink.
     */
    override fun getCurrentPositionUs(sourceEnded: Boolean) =
        AvSync.shiftPositionUs(super.getCurrentPositionUs(sourceEnded), AvSync.delayMs)
}
