/*
 * Moves focus up or down one row in a lazy grid using the D-pad. Each cell applies cell(i), which
 * gives that index a FocusRequester and records which index holds focus. The grid's modifier
 * catches up and down key presses and computes the target from a column count taken from the first
 * visible row. It scrolls the target in if it is not laid out, waits a frame, and then requests
 * focus on it. handledDown makes the key-up report the same result as its key-down.
 */
package com.quaberio.app.ui.local

import android.view.KeyEvent
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GridNav(val state: LazyGridState, private val scope: CoroutineScope) {
    val modifier: Modifier
    /**
     * Requesters are created lazily per index and never removed.
     */
    private val reqs = HashMap<Int, FocusRequester>()
    /**
     * -1 means no tracked cell; losing focus clears it only if that cell is still the recorded
     * one, so a newer cell's index is not wiped.
     */
    var focused = -1
    /**
     * Whether the last DPAD key-down was consumed, so its key-up is consumed too.
     */
    private var handledDown = false
    
    fun req(i: Int): FocusRequester = reqs.getOrPut(i) { FocusRequester() }
    
    fun cell(i: Int): Modifier = Modifier
        .focusRequester(req(i))
        .onFocusChanged { if (it.hasFocus) focused = i else if (focused == i) focused = -1 }
    
    init {
        modifier = Modifier.onPreviewKeyEvent { ev ->
            val nat = ev.nativeKeyEvent
            val down = when (nat.keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> true
                KeyEvent.KEYCODE_DPAD_UP -> false
                else -> return@onPreviewKeyEvent false
            }
            // For key-up, return the stored result and reset it.
            if (nat.action != KeyEvent.ACTION_DOWN) {
                val h = handledDown
                handledDown = false
                h
            } else {
                handledDown = false
                val f = focused
                // With no tracked cell, default focus search handles the key.
                if (f < 0) {
                    false
                } else {
                    // A null target, such as going up from the first row, returns false so the
                    // default behaviour applies.
                    gridVerticalTarget(
                        f,
                        state.columnCount(),
                        state.layoutInfo.totalItemsCount,
                        down
                    )?.let { t ->
                        handledDown = true
                        scope.launch {
                            // A FocusRequester only works once its item is composed, so off-screen
                            // targets are scrolled in first.
                            if (state.layoutInfo.visibleItemsInfo.none { it.index == t }) {
                                state.scrollToItem(t)
                            }
                            // Wait one frame so the scrolled-in cell is composed and its requester
                            // is attached.
                            withFrameNanos { }
                            // requestFocus throws if the requester is still unattached; that
                            // failure is swallowed.
                            runCatching { req(t).requestFocus() }
                        }
                        true
                    } ?: false
                }
            }
        }
    }
}

@Composable
internal fun rememberGridNav(state: LazyGridState): GridNav {
    val scope = rememberCoroutineScope()
    // A new GridNav is created only when the grid state changes.
    return remember(state) { GridNav(state, scope) }
}

/** 上下移动一行后的目标下标；向下不足一行时落到最后一项，无目标返回 null。 */
internal fun gridVerticalTarget(index: Int, columns: Int, count: Int, down: Boolean): Int? {
    // Example: with 4 columns and 10 items, index 5 goes down to 9. Index 7 has no item below (11
    // ≥ 10), but 7 < lastRowStart 8, so it lands on the last item, 9. Index 8 is already on the
    // last row, so the result is null.
    if (columns <= 0 || index !in 0 until count) return null
    if (down) {
        val below = index + columns
        if (below < count) return below
        val lastRowStart = ((count - 1) / columns) * columns
        return (count - 1).takeIf { index < lastRowStart }
    }
    val above = index - columns
    return above.takeIf { it >= 0 }
}

/** 当前可见首行的列数（y 相同的即一行）。 */
internal fun LazyGridState.columnCount(): Int {
    // No visible items gives 0 columns, which makes gridVerticalTarget return null.
    val vis = layoutInfo.visibleItemsInfo
    if (vis.isEmpty()) return 0
    val top = vis.first().offset.y
    return vis.count { it.offset.y == top }.coerceAtLeast(1)
}
