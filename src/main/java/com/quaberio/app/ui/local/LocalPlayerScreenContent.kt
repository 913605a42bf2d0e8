/*
 * Shows a full-screen player for one local item, reusing a single ExoPlayer built by
 * buildLocalPlayer for as long as the screen stays composed. The screen creates its state holders
 * first and hands them by reference to a LocalPlayerListener, so player callbacks and the UI read
 * and write the same values. Each new item uri resets that shared state and loads fresh media. A
 * 500 ms polling loop feeds the position bar and the played-time count. The overlay draws the bar,
 * the up-next countdown and the error card on top of the video. Disposal saves the resume point
 * before the player is released.
 */
package com.quaberio.app.ui.local

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.quaberio.app.ui.player.AvSyncDialog
import com.quaberio.app.ui.player.TrackPickerDialog
import com.quaberio.app.ui.player.rememberTrackInfo
import kotlinx.coroutines.delay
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
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import com.quaberio.app.local.SmbDataSource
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
    // remember keeps one player across recompositions; it is released only by PlayerDisposeEffect
    // when the screen leaves composition.
    val player = remember { buildLocalPlayer(context) }
    val retryScope = rememberCoroutineScope()

    // Keeps the display awake while shown, and on dispose restores the view's earlier flag rather
    // than forcing it off.
    DisposableEffect(view) {
        val previousKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = previousKeepScreenOn }
    }

    // Milliseconds really played since the last seek or load, added up by the position clock; the
    // listener zeroes it on a seek.
    val played = remember { mutableLongStateOf(0L) }
    val launchAt = remember { mutableLongStateOf(0L) }
    // Uri of the item whose launch has settled into real playback.
    val startedFor = remember { mutableStateOf<String?>(null) }
    val badges = remember { mutableStateOf<List<String>>(emptyList()) }
    // Mirrors player.playWhenReady for the UI; it starts true because the player is built with
    // playWhenReady already true.
    val playing = remember { mutableStateOf(true) }
    // Position seen at the previous clock tick; the difference to the current position is what
    // gets added to played.
    val lastSample = remember { mutableLongStateOf(0L) }
    // True after a user pause or a sticky system stop; while set, the listener never re-asserts
    // play.
    val userPaused = remember { mutableStateOf(false) }
    val barVisible = remember { mutableStateOf(false) }

    // Seconds left on the "play next" countdown; 0 means none is running.
    val countdown = remember { mutableIntStateOf(0) }
    // SMB auto-retry state, driven from the player listener.
    val retrying = remember { mutableStateOf(false) }
    // SMB IO retries used for the current item; the count is reset on READY and on each load, so
    // every item gets the full two retries.
    val autoRetries = remember { mutableIntStateOf(0) }
    // Item whose credits card the user already dismissed this session.
    val creditsDismissedFor = remember { mutableStateOf<String?>(null) }

    // Marks playback active for as long as the screen is composed; the returned effect clears the
    // flag again on dispose.
    DisposableEffect(Unit) {
        viewModel.setPlaybackActive(true)
        PlaybackActiveDisposeEffect(viewModel)
    }

    // Keyed on the player, so the listener is built once; it reads `playingItem`, which follows
    // later changes.
    DisposableEffect(player) {
        // Every state holder is passed by reference, so the listener's writes land in the same
        // states the overlay reads.
        val listener = LocalPlayerListener(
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
            retryScope,
            context,
            error,
        )
        player.addListener(listener)
        // On dispose this saves the resume point of playingItem.value, then removes the listener,
        // then releases the player. It is keyed on the remembered player, so it runs only when the
        // screen leaves.
        PlayerDisposeEffect(playingItem, player, viewModel, listener)
    }

    // Leaving the app stores the position and pauses; the screen itself stays.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Only ON_STOP is handled. The duration > 0 check skips saving while the length is still
    // unknown, which the player reports as a negative value.
    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP) {
                if (player.duration > 0L) viewModel.saveResume(playingItem.value, player.currentPosition, player.duration)
                player.pause()
            }
        }
        lifecycle.addObserver(observer)
        // Unregisters the observer when the lifecycle or the player key changes, or when the
        // screen leaves.
        LifecycleObserverDisposeEffect(lifecycle, observer)
    }

    // Loads the item: from its resume point when it is in progress (the prompt was answered
    // before play), otherwise from the start. An item replaced part-way keeps its position.
    val loaded = remember { mutableStateOf<LocalItem?>(null) }
    // Restarts whenever the uri changes, and the running load is cancelled, so only the newest
    // item gets loaded.
    LaunchedEffect(item.uri) {
        // Stores the outgoing item's position only if it is a different uri, its duration is
        // known, and it did not reach the end. An ended item was already saved as fully watched by
        // the listener.
        loaded.value?.takeIf { it.uri != item.uri && player.duration > 0L && player.playbackState != Player.STATE_ENDED }
            ?.let { viewModel.saveResume(it, player.currentPosition, player.duration) }
        loaded.value = item
        // Per-item state is reset before the new media is set. This keeps listener callbacks for
        // the new item from seeing the previous item's started, paused, retry or played values.
        error.value = null
        countdown.intValue = 0
        startedFor.value = null
        userPaused.value = false
        autoRetries.intValue = 0
        played.longValue = 0L
        lastSample.longValue = 0L
        // Load time in uptime milliseconds; the clock and the listener pass the time since then to
        // launchSettled.
        launchAt.longValue = SystemClock.uptimeMillis()
        // A saved position is used only for videos whose entry is inProgress. For example, an
        // in-progress video saved at 600000 ms starts at 10 minutes, while music or a finished
        // entry starts at 0.
        val start = viewModel.ui.value.resume[item.uri]?.takeIf { it.inProgress && item.isVideo }?.positionMs ?: 0L
        // The mediaId is the uri, which the listener compares with playingItem so measured quality
        // is recorded against the right file.
        val media = MediaItem.Builder().setUri(item.uri).setMediaId(item.uri).setMimeType(item.mime)
            .apply {
                // A sidecar subtitle, when present, becomes the default-selected text track, with
                // its MIME type taken from the file extension.
                item.subtitleUri?.let { sub ->
                    setSubtitleConfigurations(listOf(MediaItem.SubtitleConfiguration.Builder(Uri.parse(sub))
                        .setMimeType(subtitleMime(sub)).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()))
                }
            }.build()
        // The start position goes in with the media item, then prepare and playWhenReady start
        // loading and playback.
        player.setMediaItem(media, start)
        player.prepare()
        player.playWhenReady = true
    }

    // Position clock: drives the bar and counts the time really played since the last seek.
    val pos = remember { mutableLongStateOf(0L) }
    val dur = remember { mutableLongStateOf(0L) }
    val tick = remember { mutableIntStateOf(0) }
    // Polls every 500 ms for as long as the player lives; the loop ends when the composition's
    // scope is cancelled.
    LaunchedEffect(player) {
        while (true) {
            val p = player.currentPosition
            if (player.isPlaying) {
                // Each tick's gain is clamped to 0..2000 ms, so a backward jump adds nothing and a
                // big forward jump adds at most 2 s. For example, 10000 followed by 10480 adds
                // 480.
                played.longValue += (p - lastSample.longValue).coerceIn(0L, 2_000L)
                // A second way to mark the item as started, for when the launch settles only after
                // isPlaying has already turned true.
                if (startedFor.value != playingItem.value.uri &&
                    launchSettled(played.longValue, SystemClock.uptimeMillis() - launchAt.longValue)) startedFor.value = playingItem.value.uri
            }
            // Updated on every tick, playing or not, so the next difference is always measured
            // from the latest position.
            lastSample.longValue = p
            pos.longValue = p
            // An unknown or non-positive duration is shown as 0, which seekBy treats as having no
            // upper bound.
            dur.longValue = player.duration.takeIf { it > 0L } ?: 0L
            delay(500)
        }
    }

    // "Play next" countdown: one step a second; at zero the next item plays.
    LaunchedEffect(countdown.intValue) {
        // Keyed on the value, so each decrement restarts this effect and reaching 0 ends the
        // chain. Setting 0 from Play now or Cancel cancels the pending step.
        if (countdown.intValue <= 0) return@LaunchedEffect
        delay(1_000)
        // Counting from 10 runs 10, 9, …, 1, and the step after 1 sets 0 and plays the next item,
        // so 0 is never shown as a live count.
        if (countdown.intValue == 1) { countdown.intValue = 0; viewModel.playNext(playingItem.value) }
        else countdown.intValue -= 1
    }

    // The bar hides after a few idle seconds while playing.
    LaunchedEffect(barVisible.value, tick.intValue, playing.value) {
        // Any tick change restarts the 4 s timer, so each interaction puts off hiding the bar;
        // while paused, the bar stays up.
        if (barVisible.value && playing.value) { delay(4_000); barVisible.value = false }
    }

    val scrub = remember { mutableStateOf<Long?>(null) }
    // 0 means no picker is open; otherwise it holds the track type, audio or text, whose dialog is
    // shown.
    val pickerState = remember { mutableStateOf(0) }
    val syncOpen = remember { mutableStateOf(false) }
    val resize = remember { mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    val seekFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val rootFocus = remember { FocusRequester() }
    val tracks = rememberTrackInfo(player)
    // Recomputed on each recomposition; null hides the up-next card, and the controls receive it
    // as well.
    val next = viewModel.next(item)
    val isTv = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }
    // Pausing records a user pause so the listener won't resume playback. Resuming from the ended
    // state first rewinds to 0.
    val toggle: () -> Unit = {
        if (player.playWhenReady) { userPaused.value = true; player.pause() }
        else { userPaused.value = false; if (player.playbackState == Player.STATE_ENDED) player.seekTo(0); player.play() }
        playing.value = player.playWhenReady
        barVisible.value = true
        tick.intValue++
    }
    // Clamps the target to 0..duration, with no upper bound while the duration is unknown. For
    // example, d = -10000 at position 5000 seeks to 0.
    val seekBy: (Long) -> Unit = { d ->
        val to = (player.currentPosition + d).coerceIn(0L, dur.longValue.takeIf { it > 0 } ?: Long.MAX_VALUE)
        player.seekTo(to); pos.longValue = to; barVisible.value = true; tick.intValue++
    }
    // Seeks to the pending scrub position, if there is one, then clears it.
    val commitScrub: () -> Unit = {
        scrub.value?.let { player.seekTo(it); pos.longValue = it }
        scrub.value = null
        tick.intValue++
    }

    BackHandler {
        // Back cancels a scrub first, then hides the bar unless an error is showing, and only then
        // leaves the screen.
        when {
            scrub.value != null -> { scrub.value = null; tick.intValue++ }
            barVisible.value && error.value == null -> barVisible.value = false
            else -> onBack()
        }
    }

    BoxWithConstraints(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(rootFocus).focusable()
            .onPreviewKeyEvent { ev ->
                // Any key wakes the bar; the first press only shows it.
                if (ev.type == KeyEventType.KeyDown && !barVisible.value && ev.key != Key.Back) {
                    barVisible.value = true; tick.intValue++
                    return@onPreviewKeyEvent ev.key != Key.MediaPlayPause
                }
                // Every key press while the bar is up restarts its hide timer through tick.
                if (ev.type == KeyEventType.KeyDown) tick.intValue++
                false
            }
            .pointerInput(Unit) { detectTapGestures { barVisible.value = !barVisible.value; tick.intValue++ } },
    ) {
        // PlayerView's own controller is off because the Compose bar replaces it; update reapplies
        // the resize mode whenever that state changes.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false; this.player = player } },
            update = { it.resizeMode = resize.intValue },
            modifier = Modifier.fillMaxSize(),
        )
        // Audio has no picture, so a note icon, the title and the folder fill the centre.
        if (!item.isVideo) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.MusicNote, null, tint = Color.White, modifier = Modifier.size(72.dp))
                Text(item.title, color = Color.White, fontSize = 22.sp)
                Text(item.folder, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
            }
        }
        // Title and quality chip along the top while the bar shows.
        if (barVisible.value) {
            Row(Modifier.align(Alignment.TopStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Joins the show, a non-blank episode label and the title, dropping nulls and
                // duplicates. For example, a show equal to its title appears once.
                Text(listOf(item.show, item.episodeLabel.takeIf { it.isNotBlank() }, item.title).filterNotNull().distinct().joinToString(" · "),
                    color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
                LocalPosterBadges(badges.value)
            }
            Box(Modifier.align(Alignment.BottomCenter)) {
                this@BoxWithConstraints.LocalPlayerControlsContent(isTv, seekFocus, player, scrub, pos, dur, barVisible, tick, playFocus, tracks, item,
                    next, viewModel, playing, pickerState, syncOpen, resize, commitScrub, toggle, seekBy)
            }
            // Focus moves to the play control when the bar appears and back to the root when it
            // hides, so key presses keep reaching onPreviewKeyEvent. runCatching drops the failure
            // if a requester is not attached yet.
            LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }
        } else {
            LaunchedEffect(Unit) { runCatching { rootFocus.requestFocus() } }
        }
        // Set by the listener while an SMB auto-retry is pending, and cleared once the player is
        // READY.
        if (retrying.value) Text("Reconnecting…", color = Color.White, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp))
        // Up next, counting down.
        if (countdown.intValue > 0 && next != null) {
            // Shown only while a countdown runs and a next item exists.
            Column(Modifier.align(Alignment.BottomEnd).padding(24.dp).background(Color(0xE0101010), RoundedCornerShape(12.dp)).padding(16.dp)) {
                Text("Up next in ${countdown.intValue} s", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                Text(listOf(next.episodeLabel, next.title).filter { it.isNotBlank() }.joinToString("  "), color = Color.White, fontSize = 17.sp)
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip(title = "Play now") { countdown.intValue = 0; viewModel.playNext(playingItem.value) }
                    // Cancel marks this item's card as dismissed. If the item ends again this
                    // session, the listener reopens the bar instead of starting another countdown.
                    Chip(title = "Cancel") {
                        countdown.intValue = 0
                        creditsDismissedFor.value = playingItem.value.uri
                        barVisible.value = true
                    }
                }
            }
        }
        error.value?.let { msg ->
            Column(Modifier.align(Alignment.Center).background(Color(0xE0101010), RoundedCornerShape(12.dp)).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(msg, color = Color.White, fontSize = 15.sp)
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clears the message and prepares the same media item again, then plays.
                    Chip(title = "Try again") { error.value = null; player.prepare(); player.play() }
                    Chip(title = "Close") { onBack() }
                }
            }
        }
    }
    // TrackPickerDialog opens only for the audio or text track type; dismissing it sets 0 again.
    if (pickerState.value == C.TRACK_TYPE_AUDIO || pickerState.value == C.TRACK_TYPE_TEXT) {
        TrackPickerDialog(player, pickerState.value, tracks,
            onDismiss = { pickerState.value = 0 })
    }
    if (syncOpen.value) AvSyncDialog(onDismiss = { syncOpen.value = false })
}

