/*
 * Draws the multi-view grid, its tiles and the dialog that fills an empty tile. MultiViewScreen
 * works out a near-square grid from the layout count and looks up the saved channel id for each
 * slot. It keeps two pieces of local state: the index of the heard tile and the index of the tile
 * being filled. Focus landing on a tile makes that tile the heard one, and each MultiTile plays
 * its channel muted unless it is heard. Picking a channel closes the dialog, makes that tile heard
 * and writes the id into the stored settings list at the tile's index.
 */
package com.quaberio.app.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.Channel
import com.quaberio.app.data.SettingsRepository
import com.quaberio.app.ui.theme.minRed
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Test tag on the column that holds the whole grid.
 */
const val MULTI_VIEW_TAG = "multiView"
/**
 * Test tag on each tile below the layout count, empty or filled; the blank filler cells do not get
 * it.
 */
const val MULTI_TILE_TAG = "multiTile"

/**
 * Multi-view while `state.multiScreen`: a grid of [AppSettings.multiLayout] tiles playing the
 * channels of [AppSettings.multiChannels] in order. Only the focused tile is heard and holds the
 * audio focus (handed over through [LocalMultiViewFocusHandoff]); the others play muted. Choosing
 * the heard tile again opens it fullscreen, an empty tile offers the channel list, and Back leaves
 * the multi-view. [onChrome] hides the system bars while it shows.
 */
