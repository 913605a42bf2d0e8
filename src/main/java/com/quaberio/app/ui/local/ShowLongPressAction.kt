package com.quaberio.app.ui.local

import com.quaberio.app.local.LocalItem

// Forwards the show's name and episodes to the long-press handler.
internal class ShowLongPressAction(private val onShowLong: (String, List<LocalItem>) -> Unit, private val target: PosterMenuTarget.Show) : () -> Unit {
    override fun invoke() {
        onShowLong(target.name, target.episodes)
    }
}
