package com.quaberio.app.ui.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.quaberio.app.data.Channel
import kotlinx.coroutines.CoroutineScope

/**
 * Un tap sobre la mosaico que ya tiene el cursor abre el canal; sobre otra,
 * solo mueve el cursor hasta ella.
 */
private class TvChannelTilesTap(
    private val index: Int,
    private val onPlay: (Channel) -> Unit,
    private val channel: Channel,
    private val cursor: MutableIntState,
    private val scope: CoroutineScope,
    private val count: Int,
    private val channels: List<Channel>,
    private val onFocusNow: State<Boolean>,
    private val position: Animatable<Float, AnimationVector1D>,
) {
    suspend operator fun invoke(pointerInputScope: PointerInputScope) {
        // The cursor is read when the tap happens, not at composition. A tap on the tile the
        // cursor has just reached therefore plays it rather than moving again. This call suspends
        // for as long as the pointer input scope lives.
        pointerInputScope.detectTapGestures(onTap = {
            if (index == cursor.intValue) onPlay(channel)
            else tvChannelTilesGoTo(
                scope,
                count,
                channels,
                cursor,
                onFocusNow,
                position,
                index,
            )
        })
    }
}
