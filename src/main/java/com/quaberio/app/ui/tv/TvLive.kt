/*
 * Builds the TV live tab, in which one player previews `state.active` while the guide follows
 * whichever channel row has focus. `TvLiveScreen` creates the config, player and playback status,
 * keeps the focused channel id, and requests guide data for it, falling back to the previewed
 * channel. It then hands everything to either `TvMinimalLive` or `TvStandardLive`. The standard
 * layout links the category rail, the channel list and the preview through shared focus objects
 * (`ChannelListFocus`, `RailEntry` and a preview `FocusRequester`), so LEFT and RIGHT move between
 * the three panes. In the list, each focus change restarts a delayed job, so `onFocusChannel` and
 * the guide request follow only focus that has settled.
 */
package com.quaberio.app.ui.tv

import android.os.SystemClock
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.Channel
import com.quaberio.app.data.formatTimeRange
import com.quaberio.app.ui.LiveBackNav
import com.quaberio.app.ui.LiveLayout
import com.quaberio.app.ui.ResetToTopOnChange
import com.quaberio.app.ui.epg.ChannelEpgList
import com.quaberio.app.ui.player.ChannelScrollFling
import com.quaberio.app.ui.player.FLING_ROW_SPAN
import com.quaberio.app.ui.player.FLING_ROW_WINDOW_MS
import com.quaberio.app.ui.player.PlaybackStatus
import com.quaberio.app.ui.player.PlayerConfig
import com.quaberio.app.ui.player.TrackPreviewMotion
import com.quaberio.app.ui.player.rememberChannelPlayback
import com.quaberio.app.ui.player.rememberIptvPlayer
import com.quaberio.app.ui.theme.CHANNEL_TILE_COLORS
import com.quaberio.app.ui.theme.LocalIptvColors
import com.quaberio.app.ui.theme.LocalSquad
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Test tag placed on the channel `LazyColumn`, so tests can find the list by this string.
 */
const val TV_CHANNEL_LIST_TAG = "tvChannelList"

/**
 * The LIVE tab on a TV: one preview player for the channel being previewed, a guide that follows
 * the focused channel, and the minimal layout ([TvMinimalLive]) or the standard one.
 */
@Composable
fun TvLiveScreen(
    state: CatalogUiState,
    viewModel: CatalogViewModel,
    minimal: Boolean,
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    // Recomputed only when `state.settings` changes, so the player and the playback calls below
    // get the same config between settings changes.
    val cfg = remember(state.settings) { PlayerConfig.from(state.settings) }
    val player = rememberIptvPlayer(cfg)
    // Playback is driven by `state.active`, the previewed channel. Focusing a row changes only
    // `focusedId` and never what plays.
    val status = rememberChannelPlayback(player, state.active, cfg)
    // The guide shows the focused channel; until one is focused, the previewed one.
    var focusedId by remember { mutableStateOf<String?>(null) }
    // With nothing focused and channel "a" previewed, the guide shows "a". Once row "b" gets
    // focus, it shows "b" while "a" keeps playing.
    val epgChannelId = focusedId ?: state.active?.id
    // Keyed on the resolved id, so the request runs again only when the guide's channel changes.
    // It is null when nothing is focused or previewed.
    LaunchedEffect(epgChannelId) { viewModel.requestChannelEpg(epgChannelId) }
    // Remembered with no keys, so children get the same lambda instance on every recomposition.
    // Writing `focusedId` recomposes this screen with the new guide channel.
    val onFocusChannel: (Channel?) -> Unit = remember { { ch -> focusedId = ch?.id } }
    // Runs when the live tab leaves composition, so `LiveBackNav` stops treating the screen as
    // present.
    DisposableEffect(Unit) { onDispose { LiveBackNav.leftLive() } }
    if (minimal) {
        // The minimal layout gets 20dp of padding added to the caller's modifier. The standard one
        // takes the modifier as is and pads its own `Row`.
        TvMinimalLive(state, viewModel, player, status, cfg, epgChannelId, onFocusChannel, modifier.padding(20.dp))
    } else {
        TvStandardLive(state, viewModel, player, status, cfg, epgChannelId, onFocusChannel, modifier)
    }
}

