package com.quaberio.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import com.quaberio.app.AppTab
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.Channel
import com.quaberio.app.data.PanelSize
import com.quaberio.app.data.ResizeMode
import com.quaberio.app.ui.LiveLayout
import com.quaberio.app.ui.epg.ChannelEpgList
import com.quaberio.app.ui.player.PlaybackStatus
import com.quaberio.app.ui.player.PlayerConfig
import com.quaberio.app.ui.theme.LocalIptvColors

// Compact live layout for minimal TV: category rail on the left; on the right the
// hero preview on top, with the channel tiles and the program guide beneath it.

// Base height of the channel + guide row (MEDIUM stream size).
val MIN_BOTTOM_ROW = 180.dp

// Program guide card width when guide and channel sizes are MEDIUM.
val MIN_EPG_CARD_WIDTH = 264.dp

// Test tags for the guide card and the tile band.
const val MIN_EPG_CARD_TAG = "minEpgCard"
const val MIN_TILE_BAND_TAG = "minTileBand"

@Composable
fun TvMinimalLive(
    state: CatalogUiState,
    viewModel: CatalogViewModel,
    player: Player?,
    status: PlaybackStatus,
    cfg: PlayerConfig,
    epgChannelId: String?,
    onFocusChannel: (Channel?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Supplies the elevated background of the guide card.
    val colors = LocalIptvColors.current
    // Shared focus handles between the rail, the channel tiles and the hero preview.
    val channelFocus = remember { ChannelListFocus() }
    val previewFocus = remember { FocusRequester() }
    // The rail attaches to railEntry, and the tiles check its attached count before sending focus
    // left.
    val railEntry    = remember { RailEntry() }
    val epgCh = state.channelById(epgChannelId)
    val sizes = state.settings
    // Every panel size is resolved against whether the LIVE tab is showing.
    val live = state.tab == AppTab.LIVE
    val catW = LiveLayout.forLive(sizes.categoryListSize, live)
    val chW  = LiveLayout.forLive(sizes.channelListSize, live)
    val egW  = LiveLayout.forLive(sizes.guideSize, live)
    val bottomH = LiveLayout.forLive(sizes.streamSize, live)

    // Category rail on the left, hero + channels + guide column on the right.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Category column, weighted by the category list size.
        Box(
            modifier = Modifier.weight(LiveLayout.weight(258f, catW)).fillMaxHeight(),
            contentAlignment = Alignment.TopStart,
        ) {
            @Composable
            fun CatRail() {
                // The rail takes railEntry as its entry point and channelFocus as the target when
                // moving right into the tiles. onSelect is remembered per viewModel, so the rail
                // receives the same callback across recompositions.
                TvCategoryRail(
                    categories = state.categories,
                    selected = state.category,
                    counts = state.categoryCounts,
                    onSelect = remember(viewModel) { viewModel::setCategory },
                    modifier = Modifier.fillMaxSize(),
                    compact = true,
                    entryRequester = railEntry,
                    firstRequester = channelFocus,
                )
            }
            LiveScaled { CatRail() }
        }
        Spacer(Modifier.width(12.dp))

        // Right column: hero on TOP, the row of channels + program guide UNDER it.
        Column(
            modifier = Modifier.weight(670f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With no active channel, nowNext gets a null id and the hero's now-playing label may
            // be null.
            val active = state.active
            // The hero holds previewFocus, so pressing up from the channel tiles (their
            // upTarget) lands here.
            val heroMod = Modifier.fillMaxWidth().weight(1f).focusRequester(previewFocus)
            // The hero always fits the picture.
            val heroCfg = cfg.copy(resizeMode = ResizeMode.FIT)
            // Title of the programme now on the active channel.
            val nowLabel = state.nowNext(active?.id).first?.title
            // The callback reads state.active when it is invoked, so it does nothing while no
            // channel is active. Leaving the hero moves focus to the channel tiles through
            // channelFocus.requester.
            TvHeroPlayer(
                channel = active,
                player = player,
                status = status,
                cfg = heroCfg,
                onOpenChannel = remember(state, viewModel) {
                    { state.active?.let { viewModel.openFullscreen(it.id) } }
                },
                modifier = heroMod,
                hideLabels = true,
                exitRequester = channelFocus.requester,
                nowLabel = nowLabel,
            )
            // The bottom row has a fixed height of its clamp times 1.2, which is 216.dp at MEDIUM.
            // The hero's weight(1f) gives it whatever height is left after that row and this
            // spacer.
            Spacer(Modifier.height(10.dp))

            // MEDIUM sizes use the fixed defaults; other sizes come from LiveLayout.
            val bottomClamp = if (bottomH == PanelSize.MEDIUM) MIN_BOTTOM_ROW
                else LiveLayout.minBottomDp(bottomH).dp
            // Sizes other than MEDIUM come from LiveLayout. The guide width depends on both the
            // guide size and the channel size, so the fixed default applies only when both are
            // MEDIUM. The width used below is scaled by 1.2: at MEDIUM, 264.dp becomes 316.8.dp.
            val egClamp = if (egW == PanelSize.MEDIUM && chW == PanelSize.MEDIUM)
                MIN_EPG_CARD_WIDTH else LiveLayout.minGuideDp(egW, chW).dp

            // Fixed-height row holding the channel tiles and the program guide.
            Row(
                modifier = Modifier.fillMaxWidth().height(bottomClamp * 1.2f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Channel column, weighted by the channel list size.
                Column(
                    modifier = Modifier
                        .weight(LiveLayout.weight(1f, chW)).fillMaxHeight()
                        .testTag(MIN_TILE_BAND_TAG),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    @Composable
                    fun ChannelCard() {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Section header: category name and channel count.
                            val baseTitle = state.category.uppercase()
                            // For example, a "news" category gives the header "NEWS CHANNELS".
                            val title     = baseTitle + " CHANNELS"
                            // An empty filtered list gives a null trailing value, so the header
                            // shows no count rather than "0".
                            val trailing  =
                                state.filtered.size.takeIf { it > 0 }?.toString()
                            TvSectionHeader(title = title, trailing = trailing)
                            Box(
                                modifier = Modifier.fillMaxWidth().weight(1f),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Selecting the tile that is already active opens it fullscreen;
                                // any other tile only becomes the selected channel. The tiles
                                // reset whenever the tab or category changes, through listKey.
                                // firstLeft is remembered without keys but checks
                                // railEntry.attached on each call. That way it follows the rail's
                                // current attachment, and it falls back to FocusRequester.Default
                                // when no rail entry is attached.
                                TvChannelTiles(
                                    channels = state.filtered,
                                    activeId = state.active?.id,
                                    favorites = state.favoriteIds,
                                    showEpg = state.settings.showEpgInList,
                                    nowTitle = remember(state) {
                                        { id: String -> state.nowNext(id).first?.title }
                                    },
                                    onFocus = onFocusChannel,
                                    onPlay = remember(state, viewModel) {
                                        { ch: Channel ->
                                            if (ch.id == state.active?.id) viewModel.openFullscreen(ch.id)
                                            else viewModel.selectChannel(ch.id)
                                        }
                                    },
                                    onToggleFavorite = remember(viewModel) {
                                        { ch: Channel -> viewModel.toggleFavorite(ch.id) }
                                    },
                                    listKey = state.tab to state.category,
                                    groupRequester = channelFocus.requester,
                                    upTarget       = previewFocus,
                                    firstLeft      = remember {
                                        // Rail entry while it is attached, otherwise the default requester.
                                        { if (railEntry.attached > 0) railEntry.requester else FocusRequester.Default }
                                    },
                                    focusOnSelect   = channelFocus.nonce,
                                    tileWidth = 112.dp,
                                    player          = player,
                                )
                            }
                        }
                    }
                    LiveScaled { ChannelCard() }
                }
                // The gap uses the same 1.2 factor as the row height and guide width, so the three
                // stay in proportion.
                Spacer(Modifier.width(12.dp * 1.2f))

                Box(
                    modifier = Modifier.width(egClamp * 1.2f).fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    @Composable
                    fun GuideCard() {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Channel name + PROGRAM GUIDE header.
                        val guideTitle = listOfNotNull(
                            epgCh?.name?.uppercase(),
                            "PROGRAM GUIDE",
                        ).joinToString("  ·  ")
                        // With no guide channel the title is just "PROGRAM GUIDE". With one it
                        // reads, for example, "NEWS  ·  PROGRAM GUIDE".
                        TvSectionHeader(title = guideTitle, trailing = null)
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag(MIN_EPG_CARD_TAG)
                                .clip(RoundedCornerShape(8.dp))
                                .background(colors.bgElevated)
                                .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
                                .padding(horizontal = 11.dp, vertical = 6.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Guide rows reuse the shared channel EPG list.
                            val entries = state.entriesFor(epgChannelId)
                            val loading = epgChannelId in state.channelEpgLoading
                            // Three single-line rows keep the guide inside the fixed-height bottom
                            // row.
                            ChannelEpgList(
                                entries = entries,
                                use24h = state.settings.use24h,
                                loading = loading,
                                modifier = Modifier.fillMaxSize().padding(start = 5.dp, end = 0.dp),
                                maxItems = 3,
                                titleSize = 10.sp,
                                titleLines = 1,
                                gap = 8.dp,
                            )
                        }
                    }
                    }
                    LiveScaled { GuideCard() }
                }
            }
        }
    }
}
