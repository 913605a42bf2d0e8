/*
 * No-argument callback that hands the menu target's item to the long-press handler.
 */
package com.quaberio.app.ui.local

import com.quaberio.app.local.LocalItem

internal class TitleLongPressAction(private val onLong: (LocalItem) -> Unit, private val target: PosterMenuTarget.Title) : () -> Unit {
    override fun invoke() {
        onLong(target.item)
    }
}
