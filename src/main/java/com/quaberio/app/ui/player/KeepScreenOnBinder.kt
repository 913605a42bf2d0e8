/*
 * Listens to one player at a time and copies wantsScreenOn into the view's keepScreenOn on every
 * player change and after each batch of events.
 */
package com.quaberio.app.ui.player

import android.view.View
import androidx.media3.common.Player

/** Holds view.keepScreenOn in sync with the player while attached (null detaches). */
internal class KeepScreenOnBinder(private val view: View) : Player.Listener {
    var player: Player? = null
        set(value) {
            // Reassigning the same player returns early, so the listener is never registered
            // twice.
            if (field === value) return
            field?.removeListener(this)
            field = value
            value?.addListener(this)
            sync()
        }

    override fun onEvents(player: Player, events: Player.Events) = sync()

    private fun sync() {
        view.keepScreenOn = player?.wantsScreenOn() == true
    }
}
