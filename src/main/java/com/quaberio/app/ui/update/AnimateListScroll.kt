package com.quaberio.app.ui.update

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

/**
 * Suspending helper run from a launched coroutine: animates [listScroll] by [by] pixels.
 */
internal suspend fun animateListScroll(listScroll: ScrollState, by: Float) {
    // Suspends until the animation ends or the coroutine is cancelled; a negative value scrolls
    // back.
    listScroll.animateScrollBy(by)
}
