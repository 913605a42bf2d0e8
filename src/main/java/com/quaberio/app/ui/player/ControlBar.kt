/*
 * Holds the fullscreen live control bar and a play/pause helper for a Media3 Player. ControlBar
 * lays out a header with the channel number, channel name and a wall clock, optional now and next
 * lines, then a row of BarButton icons. Each BarButton wraps TvPress and calls onTick when it
 * gains focus. Button actions go straight to the callbacks passed in. The play button alone
 * carries the caller's playFocus requester and a preview key handler. That handler sends every key
 * event to a VodOkGate, which is recreated for each channel id and whose result decides whether
 * the event is swallowed.
 */
package com.quaberio.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import com.quaberio.app.data.Channel
import com.quaberio.app.data.EpgEntry
import com.quaberio.app.data.formatTimeRange
import com.quaberio.app.ui.theme.minRed
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.view.KeyEvent as AndroidKeyEvent

/**
 * Test tag on the bar's outer Column.
 */
const val CONTROL_BAR_TAG = "liveControlBar"

/**
 * Play/pause. Live streams resume at the live edge rather than where they were paused, because
 * the paused position has usually fallen out of the live window.
 */
fun togglePlay(player: Player) {
    // The branch is chosen by playWhenReady, not by isPlaying. A player that is buffering with
    // playWhenReady set therefore counts as playing and gets paused.
    if (player.playWhenReady) {
        player.pause()
    } else {
        if (player.isCurrentMediaItemLive) player.seekToDefaultPosition()
        // An idle or failed player has to be prepared again before it can play.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        // Sets playWhenReady. Actual playback starts once the player is ready.
        player.play()
    }
}

/**
 * Fullscreen live control bar: channel and now/next with their times, then play/pause,
 * previous/next channel, the channel panel, aspect, multi-view, favourite star and the audio,
 * A/V sync and subtitle buttons (subtitles only when the stream has subtitle tracks). Every
 * button calls [onTick] through its action so the bar's auto-hide timer restarts; focus moving
 * along the bar restarts it too.
 */
@Composable
fun ControlBar(
    channel: Channel,
    nowEntry: EpgEntry?,
    nextEntry: EpgEntry?,
    use24h: Boolean,
    playing: Boolean,
    favorite: Boolean,
    tracks: TrackInfo?,
    playFocus: FocusRequester,
    isTv: Boolean,
    onTick: () -> Unit,
    onTogglePlay: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onShowPanel: () -> Unit,
    onCycleAspect: () -> Unit,
    onMultiScreen: () -> Unit,
    onToggleFavorite: () -> Unit,
    onShowAudioPicker: () -> Unit,
    onShowSync: () -> Unit,
    onShowSubtitlePicker: () -> Unit,
) {
    // The highlight colour for the Now line, passed through minRed.
    val accent = minRed(Color(0xFFE0313A))
    // Swallows the stray OK release/repeats of the key that opened the player, so the focused
    // play button does not toggle at once.
    val okGate = remember(channel.id) { VodOkGate() }
    // A vertical gradient from transparent to 85% black sits behind the text. TV gets larger
    // padding.
    Column(
        Modifier
            .fillMaxWidth()
            .testTag(CONTROL_BAR_TAG)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
            .padding(horizontal = if (isTv) 48.dp else 16.dp, vertical = if (isTv) 28.dp else 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, fill = false) lets a long name shrink and ellipsize while the clock keeps
            // its full width.
            Text(
                buildString {
                    // Channels without a number show the name alone. Otherwise the text reads, for
                    // example, "7  News".
                    channel.number?.let { append("$it  ") }
                    append(channel.name)
                },
                color = Color.White,
                fontSize = if (isTv) 22.sp else 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Spacer(Modifier.width(12.dp))
            // The time is taken from Date() at composition, so the clock only changes when
            // ControlBar recomposes.
            Text(
                SimpleDateFormat(com.quaberio.app.data.timePattern(use24h), Locale.getDefault()).format(Date()),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
        }
        // Each guide line is left out entirely when its entry is null.
        if (nowEntry != null) {
            Text(
                "Now  ${formatTimeRange(nowEntry.startMs, nowEntry.endMs, use24h)}  ${nowEntry.title}",
                color = accent,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (nextEntry != null) {
            Text(
                "Next  ${formatTimeRange(nextEntry.startMs, nextEntry.endMs, use24h)}  ${nextEntry.title}",
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A padded Spacer that adds 10 dp of gap before the button row.
        Spacer(Modifier.padding(top = 10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (isTv) 14.dp else 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The order of buttons in this Row is the order in which they appear on screen.
            BarButton(Icons.Filled.SkipPrevious, "Previous channel", isTv, onTick, onPrevious)
            BarButton(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (playing) "Pause" else "Play",
                isTv,
                onTick,
                onTogglePlay,
                Modifier
                    .focusRequester(playFocus)
                    .onPreviewKeyEvent {
                        // OK means DPAD_CENTER or ENTER. Every key, OK or not, goes to the gate
                        // together with whether it is a key-down and its repeat count.
                        val native = it.nativeKeyEvent
                        val ok = native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
                            native.keyCode == AndroidKeyEvent.KEYCODE_ENTER
                        // true swallows the event.
                        okGate.consume(it.type == KeyEventType.KeyDown, native.repeatCount, ok)
                    },
            )
            BarButton(Icons.Filled.SkipNext, "Next channel", isTv, onTick, onNext)
            BarButton(Icons.AutoMirrored.Filled.List, "Channels", isTv, onTick, onShowPanel)
            BarButton(Icons.Filled.AspectRatio, "Aspect ratio", isTv, onTick, onCycleAspect)
            BarButton(Icons.Filled.Dashboard, "Multi-view", isTv, onTick, onMultiScreen)
            // The star is filled and gold while the channel is a favourite. The label also tells
            // which action a press takes.
            BarButton(
                if (favorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                if (favorite) "Remove from favorites" else "Add to favorites",
                isTv,
                onTick,
                onToggleFavorite,
                tint = if (favorite) Color(0xFFFFC83D) else Color.White,
            )
            BarButton(Icons.Filled.Audiotrack, "Audio", isTv, onTick, onShowAudioPicker)
            BarButton(Icons.Filled.Sync, "Audio sync", isTv, onTick, onShowSync)
            // With no track info, or with no text tracks, the subtitle button is left out.
            if (tracks != null && tracks.text.isNotEmpty()) {
                BarButton(Icons.Filled.Subtitles, "Subtitles", isTv, onTick, onShowSubtitlePicker)
            }
        }
    }
}

/**
 * Round icon button. The label goes on the TvPress semantics and the Icon has a null
 * contentDescription, so the label is announced once.
 */
@Composable
private fun BarButton(
    icon: ImageVector,
    label: String,
    isTv: Boolean,
    onTick: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
) {
    TvPress(
        modifier = modifier
            .onFocusChanged { if (it.isFocused) onTick() }
            .semantics { contentDescription = label },
        shape = CircleShape,
        pressScale = 1.12f,
        bg = Color.White.copy(alpha = 0.10f),
        border = if (isTv) 2.dp else 0.dp,
        onClick = onClick,
    ) {
        // TV uses a larger icon and more padding: 28 dp inside 12 dp, against 24 dp inside 9 dp.
        Icon(
            icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.padding(if (isTv) 12.dp else 9.dp).size(if (isTv) 28.dp else 24.dp),
        )
    }
}
