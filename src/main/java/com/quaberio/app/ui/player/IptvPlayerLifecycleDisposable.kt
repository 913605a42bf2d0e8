/*
 * Disposes an IPTV player surface by first stopping lifecycle event delivery, then asking
 * PlayerRegistry to release the player with the reason "surface closed".
 */
package com.quaberio.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

class IptvPlayerLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        PlayerRegistry.release(player, "surface closed")
    }
}
