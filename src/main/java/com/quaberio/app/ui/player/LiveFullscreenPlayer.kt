/*
 * Shows the active channel fullscreen and coordinates the player, the control bar, the channel
 * panel and the dialogs through state holders created in LiveFullscreenPlayer. A bar mode of
 * HIDDEN, PEEK or ACTIVE, together with a tick counter, drives an auto-hide timer and decides
 * where focus goes. Key presses on the root only act while the bar is hidden. The panel and the
 * pickers write back into the shared states, and track choices are kept in
 * StreamSession.trackKeys, so the track reselect effect can apply them to later streams.
 * ChannelPanel lists the category's live channels and focuses the current one when it opens.
 */
package com.quaberio.app.ui.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.Channel
import com.quaberio.app.data.ContentKind
import com.quaberio.app.data.SettingsRepository
import com.quaberio.app.ui.theme.minRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Test tag on the root fullscreen Box.
 */
const val LIVE_FULLSCREEN_TAG = "liveFullscreen"
/**
 * Test tag on the channel panel's Column.
 */
const val CHANNEL_PANEL_TAG = "liveChannelPanel"

/** Milliseconds the control bar stays up without input. */
private const val BAR_HIDE_MS = 5_000L

/**
 * Fullscreen playback of the active channel ([CatalogUiState.active]) while `state.fullscreen`:
 * the picture with the now-playing overlay, the control bar ([LiveFullscreenControls]) that a
 * tap or key brings up and that hides itself, the channel panel, the audio/subtitle pickers and
 * the A/V sync dialog. [onChrome] hides the system bars while it shows (MainActivity's
 * `applySystemChrome`). Back closes the panel first, then the player.
 */
