package com.quaberio.app.ui.local

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.LocalUiState

internal class WatchListPoster(private val target: PosterMenuTarget, private val uiState: LocalUiState, private val vm: LocalMediaViewModel, private val onLong: (LocalItem) -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

                // The target must be a Title, or this cast throws.
                val it = (target as PosterMenuTarget.Title).item
                // Callbacks are keyed on target, so they are rebuilt only when it changes. Opening
                // plays the title as a one-item list, and no collection badge is shown.
                Poster(it, uiState.resume[it.uri], vm, Modifier.fillMaxWidth(), onLong = remember(onLong, target) { TitleLongPressAction(onLong, target) }, onOpen = remember(vm, target) { TitlePlayAction(vm, target) })
            }
}
