/*
 * Saves the current media-stream volume when a Compose effect is disposed, but only if the feature
 * is enabled and an AudioManager is present.
 */
package com.quaberio.app.ui.player

import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

class MediaVolumeRestore(
    private val enabled: Boolean,
    private val am: AudioManager?,
    private val scope: DisposableEffectScope,
    private val save: State<(Int) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        if (!enabled || am == null) return
        // Hand the current media volume to the saver; failures are ignored
        kotlin.runCatching {
            // save.value is read at dispose time, so the newest saver held in the State is the one
            // called.
            save.value(am.getStreamVolume(AudioManager.STREAM_MUSIC))
        }
    }
}