@Composable
fun LiveFullscreenPlayer(
    state: CatalogUiState,
    viewModel: CatalogViewModel,
    isTv: Boolean,
    onChrome: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no active channel, nothing is composed and none of the effects below run.
    val channel = state.active ?: return
    val context = LocalContext.current
    // Unlike the phone preview, the config is not remembered here; it is rebuilt on every
    // composition.
    val cfg = PlayerConfig.from(state.settings)
    // Phone mute drops the volume and the audio focus, so music from other apps keeps playing.
    val muted = remember { mutableStateOf(false) }
    val player = rememberIptvPlayer(cfg, handleAudioFocus = PhoneMute.handleAudioFocus(muted.value))
    val status = rememberChannelPlayback(player, channel, cfg)
    // Reapplied whenever the player or the mute flag changes.
    LaunchedEffect(player, muted.value) { PhoneMute.apply(player, muted.value) }
    // The phone's media volume is restored on entry and saved on exit when the settings ask.
    RememberMediaVolume(
        enabled = !isTv && state.settings.rememberVolume,
        saved = state.settings.savedVolume,
        onSave = { v ->
            viewModel.viewModelScope.launch {
                // The save is launched in viewModelScope, so the write is not tied to this
                // composable's lifetime. It uses a SettingsRepository built on the application
                // context.
                SettingsRepository(context.applicationContext).update { it.copy(savedVolume = v) }
            }
        },
    )
    // rememberUpdatedState lets the Unit-keyed effect below call the newest onChrome when it
    // disposes, even if the caller has passed a different lambda since.
    val chrome by rememberUpdatedState(onChrome)
    DisposableEffect(Unit) {
        // System bars are hidden on entry and restored on dispose, once each per player session.
        chrome(true)
        onDispose { chrome(false) }
    }

    // Seeded from playWhenReady and reset when the player instance changes. The listener keeps it
    // current afterwards.
    val playingState = remember(player) { mutableStateOf(player.playWhenReady) }
    DisposableEffect(player) {
        // The listener is added here. The LiveFullscreenDisposable instance is returned as the
        // effect's dispose result, which runs when the player changes or the screen leaves.
        val listener = LiveFullscreenPlayerListener(playingState)
        player.addListener(listener)
        LiveFullscreenDisposable(player, listener)
    }
    val tracks = rememberTrackInfo(player)
    // A track picked before is picked again on each new stream that offers a match.
    LaunchedEffect(player, tracks) {
        // Audio is handled first, then text. A type with no options or no saved match is skipped.
        // A match that is already selected is left as it is, so the effect does not reselect on
        // every track update.
        for (type in listOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT)) {
            val options = if (type == C.TRACK_TYPE_AUDIO) tracks.audio else tracks.text
            if (options.isEmpty()) continue
            val match = matchSavedTrack(options, StreamSession.trackKeys[type]) ?: continue
            if (match.group == null) {
                if (tracks.textOn) selectTrack(player, type, null)
            } else if (!match.selected) {
                selectTrack(player, type, match)
            }
        }
    }

    // Starts ACTIVE, so the bar shows on entry and the effect below focuses play.
    val mode = remember { mutableStateOf(BarMode.ACTIVE) }
    // A counter whose only job is to be an effect key. Each bump restarts the hide timer.
    val tickState = remember { mutableIntStateOf(0) }
    val panelOpenState = remember { mutableStateOf(false) }
    // Holds the track type whose picker is open, or null when no picker is open.
    val pickerState = remember { mutableStateOf<Int?>(null) }
    val syncOpenState = remember { mutableStateOf(false) }
    val playFocus = remember { FocusRequester() }
    val rootFocus = remember { FocusRequester() }
    val (nowEntry, nextEntry) = state.nowNext(channel.id)

    // The bar hides after a while without input, but never under the panel or a dialog.
    LaunchedEffect(mode.value, tickState.intValue, panelOpenState.value, pickerState.value, syncOpenState.value) {
        // Any key change cancels the pending delay and starts a new one. For example, a tick 3 s
        // after the bar appears moves hiding to 8 s instead of 5 s.
        if (mode.value != BarMode.HIDDEN && !panelOpenState.value && pickerState.value == null && !syncOpenState.value) {
            delay(BAR_HIDE_MS)
            mode.value = BarMode.HIDDEN
        }
    }
    // ACTIVE puts focus on play and HIDDEN returns it to the root, which handles the zap keys.
    // PEEK leaves focus where it is.
    LaunchedEffect(mode.value) {
        if (mode.value == BarMode.ACTIVE) {
            runCatching { playFocus.requestFocus() }
        } else if (mode.value == BarMode.HIDDEN) {
            runCatching { rootFocus.requestFocus() }
        }
    }
    // Asks for the guide once per channel, including after a zap.
    LaunchedEffect(channel.id) { viewModel.requestChannelEpg(channel.id) }

    BackHandler {
        // Back with the panel open closes only the panel and leaves the bar in PEEK. Otherwise it
        // leaves fullscreen.
        if (panelOpenState.value) {
            panelOpenState.value = false
            mode.value = BarMode.PEEK
        } else {
            viewModel.closeFullscreen()
        }
    }

    // The root is focusable and receives key events that bubble up from focused children. That is
    // why the handler checks the mode before acting.
    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag(LIVE_FULLSCREEN_TAG)
            .focusRequester(rootFocus)
            .onKeyEvent { e ->
                // With the bar hidden, up/down zap and any other D-pad key brings the bar up.
                if (e.type != KeyEventType.KeyDown || mode.value != BarMode.HIDDEN) return@onKeyEvent false
                when (e.nativeKeyEvent.keyCode) {
                    // Up and channel-up go to selectNext, down and channel-down go to
                    // selectPrevious.
                    AndroidKeyEvent.KEYCODE_DPAD_UP, AndroidKeyEvent.KEYCODE_CHANNEL_UP -> viewModel.selectNext()
                    AndroidKeyEvent.KEYCODE_DPAD_DOWN, AndroidKeyEvent.KEYCODE_CHANNEL_DOWN -> viewModel.selectPrevious()
                    AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER,
                    AndroidKeyEvent.KEYCODE_DPAD_LEFT, AndroidKeyEvent.KEYCODE_DPAD_RIGHT,
                    AndroidKeyEvent.KEYCODE_MENU -> mode.value = BarMode.ACTIVE
                    else -> return@onKeyEvent false
                }
                // Handled keys are consumed. Keys that are not handled return false and keep
                // propagating.
                true
            }
            .focusable(),
    ) {
        // Controls are hidden on the surface, which shows only its info overlay with the current
        // title.
        PlayerSurface(
            player = player,
            channel = channel,
            status = status,
            cfg = cfg,
            modifier = Modifier.fillMaxSize(),
            showControls = false,
            showInfoOverlay = true,
            nowTitle = nowEntry?.title,
            fullscreen = true,
            textureView = cfg.useTextureView,
        )
        // Taps on the picture toggle the bar.
        Box(Modifier.fillMaxSize().pointerInput(Unit) { detectModeToggleTap(mode) })

        // Declared after the tap layer, so the bar sits on top of it and receives touches first.
        AnimatedVisibility(
            visible = mode.value != BarMode.HIDDEN,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // All the shared state holders are passed down, so the controls can open the panel,
            // pickers and dialog and bump the tick.
            LiveFullscreenControls(
                state, channel, nowEntry, nextEntry, tracks, playFocus, isTv, player, viewModel, context,
                playingState, tickState, panelOpenState, pickerState, syncOpenState,
            )
        }
        // A phone-only button, visible only while the bar is. A toggle also bumps the tick, which
        // keeps the bar up.
        if (!isTv && mode.value != BarMode.HIDDEN) {
            PhoneMuteButton(
                muted = muted.value,
                onToggle = { muted.value = it; tickState.intValue++ },
                modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
            )
        }
        // Composed last in the Box, so the panel covers the picture, the bar and the mute button.
        if (panelOpenState.value) {
            // Picking a channel reopens fullscreen on its id, closes the panel and leaves the bar
            // in PEEK.
            ChannelPanel(state, channel, panelOpenState, mode, isTv) { id ->
                viewModel.openFullscreen(id)
                panelOpenState.value = false
                mode.value = BarMode.PEEK
            }
        }
    }

    // The dialog sits outside the Box. A pick stores the track key per type in StreamSession,
    // where the reselect effect finds it for later streams. Dismissing clears the type and bumps
    // the tick.
    pickerState.value?.let { type ->
        TrackPickerDialog(
            player = player,
            type = type,
            info = tracks,
            onPicked = { o -> StreamSession.trackKeys[type] = trackKey(o) },
            onDismiss = { pickerState.value = null; tickState.intValue++ },
        )
    }
    // Dismissing closes the dialog and bumps the tick, so the hide timer restarts from 5 s.
    if (syncOpenState.value) {
        AvSyncDialog(onDismiss = { syncOpenState.value = false; tickState.intValue++ })
    }
}

