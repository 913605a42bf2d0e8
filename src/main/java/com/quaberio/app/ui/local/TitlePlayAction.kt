/*
 * No-argument callback that plays the menu target's item, passing a list holding only that item.
 */
package com.quaberio.app.ui.local

import com.quaberio.app.local.LocalMediaViewModel

internal class TitlePlayAction(private val vm: LocalMediaViewModel, private val target: PosterMenuTarget.Title) : () -> Unit {
    override fun invoke() {
        vm.play(target.item, listOf(target.item))
    }
}
