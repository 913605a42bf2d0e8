package com.quaberio.app.ui.player

import androidx.media3.common.Player

/**
 * Phone mute: muting silences the player and stops it from handling audio focus,
 * so audio from other apps keeps playing; unmuting restores volume and focus handling.
 */
object PhoneMute {
    const val TAG = "phone_mute_toggle"
    const val TOAST = "Muted, your music keeps playing"

    fun volume(muted: Boolean): Float = if (muted) 0f else 1f

    fun handleAudioFocus(muted: Boolean): Boolean = !muted

    fun apply(player: Player, muted: Boolean) {
        player.volume = volume(muted)
        // With focus handling off, the player does not take audio focus, so other apps keep
        // playing while it is muted.
        player.setAudioAttributes(movieAudioAttributes(), handleAudioFocus(muted))
    }
}
