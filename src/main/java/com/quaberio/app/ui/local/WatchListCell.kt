/*
 * Picks what one watch-list grid cell shows from the entry's variant, passing the shared UI state
 * and view model down. For title and show entries, the key from menuKey goes to RefocusBox along
 * with the same state. A show card opens its show through the view model, using collection keys
 * built from the show's first episode and the studio parents of all movies and episodes.
 */
package com.quaberio.app.ui.local

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.LocalUiState
import com.quaberio.app.local.collectionKeys
import com.quaberio.app.local.studioParents

// Grid cell content of the watch list: continue entries render nothing, titles and shows get a refocusable card.
@Composable
internal fun LazyGridItemScope.WatchListCell(
    list: List<PosterMenuTarget>,
    index: Int,
    ui: LocalUiState,
    vm: LocalMediaViewModel,
    onLong: (PosterMenuTarget) -> Unit,
    posterW: Dp,
    onShowLong: (String, List<LocalItem>) -> Unit,
) {
    // Precondition: index must lie within list, or the lookup throws.
    val e = list[index]
    when (e) {
        is PosterMenuTarget.Continue -> Unit
        is PosterMenuTarget.Title -> RefocusBox(menuKey(e), ui, vm) { TitleContent(e, ui, vm, onLong) }
        is PosterMenuTarget.Show -> RefocusBox(menuKey(e), ui, vm) {
            // The long-press action is remembered per onShowLong and entry, so it is rebuilt only
            // when either changes. onOpen needs at least one episode, because first() throws on an
            // empty list.
            ShowCard(
                name = e.name,
                episodes = e.episodes,
                resumeMap = ui.resume,
                viewModel = vm,
                posterW = posterW,
                onLong = remember(onShowLong, e) { ShowLongPressAction(onShowLong, e) },
                onOpen = {
                    vm.openShowFrom(
                        e.name,
                        collectionKeys(e.episodes.first(), studioParents(ui.movies + ui.episodes)),
                    )
                },
            )
        }
    }
}
