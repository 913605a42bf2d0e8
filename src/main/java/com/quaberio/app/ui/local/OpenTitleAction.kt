/*
 * No-argument callback that opens one title in the view model, along with the list it came from.
 */
package com.quaberio.app.ui.local

import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel

internal class OpenTitleAction(private val vm: LocalMediaViewModel, private val item: LocalItem, private val list: List<LocalItem>) : () -> Unit {
    override fun invoke() {
        vm.openTitle(item, list)
    }
}
