/*
 * Draws the bottom control overlay for local playback: a seek row whose time labels and bar show
 * either a pending scrub target or the player position, and a row of buttons that act on state
 * holders owned by the caller. The seek bar never seeks on its own; it reports D-pad steps,
 * commits, cancels and taps through callbacks that write `scrub`, `pos`, `barVisible` and `tick`.
 * Most buttons only write shared state (`picker`, `syncOpen`, `resize`) or call caller-supplied
 * functions. `PBtn` draws each button as an icon over a label.
 */
package com.quaberio.app.ui.local

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Forward30
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalKind
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.ui.player.TrackInfo
import com.quaberio.app.ui.theme.MinimalBlue
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.draw.clip

// Bottom control bar: seek row plus playback / track / resize buttons
@Composable
internal fun BoxWithConstraintsScope.LocalPlayerControlsContent(
    isTv: Boolean,
    seekFocus: FocusRequester,
    player: ExoPlayer,
    scrub: MutableState<Long?>,
    pos: MutableLongState,
    dur: MutableLongState,
    barVisible: MutableState<Boolean>,
    tick: MutableIntState,
    playFocus: FocusRequester,
    tracks: TrackInfo,
    item: LocalItem,
    next: LocalItem?,
    vm: LocalMediaViewModel,
    playing: MutableState<Boolean>,
    picker: MutableState<Int>,
    syncOpen: MutableState<Boolean>,
    resize: MutableIntState,
    commitScrub: () -> Unit,
    toggle: () -> Unit,
    seekBy: (Long) -> Unit,
) {
    // TV keeps a side margin proportional to the screen width
    val side = if (isTv) maxWidth * 0.05f else 16.dp
    val barColor = Color(0xFF070606)
    // One base color at three alphas: transparent at the top, 0.85 at a quarter of the height and
    // 0.97 at the bottom, so the top padding fades into the content behind.
    Column(
        Modifier.fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.25f to barColor.copy(alpha = 0.85f),
                    1f to barColor.copy(alpha = 0.97f),
                )
            )
            .padding(start = side, top = 36.dp, end = side, bottom = if (isTv) 27.dp else 12.dp),
    ) {
        // seek row
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While a scrub is pending its target is shown in blue instead of the live position,
            // marking the value as not yet applied.
            Text(
                fmtTime(scrub.value ?: pos.longValue),
                color = if (scrub.value != null) MinimalBlue else Color.White,
                fontSize = 13.sp,
            )
            Spacer(Modifier.width(10.dp))
            // Remembered without keys, so the lambda is built once; it writes through the captured
            // holder objects, so it sees current values. A scrub also shows the bar and increments
            // `tick`.
            val onScrub: (Long) -> Unit = remember {
                { ms ->
                    scrub.value = ms
                    barVisible.value = true
                    tick.intValue = tick.intValue + 1
                }
            }
            // Applying the pending scrub is left to the caller's `commitScrub`.
            val onCommit: () -> Unit = remember(player) { { commitScrub() } }
            // Clearing `scrub` makes the label and bar fall back to `pos`; unlike the other seek
            // callbacks it leaves `barVisible` alone.
            val onCancel: () -> Unit = remember {
                {
                    scrub.value = null
                    tick.intValue = tick.intValue + 1
                }
            }
            // Used for taps. It seeks at once and writes `pos` immediately, so the label and bar
            // show the tapped point rather than the pre-seek position.
            val onSeek: (Long) -> Unit = remember(player) {
                { ms ->
                    player.seekTo(ms)
                    pos.longValue = ms
                    barVisible.value = true
                    tick.intValue = tick.intValue + 1
                }
            }
            // Arguments are positional and follow SeekBar's parameter order; `seekFocus` lets the
            // caller move focus onto the bar.
            SeekBar(
                pos.longValue,
                dur.longValue,
                scrub.value,
                Modifier.weight(1f).focusRequester(seekFocus),
                onScrub,
                onCommit,
                onCancel,
                onSeek,
            )
            Spacer(Modifier.width(10.dp))
            // A duration of zero or less shows a placeholder instead of a formatted time.
            Text(if (dur.longValue > 0L) fmtTime(dur.longValue) else "--:--", color = Color.White, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))

        // buttons row
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // Every button gets weight 1, so the row splits its width evenly among those shown.
            // There are three to eight buttons: for example, a video with two audio tracks,
            // subtitles and a next item shows all eight, each an eighth of the width.
            val m = Modifier.weight(1f)
            PBtn(
                if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                if (playing.value) "Pause" else "Play",
                m.focusRequester(playFocus),
                remember(player) { { toggle() } },
            )
            PBtn(Icons.Default.Replay10, "Back 10s", m, remember(player) { { seekBy(-10_000L) } })
            PBtn(Icons.Default.Forward30, "Forward 30s", m, remember(player) { { seekBy(30_000L) } })
            // The audio picker is offered only when there is more than one audio track to choose
            // from. `picker` is set to the Media3 track-type constant, which tells the caller
            // which picker to open.
            if (tracks.audio.size > 1) {
                PBtn(Icons.Default.Audiotrack, "Audio", m, remember { { picker.value = C.TRACK_TYPE_AUDIO } })
            }
            // Audio sync appears for every non-MUSIC item regardless of track count. It shares the
            // Audiotrack icon with the picker and differs only by label.
            if (item.kind != LocalKind.MUSIC) {
                PBtn(Icons.Default.Audiotrack, "Audio Sync", m, remember { { syncOpen.value = true } })
            }
            if (item.isVideo && tracks.text.isNotEmpty()) {
                PBtn(Icons.Default.ClosedCaption, "Subtitles", m, remember { { picker.value = C.TRACK_TYPE_TEXT } })
            }
            if (item.isVideo) {
                PBtn(Icons.Default.AspectRatio, "Aspect Ratio", m, remember {
                    {
                        // Cycles resize through FIT, FILL, ZOOM and back to FIT; any other value
                        // restarts the cycle at FIT.
                        resize.intValue = when (resize.intValue) {
                            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                            AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                        }
                        // Incremented like the seek callbacks, so a resize change also counts as
                        // activity.
                        tick.intValue = tick.intValue + 1
                    }
                })
            }
            if (next != null) {
                // `next` only decides whether the button appears; the lambda asks the view model
                // to play whatever follows the current item, and is rebuilt when `vm` or `item`
                // changes.
                PBtn(Icons.Default.SkipNext, "Next", m, remember(vm, item) { { vm.playNext(item) } })
            }
        }
    }
}

