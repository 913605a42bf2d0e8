/*
 * Tap detector that, on every tap, first closes the panel and then drops the bar mode to PEEK.
 */
package com.quaberio.app.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectPanelCloseTap(panelOpenState: MutableState<Boolean>, modeState: MutableState<BarMode>) {
    detectTapGestures(onTap = { panelOpenState.value = false; modeState.value = BarMode.PEEK })
}