/** Standard TV layout: category rail, channel list, and the preview over the channel's guide. */
@Composable
fun TvStandardLive(
    state: CatalogUiState,
    viewModel: CatalogViewModel,
    player: Player?,
    status: PlaybackStatus,
    cfg: PlayerConfig,
    epgChannelId: String?,
    onFocusChannel: (Channel?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalIptvColors.current
    // Shared by all three panes. The rail arms it and points RIGHT at its requester. The list
    // places that requester on its entry row. The preview uses it as both its LEFT and its DOWN
    // target.
    val channelFocus = remember { ChannelListFocus() }
    val previewFocus = remember { FocusRequester() }
    // The rail counts itself into this object while composed, and the list only points LEFT at it
    // when that count is above zero.
    val railEntry = remember { RailEntry() }
    val sizes = state.settings
    Box(modifier) {
        Row(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 20.dp)) {
            // Column widths come from `LiveLayout` weights scaled by the user's size settings.
            // `widthIn` keeps the rail from shrinking below its minimum.
            TvCategoryRail(
                categories = state.categories,
                selected = state.category,
                counts = state.categoryCounts,
                onSelect = remember(viewModel) { viewModel::setCategory },
                modifier = Modifier
                    .weight(LiveLayout.weight(LiveLayout.TV_CAT, sizes.categoryListSize))
                    .widthIn(min = LiveLayout.MIN_CAT.dp)
                    .fillMaxHeight()
                    .background(c.rail.copy(alpha = 0.55f), RoundedCornerShape(10.dp)),
                entryRequester = railEntry,
                firstRequester = channelFocus,
            )
            Spacer(Modifier.width(16.dp))
            // Receives `previewFocus` so that RIGHT from any channel row lands on the preview.
            TvChannelList(
                state = state,
                viewModel = viewModel,
                channelFocus = channelFocus,
                railEntry = railEntry,
                previewFocus = previewFocus,
                onFocusChannel = onFocusChannel,
                modifier = Modifier
                    .weight(LiveLayout.weight(LiveLayout.TV_CHANNEL, sizes.channelListSize))
                    .fillMaxHeight(),
            )
            Spacer(Modifier.width(16.dp))
            Column(
                Modifier
                    .weight(LiveLayout.weight(LiveLayout.TV_RIGHT, sizes.streamSize))
                    .widthIn(min = LiveLayout.MIN_RIGHT.dp)
                    .fillMaxHeight(),
            ) {
                val active = state.active
                // The click lambda reads `state.active` at click time, and `remember(state,
                // viewModel)` rebuilds it on each new state. OK therefore opens fullscreen
                // whichever channel is previewed at that moment, and does nothing when none is.
                TvHeroPlayer(
                    channel = active,
                    player = player,
                    status = status,
                    cfg = cfg,
                    onOpenChannel = remember(state, viewModel) {
                        { state.active?.let { viewModel.openFullscreen(it.id) } }
                    },
                    modifier = Modifier
                        .fillMaxWidth(LiveLayout.previewWidthFraction(sizes.streamSize))
                        .aspectRatio(LiveLayout.TV_PREVIEW_ASPECT)
                        .heightIn(min = LiveLayout.minBottomDp(sizes.streamSize).dp)
                        .focusRequester(previewFocus)
                        .focusProperties { left = channelFocus.requester },
                    exitRequester = channelFocus.requester,
                    nowLabel = state.nowNext(active?.id).first?.title,
                )
                Spacer(Modifier.height(16.dp))
                // `epgCh` is null for an unknown or null id, and `listOfNotNull` then leaves just
                // "PROGRAM GUIDE". For a channel named "News", the title reads "NEWS  ·  PROGRAM
                // GUIDE".
                val epgCh = state.channelById(epgChannelId)
                TvSectionHeader(
                    title = listOfNotNull(epgCh?.name?.uppercase(), "PROGRAM GUIDE").joinToString("  ·  "),
                    trailing = null,
                )
                // The now/next lines follow `epgChannelId` (the focused channel), while the
                // preview's `nowLabel` above follows the active one. The two can show different
                // programmes.
                NowNext(state, epgChannelId)
                // `weight(1f)` gives the guide all the column height left below the preview, and
                // `heightIn` keeps a minimum that depends on the guide and channel-list size
                // settings.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .heightIn(min = LiveLayout.minGuideDp(sizes.guideSize, sizes.channelListSize).dp)
                        .background(c.bgElevated.copy(alpha = 0.85f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // Shows a loading state while the channel id is in `state.channelEpgLoading`,
                    // and lists at most 8 entries.
                    ChannelEpgList(
                        entries = state.entriesFor(epgChannelId),
                        use24h = sizes.use24h,
                        loading = epgChannelId in state.channelEpgLoading,
                        modifier = Modifier.fillMaxSize(),
                        maxItems = 8,
                    )
                }
            }
        }
        // On the squad art the footer darkens, so the list ends read over the figures.
        if (LocalSquad.current) {
            // Placed after the `Row` in the same `Box`, so the 48dp gradient draws over the bottom
            // of all three panes.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = SquadFooterScrim.ALPHA))
                        )
                    )
                    .testTag(SquadFooterScrim.TAG),
            )
        }
    }
}

