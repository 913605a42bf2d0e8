package com.quaberio.app.ui.local

import com.quaberio.app.local.LocalItem

/** Forwards a long press on a show tile to the handler. */
internal class LongPressShowAction(private val onShowLong: (String, List<LocalItem>) -> Unit, private val name: String, private val eps: List<LocalItem>) : () -> Unit {
    /**
     * Hands over the show name and episode list exactly as captured.
     */
    override fun invoke() {
        onShowLong(name, eps)
    }
}
