/*
 * Clears the view model's playback-active flag when the effect that set it is disposed.
 */
package com.quaberio.app.ui.local

import androidx.compose.runtime.DisposableEffectResult
import com.quaberio.app.local.LocalMediaViewModel

internal class PlaybackActiveDisposeEffect(
    private val viewModel: LocalMediaViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.setPlaybackActive(false)
    }
}
