package com.quaberio.app.ui.local

import com.quaberio.app.local.LocalItem

// Forwards the show's name and episodes to the long-press handler.
internal class ShowLongPressAction(private val onShowLong: (String, List<LocalItem>) -> Unit, private val target: PosterMenuTarget) : () -> Unit {
    override fun invoke() {
        // The target must be a Show; any other kind throws on the cast.
        onShowLong((target as PosterMenuTarget.Show).name, target.episodes)
    }
}
