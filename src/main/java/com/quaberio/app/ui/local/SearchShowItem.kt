package com.quaberio.app.ui.local

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.LocalUiState
import com.quaberio.app.local.collectionBadge

class SearchShowItem(private val list: List<Pair<String, List<LocalItem>>>, private val uiState: LocalUiState, private val vm: LocalMediaViewModel, private val posterW: Dp, private val library: List<LocalItem>, private val onShowLong: (String, List<LocalItem>) -> Unit) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyGridItemScope, p2: Int) {

                            // Each entry pairs a show name with its episodes. eps must be
                            // non-empty, since first() feeds both the badge and the collection
                            // keys.
                            val (name, eps) = list[p2]
                            // Callbacks are remembered on name and episodes, so recomposing the
                            // same show reuses the same instances.
                            ShowCard(name, eps, uiState.resume, vm, posterW, badge = collectionBadge(eps.first(), library), onLong = remember(onShowLong, name, eps) { LongPressShowAction(onShowLong, name, eps) }, onOpen = remember(vm, name, eps, library) { OpenShowAction(vm, name, eps, library) })
                        }
}