@Composable
fun MultiViewScreen(
    state: CatalogUiState,
    viewModel: CatalogViewModel,
    isTv: Boolean,
    onChrome: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Its application context builds the SettingsRepository that the picker writes through.
    val context = LocalContext.current
    // Scope tied to this composition, so a settings write still pending when the screen leaves is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    // One player configuration for all tiles, rebuilt from the settings on each recomposition
    // because it is not remembered.
    val cfg = PlayerConfig.from(state.settings)
    // A layout of zero or less still gives one tile, so the square root and the division below
    // always get at least 1.
    val count = state.settings.multiLayout.coerceAtLeast(1)
    // Columns are the ceiling of the square root: 4 tiles give 2, 5 give 3, 9 give 3.
    val columns = ceil(sqrt(count.toDouble())).toInt()
    // Rows by ceiling division: 5 tiles in 3 columns give (5 + 2) / 3 = 2 rows, and the sixth cell
    // stays blank.
    val rows = (count + columns - 1) / columns
    val ids = state.settings.multiChannels
    // Slot i takes the i-th saved id, or null past the end of the list; a null channel marks the
    // tile as empty below.
    val channels = List(count) { i -> state.visibleChannelById(ids.getOrNull(i)) }
    // Index of the tile that plays with sound; it starts at 0, the tile that also gets the first
    // focus.
    var heard by remember { mutableIntStateOf(0) }
    // Index of the tile the picker is filling, or null while no picker is shown.
    var picking by remember { mutableStateOf<Int?>(null) }
    // Remembered, so every tile sees the same handoff instance across recompositions.
    val handoff = remember { newMultiViewFocusHandoff() }
    // Attached to tile 0 only.
    val firstTile = remember { FocusRequester() }

    // Lets the one-shot effect below call the latest onChrome without restarting when the lambda
    // changes.
    val chrome by rememberUpdatedState(onChrome)
    // Keyed on Unit, so chrome(true) runs once on entry and chrome(false) once when the screen
    // leaves composition.
    DisposableEffect(Unit) {
        chrome(true)
        onDispose { chrome(false) }
    }
    // Composed inside the screen, so it takes Back ahead of enabled handlers composed before it.
    BackHandler { viewModel.closeMultiScreen() }
    // requestFocus throws if the requester is not attached yet; runCatching then leaves the focus
    // where it was.
    LaunchedEffect(Unit) { runCatching { firstTile.requestFocus() } }

    // Only the grid gets the handoff; the picker dialog is composed outside this provider.
    CompositionLocalProvider(LocalMultiViewFocusHandoff provides handoff) {
        // Rows share the height through weight(1f), with 2 dp gaps between rows and between tiles.
        Column(
            modifier.fillMaxSize().background(Color.Black).testTag(MULTI_VIEW_TAG),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            for (r in 0 until rows) {
                Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    for (c in 0 until columns) {
                        // Row-major index: in a 3-column grid, row 1, column 2 is tile 5.
                        val i = r * columns + c
                        // Blank cells past the count keep the last row's tiles as wide as the
                        // others; they take no focus and play nothing.
                        if (i >= count) {
                            Box(Modifier.weight(1f).fillMaxSize())
                            continue
                        }
                        // Tile 0 carries the first-focus requester, and focus landing on any tile
                        // makes it heard, so moving focus moves the sound.
                        MultiTile(
                            channel = channels[i],
                            cfg = cfg,
                            heard = i == heard,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .then(if (i == 0) Modifier.focusRequester(firstTile) else Modifier),
                            onFocused = { heard = i },
                            onClick = {
                                val ch = channels[i]
                                when {
                                    // An empty tile opens the picker for its own index.
                                    ch == null -> picking = i
                                    // A click on the tile already heard opens its channel
                                    // fullscreen; a click on any other filled tile only moves the
                                    // sound there.
                                    i == heard -> viewModel.openFullscreen(ch.id)
                                    else -> heard = i
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // The captured index makes the write below target the tile that was clicked, even after
    // picking is reset to null.
    picking?.let { tile ->
        MultiChannelPicker(
            channels = state.visibleLive,
            onPick = { id ->
                picking = null
                heard = tile
                scope.launch {
                    // Updates the stored settings through a new repository on the application
                    // context; heard was already moved to the tile before this runs.
                    SettingsRepository(context.applicationContext).update { s ->
                        val list = s.multiChannels.toMutableList()
                        // Pads with empty ids up to the tile index: picking tile 3 on the list [a,
                        // b] gives [a, b, "", id].
                        while (list.size <= tile) list += ""
                        // Replaces whatever id the slot held.
                        list[tile] = id
                        s.copy(multiChannels = list)
                    }
                }
            },
            onDismiss = { picking = null },
        )
    }
}

/**
 * One grid cell: a focusable, clickable box that shows an add prompt when channel is null and
 * otherwise a player without controls, muted unless heard.
 */
@Composable
private fun MultiTile(
    channel: Channel?,
    cfg: PlayerConfig,
    heard: Boolean,
    modifier: Modifier,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    // Border colour of the heard tile, passed through minRed.
    val accent = minRed(Color(0xFFE0313A))
    // Shared by clickable and focusable; with indication = null neither draws a ripple or focus
    // highlight, and the border marks the heard tile instead.
    val interaction = remember { MutableInteractionSource() }
    // onFocusChanged sits before focusable, so it sees the focus state of this tile's own focus
    // target.
    Box(
        modifier
            .testTag(MULTI_TILE_TAG)
            .border(2.dp, if (heard) accent else Color.Transparent)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .focusable(interactionSource = interaction),
    ) {
        // The prompt shows for a null channel only; a click on it reaches the picker through
        // onClick.
        if (channel == null) {
            Text(
                "+ Add channel",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 15.sp,
                modifier = Modifier.align(Alignment.Center),
            )
        } else {
            // Each filled tile plays at the same time; only the heard one is unmuted.
            VideoPlayer(channel, cfg, Modifier.fillMaxSize(), showControls = false, muted = !heard)
            // A label at the bottom-left corner over a translucent black background.
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The speaker icon joins the label only on the heard tile.
                if (heard) {
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "Audio", tint = Color.White)
                }
                // Names are kept to one line and ellipsized.
                Text(channel.name, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** The live channels to put into an empty multi-view tile. */
@Composable
private fun MultiChannelPicker(channels: List<Channel>, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // Requester for the first row of the list, focused once the dialog is shown.
    val first = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .widthIn(max = 460.dp)
                .background(Color(0xFF110F10), RoundedCornerShape(12.dp))
                .padding(18.dp),
        ) {
            Text("Add channel", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Height capped at 360 dp, so a long channel list scrolls inside the dialog.
            LazyColumn(Modifier.heightIn(max = 360.dp).padding(top = 8.dp)) {
                // Rows are keyed by channel id; the first row is found by identity against
                // channels.first() and takes the focus requester.
                items(channels, key = { it.id }) { ch ->
                    TvPress(
                        modifier = Modifier.fillMaxWidth().then(
                            if (ch === channels.first()) Modifier.focusRequester(first) else Modifier
                        ),
                        shape = RoundedCornerShape(8.dp),
                        pressScale = 1.015f,
                        onClick = { onPick(ch.id) },
                    ) {
                        Text(
                            ch.name,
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
    }
    // With an empty list no row takes the requester, so requestFocus throws and runCatching
    // absorbs it.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
}
