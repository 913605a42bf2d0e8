package com.quaberio.app.ui.local

import com.quaberio.app.local.LocalMediaViewModel

internal class TitlePlayAction(private val vm: LocalMediaViewModel, private val target: PosterMenuTarget) : () -> Unit {
    override fun invoke() {
        // After the cast, target is smart-cast, so target.item needs no second cast.
        vm.play((target as PosterMenuTarget.Title).item, listOf(target.item))
    }
}
