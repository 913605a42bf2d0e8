package com.quaberio.app.util

import android.util.Log
import android.view.Choreographer

/**
 * Logs frame pacing from the moment it is created until [stop]: every 5 s it writes how many
 * frames were drawn and how many of them came more than 32 ms after the one before. Frames are
 * counted with Choreographer callbacks, so it must be created on the main thread.
 */
class FrameStatsLogger {
    private val choreographer = Choreographer.getInstance()
    private var stopped = false
    private var windowStartNs = 0L
    private var lastFrameNs = 0L
    private var frames = 0
    private var slow = 0

    private val callback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (stopped) return
            if (lastFrameNs == 0L) {
                windowStartNs = frameTimeNanos
            } else {
                frames++
                if (frameTimeNanos - lastFrameNs > SLOW_NS) slow++
            }
            lastFrameNs = frameTimeNanos
            if (frameTimeNanos - windowStartNs >= WINDOW_NS) {
                Log.d("Clones", "frames: $frames in ${(frameTimeNanos - windowStartNs) / 1_000_000} ms, $slow slow")
                windowStartNs = frameTimeNanos
                frames = 0
                slow = 0
            }
            choreographer.postFrameCallback(this)
        }
    }

    init {
        choreographer.postFrameCallback(callback)
    }

    fun stop() {
        stopped = true
        choreographer.removeFrameCallback(callback)
    }

    private companion object {
        const val WINDOW_NS = 5_000_000_000L
        const val SLOW_NS = 32_000_000L
    }
}
