/*
 * Builds the phone LIVE tab: PhoneLiveScreen compares the available width and height to choose a
 * portrait column or a landscape row. Either way it places a preview VideoPlayer, the Guide,
 * CategoryChips and ChannelList. Two pieces of state are made here and shared downward.
 * categoryFocus is attached only to the selected chip, and it is published through
 * LiveBackNav.focusCategories so back navigation can return focus there. channelFocusNonce is
 * handed to every chip's click action; ChannelList watches it and, on each non-zero value, scrolls
 * to the active channel and moves focus into the list.
 */
package com.quaberio.app.ui.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.Channel
import com.quaberio.app.ui.LiveBackNav
import com.quaberio.app.ui.LiveLayout
import com.quaberio.app.ui.ResetToTopOnChange
import com.quaberio.app.ui.epg.ChannelEpgList
import com.quaberio.app.ui.player.PlayerConfig
import com.quaberio.app.ui.player.VideoPlayer
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.surf

/**
 * Test tag on the channel LazyColumn; UI tests find the list through it.
 */
const val PHONE_CHANNEL_LIST_TAG = "phoneChannelList"
/**
 * Test tag on the Guide's Box.
 */
const val PHONE_GUIDE_TAG = "phoneGuide"

/**
 * The LIVE tab on a phone: the preview of the active channel with its guide, the category chips
 * and the channel list. A tap previews a channel, a second tap on it opens it fullscreen. In
 * landscape the lists take the left side and the preview the right.
 */
