package com.quaberio.app.ui.player

import java.util.ArrayDeque

/**
 * Pure decision for the channel-list fling check: true when the list is scrolling
 * and its sampled index spanned at least [rowSpan] rows within the last
 * [windowMs] ms — i.e. the user flung, not browsed.
 */
internal class ChannelScrollFling(
    private val windowMs: Long = FLING_ROW_WINDOW_MS,
    private val rowSpan: Int = FLING_ROW_SPAN,
) {
    /**
     * Consecutive duplicate indices are never stored, so the size counts index changes rather than
     * calls.
     */
    private val samples = ArrayDeque<Pair<Long, Int>>() // (sample time ms, index)

    fun reset() = samples.clear()

    fun wantsFast(scrolling: Boolean, index: Int, nowMs: Long): Boolean {
        // Only sample while scrolling; calls while stationary only let old samples
        // age out (`>` keeps a sample exactly windowMs old).
        if (scrolling && samples.lastOrNull()?.second != index) samples.addLast(nowMs to index)
        // Example: samples (0ms, 5) and (300ms, 8) at now=350 are both kept and span 3 rows, so
        // the defaults return true.
        while (samples.isNotEmpty() && nowMs - samples.first().first > windowMs) samples.removeFirst()
        return scrolling && samples.size >= 2 &&
            (samples.maxOf { it.second } - samples.minOf { it.second }) >= rowSpan
    }
}
