package com.quaberio.app.ui.local

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import com.quaberio.app.local.CollectionCard
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.folderFocusKey

/** Folder tile in the collections grid. */
internal class FolderGridItem(
    private val offset: Int,
    private val list: List<Any?>,
    private val vm: LocalMediaViewModel,
    private val nav: GridNav,
    private val uiDelegate: State<LocalMediaScreenUi>,
    private val posterW: Dp,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // Section-local index shifted to the grid-wide cell. With offset 3, index 0 is cell 3.
        val i = offset + index
        // Throws ClassCastException if this section's list holds anything but CollectionCard.
        val folder = list[index] as CollectionCard
        // Keyed by folder path, so focus can be restored to the same folder.
        RefocusBox(folderFocusKey(folder.path), uiDelegate.value, vm, nav.cell(i)) {
            FolderCardContent(folder, vm, posterW)
        }
    }
}
