package com.quaberio.app.ui.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.media3.common.Player
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.quaberio.app.data.Channel
import com.quaberio.app.ui.player.TrackPreviewMotion
import com.quaberio.app.ui.theme.CHANNEL_TILE_COLORS
import com.quaberio.app.ui.theme.LocalIptvColors
import com.quaberio.app.ui.theme.MinimalBlue
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

const val MIN_TILES_TAG = "minTiles"

@Composable
private fun MinTile(
    ch: Channel,
    index: Int,
    playing: Boolean,
    favorite: Boolean,
    showEpg: Boolean,
    nowTitle: (String) -> String?,
    accent: Color,
    rightSide: Boolean = false
) {
    Box(
        modifier =
            Modifier.fillMaxSize()
                .clip(RoundedCornerShape(10.dp))
                .background(CHANNEL_TILE_COLORS[index % CHANNEL_TILE_COLORS.size])
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.65f))))
                .then(
                    if (playing) Modifier.drawWithContent {
                        drawContent()
                        // The stroke is inset by half its width, and its corner radius is reduced
                        // to match, so the whole border stays inside the rounded clip.
                        val sw = 2.dp.toPx()
                        drawRoundRect(
                            color = accent,
                            topLeft = Offset(sw / 2, sw / 2),
                            size = Size(size.width - sw, size.height - sw),
                            cornerRadius = CornerRadius(10.dp.toPx() - sw / 2),
                            style = Stroke(sw)
                        )
                    } else Modifier
                )
                .padding(9.dp)
    ) {
        Row(
            Modifier.align(if (rightSide) Alignment.TopEnd else Alignment.TopStart),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                ch.number?.toString() ?: (index + 1).toString(),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            if (favorite) {
                Icon(
                    Icons.Default.Star,
                    contentDescription = "Favorite",
                    tint = MinimalBlue,
                    modifier = Modifier.padding(start = 5.dp).size(13.dp)
                )
            }
        }
        Column(
            modifier = Modifier.align(if (rightSide) Alignment.BottomEnd else Alignment.BottomStart),
            horizontalAlignment = if (rightSide) Alignment.End else Alignment.Start
        ) {
            Text(
                ch.name,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = if (showEpg) 1 else 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 13.sp
            )
            if (showEpg) {
                val prog = nowTitle(ch.id)
                Text(
                    prog ?: "No Program Found",
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 8.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 10.sp
                )
            }
        }
    }
}

/**
 * Horizontal deck of channel tiles. D-pad LEFT/RIGHT moves the cursor one tile, OK plays
 * the highlighted channel, Menu/Bookmark toggles its favorite; dragging spins the deck.
 */
