package com.quaberio.app.ui.local

import com.quaberio.app.local.LocalItem

internal class TitleLongPressAction(private val onLong: (LocalItem) -> Unit, private val target: PosterMenuTarget) : () -> Unit {
    override fun invoke() {
        // Only valid for Title targets; any other kind throws on the cast.
        onLong((target as PosterMenuTarget.Title).item)
    }
}
