/*
 * Tap detector that sets the bar mode to HIDDEN when it is ACTIVE, and to ACTIVE from any other
 * mode, such as PEEK.
 */
package com.quaberio.app.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectModeToggleTap(modeState: MutableState<BarMode>) {
    detectTapGestures(onTap = { modeState.value = if (modeState.value == BarMode.ACTIVE) BarMode.HIDDEN else BarMode.ACTIVE })
}
