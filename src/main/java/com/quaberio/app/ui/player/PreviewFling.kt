package com.quaberio.app.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Time window for counting rows during a fling, in milliseconds. */
const val FLING_ROW_WINDOW_MS = 400L

/** Number of rows counted as one step during a fling. */
const val FLING_ROW_SPAN = 3

/**
 * Keeps [PreviewScroll.busy] in step with [scrolling]: set while
 * scrolling, cleared once scrolling has stayed off for
 * [SCROLL_IDLE_MS].
 */
@Composable
fun TrackPreviewMotion(scrolling: () -> Boolean) {
    // A tile leaving the composition mid-fling must not leave the
    // process-wide busy flag stuck on.
    DisposableEffect(Unit) {
        onDispose { PreviewScroll.busy = false }
    }
    LaunchedEffect(Unit) {
        // Kept across emissions so a resumed scroll can cancel a settle that is still waiting.
        var settle: Job? = null
        // snapshotFlow emits only when the value changes, so each run of scrolling or idle arrives
        // once.
        snapshotFlow(scrolling).collect { isScrolling ->
            if (isScrolling) {
                // Scrolling again: drop any pending settle so it
                // does not release the flag.
                settle?.cancel()
                PreviewScroll.busy = true
            } else if (PreviewScroll.busy && settle?.isActive != true) {
                // Scrolling stopped: release the flag after the idle
                // delay, unless scrolling has resumed by then.
                settle = launch {
                    delay(SCROLL_IDLE_MS)
                    // Checked again after the delay so a scroll that resumed during the wait keeps
                    // the flag set.
                    if (!scrolling()) PreviewScroll.busy = false
                }
            }
        }
    }
}

/**
 * Whether any gap between consecutive draw times (µs) exceeds
 * [maxGapUs], i.e. a frame was held on screen. Fewer than two
 * samples count as a still.
 */
fun scrollingHoldsAStill(
    drawTimesUs: List<Long>,
    maxGapUs: Long = SCROLLING_MAX_STILL_US,
): Boolean {
    // With no gap to measure, the frame is treated as held.
    if (drawTimesUs.size < 2) return true
    // Example: draws at 0, 100_000 and 350_000 give a 250_000 gap, which is over 200_000, so this
    // is true.
    return drawTimesUs.zipWithNext().any { (earlier, later) ->
        later - earlier > maxGapUs
    }
}

/** How long scrolling must stay off before the busy flag is released, in milliseconds. */
const val SCROLL_IDLE_MS = 700L

/** Largest gap between drawn frames, µs, that still counts as smooth while scrolling. */
const val SCROLLING_MAX_STILL_US = 200_000L

/** Lateness, µs, beyond which the live edge counts as lagged. */
const val LIVE_EDGE_LAG_US = 500_000L

/** Early-time threshold, µs, below which a frame counts as late. */
const val LATE_FRAME_US = -30_000L

/** How long, µs, a submitted frame may stay unshown before the picture counts as stale. */
const val PICTURE_STALE_US = 300_000L
