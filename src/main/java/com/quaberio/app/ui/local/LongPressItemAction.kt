package com.quaberio.app.ui.local

import com.quaberio.app.local.LocalItem

/** Forwards a long press on a title tile to the handler. */
internal class LongPressItemAction(private val onLong: (LocalItem) -> Unit, private val item: LocalItem) : () -> Unit {
    /**
     * Reports the item captured at construction, not whatever the tile shows later.
     */
    override fun invoke() {
        onLong(item)
    }
}