@Composable
fun TvChannelTiles(
    channels: List<Channel>,
    activeId: String?,
    favorites: Set<String>,
    showEpg: Boolean,
    nowTitle: (String) -> String?,
    onFocus: (Channel) -> Unit,    // called when the cursor moves
    onPlay: (Channel) -> Unit,     // OK / tap plays
    onToggleFavorite: (Channel) -> Unit,
    // Identity of the list; when its hash changes the deck returns to the first tile.
    listKey: Any? = null,
    // Requester for the deck; one is remembered when null.
    groupRequester: FocusRequester? = null,
    // Where UP goes from the deck.
    upTarget: FocusRequester? = null,
    // Where LEFT goes while the cursor is on the first tile. Null = no override.
    firstLeft: (() -> FocusRequester)? = null,
    // 0 = leave focus alone; each new non-zero value makes the deck request focus.
    focusOnSelect: Int = 0,
    tileWidth: Dp = 150.dp,
    tileHeight: Dp = 116.dp,
    player: Player? = null    // not used here
) {
    val accent = LocalIptvColors.current.accent
    val scope = rememberCoroutineScope()
    val activeIndex = channels.indexOfFirst { it.id == activeId }
    val n = channels.size
    // indexOfFirst gives -1 when activeId is absent, so the cursor starts on tile 0.
    var cursor by remember { mutableIntStateOf(max(0, activeIndex)) }
    val pos = remember { Animatable(max(0, activeIndex).toFloat()) }  // fractional: index = position in the deck
    var lastListKey by remember { mutableIntStateOf(listKey?.hashCode() ?: 0) }

    // Reports whether the deck is still moving towards the cursor.
    TrackPreviewMotion { pos.isRunning || abs(pos.value - cursor.toFloat()) > 0.01f }

    val groupFocus = groupRequester ?: remember { FocusRequester() }
    val rowInteraction = remember { MutableInteractionSource() }
    val rowFocused by rowInteraction.collectIsFocusedAsState()
    val currentOnFocus by rememberUpdatedState(onFocus)
    val currentOnPlay by rememberUpdatedState(onPlay)
    val currentFocusOnSelect = rememberUpdatedState(focusOnSelect)

    // Moves the cursor to the clamped index and reports that channel to onFocus.
    fun place(i: Int): Int {
        // With an empty list the cursor is 0 and getOrNull yields null, so onFocus is not called.
        val c = i.coerceIn(0, max(0, n - 1)); cursor = c
        channels.getOrNull(c)?.let { currentOnFocus(it) }; return c
    }
    // Places the cursor, then animates (or snaps) the deck position to it.
    fun stepTo(i: Int, animate: Boolean = true) {
        val c = place(i)
        // A new animateTo or snapTo on pos cancels the one still running, so rapid key presses
        // retarget the deck instead of queueing.
        if (animate) scope.launch { pos.animateTo(c.toFloat(), TileDeckMotion.stepSpec()) }
        else scope.launch { pos.snapTo(c.toFloat()) }
    }

    // A new list identity returns the deck to the first tile; otherwise it follows the
    // active channel, or clamps the cursor to the list.
    LaunchedEffect(listKey, activeIndex, n) {
        // A null key and a key whose hash is 0 both count as 0, so switching between them is not
        // seen as a new list. A key change wins over the active channel and snaps to tile 0
        // without animating.
        if (lastListKey != (listKey?.hashCode() ?: 0)) { lastListKey = listKey?.hashCode() ?: 0; stepTo(0, animate = false) }
        else if (activeIndex >= 0) stepTo(activeIndex, animate = false)
        else if (cursor >= n) stepTo(n - 1, animate = false)
    }

    // Each new non-zero focusOnSelect requests focus for the deck, retrying over a few frames.
    LaunchedEffect(focusOnSelect) {
        if (focusOnSelect == 0 || n == 0) return@LaunchedEffect
        // Each attempt waits one frame first so the deck can attach. runCatching absorbs the
        // failure of requesting focus before the requester is attached. After six failed frames it
        // gives up silently.
        repeat(6) { withFrameNanos {}; if (runCatching { groupFocus.requestFocus() }.isSuccess) return@LaunchedEffect }
    }

    // When the active channel changes, focus the deck; a few frame retries, stopping
    // if focusOnSelect changes meanwhile.
    LaunchedEffect(activeId, n > 0) {
        if (activeIndex < 0) return@LaunchedEffect
        // The focusOnSelect value seen at launch. If it changes while retrying, the focusOnSelect
        // effect takes over and this one stops.
        val seq = currentFocusOnSelect.value
        repeat(3) { withFrameNanos {}
            if (currentFocusOnSelect.value != seq) return@LaunchedEffect
            if (runCatching { groupFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    val density = LocalDensity.current
    val wPx = with(density) { tileWidth.toPx() }

    val rowModifier = Modifier.fillMaxWidth().height(tileHeight * 1.2f).clipToBounds()
        .testTag(MIN_TILES_TAG).semantics { stateDescription = channels.getOrNull(cursor)?.id.orEmpty() }
        .focusRequester(groupFocus).focusProperties {
            upTarget?.let { this.up = it }
            // Only the first tile sends LEFT to firstLeft.
            if (cursor == 0) firstLeft?.let { this.left = it() }
        }
        .onKeyEvent { ev ->
            val k = ev.key
            // OK key-ups are swallowed so they do not reach outer handlers after the key-down has
            // already played the channel.
            if (ev.type != KeyEventType.KeyDown) {
                // Key-up of the OK keys is consumed; other key-ups pass through.
                return@onKeyEvent k == Key.DirectionCenter || k == Key.Enter || k == Key.NumPadEnter
            }
            when (k) {
                // RIGHT on the last tile is still consumed, so focus never leaves to the right.
                // LEFT on the first tile returns false, so focus can move on, to firstLeft when
                // that is set.
                Key.DirectionRight -> { if (cursor < n - 1) stepTo(cursor + 1); true }
                Key.DirectionLeft  -> { if (cursor > 0) { stepTo(cursor - 1); true } else false }
                // DOWN is consumed so focus cannot leave the deck downward.
                Key.DirectionDown  -> true  // no lower row — trap
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    channels.getOrNull(cursor)?.let { onPlay(it) }; true     // commit: tune
                }
                Key.Menu, Key.Bookmark -> { channels.getOrNull(cursor)?.let(onToggleFavorite); true }
                else -> false
            }
        }
        .focusable(interactionSource = rowInteraction)

    val dragState = rememberDraggableState { dx ->
        val raw = pos.value - dx / TileDeckMotion.near(wPx)
        val hi = max(0, n - 1).toFloat()
        // Past either end the drag moves the deck at 30% speed.
        val v = if (raw < 0f || raw > hi) pos.value - dx / TileDeckMotion.near(wPx) * 0.3f else raw
        scope.launch { pos.snapTo(v) }
    }
    val rowDrag = rowModifier.draggable(
        orientation = Orientation.Horizontal,
        state = dragState,
        // On release, the fling velocity picks the landing tile.
        onDragStopped = { vel ->
            val boost = (-vel / TileDeckMotion.near(wPx)) * 0.12f
            val c = place((pos.value + boost).roundToInt())
            scope.launch { pos.animateTo(c.toFloat(), TileDeckMotion.stepSpec()) }
        }
    )

    BoxWithConstraints(rowDrag) {
        val widthPx = constraints.maxWidth.toFloat()
        val p = pos.value
        // Only tiles within `cull` of the deck position are composed.
        val cull = ((widthPx / 2f - TileDeckMotion.near(wPx)) / TileDeckMotion.step(wPx)).toInt() + 3
        val lo = max(0, floor(p).toInt() - cull)
        // With an empty list hi is -1, so the range is empty and nothing is composed.
        val hi = min(n - 1, floor(p).toInt() + cull)
        for (i in lo..hi) {
            val ch = channels[i]
            val d = i - p
            val x = TileDeckMotion.x(d, wPx, widthPx)
            // The cursor tile grows slightly while the deck has focus.
            val isActive = i == cursor
            // Growth is 1.05 at d = 0, 1.025 at |d| = 0.5, and 1 for |d| ≥ 1, so it fades out as
            // the tile slides away.
            val grown = if (rowFocused && isActive) 1f + (1f - min(1f, abs(d))) * 0.05f else 1f
            val s = TileDeckMotion.scale(d) * grown
            Box(
                Modifier.zIndex(TileDeckMotion.z(d)).align(Alignment.CenterStart)
                    .size(tileWidth, tileHeight)
                    .graphicsLayer { translationX = x; scaleX = s; scaleY = s
                        transformOrigin = TransformOrigin(0.5f, 0.5f)
                        // Only tiles within 1.5 steps of the deck position cast a shadow.
                        shadowElevation = if (abs(d) < 1.5f) 10f else 0f; shape = RoundedCornerShape(10.dp); clip = true }
                    .pointerInput(i, ch) {
                        // The detector restarts when the tile's index or channel changes, and the
                        // tap goes through the latest play callback. A tap on the cursor tile
                        // plays it; a tap on any other tile only moves the cursor there.
                        detectTapGestures(onTap = { if (i == cursor) currentOnPlay(ch) else stepTo(i) })
                    }
            ) {
                // Labels move to the right edge once the tile sits more than half a step to the
                // right of the deck position.
                MinTile(ch, i, ch.id == activeId, ch.id in favorites, showEpg, nowTitle, accent, rightSide = d > 0.5f)
                // Receding tiles are darkened by a black overlay.
                val dim = TileDeckMotion.dim(d)
                if (dim > 0f) Box(Modifier.fillMaxSize().drawWithContent { drawRect(Color.Black.copy(alpha = dim)) })
            }
        }
    }
}
