package com.quaberio.app.ui.player

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

/**
 * Video renderer that relaxes its frame gates while the channel browser is
 * scrolling ([PreviewScroll]).
 *
 * While busy it forces a release once 200ms have passed since the last one
 * (unless the frame is more than 50ms early), drops a frame only when it is
 * more than ~30ms late and another frame was drawn within the last 200ms,
 * and never ignores frames.
 */
@UnstableApi
internal class FlingPacedVideoRenderer(
    context: Context,
    codecAdapterFactory: MediaCodecAdapter.Factory,
    mediaCodecSelector: MediaCodecSelector,
    allowedVideoJoiningTimeMs: Long,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    maxDroppedFramesToNotify: Int,
) : MediaCodecVideoRenderer(
    context, codecAdapterFactory, mediaCodecSelector, allowedVideoJoiningTimeMs,
    enableDecoderFallback, eventHandler, eventListener, maxDroppedFramesToNotify,
) {
    /** Elapsed realtime (µs) of the last frame submitted for rendering. */
    private var lastDrawElapsedUs: Long = Long.MIN_VALUE

    /** Notified of every submitted frame. */
    internal val pictureClock = PreviewPictureClock()

    /**
     * Feeds the drop gate's last-draw time and the pictureClock. It is called before the frame
     * reaches the codec.
     */
    internal fun noteFrameDrawn(elapsedRealtimeUs: Long) {
        lastDrawElapsedUs = elapsedRealtimeUs
        pictureClock.noteSubmitted(elapsedRealtimeUs)
    }

    private fun microsSinceDraw(elapsedRealtimeUs: Long): Long = when {
        // No draw yet counts as infinitely long ago, so early frames are never dropped. This also
        // avoids subtracting from MIN_VALUE.
        lastDrawElapsedUs == Long.MIN_VALUE -> Long.MAX_VALUE
        else -> elapsedRealtimeUs - lastDrawElapsedUs
    }

    override fun shouldForceReleaseFrame(earlyUs: Long, elapsedSinceLastReleaseUs: Long): Boolean {
        if (!PreviewScroll.busy) return super.shouldForceReleaseFrame(earlyUs, elapsedSinceLastReleaseUs)
        // Example: 250ms since the last release and 40ms early forces a release. At 60ms early the
        // stock rule decides.
        return (elapsedSinceLastReleaseUs >= MIN_FRAME_INTERVAL_US && earlyUs <= 50_000) ||
            super.shouldForceReleaseFrame(earlyUs, elapsedSinceLastReleaseUs)
    }

    override fun shouldDropFrame(earlyUs: Long, elapsedRealtimeUs: Long, isLastFrame: Boolean): Boolean {
        // Sampled before the busy check, so the early value is recorded in every mode.
        PreviewScroll.noteEarlyUs(earlyUs)
        // The stream's final frame always goes through the stock gate.
        if (!PreviewScroll.busy || isLastFrame) {
            return super.shouldDropFrame(earlyUs, elapsedRealtimeUs, isLastFrame)
        }
        val sinceDraw = microsSinceDraw(elapsedRealtimeUs)
        // Once 200ms have passed without a draw, even a late frame is drawn, so the picture keeps
        // advancing during a fling.
        if (sinceDraw == Long.MAX_VALUE || sinceDraw >= MIN_FRAME_INTERVAL_US) return false
        // Only frames more than 30ms late are dropped; exactly -30_000 is kept.
        return earlyUs < LATE_FRAME_US
    }

    override fun shouldIgnoreFrame(
        earlyUs: Long,
        positionUs: Long,
        elapsedRealtimeUs: Long,
        isLastFrame: Boolean,
        treatDroppedBuffersAsSkipped: Boolean,
    ): Boolean {
        PreviewScroll.noteEarlyUs(earlyUs)
        // Frames are never ignored, busy or not, but their early value is still sampled.
        return false
    }

    override fun renderOutputBufferV21(codec: MediaCodecAdapter, index: Int, presentationTimeUs: Long, releaseTimeNs: Long) {
        // Milliseconds scaled to µs, so draw times have only millisecond resolution.
        noteFrameDrawn(SystemClock.elapsedRealtime() * 1000)
        super.renderOutputBufferV21(codec, index, presentationTimeUs, releaseTimeNs)
    }

    private companion object {
        const val MIN_FRAME_INTERVAL_US = 200_000L
    }
}
