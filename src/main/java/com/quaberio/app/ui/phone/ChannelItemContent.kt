/*
 * Renders one channel row of a lazy list from the catalog UI state, deriving selection, pulse
 * scale, favorite flag and an optional now-playing title. It binds click and favorite callbacks to
 * the view model, and remembers them per channel, state and model so they are rebuilt only when
 * those change.
 */
package com.quaberio.app.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.Channel
import com.quaberio.app.ui.LiveBackNav

internal class ChannelItemContent(
    private val list: List<Channel>,
    private val state: CatalogUiState,
    private val pulse: Animatable<Float, AnimationVector1D>,
    private val viewModel: CatalogViewModel,
    private val channelEntryFocus: FocusRequester,
    private val channelFocusIndex: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val ch = list[i]
        val selected = ch.id == state.active?.id
        // Only the active row follows the pulse animation; every other row gets a scale of 0.
        val pulseScale = if (ch.id == state.active?.id) pulse.value else 0f
        val isFav = ch.id in state.favoriteIds
        // When the setting hides EPG in the list, no title lookup happens and the row gets null.
        val epg = if (state.settings.showEpgInList) state.nowTitle(ch.id) else null
        // A second click on the already previewed channel opens it fullscreen.
        val playFull: () -> Unit = remember(ch, state, viewModel) {
            {
                LiveBackNav.enter(LiveBackNav.Zone.CHANNELS)
                // Both conditions must hold, so if preview is not armed, clicking the active
                // channel only selects it again.
                if (ch.id == state.active?.id && state.previewArmed) {
                    viewModel.openFullscreen(ch.id)
                } else {
                    viewModel.selectChannel(ch.id)
                }
            }
        }
        val onToggleFav: () -> Unit = remember(viewModel, ch) { { viewModel.toggleFavorite(ch.id) } }
        // Only the row at the stored focus index gets the shared FocusRequester, so one row at a
        // time is the focus entry point.
        val entryReq = if (i == channelFocusIndex.intValue) channelEntryFocus else null
        ChannelRow(
            channel = ch,
            isSelected = selected,
            pulseScale = pulseScale,
            isFavorite = isFav,
            epgNow = epg,
            onClick = playFull,
            onToggleFavorite = onToggleFav,
            entryFocusRequester = entryReq,
        )
    }
}
