package com.quaberio.app.ui.local

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel

/** Grid tile for a TV show and its episodes. */
internal class ShowGridItem(
    private val offset: Int,
    private val list: List<Any?>,
    private val vm: LocalMediaViewModel,
    private val nav: GridNav,
    private val uiDelegate: State<LocalMediaScreenUi>,
    private val posterW: Dp,
    private val showLongPress: (String, List<LocalItem>) -> Unit,
) {
    /**
     * Renders one show tile; list holds only this section's items, so index is local to it.
     */
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // Grid-wide cell number used for navigation. With offset 4 and index 2, the tile is cell
        // 6.
        val i = offset + index
        @Suppress("UNCHECKED_CAST")
        val e = list[index] as Map.Entry<String, List<LocalItem>>
        val showName = e.key
        val eps = e.value
        // Focus key is built from the show name, so two shows with the same name share one key.
        RefocusBox("show:$showName", uiDelegate.value, vm, nav.cell(i)) {
            ShowCardContent(showName, eps, vm, posterW, uiDelegate, showLongPress)
        }
    }
}
