package com.quaberio.app.ui.player

import android.view.View
import androidx.media3.common.Player

/**
 * Buffering counts, so the screen stays on through stalls. Paused, errored, suppressed, idle or
 * ended lets it sleep.
 */
internal fun Player.wantsScreenOn(): Boolean =
    playWhenReady && playerError == null && playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE &&
        (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING)

/** Keeps [this] view's keepScreenOn in sync with [player] for as long as it's attached. */
internal fun View.keepScreenOnWhilePlaying(player: Player?) {
    // The binder is kept in the view tag and reused on repeat calls. Any other tag value is
    // replaced.
    val binder = (tag as? KeepScreenOnBinder) ?: KeepScreenOnBinder(this).also { tag = it }
    binder.player = player
}
