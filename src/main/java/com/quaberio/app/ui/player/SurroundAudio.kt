package com.quaberio.app.ui.player

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider
import com.quaberio.app.data.SurroundMode

// Passthrough buffer durations. MEDIA3_DEFAULT_PASSTHROUGH_BUFFER_US is Media3's own
// default; buildIptvAudioSink only installs a custom provider when the mode needs a
// different size.
const val MEDIA3_DEFAULT_PASSTHROUGH_BUFFER_US = 250_000
/**
 * 2_000_000 µs is 2 s, eight times Media3's 250 ms default. Only STABLE mode uses it.
 */
const val PASSTHROUGH_BUFFER_US = 2_000_000

// Encodings offered for passthrough when the device supports them (Media3 C.ENCODING_* values).
val PASSTHROUGH_ENCODINGS = intArrayOf(
    C.ENCODING_AC3, C.ENCODING_E_AC3, C.ENCODING_E_AC3_JOC, C.ENCODING_AC4,
    C.ENCODING_DTS, C.ENCODING_DTS_HD, C.ENCODING_DTS_UHD_P2, C.ENCODING_DOLBY_TRUEHD,
    C.ENCODING_AAC_LC, C.ENCODING_AAC_HE_V1, C.ENCODING_AAC_HE_V2, C.ENCODING_AAC_XHE,
    C.ENCODING_AAC_ELD, C.ENCODING_AAC_ER_BSAC, C.ENCODING_OPUS, C.ENCODING_MP3,
)

// E-AC-3 and E-AC-3 JOC are not passed through in STABLE mode.
val STABLE_DROPPED_ENCODINGS = intArrayOf(
    C.ENCODING_E_AC3,
    C.ENCODING_E_AC3_JOC,
)

// MIME types matching STABLE_DROPPED_ENCODINGS.
internal val STABLE_DROPPED_MIMES = setOf(MimeTypes.AUDIO_E_AC3, MimeTypes.AUDIO_E_AC3_JOC)

/**
 * Only STABLE differs from the default, so every other mode keeps Media3's own buffer provider.
 */
fun passthroughBufferUs(mode: SurroundMode): Int =
    if (mode == SurroundMode.STABLE) PASSTHROUGH_BUFFER_US
    else MEDIA3_DEFAULT_PASSTHROUGH_BUFFER_US

fun movieAudioAttributes(): AudioAttributes = AudioAttributes.Builder()
    .setUsage(C.USAGE_MEDIA)
    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
    .build()

// Live TV keeps playing when audio becomes noisy; everything else handles it.
fun handleAudioBecomingNoisy(isTelevision: Boolean, live: Boolean): Boolean = !(isTelevision && live)

// Only a pause for the "audio becoming noisy" play-when-ready change reason qualifies.
fun resumeLiveAfterNoisyPause(isTelevision: Boolean, live: Boolean, reason: Int): Boolean = isTelevision && live && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY

// Passthrough encodings the device supports, minus those dropped for the mode.
fun keptPassthroughEncodings(deviceSupports: (Int) -> Boolean, mode: SurroundMode): IntArray {
    // Outside STABLE this set is empty, so every supported encoding is kept.
    val dropped = if (mode == SurroundMode.STABLE) STABLE_DROPPED_ENCODINGS.toSet() else emptySet()
    // Keeps the PASSTHROUGH_ENCODINGS order. The result is empty if the device supports none of
    // them.
    return PASSTHROUGH_ENCODINGS.filter { deviceSupports(it) && it !in dropped }.toIntArray()
}

// STABLE prefers plain AC-3 audio tracks.
fun preferredAudioMimes(mode: SurroundMode): List<String> =
    if (mode == SurroundMode.STABLE) listOf(MimeTypes.AUDIO_AC3) else emptyList()

// Offload is never used in STABLE mode.
fun audioOffloadEnabled(requested: Boolean, mode: SurroundMode): Boolean =
    requested && mode != SurroundMode.STABLE

// Shared live/movie audio sink: gain processor, optional custom passthrough buffer,
// wrapped in the passthrough format gate and the A/V sync sink.
fun buildIptvAudioSink(
    context: Context,
    surroundMode: SurroundMode,
    enableFloatOutput: Boolean,
): AudioSink {
    // GainAudioProcessor is the only custom processor in the chain.
    val builder = DefaultAudioSink.Builder(context)
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioTrackPlaybackParams(false)
        .setAudioProcessors(arrayOf<AudioProcessor>(GainAudioProcessor()))
    // Only override the buffer size provider when the duration differs from Media3's default.
    if (passthroughBufferUs(surroundMode) != MEDIA3_DEFAULT_PASSTHROUGH_BUFFER_US) {
        // Only the passthrough duration changes here. Other buffer sizing stays at the provider's
        // builder defaults.
        builder.setAudioTrackBufferSizeProvider(
            DefaultAudioTrackBufferSizeProvider.Builder()
                .setPassthroughBufferDurationUs(passthroughBufferUs(surroundMode))
                .build(),
        )
    }
    // The gate wraps the Media3 sink directly, and AvSyncAudioSink wraps the gate.
    return AvSyncAudioSink(PassthroughFormatGate(builder.build(), surroundMode))
}
