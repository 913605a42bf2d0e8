package com.quaberio.app.ui.local

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel

// List item content for a track: a music-note row whose tap action is remembered per view model, item and track list.
internal class ArtItemContent(private val list: List<LocalItem>, private val vm: LocalMediaViewModel, private val tracks: List<LocalItem>) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(items: LazyItemScope, index: Int) {
        // Index comes from the lazy list and must be within list, otherwise this throws
        // IndexOutOfBoundsException.
        val t = list[index]
        // Keyed on vm, t and tracks so a changed track list rebuilds the play action instead of
        // reusing a stale one.
        ArtListRow(t, Icons.Default.MusicNote, t.title, t.fileName, vm, remember(vm, t, tracks) { PlayItemAction(vm, t, tracks) })
    }
}
