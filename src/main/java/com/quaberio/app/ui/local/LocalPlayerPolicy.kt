package com.quaberio.app.ui.local

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

// ---- Local player policy: pure decisions the player listener takes ----

/** Played this long, or launched this long ago, a start counts as real playback. */
internal const val LAUNCH_SETTLED_PLAYED_MS = 1_000L
internal const val LAUNCH_SETTLED_AFTER_MS = 3_000L

/** Whether a launch has settled into real playback (so a later pause is the user's or the system's). */
internal fun launchSettled(playedMs: Long, sinceLaunchMs: Long): Boolean =
    playedMs >= LAUNCH_SETTLED_PLAYED_MS || sinceLaunchMs >= LAUNCH_SETTLED_AFTER_MS

/**
 * A stop by the system (audio focus lost for good, headphones unplugged) once playback has
 * started counts as a pause the player must keep.
 */
internal fun systemStopSticks(playWhenReady: Boolean, reason: Int, started: Boolean): Boolean =
    !playWhenReady && started && (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS ||
        reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)

/** A pause during the launch, not asked for by the user, is undone. */
internal fun shouldReassertAutoPlay(playWhenReady: Boolean, userPaused: Boolean, started: Boolean): Boolean =
    !playWhenReady && !userPaused && !started

internal fun pwrReasonName(reason: Int): String = when (reason) {
    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> "USER_REQUEST"
    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> "AUDIO_FOCUS_LOSS"
    Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> "AUDIO_BECOMING_NOISY"
    Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> "REMOTE"
    Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> "END_OF_MEDIA_ITEM"
    Player.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG -> "SUPPRESSED_TOO_LONG"
    else -> "REASON_$reason"
}

/** The message shown when the built-in player gives up on a file. */
internal fun playbackErrorMessage(code: Int, codeName: String, decoderish: Boolean): String = when {
    decoderish -> "This file's format isn't supported by the built-in player. Install VLC to play it. ($codeName)"
    code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "The file is gone. Rescan the library. ($codeName)"
    code == PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "The app may not read this file. Check storage access. ($codeName)"
    code in PlaybackException.ERROR_CODE_IO_UNSPECIFIED..PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE ->
        "Couldn't read the file. Check that its source is online. ($codeName)"
    else -> "Playback failed. ($codeName)"
}

/** "1:02:03" from an hour on, else "2:03". */
internal fun fmtTime(ms: Long): String {
    val s = (ms.coerceAtLeast(0) / 1000)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
