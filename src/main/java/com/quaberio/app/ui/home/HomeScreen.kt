/*
 * Counts the catalogue by kind to build six tab tiles, lays them out in an adaptive grid, and
 * switches tabs through vm.setTab when a tile is clicked. HomeScreenItem draws each tile with its
 * own interaction source, so focus from touch or D-pad drives its scale, shadow and border. The
 * first tile asks for focus when it enters composition, which gives a remote a starting point.
 * HomeScreen passes fixed values for the tile's label, long click and enabled parameters.
 */
package com.quaberio.app.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.AppTab
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.cardSubInk

/** The main screen: a tile per tab. */
@Composable
fun HomeScreen(state: CatalogUiState, vm: CatalogViewModel, isTv: Boolean) {
    // Three passes over state.channels, one per kind, redone on each composition. They feed the
    // subtitles, e.g. 120 live items give "120 channels".
    val live = state.channels.count { it.kind == com.quaberio.app.data.ContentKind.LIVE }
    val movies = state.channels.count { it.kind == com.quaberio.app.data.ContentKind.MOVIE }
    val series = state.channels.count { it.kind == com.quaberio.app.data.ContentKind.SERIES }
    // color is an ARGB value held as a Long, which Color(Long) turns into a colour in
    // HomeScreenItem.
    data class Tile(val icon: ImageVector, val title: String, val subtitle: String, val color: Long, val tab: AppTab)
    // List order is grid order, and index 0 (Live TV) is the tile that takes the first focus.
    val tiles = listOf(
        Tile(Icons.Filled.LiveTv, "Live TV", "$live channels", 0xFFE0313A, AppTab.LIVE),
        Tile(Icons.Filled.Movie, "Movies", "$movies titles", 0xFF0D47A1, AppTab.MOVIES),
        Tile(Icons.Filled.VideoLibrary, "Series", "$series shows", 0xFF4A148C, AppTab.SERIES),
        Tile(Icons.Filled.Folder, "Local Media", "Device folders and shares", 0xFF1B5E20, AppTab.LOCAL),
        Tile(Icons.Filled.Search, "Search", "Channels, movies, series", 0xFF006064, AppTab.SEARCH),
        Tile(Icons.Filled.Settings, "Settings", "Accounts, player, parental", 0xFF424242, AppTab.SETTINGS),
    )
    // Padding is 48 dp on TV and 16 dp on phones.
    Column(Modifier.fillMaxSize().padding(if (isTv) 48.dp else 16.dp)) {
        Text("Home", color = Ink, fontSize = if (isTv) 30.sp else 24.sp, fontWeight = FontWeight.Bold)
        /**
         * Adaptive fits as many columns as the minimum width allows. On a 360 dp phone, 328 dp
         * remain after padding, and (328 + 16) / (150 + 16) rounds down to 2 columns.
         */
        LazyVerticalGrid(
            columns = GridCells.Adaptive(if (isTv) 220.dp else 150.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.padding(top = 16.dp),
        ) {
            // index and count reach the item so that only the first tile requests focus.
            itemsIndexed(tiles) { index, t ->
                HomeScreenItem(
                    t.icon, t.title, t.subtitle, t.color, state.tab == t.tab, null,
                    onClick = { vm.setTab(t.tab) }, onLongClick = {}, modifier = Modifier,
                    enabled = true, index = index, count = tiles.size,
                )
            }
        }
    }
}

/** One home tile; the first tile takes focus when the screen opens, a focused tile grows and glows. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreenItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    color: Long,
    selected: Boolean,
    label: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    index: Int,
    count: Int,
) {
    // The same source is given to combinedClickable and focusable, so the focus state collected
    // here matches the element that really holds focus.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val focus = remember { FocusRequester() }
    // Runs once per time the first tile enters composition. runCatching absorbs the exception
    // requestFocus throws if the requester is not yet attached.
    if (index == 0 && count > 0) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val shape = RoundedCornerShape(14.dp)
    // scale is a drawing transform, so a focused tile looks 128.4 dp tall (120 × 1.07) without
    // moving its neighbours. indication is null, so scale, shadow and border are the only
    // feedback. Disabled tiles drop to 0.4 alpha, and a 2 dp white border marks a focused or
    // selected tile.
    Box(
        modifier
            .height(120.dp)
            .scale(if (focused) HomeFocus.TILE_SCALE else 1f)
            .shadow(if (focused) HomeFocus.TILE_SHADOW else 0.dp, shape)
            .background(Color(color).copy(alpha = if (enabled) 0.85f else 0.4f), shape)
            .border(if (focused || selected) 2.dp else 0.dp, if (focused || selected) Color.White else Color.Transparent, shape)
            .focusRequester(focus)
            .combinedClickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick, onLongClick = onLongClick)
            .focusable(enabled, source)
            .padding(14.dp),
    ) {
        // The icon sits top-left and the optional badge top-right, both inside the 14 dp padding.
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(30.dp).align(Alignment.TopStart))
        if (label != null) {
            // Drawn only when a label is given, as a small pill on a half-transparent black
            // background.
            Text(label, color = Color.White, fontSize = 11.sp, modifier = Modifier.align(Alignment.TopEnd)
                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
        }
        // The title and subtitle stack at the bottom-left, below the icon.
        Column(Modifier.align(Alignment.BottomStart)) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The subtitle uses a dimmer ink than the white title.
            Text(subtitle, color = cardSubInk(0.8f), fontSize = 12.sp)
        }
    }
}