/** Side list of the current category's live channels; a tap beside it closes it. */
@Composable
private fun ChannelPanel(
    state: CatalogUiState,
    current: Channel,
    panelOpenState: MutableState<Boolean>,
    mode: MutableState<BarMode>,
    isTv: Boolean,
    onPick: (String) -> Unit,
) {
    // Only LIVE items from the filtered list are shown, and the header shows the current channel's
    // category.
    val channels = state.filtered.filter { it.kind == ContentKind.LIVE }
    // Opens scrolled so the current channel is the first visible row. A channel that is not in the
    // list gives -1, which maps to 0.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = channels.indexOfFirst { it.id == current.id }.coerceAtLeast(0),
    )
    // Attached only to the current channel's row. If that row is not composed, requestFocus throws
    // and runCatching swallows it.
    val firstFocus = remember { FocusRequester() }
    val accent = minRed(Color(0xFFE0313A))
    // The panel column comes first. The Box filling the rest of the row catches taps beside the
    // panel.
    Row(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxHeight()
                .width(if (isTv) 420.dp else 300.dp)
                .background(Color(0xF0110F10))
                .testTag(CHANNEL_PANEL_TAG)
                .padding(12.dp),
        ) {
            Text(current.category, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            LazyColumn(state = listState, modifier = Modifier.padding(top = 8.dp)) {
                items(channels, key = { it.id }) { ch ->
                    val selected = ch.id == current.id
                    TvPress(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp)
                            .then(if (selected) Modifier.focusRequester(firstFocus) else Modifier),
                        shape = RoundedCornerShape(8.dp),
                        pressScale = 1.02f,
                        bg = if (selected) accent.copy(alpha = 0.25f) else Color.Transparent,
                        border = if (isTv) 2.dp else 0.dp,
                        onClick = { onPick(ch.id) },
                    ) {
                        Text(
                            buildString {
                                ch.number?.let { append("$it  ") }
                                append(ch.name)
                            },
                            color = Color.White,
                            fontSize = 15.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        }
        // Its tap handler receives the panel and mode states, so a tap beside the panel can close
        // it.
        Box(Modifier.fillMaxSize().pointerInput(Unit) { detectPanelCloseTap(panelOpenState, mode) })
    }
    // Runs once each time the panel is composed, moving focus to the current channel's row.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
}