/**
 * Decoders are sorted by HardwareAcceleratedComparator, which puts software decoders before
 * hardware ones because false sorts before true. Decoder fallback lets the player try the next
 * decoder in that order if one fails to initialise.
 */
internal fun buildLocalPlayer(context: Context): ExoPlayer {
    val renderersFactory = DefaultRenderersFactory(context)
        .setMediaCodecSelector(
            MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                    .sortedWith(HardwareAcceleratedComparator())
            },
        )
        .setEnableDecoderFallback(true)

    // Every scheme the library uses (file, content, smb, http) is read through one routing source;
    // SMB and files get their read-ahead windows there.
    val dataSources = DataSource.Factory {
        // The factory builds a new routing source, with its own SMB and HTTP sources, for every
        // data source it is asked for.
        LocalSchemeDataSource(context, SmbDataSource(context), DefaultHttpDataSource.Factory().createDataSource())
    }

    // Audio focus and becoming-noisy handling are turned on, and playWhenReady is already true
    // before any media is set.
    return ExoPlayer.Builder(context, renderersFactory)
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSources))
        .setLoadControl(LocalPlaybackLoadControl())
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

/** Subtitle MIME type from the file's extension (SubRip by default). */
private fun subtitleMime(uri: String): String = when (uri.substringAfterLast('.').lowercase()) {
    "vtt" -> MimeTypes.TEXT_VTT
    "ass", "ssa" -> MimeTypes.TEXT_SSA
    else -> MimeTypes.APPLICATION_SUBRIP
}
