package com.quaberio.app.ui.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

private class TvChannelTilesSnap(
    private val position: Animatable<Float, AnimationVector1D>,
    private val value: Float,
) {
    /**
     * snapTo stops any animation running on position and jumps to value without motion.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        position.snapTo(
            value,
        )
    }
}
