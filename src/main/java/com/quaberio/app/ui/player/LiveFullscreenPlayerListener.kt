/*
 * Player listener that copies each play-when-ready change into a Compose boolean state,
 * recomposing readers of playingState.
 */
package com.quaberio.app.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class LiveFullscreenPlayerListener(private val playingState: MutableState<Boolean>) : Player.Listener {
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        playingState.value = playWhenReady
    }
}
