/*
 * No-argument callback that opens a show in the view model with its name, episodes and collection
 * keys.
 */
package com.quaberio.app.ui.local

import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.collectionKeys
import com.quaberio.app.local.studioParents

internal class OpenShowAction(private val vm: LocalMediaViewModel, private val name: String, private val eps: List<LocalItem>, private val library: List<LocalItem>) : () -> Unit {
    override fun invoke() {
        // Keys come from the first episode and the library's studio parents; eps must be
        // non-empty, since first() throws otherwise.
        vm.openShowTitle(name, eps, collectionKeys(eps.first(), studioParents(library)))
    }
}