@Composable
fun PhoneLiveScreen(state: CatalogUiState, viewModel: CatalogViewModel, modifier: Modifier = Modifier.fillMaxSize()) {
    // The player config is rebuilt only when the settings object changes, not on every other state
    // change.
    val cfg = remember(state.settings) { PlayerConfig.from(state.settings) }
    val active = state.active
    // Keyed on the active id, so this runs once on first composition and again each time another
    // channel becomes active, including a change to or from null.
    LaunchedEffect(active?.id) { requestActiveChannelEpg(viewModel, state) }

    // Back from the channels brings focus to the selected category.
    val categoryFocus = remember { FocusRequester() }
    // With no keys, remember keeps one lambda for the screen's lifetime, so the DisposableEffect
    // below runs only once. requestFocus throws when the requester is not attached, for example
    // while the selected chip is not composed; runCatching turns that into false.
    val focusCategories: () -> Boolean = remember {
        { runCatching { categoryFocus.requestFocus(FocusDirection.Enter) }.getOrDefault(false) }
    }
    // Publishes the lambda into the global LiveBackNav. The FocusCategoriesDisposer instance is
    // returned as this effect's dispose result and runs when the screen leaves composition.
    DisposableEffect(focusCategories) {
        LiveBackNav.focusCategories = focusCategories
        FocusCategoriesDisposer(focusCategories)
    }
    // A separate Unit-keyed effect that does nothing on entry and calls LiveBackNav.leftLive()
    // only on dispose.
    DisposableEffect(Unit) { onDispose { LiveBackNav.leftLive() } }
    // Bumped by a D-pad/keyboard category choice; each new value focuses the channel list.
    val channelFocusNonce = remember { mutableIntStateOf(0) }

    // Only streamSize and guideSize are read from it below, to size the preview and the guide.
    val sizes = state.settings
    BoxWithConstraints(modifier) {
        // A square box counts as portrait. For example, 780×360 dp gives landscape and 360×780 dp
        // gives portrait.
        val landscape = maxWidth > maxHeight
        if (landscape) {
            Row(Modifier.fillMaxSize().padding(8.dp)) {
                // The two LiveLayout weights split the row. In the left column the list takes
                // weight(1f), so it fills whatever height the chips leave.
                Column(Modifier.weight(LiveLayout.PHONE_LAND_LEFT).padding(end = 8.dp)) {
                    CategoryChips(state, viewModel, categoryFocus, channelFocusNonce)
                    ChannelList(state, viewModel, channelFocusNonce, Modifier.weight(1f))
                }
                Column(Modifier.weight(LiveLayout.PHONE_LAND_RIGHT)) {
                    // In landscape, streamSize first goes through phoneLandStream and only then
                    // through phonePreviewAspect. The portrait branch passes it to
                    // phonePreviewAspect directly.
                    VideoPlayer(
                        channel = active,
                        cfg = cfg,
                        modifier = Modifier.fillMaxWidth()
                            .aspectRatio(LiveLayout.phonePreviewAspect(LiveLayout.phoneLandStream(sizes.streamSize))),
                        showControls = false,
                        nowTitle = state.nowNext(active?.id).first?.title,
                    )
                    // The guide gets a fixed height in dp, derived from the guideSize setting,
                    // under the preview.
                    Guide(state, active, Modifier.fillMaxWidth().height(LiveLayout.phoneLandGuideDp(sizes.guideSize).dp))
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                // Portrait order from top to bottom is preview, guide, chips, list. Only the list
                // has a weight, so it absorbs the remaining height.
                VideoPlayer(
                    channel = active,
                    cfg = cfg,
                    modifier = Modifier.fillMaxWidth().aspectRatio(LiveLayout.phonePreviewAspect(sizes.streamSize)),
                    showControls = false,
                    nowTitle = state.nowNext(active?.id).first?.title,
                )
                Guide(state, active, Modifier.fillMaxWidth().height(LiveLayout.phoneGuideDp(sizes.guideSize).dp))
                CategoryChips(state, viewModel, categoryFocus, channelFocusNonce)
                ChannelList(state, viewModel, channelFocusNonce, Modifier.weight(1f).padding(horizontal = 8.dp))
            }
        }
    }
}

/** The active channel's programmes from now on, the one airing highlighted. */
@Composable
private fun Guide(state: CatalogUiState, active: Channel?, modifier: Modifier) {
    // testTag is applied before padding, so the tagged bounds include the padding.
    Box(modifier.testTag(PHONE_GUIDE_TAG).padding(horizontal = 12.dp, vertical = 6.dp)) {
        // At most four rows. The spinner state comes from membership of the active id in
        // channelEpgLoading, so with no active channel it shows only if that set holds null.
        ChannelEpgList(
            entries = state.entriesFor(active?.id),
            use24h = state.settings.use24h,
            loading = active?.id in state.channelEpgLoading,
            modifier = Modifier.fillMaxSize(),
            maxItems = 4,
            titleSize = 13.sp,
            titleLines = 1,
            descLines = 1,
            gap = 4.dp,
            bottomPad = 0.dp,
        )
    }
}

/**
 * Horizontal row of category chips. It keeps the selected category scrolled into view, and only
 * the selected chip carries categoryFocus, so at most one chip attaches the shared requester.
 */
@Composable
private fun CategoryChips(
    state: CatalogUiState,
    viewModel: CatalogViewModel,
    categoryFocus: FocusRequester,
    nonce: MutableIntState,
) {
    val cats = state.categories
    val listState = rememberLazyListState()
    val imm = LocalInputModeManager.current
    // Reruns when the selected category or the category list changes. indexOf gives -1 for a
    // category that is not in the list, and then nothing scrolls.
    LaunchedEffect(state.category, cats) {
        val idx = cats.indexOf(state.category)
        if (idx >= 0) scrollCategoryIntoView(listState, idx)
    }
    LazyRow(
        state = listState,
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Prefixing the index keeps keys distinct when two categories share a name, for example
        // "0News" and "3News".
        itemsIndexed(cats, key = { i, cat -> "$i$cat" }) { _, cat ->
            val selected = cat == state.category
            // The click action is remembered per viewModel, category, input mode manager and
            // nonce, so recomposition reuses the same instance. A category missing from
            // categoryCounts shows its label alone.
            CategoryChip(
                label = cat,
                count = state.categoryCounts[cat],
                selected = selected,
                onClick = remember(viewModel, cat, imm, nonce) { CategorySelectAction(viewModel, cat, imm, nonce) },
                modifier = if (selected) Modifier.focusRequester(categoryFocus) else Modifier,
            )
        }
    }
}

/** One category pill: crimson when selected, a crimson ring when focused. */
@Composable
internal fun CategoryChip(label: String, count: Int?, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Local focus flag that only drives the crimson ring.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(18.dp)
    // The count follows the label after two spaces, as in "News  12". onFocusChanged sits before
    // clickable in the chain, which is what lets it see the focus of clickable's focus node. The
    // ring is drawn before clip and background.
    Text(
        text = if (count != null) "$label  $count" else label,
        color = if (selected) Color.White else Ink,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        modifier = modifier
            .onFocusChanged {
                // Gaining focus also tells LiveBackNav that the user is in the CATEGORIES zone.
                // Losing focus only clears the ring.
                focused = it.isFocused
                if (it.isFocused) LiveBackNav.enter(LiveBackNav.Zone.CATEGORIES)
            }
            .border(if (focused) 2.dp else 0.dp, if (focused) Crimson else Color.Transparent, shape)
            .clip(shape)
            .background(if (selected) Crimson else glassy(surf(Color(0xFF1E1B1C)), 0.7f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

/**
 * Vertical list of state.filtered with a fade pulse on activation and a focus handoff. Whenever
 * the nonce changes to a non-zero value, it scrolls to the active channel and focuses it.
 */
@Composable
private fun ChannelList(state: CatalogUiState, viewModel: CatalogViewModel, nonce: MutableIntState, modifier: Modifier) {
    val list = state.filtered
    val listState = rememberLazyListState()
    listState.ResetToTopOnChange(state.tab to state.category)
    // A short pulse each time another channel becomes the active one.
    val pulse = remember { Animatable(0f) }
    // Runs on first composition and on each change of the active id. A new id cancels the running
    // animation, and the pulse restarts from 1 and fades to 0 over 900 ms.
    LaunchedEffect(state.active?.id) {
        pulse.snapTo(1f)
        pulse.animateTo(0f, tween(900))
    }
    val channelEntryFocus = remember { FocusRequester() }
    val channelFocusIndex = remember { mutableIntStateOf(0) }
    // An active channel that is not in the filtered list gives -1, and coerceAtLeast maps it to
    // row 0.
    val activeIndex = list.indexOfFirst { it.id == state.active?.id }.coerceAtLeast(0)
    // Copied after every successful composition, so channelFocusIndex always follows the current
    // active row.
    SideEffect { channelFocusIndex.intValue = activeIndex }
    LaunchedEffect(nonce.intValue) {
        // The initial value 0 means that no keyboard choice has been made yet. An empty list has
        // nothing to scroll to or focus.
        if (nonce.intValue == 0 || list.isEmpty()) return@LaunchedEffect
        runCatching { listState.scrollToItem(activeIndex) }
        // After the scroll the target row may not be composed yet, and requestFocus throws until
        // channelEntryFocus is attached. Each attempt waits one frame, there are up to six
        // attempts, and the loop stops at the first call that does not throw.
        repeat(6) {
            withFrameNanos {}
            if (runCatching { channelEntryFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
    // Rebuilt on every composition from the current list and state. The LazyColumn renders each
    // row through its Content(i).
    val content = ChannelItemContent(list, state, pulse, viewModel, channelEntryFocus, channelFocusIndex)
    LazyColumn(
        state = listState,
        modifier = modifier.testTag(PHONE_CHANNEL_LIST_TAG),
        contentPadding = PaddingValues(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Count-based items with helper key and content-type builders. The key lambda casts each
        // element to Channel and keys the row by its id.
        items(
            count = list.size,
            key = ItemKeyAt({ (it as Channel).id }, list),
            contentType = ItemContentTypeAt(NullContentType, list),
        ) { i -> with(content) { Content(i) } }
    }
}
