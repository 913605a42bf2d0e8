package com.quaberio.app.ui.local

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.LocalUiState
import com.quaberio.app.local.collectionBadge

class SearchPosterItem(private val list: List<LocalItem>, private val uiState: LocalUiState, private val vm: LocalMediaViewModel, private val library: List<LocalItem>, private val onLong: (LocalItem) -> Unit, private val allItems: List<LocalItem>) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyGridItemScope, p2: Int) {

                        // p2 indexes list directly, so the grid's item count must equal list.size.
                        val item = list[p2]
                        // Opening passes allItems rather than list. The remember keys keep both
                        // callbacks stable until the item or its inputs change.
                        Poster(item, uiState.resume[item.uri], vm, Modifier.fillMaxWidth(), badge = collectionBadge(item, library), onLong = remember(onLong, item) { LongPressItemAction(onLong, item) }, onOpen = remember(vm, item, allItems) { OpenTitleAction(vm, item, allItems) })
                    }
}
