/*
 * Keeps the wrapped spec's scroll distances but picks the animation from the shared hold flag, so
 * scrolling while a key is held jumps without lag.
 */
package com.quaberio.app.ui.tv

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.BringIntoViewSpec
import com.quaberio.app.util.KeyHold

/**
 * Tuş basılıyken kaydırmayı animasyonsuz yerleştirir (snap); aksi halde
 * kısa bir tween ile kaydırır. Kaydırma mesafesi [parent]'tan gelir.
 */
class HeldSnapBringIntoView(
    private val parent: BringIntoViewSpec,
) : BringIntoViewSpec {
    private val step = tween<Float>(durationMillis = 110, easing = LinearOutSlowInEasing)
    /**
     * Evaluated on every read, so the choice follows the hold state at that moment; the tween is
     * reused rather than rebuilt.
     */
    override val scrollAnimationSpec: AnimationSpec<Float>
        get() = if (KeyHold.held) snap() else step

    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        parent.calculateScrollDistance(offset, size, containerSize)
}
