package com.quaberio.app.ui.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

import com.quaberio.app.data.Channel
import com.quaberio.app.data.EpgEntry

/** Holds the control bar arguments and hands them, with the composer, to [invokeControlBar]. */
class ControlBarLambda(
    private val channel: Channel,
    private val nowEntry: EpgEntry?,
    private val nextEntry: EpgEntry?,
    private val use24h: Boolean,
    private val playing: Boolean,
    private val favorite: Boolean,
    private val tracks: TrackInfo?,
    private val playFocus: FocusRequester,
    private val isTv: Boolean,
    private val onTick: Function0<Unit>,
    private val onTogglePlay: Function0<Unit>,
    private val onPrevious: Function0<Unit>,
    private val onNext: Function0<Unit>,
    private val onShowPanel: Function0<Unit>,
    private val onCycleAspect: Function0<Unit>,
    private val onMultiScreen: Function0<Unit>,
    private val onToggleFavorite: Function0<Unit>,
    private val onShowPicker1: Function0<Unit>,
    private val onShowSync: Function0<Unit>,
    private val onShowPicker3: Function0<Unit>,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Compose calls this to run the control bar again with the arguments captured at construction.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Arguments keep the order invokeControlBar expects. The stored changed and changed1 are
        // passed through as they are, next to the changedFlags given with this call.
        invokeControlBar(channel, nowEntry, nextEntry, use24h, playing, favorite, tracks, playFocus, isTv, onTick, onTogglePlay, onPrevious, onNext, onShowPanel, onCycleAspect, onMultiScreen, onToggleFavorite, onShowPicker1, onShowSync, onShowPicker3, changed, changed1, composer, changedFlags)
    }
}
