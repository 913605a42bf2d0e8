package com.quaberio.app.ui.player

import androidx.media3.common.Format
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

import com.quaberio.app.data.SurroundMode

/**
 * Audio sink wrapper that, in Stable surround mode, refuses the formats in
 * [STABLE_DROPPED_MIMES] so they are not passed through; see [blocksPassthrough].
 */
class PassthroughFormatGate(
    sink: AudioSink,
    private val mode: SurroundMode,
) : ForwardingAudioSink(sink) {

    /**
     * Only Stable mode blocks. Other modes, and mime types outside the set, defer to the wrapped
     * sink.
     */
    private fun blocksPassthrough(format: Format): Boolean =
        mode == SurroundMode.STABLE && format.sampleMimeType in STABLE_DROPPED_MIMES

    /**
     * Short-circuits, so the wrapped sink is never asked about a blocked format.
     */
    override fun supportsFormat(format: Format): Boolean =
        !blocksPassthrough(format) && super.supportsFormat(format)

    /**
     * Must agree with supportsFormat; a blocked format reads as unsupported for direct playback
     * and for offload alike.
     */
    override fun getFormatSupport(format: Format): Int =
        if (blocksPassthrough(format)) AudioSink.SINK_FORMAT_UNSUPPORTED else super.getFormatSupport(format)

    override fun getFormatOffloadSupport(format: Format): AudioOffloadSupport =
        if (blocksPassthrough(format)) AudioOffloadSupport.DEFAULT_UNSUPPORTED else super.getFormatOffloadSupport(format)

    // Also refuses at configure time, in case the support queries above were bypassed.
    @Throws(AudioSink.ConfigurationException::class)
    override fun configure(inputFormat: Format, specifiedBufferSize: Int, outputChannels: IntArray?) {
        if (blocksPassthrough(inputFormat)) {
            throw AudioSink.ConfigurationException(
                "Stable surround decodes Dolby Digital Plus on the device", inputFormat,
            )
        }
        super.configure(inputFormat, specifiedBufferSize, outputChannels)
    }
}
