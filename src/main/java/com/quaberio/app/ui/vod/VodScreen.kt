package com.quaberio.app.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quaberio.app.AppTab
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.Channel
import com.quaberio.app.data.ContentKind
import com.quaberio.app.ui.LiveLayout
import com.quaberio.app.ui.phone.CategoryChip
import com.quaberio.app.ui.theme.CHANNEL_TILE_COLORS
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.surf
import com.quaberio.app.ui.tv.LiveRowFocus
import com.quaberio.app.ui.tv.TvCategoryRail

const val VOD_GRID_TAG = "vodGrid"
const val EPISODE_LIST_TAG = "episodeList"

/**
 * The MOVIES and SERIES tabs: the tab's categories (with the "‹  Live TV" link) and a poster grid
 * of the selected one. A movie plays; a series opens its episodes ([SeriesEpisodes]).
 */
@Composable
fun VodScreen(state: CatalogUiState, viewModel: CatalogViewModel, isTv: Boolean, modifier: Modifier = Modifier.fillMaxSize()) {
    if (state.tab == AppTab.SERIES && state.seriesId != null) {
        SeriesEpisodes(state, viewModel, isTv, modifier)
        return
    }
    val title = if (state.tab == AppTab.SERIES) "Series" else "Movies"
    if (isTv) {
        Row(modifier.padding(horizontal = 24.dp, vertical = 20.dp)) {
            TvCategoryRail(
                categories = state.categories,
                selected = state.category,
                counts = state.categoryCounts,
                onSelect = remember(viewModel) { viewModel::setCategory },
                modifier = Modifier.width(LiveLayout.MIN_CAT.dp).fillMaxHeight(),
            )
            Spacer(Modifier.width(20.dp))
            Column(Modifier.weight(1f)) {
                Header("$title  ·  ${state.category}", isTv)
                PosterGrid(state, viewModel, isTv)
            }
        }
    } else {
        Column(modifier.padding(top = 12.dp)) {
            Box(Modifier.padding(horizontal = 16.dp)) { Header(title, isTv) }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                itemsIndexed(state.categories, key = { i, cat -> "$i$cat" }) { _, cat ->
                    CategoryChip(
                        label = cat,
                        count = state.categoryCounts[cat],
                        selected = cat == state.category,
                        onClick = { viewModel.setCategory(cat) },
                    )
                }
            }
            Box(Modifier.padding(horizontal = 12.dp)) { PosterGrid(state, viewModel, isTv) }
        }
    }
}

@Composable
private fun Header(text: String, isTv: Boolean) {
    Text(text, color = Ink, fontSize = if (isTv) 26.sp else 22.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(bottom = 10.dp))
}

@Composable
private fun PosterGrid(state: CatalogUiState, viewModel: CatalogViewModel, isTv: Boolean) {
    val list = state.filtered
    if (list.isEmpty()) {
        Text(if (state.catalogBusy) "Loading…" else "Nothing in ${state.category}", color = Ink.copy(alpha = 0.6f))
        return
    }
    val first = remember { FocusRequester() }
    if (isTv) LaunchedEffect(state.category) { runCatching { first.requestFocus() } }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(if (isTv) 150.dp else 108.dp),
        modifier = Modifier.fillMaxSize().testTag(VOD_GRID_TAG),
        contentPadding = PaddingValues(bottom = 24.dp, top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(if (isTv) 18.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(if (isTv) 18.dp else 12.dp),
    ) {
        itemsIndexed(list, key = { _, ch -> ch.id }) { i, ch ->
            Poster(
                ch, i, isTv,
                modifier = if (i == 0) Modifier.focusRequester(first) else Modifier,
                onClick = {
                    if (ch.kind == ContentKind.SERIES) viewModel.openSeries(ch.id)
                    else viewModel.playVod(ch.id, title = ch.name, icon = ch.logo)
                },
            )
        }
    }
}

/** A 2:3 poster with the title under it; on a TV the focused poster grows and gets a crimson ring. */
@Composable
private fun Poster(ch: Channel, index: Int, isTv: Boolean, modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier
            .graphicsLayer {
                val s = if (focused && isTv) LiveRowFocus.PREVIEW_SCALE * 1.04f else 1f
                scaleX = s
                scaleY = s
            }
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .border(if (focused) 2.dp else 0.dp, if (focused) Crimson else Color.Transparent, shape)
                .clip(shape)
                .background(CHANNEL_TILE_COLORS[index % CHANNEL_TILE_COLORS.size]),
            contentAlignment = Alignment.Center,
        ) {
            Text(ch.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(8.dp), maxLines = 4, overflow = TextOverflow.Ellipsis)
            if (!ch.logo.isNullOrBlank()) {
                AsyncImage(model = ch.logo, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize())
            }
        }
        Text(ch.name, color = Ink, fontSize = if (isTv) 14.sp else 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp))
    }
}

/** The opened series: its cover and plot, then its episodes; an episode plays. */
@Composable
private fun SeriesEpisodes(state: CatalogUiState, viewModel: CatalogViewModel, isTv: Boolean, modifier: Modifier) {
    val series = state.channelById(state.seriesId)
    val back = remember { FocusRequester() }
    Column(modifier.padding(horizontal = if (isTv) 48.dp else 16.dp, vertical = if (isTv) 28.dp else 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EpisodeButton("‹  Series", Modifier.focusRequester(back)) { viewModel.closeSeries() }
            Spacer(Modifier.width(14.dp))
            Text(series?.name ?: "", color = Ink, fontSize = if (isTv) 26.sp else 20.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        series?.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Ink.copy(alpha = 0.7f), fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(12.dp))
        val episodes = state.episodes
        if (episodes.isEmpty()) {
            Text(state.statusMessage.ifBlank { "Loading episodes…" }, color = Ink.copy(alpha = 0.6f))
            return@Column
        }
        val first = remember { FocusRequester() }
        if (isTv) LaunchedEffect(episodes) { runCatching { first.requestFocus() } }
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag(EPISODE_LIST_TAG),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            itemsIndexed(episodes, key = { _, e -> e.id }) { i, ep ->
                EpisodeRow(ep, if (i == 0) Modifier.focusRequester(first) else Modifier) {
                    viewModel.playVod(ep.id, title = ep.name, icon = ep.logo)
                }
            }
        }
    }
}

@Composable
private fun EpisodeRow(ep: Channel, modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .border(if (focused) 2.dp else 0.dp, if (focused) Crimson else Color.Transparent, shape)
            .clip(shape)
            .background(if (focused) glassy(surf(Color(0xFF3D1518)), 0.8f) else surf(Color(0xFF1E1B1C)).copy(alpha = 0.6f))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = Crimson, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(ep.name, color = Ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            ep.description?.let {
                Text(it, color = Ink.copy(alpha = 0.55f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun EpisodeButton(label: String, modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(18.dp)
    Text(
        label,
        color = if (focused) Color.White else Ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(if (focused) Crimson else glassy(surf(Color(0xFF1E1B1C)), 0.7f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}
