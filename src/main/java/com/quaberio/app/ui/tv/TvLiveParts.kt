/*
 * Provides the TV live building blocks: a wrapper that draws content at 1.2× density, a section
 * header, a category rail and a focusable preview over `PlayerSurface`. The rail works with the
 * channel list through `RailEntry` and `ChannelListFocus`. While composed, the rail adds itself to
 * `RailEntry`'s attached count and registers a focus lambda with `LiveBackNav`, so Back can return
 * to the selected category. Selecting a category arms `ChannelListFocus`, which the list watches
 * to pull focus in. The preview tracks its own focus through an interaction source and uses it to
 * scale and border itself.
 */
package com.quaberio.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.quaberio.app.data.Channel
import com.quaberio.app.ui.LiveBackNav
import com.quaberio.app.ui.phone.FocusCategoriesDisposer
import com.quaberio.app.ui.player.PlaybackStatus
import com.quaberio.app.ui.player.PlayerConfig
import com.quaberio.app.ui.player.PlayerSurface
import com.quaberio.app.ui.theme.LocalIptvColors
import com.quaberio.app.ui.uniqueItems

/** Scale the minimal live panels are drawn at; the boxes around them are sized ×1.2 to match. */
const val LIVE_SCALE = 1.2f

/**
 * Draws [content] at [LIVE_SCALE]: inside, a dp is 1.2 times larger, so a panel laid out at its
 * base size fills the ×1.2 box its caller reserves.
 */
@Composable
fun LiveScaled(content: @Composable () -> Unit) {
    // Only `density` changes, and `fontScale` is kept. At density 2.0, the content sees 2.4, so
    // 100.dp draws as 240 px instead of 200. Text grows too, because sp converts through density.
    val d = LocalDensity.current
    CompositionLocalProvider(LocalDensity provides Density(d.density * LIVE_SCALE, d.fontScale)) {
        content()
    }
}

/** Small caps section header with an optional right-aligned count. */
@Composable
fun TvSectionHeader(title: String, trailing: String?) {
    val c = LocalIptvColors.current
    Row(
        Modifier.fillMaxWidth().padding(start = 2.dp, end = 2.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes all the free width, so the trailing count stays at the right edge and
        // long titles are ellipsized.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = c.textMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (trailing != null) {
            Text(trailing, color = c.textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Vertical category rail with counts. While composed it counts itself into [entryRequester]'s
 * attached count and puts its requester on the selected row, which is where Back from the channels
 * brings focus ([LiveBackNav.focusCategories]). RIGHT goes to [firstRequester]; selecting a row arms
 * it, so focus follows into the channels. The cross-links among the categories switch tabs through
 * [onSelect].
 */
@Composable
fun TvCategoryRail(
    categories: List<String>,
    selected: String,
    counts: Map<String, Int>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    entryRequester: RailEntry? = null,
    firstRequester: ChannelListFocus? = null,
) {
    val c = LocalIptvColors.current
    // Callers that pass no `RailEntry` never register with `LiveBackNav` and never add a focus
    // requester to a row.
    if (entryRequester != null) {
        DisposableEffect(entryRequester) {
            // This is a counter rather than a flag, so two rails sharing one `RailEntry` each
            // count. The channel list only checks whether it is above zero.
            entryRequester.attached = entryRequester.attached + 1
            // Returns false instead of throwing when no selected row carries the requester, for
            // example while that row is not composed.
            val focus: () -> Boolean = {
                runCatching { entryRequester.requester.requestFocus(FocusDirection.Enter) }.getOrDefault(false)
            }
            // Assigned on every new registration, so the most recently composed rail is the one
            // Back focuses.
            LiveBackNav.focusCategories = focus
            val disposer = FocusCategoriesDisposer(focus)
            onDispose {
                // The decrement matches the increment above, so the count drops back to zero once
                // every rail using this `RailEntry` is gone.
                entryRequester.attached = entryRequester.attached - 1
                disposer.dispose()
            }
        }
    }
    // The starting index is the selected category, or the top when it is missing. A remembered
    // list state uses this index only when first created, so later selections do not scroll the
    // rail.
    val listState = rememberLazyListState(categories.indexOf(selected).coerceAtLeast(0))
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = PaddingValues(vertical = 8.dp, horizontal = 6.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 4.dp),
    ) {
        uniqueItems(categories, { it }) { cat ->
            val isSel = cat == selected
            // With no `firstRequester`, a click only changes the category and focus stays in the
            // rail.
            Surface(
                onClick = {
                    onSelect(cat)
                    firstRequester?.arm()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (isSel && entryRequester != null) Modifier.focusRequester(entryRequester.requester)
                        else Modifier
                    )
                    .focusProperties { firstRequester?.let { right = it.requester } }
                    .onFocusChanged { if (it.isFocused) LiveBackNav.enter(LiveBackNav.Zone.CATEGORIES) },
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = if (isSel) c.bgHover else Color.Transparent,
                    contentColor = c.text,
                    focusedContainerColor = c.accent,
                    focusedContentColor = c.accentContrast,
                ),
                scale = ClickableSurfaceDefaults.scale(focusedScale = LiveRowFocus.PREVIEW_SCALE),
            ) {
                Row(
                    Modifier.padding(horizontal = 12.dp, vertical = if (compact) 6.dp else 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        cat,
                        modifier = Modifier.weight(1f),
                        fontSize = if (compact) 12.sp else 15.sp,
                        fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A count appears only for categories that have a key in `counts`.
                    counts[cat]?.let {
                        Text(it.toString(), fontSize = if (compact) 10.sp else 12.sp, color = c.textMuted)
                    }
                }
            }
        }
    }
}

/**
 * Focusable channel preview over [PlayerSurface]. OK (or a tap) runs [onOpenChannel]; DOWN leaves
 * to [exitRequester]; the channel name and [nowLabel] show at the bottom unless [hideLabels].
 */
@Composable
fun TvHeroPlayer(
    channel: Channel?,
    player: Player?,
    status: PlaybackStatus?,
    cfg: PlayerConfig,
    onOpenChannel: () -> Unit,
    modifier: Modifier = Modifier,
    hideLabels: Boolean = false,
    exitRequester: FocusRequester? = null,
    nowLabel: String? = null,
) {
    val c = LocalIptvColors.current
    // The clickable reports its focus into this source, and `collectIsFocusedAsState` turns that
    // into state that drives the scale and the border.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier
            .graphicsLayer {
                // Scaling happens in the graphics layer, so the box's layout size stays the same
                // and the panes beside it do not move when it grows.
                val s = if (focused) LiveRowFocus.PREVIEW_SCALE else 1f
                scaleX = s
                scaleY = s
            }
            .clip(shape)
            .border(if (focused) 2.dp else 1.dp, if (focused) c.accent else Color.White.copy(alpha = 0.08f), shape)
            .focusProperties { exitRequester?.let { down = it } }
            .clickable(interactionSource = source, indication = null, onClick = onOpenChannel),
    ) {
        // Controls and the info overlay are turned off here, since this box only previews and OK
        // opens the channel elsewhere.
        PlayerSurface(
            player = player,
            channel = channel,
            status = status,
            cfg = cfg,
            modifier = Modifier.fillMaxSize(),
            showControls = false,
            showInfoOverlay = false,
            nowTitle = nowLabel,
        )
        // Without a channel there is no name to show, so the gradient strip is left out. The
        // `nowLabel` line is further optional inside it.
        if (!hideLabels && channel != null) {
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f))))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(
                    channel.name,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (nowLabel != null) {
                    Text(nowLabel, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
