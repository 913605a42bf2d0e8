/*
 * Supplies the player's audio sink and video renderer list, with FlingPacedVideoRenderer always
 * first and, unless extensions are off, whichever of the VP9, AV1 and FFmpeg extension renderers
 * exist on the classpath after it. Extension renderers are built by reflection with the same
 * joining time, handler, listener and dropped-frame count as the first one; a missing class is
 * skipped, while any other construction failure aborts with an IllegalStateException.
 */
package com.quaberio.app.ui.player

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.quaberio.app.data.SurroundMode

/**
 * Places the hardware-decoder video renderer ahead of the VP9/AV1/FFmpeg software
 * renderers, so a capable hardware decoder is chosen first and the software
 * renderers stay reachable as fallback. Decoder fallback is enabled.
 */
@OptIn(UnstableApi::class)
internal class HardwareFirstRenderersFactory(
    context: Context,
    private val surroundMode: SurroundMode = SurroundMode.AUTO,
) : DefaultRenderersFactory(context) {
    /**
     * Set during construction, so renderers built by this factory afterwards are created with
     * decoder fallback on.
     */
    init {
        setEnableDecoderFallback(true)
    }

    /**
     * Delegates to buildIptvAudioSink with the chosen surround mode and the float-output flag;
     * enableAudioTrackPlaybackParams is not passed on.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink? = buildIptvAudioSink(context, surroundMode, enableFloatOutput)

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // PREFER is treated like ON: extensions are only ever added after the hardware renderer.
        val mode = if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) EXTENSION_RENDERER_MODE_ON else extensionRendererMode

        // Being added before any extension puts it ahead of them in every mode.
        out.add(
            FlingPacedVideoRenderer(
                context,
                codecAdapterFactory,
                mediaCodecSelector,
                allowedVideoJoiningTimeMs,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
            ),
        )

        // With OFF only the hardware-decoder renderer is returned; ON and PREFER both go on to
        // append the extensions.
        if (mode == EXTENSION_RENDERER_MODE_OFF) return
        // VP9, AV1, then FFmpeg last. Loaded via reflection so the extension
        // artifacts stay optional.
        addVideoExtension(out, "androidx.media3.decoder.vp9.LibvpxVideoRenderer", "VP9", allowedVideoJoiningTimeMs, eventHandler, eventListener)
        addVideoExtension(out, "androidx.media3.decoder.av1.Libgav1VideoRenderer", "AV1", allowedVideoJoiningTimeMs, eventHandler, eventListener)
        addVideoExtension(
            out,
            "androidx.media3.decoder.ffmpeg.ExperimentalFfmpegVideoRenderer",
            "FFmpeg",
            allowedVideoJoiningTimeMs,
            eventHandler,
            eventListener,
        )
    }

    private fun addVideoExtension(
        out: ArrayList<Renderer>,
        className: String,
        label: String,
        allowedVideoJoiningTimeMs: Long,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
    ) {
        try {
            // Requires a (long, Handler, VideoRendererEventListener, int) constructor; a class
            // lacking it throws NoSuchMethodException, which is not a ClassNotFoundException and
            // so ends in the IllegalStateException below.
            val constructor = Class
                .forName(className)
                .getConstructor(
                    Long::class.javaPrimitiveType,
                    Handler::class.java,
                    VideoRendererEventListener::class.java,
                    Int::class.javaPrimitiveType,
                )
            // Arguments follow the looked-up signature in order, and the new instance is cast to
            // Renderer before being appended.
            out.add(constructor.newInstance(allowedVideoJoiningTimeMs, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY) as Renderer)
        } catch (_: ClassNotFoundException) {
            // Extension not in this build; skip it.
        } catch (e: Exception) {
            // Propagate real instantiation errors.
            throw IllegalStateException("Error instantiating $label extension", e)
        }
    }
}