/** A player button: icon over its label; focused it lights up. */
@Composable
internal fun PBtn(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    // The same shape clips the content and draws the highlight, so both share rounded corners.
    val shape = RoundedCornerShape(10.dp)
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Column(
        modifier.clip(shape).background(if (focused) Color.White.copy(alpha = 0.18f) else Color.Transparent, shape)
            .pressable(shape, onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label doubles as the content description for accessibility services.
        Icon(icon, contentDescription = label, tint = Color.White, modifier = Modifier.size(26.dp))
        // A single line keeps a long label from wrapping and making its button taller than its
        // neighbours.
        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * Seek bar. With the D-pad, left/right move a scrub mark in 10 s steps ([onScrub]), OK commits it
 * ([onCommit]) and Back drops it ([onCancel]); a tap seeks straight to the tapped point ([onSeek]).
 */
@Composable
internal fun SeekBar(
    pos: Long,
    dur: Long,
    scrub: Long?,
    modifier: Modifier,
    onScrub: (Long) -> Unit,
    onCommit: () -> Unit,
    onCancel: () -> Unit,
    onSeek: (Long) -> Unit,
) {
    // The same source is given to `focusable` below, so `focused` tracks the bar's focus and
    // thickens the track.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // D-pad steps start from the pending mark when there is one, so repeated presses accumulate.
    // From `pos` 60000 with no scrub, Right gives 70000 and a second Right gives 80000.
    val shown = scrub ?: pos
    // A duration of zero or less gives 0 rather than dividing by it. Otherwise, e.g. shown 90000
    // of dur 360000 gives 0.25.
    val fraction = if (dur > 0) (shown.toFloat() / dur).coerceIn(0f, 1f) else 0f
    Box(
        modifier.height(22.dp)
            .onKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown || dur <= 0) return@onKeyEvent false
                when (ev.key) {
                    // Clamped at both ends: Left from 5000 scrubs to 0, and Right from within 10 s
                    // of the end scrubs to `dur`.
                    Key.DirectionLeft -> { onScrub((shown - 10_000L).coerceAtLeast(0L)); true }
                    Key.DirectionRight -> { onScrub((shown + 10_000L).coerceAtMost(dur)); true }
                    // OK/Enter is consumed only while a scrub is pending; otherwise it passes on.
                    Key.DirectionCenter, Key.Enter -> if (scrub != null) { onCommit(); true } else false
                    // Back is consumed only to drop a pending scrub; otherwise it reaches outer
                    // handlers.
                    Key.Back, Key.Escape -> if (scrub != null) { onCancel(); true } else false
                    else -> false
                }
            }
            .pointerInput(dur) {
                // The tap's x as a share of the bar width, times the duration. On a 1000 px bar, a
                // tap at 250 with dur 600000 seeks to 150000.
                detectTapGestures { o -> if (dur > 0) onSeek((o.x / size.width * dur).toLong().coerceIn(0L, dur)) }
            }
            .focusable(interactionSource = source),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The track grows from 4 dp to 6 dp while focused.
        Box(Modifier.fillMaxWidth().height(if (focused) 6.dp else 4.dp).background(Color.White.copy(alpha = 0.25f), RoundedCornerShape(3.dp))) {
            // The filled part spans `fraction` of the width and turns blue while a scrub is
            // pending.
            Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(if (scrub != null) MinimalBlue else Color.White, RoundedCornerShape(3.dp)))
        }
    }
}
