package com.quaberio.app.ui.player

import android.os.SystemClock

/**
 * Process-wide fling state shared by preview tiles, together with a
 * fallback picture clock and listeners for the end of a scroll.
 */
object PreviewScroll {
    @Volatile private var busyFlag = false

    /** Whether a scroll is in progress; turning it off runs the idle listeners. */
    var busy: Boolean
        get() = busyFlag
        set(value) {
            synchronized(this) {
                // Only a true-to-false change counts as an end, so setting false twice runs the
                // listeners once.
                val ended = busyFlag && !value
                busyFlag = value
                // Scroll ended: allow keyframe skipping again.
                if (ended) suppressKeyframeSkip = false
                // The copy is taken under the lock and run after it, so a listener may unsubscribe
                // or add listeners while they run.
                if (ended) idleListeners.toList() else emptyList()
            }.forEach { it() }
        }

    /** Latest frame early time, µs; negative when the frame was late. */
    @Volatile private var lastEarlyUs = 0L

    /** Records the latest frame early time, µs. */
    fun noteEarlyUs(earlyUs: Long) {
        // Locked so the write cannot fall between the read and the reset in takeLaggedLiveEdge.
        synchronized(this) { lastEarlyUs = earlyUs }
    }

    /**
     * Consumes the lag signal: true when the last early time was more
     * than [LIVE_EDGE_LAG_US] late. While busy it returns false and
     * keeps the signal.
     */
    fun takeLaggedLiveEdge(): Boolean = synchronized(this) {
        // This return leaves the function without touching lastEarlyUs. Example: -600_000 gives
        // true and -400_000 gives false, and either way the signal resets to 0.
        if (busyFlag) return false
        (lastEarlyUs < -LIVE_EDGE_LAG_US).also { lastEarlyUs = 0L }
    }

    /** Drops the lag signal and the keyframe-skip suppression. */
    fun clearLiveEdgeRequest() {
        synchronized(this) {
            lastEarlyUs = 0L
            suppressKeyframeSkip = false
        }
    }

    /**
     * Holds off keyframe skipping; cleared when a scroll ends and by
     * [clearLiveEdgeRequest].
     */
    @Volatile var suppressKeyframeSkip = false

    // Fallback picture clock for players without their own
    // PreviewPictureClock, in µs of SystemClock.elapsedRealtime.
    @Volatile var lastSubmittedUs: Long = Long.MIN_VALUE
        private set
    @Volatile var lastPresentedUs: Long = Long.MIN_VALUE
        private set

    /**
     * elapsedRealtime is in ms, so default stamps are whole ms written as µs.
     */
    fun noteFrameSubmitted(nowUs: Long = SystemClock.elapsedRealtime() * 1000) {
        lastSubmittedUs = nowUs
    }

    fun notePicturePresented(nowUs: Long = SystemClock.elapsedRealtime() * 1000) {
        lastPresentedUs = nowUs
    }

    /**
     * True when a frame was submitted after the last present and the
     * picture has not been updated for more than [staleUs].
     */
    fun pictureStale(
        nowUs: Long = SystemClock.elapsedRealtime() * 1000,
        staleUs: Long = PICTURE_STALE_US,
    ): Boolean {
        val submitted = lastSubmittedUs
        val presented = lastPresentedUs
        if (submitted == Long.MIN_VALUE || submitted <= presented) return false
        return nowUs - (if (presented == Long.MIN_VALUE) submitted else presented) > staleUs
    }

    // Listeners run when a scroll ends.
    private val idleListeners = ArrayList<() -> Unit>()

    /** Registers [listener] to run whenever [busy] turns off; returns the unsubscribe. */
    fun addIdleListener(listener: () -> Unit): () -> Unit {
        synchronized(this) { idleListeners.add(listener) }
        // Removes one entry per call. Calling it again, or after reset, does nothing.
        return { synchronized(this) { idleListeners.remove(listener) } }
    }

    /** Clears all flags, clocks and listeners. */
    fun reset() {
        // Writes busyFlag directly, so no idle listeners run even if a scroll was in progress.
        synchronized(this) {
            busyFlag = false
            idleListeners.clear()
            lastEarlyUs = 0L
            suppressKeyframeSkip = false
            lastSubmittedUs = Long.MIN_VALUE
            lastPresentedUs = Long.MIN_VALUE
        }
    }
}
