package com.quaberio.app.ui.local

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.quaberio.app.data.AppSettings
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel

/**
 * Local (file/URL) player.
 */
@Composable
internal fun LocalPlayerScreen(
    item: LocalItem,
    isFavourite: Boolean,
    viewModel: LocalMediaViewModel,
    settings: AppSettings,
    onToggleFavourite: () -> Unit,
    onOpenHome: () -> Unit,
    onSettings: () -> Unit,
    onSleep: (Int?) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Always the item currently shown; the listener reads it at callback time.
    val playingItem = rememberUpdatedState(item)
    val error = remember { mutableStateOf<String?>(null) }
    // Created once per composition and released only by PlayerDisposeEffect, so the same player
    // outlives item changes.
    val player = remember { buildLocalPlayer(context) }
    val retryScope = rememberCoroutineScope()

    // Restores the view's earlier keepScreenOn value instead of forcing false, so a screen that
    // already kept it on is left unchanged.
    DisposableEffect(view) {
        val previousKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = previousKeepScreenOn }
    }

    val played = remember { mutableLongStateOf(0L) }
    val launchAt = remember { mutableLongStateOf(0L) }
    // Uri of the item whose launch has settled into real playback.
    val startedFor = remember { mutableStateOf<String?>(null) }
    val badges = remember { mutableStateOf<List<String>>(emptyList()) }
    val playing = remember { mutableStateOf(true) }
    val lastSample = remember { mutableLongStateOf(0L) }
    val userPaused = remember { mutableStateOf(false) }
    val barVisible = remember { mutableStateOf(false) }

    // Seconds left on the "play next" countdown; 0 means none is running.
    val countdown = remember { mutableIntStateOf(0) }
    // SMB auto-retry state, driven from the player listener.
    val retrying = remember { mutableStateOf(false) }
    val autoRetries = remember { mutableIntStateOf(0) }
    // Item whose credits card the user already dismissed this session.
    val creditsDismissedFor = remember { mutableStateOf<String?>(null) }

    // Paired with PlaybackActiveDisposeEffect: active is set true on entry and false when the
    // screen leaves composition.
    DisposableEffect(Unit) {
        viewModel.setPlaybackActive(true)
        PlaybackActiveDisposeEffect(viewModel)
    }

    // Keyed on the player, so the listener is built once. Its `item` stays the one shown when the
    // effect ran; `playingItem` follows later changes.
    DisposableEffect(player) {
        val l = LocalPlayerListener(
            playingItem,
            player,
            played,
            launchAt,
            startedFor,
            playing,
            lastSample,
            userPaused,
            badges,
            viewModel,
            settings,
            retrying,
            autoRetries,
            creditsDismissedFor,
            barVisible,
            countdown,
            item,
            retryScope,
            context,
            error,
        )
        player.addListener(l)
        // Saves the resume point before the listener is removed and the player released; after
        // release the position is no longer usable.
        PlayerDisposeEffect(playingItem, player, viewModel, l)
    }
}

/**
 * Builds a player that starts as soon as it is prepared. It pauses on audio focus loss and when
 * audio becomes noisy, such as headphones unplugged.
 */
internal fun buildLocalPlayer(context: Context): ExoPlayer {
    // With decoder fallback, a decoder that fails to initialise is skipped and the next candidate
    // in the sorted list is tried.
    val renderersFactory = DefaultRenderersFactory(context)
        .setMediaCodecSelector(
            MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                    .sortedWith(HardwareAcceleratedComparator())
            },
        )
        .setEnableDecoderFallback(true)

    // Loads up to 30 s ahead, or stops at 2 MiB (2,097,152 bytes) if that comes first. Starts
    // after 5 s buffered, resumes after 10 s following a stall, and keeps 5 s behind from a
    // keyframe for short back-seeks.
    val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            /* minBufferMs                 */ 30_000,
            /* maxBufferMs                 */ 30_000,
            /* bufferForPlaybackMs         */ 5_000,
            /* bufferForPlaybackAfterReb   */ 10_000,
        )
        .setTargetBufferBytes(2 * 1024 * 1024)
        .setBackBuffer(5_000, true)
        .build()

    return ExoPlayer.Builder(context, renderersFactory)
        .setLoadControl(loadControl)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            /* handleAudioFocus */ true,
        )
        .setHandleAudioBecomingNoisy(true)
        .build()
        .apply { playWhenReady = true }
}
