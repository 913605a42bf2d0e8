/*
 * Tears down channel playback when a Compose effect leaves: it stops lifecycle callbacks, detaches
 * the stream controller from the player, then disposes it.
 */
package com.quaberio.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

class ChannelPlaybackDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val controller: StreamController
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        player.removeListener(controller)
        // This runs last, after the player no longer holds the controller as a listener.
        controller.dispose()
    }
}
