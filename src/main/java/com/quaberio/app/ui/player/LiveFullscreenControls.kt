/*
 * Builds the fullscreen live-channel control bar from the passed state and hands every user action
 * to ControlBar as a remembered lambda. It reads the play flag, the 24-hour clock setting and the
 * favorite status fresh on each recomposition. Actions that change playback, channel, aspect or
 * favorite then bump tickState, so anything observing that counter sees one change per action.
 * Panel, sync and track-picker actions only set the MutableState flags that the caller owns.
 */
package com.quaberio.app.ui.player

import android.content.Context
import android.widget.Toast

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.C
import androidx.media3.common.Player

import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.Channel
import com.quaberio.app.data.EpgEntry

@Composable
public fun AnimatedVisibilityScope.LiveFullscreenControls(state: CatalogUiState, channel: Channel, nowEntry: EpgEntry?, nextEntry: EpgEntry?, tracks: TrackInfo?, playFocus: FocusRequester, isTv: Boolean, player: Player, viewModel: CatalogViewModel, context: Context, playingState: MutableState<Boolean>, tickState: MutableIntState, panelOpenState: MutableState<Boolean>, pickerState: MutableState<Int?>, syncOpenState: MutableState<Boolean>) {
    val playing = playingState.value
    val use24h = state.settings.use24h
    val favorite = state.isFavorite(channel.id)
    // Lambdas with no keys keep the state holders captured at first composition, while keyed ones
    // are rebuilt when player, viewModel, channel or context change.
    val onTick = remember {
        { tickState.intValue = tickState.intValue + 1 }
    }
    val onTogglePlay = remember(player) {
        {
            togglePlay(player)
            tickState.intValue = tickState.intValue + 1
        }
    }
    val onPrevious = remember(viewModel) {
        {
            viewModel.selectPrevious()
            tickState.intValue = tickState.intValue + 1
        }
    }
    val onNext = remember(viewModel) {
        {
            viewModel.selectNext()
            tickState.intValue = tickState.intValue + 1
        }
    }
    val onShowPanel = remember {
        { panelOpenState.value = true }
    }
    val onCycleAspect = remember(viewModel, context) {
        {
            // cycleAspect returns the newly selected mode, and its label is shown in a short toast
            // before the tick bump.
            val mode = viewModel.cycleAspect()
            Toast.makeText(context, "Aspect ratio: " + mode.label, Toast.LENGTH_SHORT).show()
            tickState.intValue = tickState.intValue + 1
        }
    }
    // Keyed on channel so the id is the current channel's; unlike the other model actions, this
    // one does not bump the tick.
    val onMultiScreen = remember(viewModel, channel) {
        { viewModel.openMultiScreenWith(channel.id) }
    }
    val onToggleFavorite = remember(viewModel, channel) {
        {
            viewModel.toggleFavorite(channel.id)
            tickState.intValue = tickState.intValue + 1
        }
    }
    val onShowAudioPicker = remember {
        { pickerState.value = C.TRACK_TYPE_AUDIO }
    }
    val onShowSync = remember {
        { syncOpenState.value = true }
    }
    val onShowSubtitlePicker = remember {
        { pickerState.value = C.TRACK_TYPE_TEXT }
    }
    ControlBar(channel, nowEntry, nextEntry, use24h, playing, favorite, tracks, playFocus, isTv, onTick, onTogglePlay, onPrevious, onNext, onShowPanel, onCycleAspect, onMultiScreen, onToggleFavorite, onShowAudioPicker, onShowSync, onShowSubtitlePicker)
}