/** "Now" and "Next" lines of the channel's guide, with their times. */
@Composable
private fun NowNext(state: CatalogUiState, channelId: String?) {
    val c = LocalIptvColors.current
    // Destructures the pair from `nowNext`. Either half may be null.
    val (now, next) = state.nowNext(channelId)
    Column(Modifier.padding(bottom = 8.dp)) {
        // Each line is emitted only when its entry exists. With neither entry, the column is empty
        // apart from its bottom padding.
        listOf("NOW" to now, "NEXT" to next).forEach { (label, e) ->
            if (e != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The fixed 44dp label width lines up the NOW and NEXT time ranges. Only NOW
                    // takes the accent colour.
                    Text(label, color = if (label == "NOW") c.accent else c.textMuted, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.width(44.dp))
                    Text(
                        formatTimeRange(e.startMs, e.endMs, state.settings.use24h) + "   " + e.title,
                        color = c.text,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * The channels of the selected category. Focus moving through the rows settles before the guide
 * follows it ([FocusDebounce]), longer while the list is flung ([ChannelScrollFling]); a held key
 * scrolls without animation ([HeldSnapBringIntoView]). OK previews a channel, OK on the previewed
 * one opens it fullscreen; Menu toggles its favourite. LEFT goes back to the rail, RIGHT to the
 * preview.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TvChannelList(
    state: CatalogUiState,
    viewModel: CatalogViewModel,
    channelFocus: ChannelListFocus,
    railEntry: RailEntry,
    previewFocus: FocusRequester,
    onFocusChannel: (Channel?) -> Unit,
    modifier: Modifier,
) {
    val c = LocalIptvColors.current
    val list = state.filtered
    val listState = rememberLazyListState()
    // Keyed on the (tab, category) pair, so switching either one counts as a change.
    listState.ResetToTopOnChange(state.tab to state.category)
    val scope = rememberCoroutineScope()
    // Remembered, so the pending job and the settle timing carry over from one focus event to the
    // next across recompositions.
    val debounce = remember { FocusDebounce() }
    val fling = remember { ChannelScrollFling(FLING_ROW_WINDOW_MS, FLING_ROW_SPAN) }
    // Receives a lambda rather than a value, so the current scroll state is read when it is
    // called.
    TrackPreviewMotion { listState.isScrollInProgress }
    // The row that carries the entry requester is the previewed channel's row, or row 0 when that
    // channel is not in this list (`indexOfFirst` gives -1, which is coerced to 0).
    val entryIndex = list.indexOfFirst { it.id == state.active?.id }.coerceAtLeast(0)
    // Each arm (a category chosen in the rail) brings focus into the list.
    LaunchedEffect(channelFocus.nonce) {
        // A nonce of 0 means the list was never armed, so the first composition does not take
        // focus. An empty list has no row to focus.
        if (channelFocus.nonce == 0 || list.isEmpty()) return@LaunchedEffect
        // The entry row may not be attached yet right after a category change. Each attempt waits
        // one frame first, at most six times, then gives up silently.
        repeat(6) {
            withFrameNanos {}
            // `requestFocus` throws while the requester has no attached node, and `runCatching`
            // turns that into a retry on the next frame.
            if (runCatching { channelFocus.requester.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
    Column(modifier) {
        // `takeIf` hides the count when the list is empty rather than showing "0".
        TvSectionHeader(
            title = state.category.uppercase() + " CHANNELS",
            trailing = list.size.takeIf { it > 0 }?.toString(),
        )
        // The wrapped spec is provided only around this list, so held-key snapping does not affect
        // scrolling anywhere else.
        CompositionLocalProvider(
            LocalBringIntoViewSpec provides HeldSnapBringIntoView(LocalBringIntoViewSpec.current)
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().testTag(TV_CHANNEL_LIST_TAG),
                contentPadding = PaddingValues(vertical = 8.dp, horizontal = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Channel ids are used as lazy keys, so they must be unique within
                // `state.filtered`.
                itemsIndexed(list, key = { _, ch -> ch.id }) { i, ch ->
                    val active = ch.id == state.active?.id
                    val fav = ch.id in state.favoriteIds
                    // This is a two-step OK. Pressing OK on another row selects it for preview.
                    // Pressing OK on the active row opens it fullscreen only when `previewArmed`
                    // is set, and otherwise selects it again.
                    Surface(
                        onClick = {
                            LiveBackNav.enter(LiveBackNav.Zone.CHANNELS)
                            if (active && state.previewArmed) viewModel.openFullscreen(ch.id)
                            else viewModel.selectChannel(ch.id)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (i == entryIndex) Modifier.focusRequester(channelFocus.requester) else Modifier)
                            .focusProperties {
                                // LEFT targets the rail's requester only while a rail is attached,
                                // since requesting a detached requester would fail. Otherwise
                                // normal focus search applies.
                                left = if (railEntry.attached > 0) railEntry.requester else FocusRequester.Default
                                right = previewFocus
                            }
                            .onFocusChanged {
                                // Losing focus also fires this callback, and those events must not
                                // move the guide.
                                if (!it.isFocused) return@onFocusChanged
                                LiveBackNav.enter(LiveBackNav.Zone.CHANNELS)
                                val now = SystemClock.uptimeMillis()
                                // Whether this focus move counts as part of a fling depends on
                                // whether the list is scrolling, on the row index and on the time.
                                val fast = fling.wantsFast(listState.isScrollInProgress, i, now)
                                // The settle delay comes from the debounce, plus one whole
                                // `FLING_ROW_WINDOW_MS` when the list is flung, so fast runs
                                // through the list wait longer before the guide follows.
                                val settle = debounce.settleMs(now) + if (fast) FLING_ROW_WINDOW_MS else 0L
                                // Cancelling the previous job means only the last row reached
                                // within the delay calls `onFocusChannel`. Moving quickly over
                                // rows 3, 4 and 5 updates the guide once, for row 5.
                                debounce.job?.cancel()
                                // The job is launched in the composition scope, so it is cancelled
                                // with the list if the list leaves before the delay ends.
                                debounce.job = scope.launch {
                                    delay(settle)
                                    onFocusChannel(ch)
                                }
                            }
                            .onKeyEvent { ev ->
                                if (ev.type == KeyEventType.KeyDown && (ev.key == Key.Menu || ev.key == Key.Bookmark)) {
                                    // Returning true consumes KeyDown so the key goes no further.
                                    // KeyUp and every other key fall through.
                                    viewModel.toggleFavorite(ch.id); true
                                } else false
                            },
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = if (active) c.bgHover else c.bgPanel.copy(alpha = 0.8f),
                            contentColor = c.text,
                            focusedContainerColor = c.accent,
                            focusedContentColor = c.accentContrast,
                        ),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = LiveRowFocus.SCALE),
                        glow = ClickableSurfaceDefaults.glow(focusedGlow = LiveRowFocus.shadow),
                    ) {
                        Row(
                            Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Tile colour cycles by list position: with n colours, row i uses
                            // colour i mod n. The same channel can get a different colour in
                            // another category.
                            Box(
                                Modifier.size(34.dp)
                                    .background(CHANNEL_TILE_COLORS[i % CHANNEL_TILE_COLORS.size], RoundedCornerShape(6.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Shows the channel's own number, or its 1-based position in this
                                // list when it has none.
                                Text((ch.number ?: (i + 1)).toString(), color = Color.White, fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold)
                            }
                            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                                Text(ch.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis)
                                if (state.settings.showEpgInList) {
                                    // The guide line appears only when the `showEpgInList` setting
                                    // is on, with a placeholder when there is no current title.
                                    Text(state.nowTitle(ch.id) ?: "No Program Found", fontSize = 12.sp,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                        color = if (active) c.accent2 else c.textMuted)
                                }
                            }
                            if (fav) {
                                Icon(Icons.Default.Star, contentDescription = "Favorite", tint = c.accent,
                                    modifier = Modifier.padding(start = 8.dp).size(18.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
