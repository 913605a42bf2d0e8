/*
 * Scales each PCM sample by the current VolumeBoost.gain and clamps it to the format's range, for
 * 16-bit integer and float PCM only; onConfigure records the input encoding that queueInput then
 * branches on.
 */
package com.quaberio.app.ui.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import com.quaberio.app.data.VolumeBoost
import java.nio.ByteBuffer

/** Software volume-boost pass-through; gain read live so changes apply without reopening the stream. */
@UnstableApi
internal class GainAudioProcessor : BaseAudioProcessor() {
    private var encoding = C.ENCODING_PCM_16BIT

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        encoding = inputAudioFormat.encoding
        // Any other encoding yields NOT_SET, which leaves this processor inactive so that audio
        // bypasses it.
        return if (encoding == C.ENCODING_PCM_16BIT || encoding == C.ENCODING_PCM_FLOAT) {
            inputAudioFormat
        } else {
            AudioProcessor.AudioFormat.NOT_SET
        }
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val size = inputBuffer.remaining()
        if (size <= 0) return
        val output = replaceOutputBuffer(size)
        val g = VolumeBoost.gain
        // Unity gain copies bytes unchanged; otherwise a 16-bit sample of 20000 at gain 2 gives
        // 40000, which is clamped to 32767.
        if (g == 1f) {
            output.put(inputBuffer)
        } else if (encoding == C.ENCODING_PCM_FLOAT) {
            while (inputBuffer.remaining() >= 4) output.putFloat((inputBuffer.float * g).coerceIn(-1f, 1f))
        } else {
            while (inputBuffer.remaining() >= 2) {
                val amplified = (inputBuffer.short * g).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                output.putShort(amplified.toShort())
            }
        }
        output.flip()
    }
}
