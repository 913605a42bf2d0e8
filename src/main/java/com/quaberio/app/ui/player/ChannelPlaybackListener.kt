/*
 * Restarts playback when play-when-ready turns off, if resumeLiveAfterNoisyPause accepts the
 * television flag, live flag and change reason for that pause.
 */
package com.quaberio.app.ui.player

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class ChannelPlaybackListener(
    private val television: Boolean,
    private val live: Boolean,
    private val player: ExoPlayer
) : Player.Listener {
    // Guards against re-entering while play() itself changes playWhenReady
    private var resuming = false
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (!resuming && !playWhenReady && resumeLiveAfterNoisyPause(television, live, reason)) {
            resuming = true
            try {
                player.play()
            } finally {
                // Cleared in finally so an exception from play() cannot leave the listener stuck
                // ignoring later pauses.
                resuming = false
            }
        }
    }
}
