/*
 * Releases the player from the optional multi-view focus handoff when a Compose effect is
 * disposed; with no handoff, nothing happens.
 */
package com.quaberio.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class FocusHandoffDisposable(
    private val focusHandoff: MultiViewFocusHandoff<ExoPlayer>?,
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        focusHandoff?.release(player)
    }
}
