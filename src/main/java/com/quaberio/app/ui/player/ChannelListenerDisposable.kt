/*
 * Ends a Compose disposable effect by detaching a channel playback listener from its player.
 */
package com.quaberio.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ChannelListenerDisposable(
    private val player: ExoPlayer,
    private val listener: ChannelPlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
