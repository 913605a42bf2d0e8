package com.quaberio.app.ui.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

private class TvChannelTilesAnimate(
    private val position: Animatable<Float, AnimationVector1D>,
    private val n: Int,
) {
    /**
     * Targets n as a float (n = 3 gives 3f). animateTo cancels any animation already running on
     * position.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        position.animateTo(
            targetValue = n.toFloat(),
            animationSpec = TileDeckMotion.stepSpec(),
        )
    }
}
