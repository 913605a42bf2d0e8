package com.quaberio.app.ui.local

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel

/** Album row; shows the first track's art when the album has tracks. */
internal class AlbumListItem(
    private val list: List<Any?>,
    private val vm: LocalMediaViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        @Suppress("UNCHECKED_CAST")
        val (alb, tracks) = list[index] as Pair<String, List<LocalItem>>
        // let returns Unit for a non-empty album, so the fallback row is drawn only when tracks is
        // empty and there is no art source.
        tracks.firstOrNull()?.let { rep ->
            ArtListRow(rep, Icons.Default.Folder, alb, "${tracks.size} track(s)", vm, remember(vm, alb) {
                albumArtClick(vm, alb)
            })
        } ?: ListRow(Icons.Default.Folder, alb, "${tracks.size} track(s)", onClick = remember(vm, alb) {
            albumListClick(vm, alb)
        })
    }
}
