package com.quaberio.app.ui.local

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel

// Saves the resume point of the current item, then detaches the listener and
// releases the player.
internal class PlayerDisposeEffect(
    private val playingItem: State<LocalItem>,
    private val player: ExoPlayer,
    private val viewModel: LocalMediaViewModel,
    private val listener: LocalPlayerListener,
) : DisposableEffectResult {
    /**
     * A non-positive duration means it is unknown, so no resume point is saved for it.
     */
    override fun dispose() {
        val cur = playingItem.value
        if (player.duration > 0L) {
            viewModel.saveResume(cur, player.currentPosition, player.duration)
        }
        // Listener first, so release triggers no callbacks into this screen's state.
        player.removeListener(listener)
        player.release()
    }
}
