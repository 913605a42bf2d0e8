package com.quaberio.app.ui.player

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.media3.exoplayer.ExoPlayer

/**
 * The [MultiViewFocusHandoff] provided to the composition, or null when none is provided.
 */
val LocalMultiViewFocusHandoff = staticCompositionLocalOf<MultiViewFocusHandoff<ExoPlayer>?> { null }

/**
 * Every pane gets the same movie attributes; only the focus-handling flag differs between panes.
 */
fun newMultiViewFocusHandoff(): MultiViewFocusHandoff<ExoPlayer> = MultiViewFocusHandoff { player, handle ->
    // Failures are swallowed so that claim()/release() never throw.
    runCatching { player.setAudioAttributes(movieAudioAttributes(), handle) }
}
