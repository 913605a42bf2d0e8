package com.quaberio.app.ui.local

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.ExternalApp
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalKind
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.Smb
import com.quaberio.app.util.ExternalPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Player callbacks for the local player. They write straight into the screen's Compose state
 * passed in here.
 */
class LocalPlayerListener(
    val playingItem: State<LocalItem>,
    val player: ExoPlayer,
    val played: MutableLongState,
    val launchAt: MutableLongState,
    val startedFor: MutableState<String?>,
    val playing: MutableState<Boolean>,
    val lastSample: MutableLongState,
    val userPaused: MutableState<Boolean>,
    val badges: MutableState<List<String>>,
    val viewModel: LocalMediaViewModel,
    val settings: AppSettings,
    val retrying: MutableState<Boolean>,
    val autoRetries: MutableIntState,
    val creditsDismissedFor: MutableState<String?>,
    val barVisible: MutableState<Boolean>,
    val countdown: MutableIntState,
    val retryScope: CoroutineScope,
    val context: Context,
    val error: MutableState<String?>,
) : Player.Listener {

    // Marks the current item as started once its launch has settled into real playback.
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val cur = playingItem.value
        if (isPlaying && launchSettled(played.longValue, SystemClock.uptimeMillis() - launchAt.longValue)) startedFor.value = cur.uri
        // Mirrors playWhenReady rather than isPlaying, so buffering still counts as playing.
        playing.value = player.playWhenReady
    }

    override fun onPositionDiscontinuity(
        old: Player.PositionInfo,
        new: Player.PositionInfo,
        reason: Int,
    ) {
        // Only seeks restart the played counter. The next sample is measured from the new
        // position, so the jump is not counted as watched time.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            played.longValue     = 0L
            lastSample.longValue = new.positionMs
        }
    }

    // Diagnostic log only.
    override fun onPlaybackSuppressionReasonChanged(reason: Int) {
        Log.i(
            "ClonesLocalPlay",
            "suppression=$reason state=${player.playbackState} pwr=${player.playWhenReady} pos=${player.currentPosition}",
        )
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // A system stop that should stick is recorded as a pause, so the
        // re-assert below never un-pauses it.
        if (systemStopSticks(
                playWhenReady,
                reason,
                startedFor.value == playingItem.value.uri,
            )
        ) userPaused.value = true
        Log.i(
            "ClonesLocalPlay",
            "playWhenReady=$playWhenReady reason=${pwrReasonName(reason)} userPaused=${userPaused.value} started=${startedFor.value == playingItem.value.uri} state=${player.playbackState} pos=${player.currentPosition} item=${playingItem.value.title}",
        )
        // Re-assert with `play()` when playback should continue.
        if (shouldReassertAutoPlay(
                playWhenReady = playWhenReady,
                userPaused = userPaused.value,
                started = startedFor.value == playingItem.value.uri,
            )
        ) {
            // Only when shouldReassertAutoPlay allows it; a pause recorded above blocks this.
            player.play()
        }
        playing.value = player.playWhenReady
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        badges.value = emptyList() // new file — re-measure the quality chip
    }

    /**
     * Badges are always replaced, even by an empty list; only non-empty ones are stored.
     */
    fun measured(b: List<String>) {
        badges.value = b
        // Record the measured quality only against the file the player is
        // actually on, so it never lands on a neighbouring file.
        val cur = playingItem.value
        // Relies on each media item's mediaId being the item's uri.
        if (b.isNotEmpty() && player.currentMediaItem?.mediaId == cur.uri)
            viewModel.recordPlayedQuality(cur, b)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) =
        measured(videoBadges(player.videoFormat, videoSize.width, videoSize.height))

    override fun onTracksChanged(t: Tracks) =
        measured(videoBadges(player.videoFormat, player.videoSize.width, player.videoSize.height))

    override fun onPlaybackStateChanged(state: Int) {
        // Ready but not yet started and not paused by the user: start playback.
        if (state == Player.STATE_READY && startedFor.value != playingItem.value.uri && !player.playWhenReady && !userPaused.value) player.play()

        // Reset SMB retry state on successful transition so a future
        // hiccup gets the full retry budget back.
        if (state == Player.STATE_READY) { autoRetries.intValue = 0; retrying.value = false }
        // At the end: store the item as fully watched, then close, play the
        // next track, reopen the bar, or start the "play next" countdown.
        if (state == Player.STATE_ENDED) {
            val cur = playingItem.value
            // An unknown duration is not positive. It becomes 1, so saveResume gets position equal
            // to duration (1 of 1) and the item counts as finished.
            val dur = player.duration.takeIf { it > 0 } ?: 1L
            viewModel.saveResume(cur, dur, dur)
            // No next item → close. Music cuts straight to the next track.
            val next = viewModel.next(cur)
            when {
                next == null       -> viewModel.closePlayer()
                cur.kind == LocalKind.MUSIC -> viewModel.playNext(cur)
                // This episode's card was already waved off this
                // session — reopen the bar with the buttons.
                creditsDismissedFor.value == cur.uri -> barVisible.value = true
                else               -> if (settings.autoplayNext) {
                    countdown.intValue = settings.autoplayNextSeconds
                } else {
                    barVisible.value = true
                }
            }
        }
    }

    /**
     * Handles failures in this order: SMB retry, VLC hand-off, then the error message.
     */
    override fun onPlayerError(e: PlaybackException) {
        // The file that failed is the one playing now, which after the queue advanced is not the
        // one the player opened with.
        val cur = playingItem.value
        // IO failures on an SMB share are retried a couple of times with a
        // growing delay. A refused read is not retried and falls through to
        // the error message below.
        val code = e.errorCode
        // Relies on the IO error codes being numbered contiguously from UNSPECIFIED to
        // READ_POSITION_OUT_OF_RANGE.
        val ioFailure = code >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED &&
            code <= PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE
        val maxRetries = 2
        val retryDelayBaseMs = 1_500L
        if (cur.uri.startsWith("smb://") &&
            ioFailure &&
            autoRetries.intValue < maxRetries &&
            !Smb.isReadDenied(e)
        ) {
            // Counted before the delay: the first retry waits 1.5 s and the second 3 s. A third
            // failure falls through. STATE_READY resets the count.
            autoRetries.intValue++
            Log.w(
                "LocalMedia",
                "playback IO error on ${cur.uri}, auto-retry ${autoRetries.intValue}: ${Smb.describe(e)}",
            )
            retrying.value = true
            retryScope.launch {
                // Reads the counter when the coroutine runs, not when it was launched.
                delay(autoRetries.intValue * retryDelayBaseMs)
                // re-prepare on the same item
                player.prepare()
                // A pause made while waiting is kept; otherwise playback resumes.
                player.playWhenReady = !userPaused.value
            }
            return
        }
        // Decoder failures and unreadable or unsupported containers: hand the
        // file to VLC when it is installed. Not done for SMB items.
        val decoderish = code in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
            e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
            e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
        if (decoderish && !cur.uri.startsWith("smb://") &&
            ExternalPlayer.isInstalled(context, ExternalApp.VLC.packageName)
        ) {
            Toast.makeText(context, "Opening in VLC (format not supported by the built-in player)", Toast.LENGTH_LONG).show()
            // When the launch returns false, the player stays open and the error message below is
            // shown.
            if (ExternalPlayer.launch(context, ExternalApp.VLC.packageName, cur.uri, cur.title, if (cur.kind == LocalKind.MUSIC) "audio/*" else "video/*")) {
                viewModel.closePlayer()
                return
            }
        }
        // The server's status code, shown in the message for refused reads.
        val statusHex = Smb.statusOf(e)
        Log.w("LocalMedia", "playback failed for ${cur.uri}: ${e.errorCodeName} ${Smb.describe(e)}")
        // The share message applies only to refused SMB reads; everything else goes through
        // playbackErrorMessage.
        error.value = if (cur.uri.startsWith("smb://") && Smb.isReadDenied(e))
            "Can't open files on this share. Check its permissions. " +
                "(${statusHex})"
        else playbackErrorMessage(e.errorCode, e.errorCodeName, decoderish)
    }
}
