package com.quaberio.app.ui.player

import android.os.SystemClock

/**
 * Submit and present timestamps for one player's picture, in µs of
 * [SystemClock.elapsedRealtime].
 */
class PreviewPictureClock {
    /**
     * Long.MIN_VALUE means nothing has been submitted yet.
     */
    @Volatile var lastSubmittedUs: Long = Long.MIN_VALUE
        private set

    @Volatile var lastPresentedUs: Long = Long.MIN_VALUE
        private set

    fun noteSubmitted(nowUs: Long) {
        lastSubmittedUs = nowUs
    }

    fun notePresented(nowUs: Long) {
        lastPresentedUs = nowUs
    }

    /**
     * True when a frame was submitted after the last present and the
     * picture has not been updated for more than [staleUs].
     */
    fun stale(
        nowUs: Long = SystemClock.elapsedRealtime() * 1000,
        staleUs: Long = PICTURE_STALE_US,
    ): Boolean {
        val submitted = lastSubmittedUs
        val presented = lastPresentedUs
        // Nothing submitted, or a present came at or after the last submit, means the picture is
        // current.
        if (submitted == Long.MIN_VALUE || submitted <= presented) return false
        // Never presented: staleness counts from the submit. Example: presented at 1_000_000 and
        // now 1_400_000 gives 400_000 > 300_000, so stale.
        val backSince = if (presented == Long.MIN_VALUE) submitted else presented
        return nowUs - backSince > staleUs
    }
}
