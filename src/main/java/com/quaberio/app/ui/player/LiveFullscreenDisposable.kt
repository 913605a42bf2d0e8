package com.quaberio.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

/**
 * Detaches [listener] from [player], if there is one, when the effect leaves composition.
 */
internal class LiveFullscreenDisposable(
    private val player: Player?,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; with a null player it does nothing.
     */
    override fun dispose() {
        player?.removeListener(listener)
    }
}
