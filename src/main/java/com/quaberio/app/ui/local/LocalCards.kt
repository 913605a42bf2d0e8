/*
 * Builds the shared cards, rows and buttons of the Local Media screens from LocalItem data and
 * LocalMediaViewModel lookups. Every clickable card goes through pressable, which shares one
 * interaction source between focus tracking and combinedClickable, so touch taps and D-pad OK
 * reach the same handler and focus draws the ring. Art loads asynchronously: rememberArt,
 * rememberShowArt and the season and folder cards start a producer keyed on a uri, return null
 * until the view model answers, and stay null if the lookup throws. PosterCard is the common
 * layout behind Poster, ShowCard, SeasonCard and FolderCardContent. The small functions at the end
 * build focus keys and click lambdas for the screen.
 */
package com.quaberio.app.ui.local

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quaberio.app.local.CollectionCard
import com.quaberio.app.local.ContinueEntry
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.LocalUiState
import com.quaberio.app.local.Resume
import com.quaberio.app.local.SeasonGroup
import com.quaberio.app.local.continueSubtitle
import com.quaberio.app.local.folderFocusKey
import com.quaberio.app.local.seasonKey
import com.quaberio.app.local.showCaption
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.cardSubInk
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---- Cards and rows of the Local Media screens ----

/** Click and long-press for touch, OK and long OK for the D-pad; a crimson ring while focused. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Modifier.pressable(shape: RoundedCornerShape, onLong: (() -> Unit)? = null, onClick: () -> Unit): Modifier {
    // Remembered so the same source survives recomposition. combinedClickable reports focus into
    // it, and collectIsFocusedAsState reads that back as state, so a focus change recomposes the
    // ring.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // Indication is null, so the border is the only focus or press feedback. When unfocused, the
    // width is 0 and the colour transparent, so nothing shows.
    return this
        .border(if (focused) 2.dp else 0.dp, if (focused) Crimson else Color.Transparent, shape)
        .clip(shape)
        .combinedClickable(interactionSource = source, indication = null, onLongClick = onLong, onClick = onClick)
}

/**
 * Swallows an OK/Enter key-up whose key-down happened before this dialog was shown, so the press
 * that opened it does not also press its first button.
 */
@Composable
internal fun Modifier.freshOkOnly(): Modifier {
    // Holds the keys whose down event this modifier has seen. It is remembered for as long as the
    // modifier stays composed, and it is a plain set, so changing it never triggers recomposition.
    val downs = remember { HashSet<Key>() }
    return onPreviewKeyEvent { ev ->
        val ok = ev.key == Key.DirectionCenter || ev.key == Key.Enter || ev.key == Key.NumPadEnter
        // Returning true consumes the event. Example: the dialog appears after the opening OK
        // key-down, so only the key-up arrives here. remove finds nothing and returns false, the
        // negation gives true, and the up is swallowed. A later full press adds the key on down
        // and removes it on up, so that up passes through.
        when {
            !ok -> false
            // Down events are always passed on, after being recorded; only key-ups are filtered.
            ev.type == KeyEventType.KeyDown -> { downs.add(ev.key); false }
            else -> !downs.remove(ev.key)
        }
    }
}

/** Focusable pill button. */
@Composable
internal fun Chip(
    icon: ImageVector? = null,
    title: String,
    focus: FocusRequester? = null,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // focusRequester comes before pressable so the requester attaches to the focusable node that
    // combinedClickable creates. The background follows the clip, so it fills the rounded shape.
    Row(
        Modifier.then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .pressable(shape, onClick = onClick)
            .background(if (selected) Crimson else Color.White.copy(alpha = 0.12f), shape)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is only added together with an icon, so a text-only chip has no leading gap.
        icon?.let { Icon(it, null, tint = Color.White, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)) }
        Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** Plain list row: icon, title and a dim subtitle. */
@Composable
internal fun ListRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    focus: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // ListRow is ArtRow with no art, so the icon always shows and no long press is wired.
    ArtRow(null, icon, title, subtitle, focus, onClick = onClick)
}

/** List row whose leading square shows the item's art, or [icon] until there is some. */
@Composable
internal fun ArtListRow(item: LocalItem, icon: ImageVector, title: String, subtitle: String, vm: LocalMediaViewModel, onClick: () -> Unit) {
    // This row takes no focus requester. rememberArt starts at null, so the icon shows until the
    // poster lookup returns a file.
    ArtRow(rememberArt(item, vm), icon, title, subtitle, null, onClick = onClick)
}

/**
 * Shared row layout: a 44dp square holding cropped art, or the dimmed icon when art is null, then
 * a title and an optional subtitle. A non-null focus attaches the requester, and onLong defaults
 * to no long press.
 */
@Composable
private fun ArtRow(art: File?, icon: ImageVector, title: String, subtitle: String, focus: FocusRequester?,
                   onLong: (() -> Unit)? = null, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier.fillMaxWidth().then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .pressable(shape, onLong, onClick).background(Color.White.copy(alpha = 0.06f), shape).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center) {
            if (art != null) AsyncImage(model = art, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(icon, null, tint = Color.White.copy(alpha = 0.8f))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width is left after the square and spacer, so
        // long titles ellipsize instead of overflowing the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle draws no second line at all.
            if (subtitle.isNotBlank()) Text(subtitle, color = cardSubInk(0.6f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The item's poster: its own art first, then TMDB (through the view model). */
@Composable
internal fun rememberArt(item: LocalItem, vm: LocalMediaViewModel): File? {
    // produceState starts at null and restarts when item.uri changes. The lookup runs in the
    // producer's coroutine, and any exception from vm.poster becomes null, so the caller keeps its
    // placeholder.
    val art by produceState<File?>(null, item.uri) { value = runCatching { vm.poster(item) }.getOrNull() }
    return art
}

/**
 * Show poster, keyed on the show name and the first episode's uri. An empty episode list gives
 * null without calling the view model, and a lookup that throws also gives null.
 */
@Composable
internal fun rememberShowArt(name: String, eps: List<LocalItem>, vm: LocalMediaViewModel): File? {
    val art by produceState<File?>(null, name, eps.firstOrNull()?.uri) {
        value = eps.firstOrNull()?.let { runCatching { vm.showPoster(name, eps, it) }.getOrNull() }
    }
    return art
}

/** Poster image, or the title on a dark card while there is none. */
@Composable
internal fun PosterFace(label: String, file: File?) {
    // The dark fill sits under the content, so the card keeps its colour while no file is
    // available.
    Box(Modifier.fillMaxSize().background(Color(0xFF1C1A1B)), contentAlignment = Alignment.Center) {
        if (file != null) AsyncImage(model = file, contentDescription = label, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(label, color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp, textAlign = TextAlign.Center,
            maxLines = 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp))
    }
}

/** Thin resume bar along a card's bottom edge. */
@Composable
private fun ResumeBar(resume: Resume?) {
    // Nothing is drawn for a missing resume or one that is not in progress, so unstarted and
    // finished titles show no bar.
    if (resume == null || !resume.inProgress) return
    Box(Modifier.fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.25f))) {
        // The crimson fill takes resume.fraction of the track width. For example, 0.25 on a 150dp
        // card fills about 37.5dp of the 3dp-high track.
        Box(Modifier.fillMaxWidth(resume.fraction).fillMaxHeight().background(Crimson))
    }
}

/**
 * Common poster layout: a 2:3 image box with an optional top-left text badge, quality badges
 * bottom-left and the resume bar along the bottom edge, then the label and a caption that is left
 * out when blank. The whole column is the pressable target, so the focus ring surrounds both the
 * image and the text.
 */
@Composable
private fun PosterCard(
    label: String, caption: String, art: File?, resume: Resume?, badges: List<String>, badge: String?,
    modifier: Modifier, onLong: () -> Unit, onOpen: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    Column(modifier.pressable(shape, onLong, onOpen)) {
        // aspectRatio(2/3) derives the height from the width: a 150dp-wide card gets a 225dp-tall
        // image.
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(shape)) {
            PosterFace(label, art)
            badge?.let {
                Text(it, color = Color.White, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.align(Alignment.TopStart).padding(4.dp)
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp))
            }
            // This call passes focused as false, so the badges do not follow the card's focus
            // state.
            LocalPosterBadges(badges, Modifier.align(Alignment.BottomStart).padding(4.dp), focused = false)
            Box(Modifier.align(Alignment.BottomCenter)) { ResumeBar(resume) }
        }
        Text(label, color = Ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        if (caption.isNotBlank()) Text(caption, color = cardSubInk(0.6f), fontSize = 11.sp, maxLines = 1)
    }
}

/** A title's poster card: art, resume bar, quality badges and the collection badge. */
@Composable
internal fun Poster(
    item: LocalItem,
    resume: Resume?,
    vm: LocalMediaViewModel,
    modifier: Modifier,
    badge: String? = null,
    onLong: () -> Unit,
    onOpen: () -> Unit,
) {
    // The caption is the year, or empty and therefore hidden when year is null. The badge list
    // comes from the view model's quality labels for the item.
    PosterCard(item.title, item.year?.toString().orEmpty(), rememberArt(item, vm), resume,
        vm.quality(item).getLabels(), badge, modifier, onLong, onOpen)
}

/** A show's poster card. */
@Composable
internal fun ShowCard(
    name: String,
    episodes: List<LocalItem>,
    resumeMap: Map<String, Resume>,
    viewModel: LocalMediaViewModel,
    posterW: Dp,
    badge: String? = null,
    onLong: () -> Unit,
    onOpen: () -> Unit,
) {
    // The bar follows the episode watched last.
    val current = episodes.mapNotNull { e -> resumeMap[e.uri]?.takeIf { it.inProgress } }.maxByOrNull { it.updatedMs }
    // Show cards pass an empty badge list. When no episode is in progress, current is null and no
    // bar is drawn.
    PosterCard(name, showCaption(episodes), rememberShowArt(name, episodes, viewModel), current, emptyList(), badge,
        Modifier.width(posterW), onLong, onOpen)
}

/** A season's card: season poster, heading and episode count. */
@Composable
internal fun SeasonCard(group: SeasonGroup, resumeMap: Map<String, Resume>, vm: LocalMediaViewModel, posterW: Dp, onClick: () -> Unit) {
    // Keyed on the season label and its first episode's uri, so the art reloads when either
    // changes. A failed seasonPoster call leaves it null.
    val art by produceState<File?>(null, group.label, group.episodes.firstOrNull()?.uri) {
        value = runCatching { vm.seasonPoster(group) }.getOrNull()
    }
    // Among this season's in-progress episodes, the one with the largest updatedMs drives the bar;
    // if none is in progress, no bar is drawn.
    val current = group.episodes.mapNotNull { e -> resumeMap[e.uri]?.takeIf { it.inProgress } }.maxByOrNull { it.updatedMs }
    // Pluralised caption: 1 gives "1 episode" and 3 gives "3 episodes". Long press is a no-op, and
    // no collection badge is shown.
    PosterCard(group.label, "${group.episodes.size} episode" + if (group.episodes.size == 1) "" else "s", art, current,
        emptyList(), null, Modifier.width(posterW), {}, onClick)
}

/** An episode row: label, title and the resume bar. */
@Composable
internal fun EpisodeRow(item: LocalItem, resume: Resume?, vm: LocalMediaViewModel, modifier: Modifier, onLong: () -> Unit, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Column(modifier.fillMaxWidth().pressable(shape, onLong, onClick).background(Color.White.copy(alpha = 0.06f), shape)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 16:9 thumbnail: 96dp wide gives 54dp high. The episode label is the placeholder
            // text while art loads.
            Box(Modifier.width(96.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp))) { PosterFace(item.episodeLabel, rememberArt(item, vm)) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Blank parts are dropped, so a missing episode label leaves no leading gap. For
                // example, "S01E02" and "Pilot" become "S01E02  Pilot".
                Text(listOf(item.episodeLabel, item.title).filter { it.isNotBlank() }.joinToString("  "),
                    color = Ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Precedence: watched wins, then an in-progress resume shows its position, and
                // otherwise the file name is shown.
                Text(if (resume?.watched == true) "Watched" else resume?.takeIf { it.inProgress }?.let { "Resume at " + fmtTime(it.positionMs) } ?: item.fileName,
                    color = cardSubInk(0.6f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The bar sits below the padded row and spans the full width of the card.
        ResumeBar(resume)
    }
}

/** A collection folder's tile: folder poster and how many titles it holds; opening goes one level in. */
@Composable
internal fun FolderCardContent(folder: CollectionCard, vm: LocalMediaViewModel, posterW: Dp) {
    // Keyed only on posterUri. A folder without one gets null art. The repo call runs on the IO
    // dispatcher, and a failure becomes null.
    val art by produceState<File?>(null, folder.posterUri) {
        value = folder.posterUri?.let { withContext(Dispatchers.IO) { runCatching { vm.repo.posterModel(it) }.getOrNull() } }
    }
    // The title count is pluralised the same way as episodes. Opening calls openCollection with
    // the folder path, and long press does nothing.
    PosterCard(folder.name, "${folder.titles} title" + if (folder.titles == 1) "" else "s", art, null, emptyList(), null,
        Modifier.width(posterW), {}, { vm.openCollection(folder.path) })
}

/** A Continue Watching card: art, title and what is left. */
@Composable
internal fun ContinueArtCard(e: ContinueEntry, vm: LocalMediaViewModel, modifier: Modifier) {
    // A series entry is read with e.show!!, so it relies on show being set for series. The show
    // art is looked up with only this entry's item as the episode list.
    val art = if (e.isSeries) rememberShowArt(e.show!!, listOf(e.item), vm) else rememberArt(e.item, vm)
    Column(modifier) {
        // weight(1f) gives the art box the height left after the two text lines, so the caller's
        // fixed height decides the art size.
        Box(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(10.dp))) {
            // The show name is preferred over the item title, both as the placeholder and, below,
            // as the label.
            PosterFace(e.show ?: e.item.title, art)
            Box(Modifier.align(Alignment.BottomCenter)) { ResumeBar(e.resume) }
        }
        Text(e.show ?: e.item.title, color = Ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(continueSubtitle(e), color = cardSubInk(0.6f), fontSize = 11.sp, maxLines = 1)
    }
}

/** Watch-list title tile: plays the title; long press opens its menu. */
@Composable
internal fun TitleContent(e: PosterMenuTarget.Title, ui: LocalUiState, vm: LocalMediaViewModel, onLong: (PosterMenuTarget) -> Unit) {
    val item = e.item
    // Callbacks are keyed on the target, so they are rebuilt only when it changes. Opening plays
    // the title as a one-item list, and no collection badge is shown.
    Poster(item, ui.resume[item.uri], vm, Modifier.fillMaxWidth(),
        onLong = remember(onLong, e) { TitleLongPressAction({ i -> onLong(PosterMenuTarget.Title(i)) }, e) },
        onOpen = remember(vm, e) { TitlePlayAction(vm, e) })
}

/** Requests focus for its content when the screen asks for [key], then clears the request. */
@Composable
internal fun RefocusBox(key: String, ui: LocalUiState, vm: LocalMediaViewModel, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // One requester per box, kept across recompositions.
    val req = remember { FocusRequester() }
    Box(modifier.focusRequester(req)) { content() }
    // The effect key is the boolean match, so the effect restarts only when this box's match
    // flips. requestFocus can throw if the node is not attached yet, and runCatching drops that.
    // The key is cleared after each attempt, so later composition does not keep pulling focus
    // back.
    LaunchedEffect(ui.focusKey == key) {
        // Checked again because the effect also runs when the match turns false.
        if (ui.focusKey == key) {
            runCatching { req.requestFocus() }
            vm.clearFocusKey()
        }
    }
}

/** The focus key of a poster menu target's card. */
internal fun menuKey(target: PosterMenuTarget): String = when (target) {
    is PosterMenuTarget.Continue -> "continue:" + target.entry.key
    is PosterMenuTarget.Show -> "show:" + target.name
    is PosterMenuTarget.Title -> target.item.uri
}

/**
 * Label for the watch-list toggle, chosen by whether the title is already listed.
 */
internal fun watchListLabel(inList: Boolean): String = if (inList) "✓ In Watch List" else "＋ Watch List"

/**
 * Opens the season by a key derived from its season number, not from its label.
 */
internal fun seasonClick(vm: LocalMediaViewModel, season: SeasonGroup): () -> Unit = { vm.openSeason(seasonKey(season.season)) }

/** Plays the episode with the rest of its season queued after it (asking to resume first). */
internal fun episodePick(vm: LocalMediaViewModel, item: LocalItem, picked: SeasonGroup): () -> Unit = {
    vm.preparePlayback(item, picked.episodes.dropWhile { it.uri != item.uri }.ifEmpty { listOf(item) })
}

/**
 * Wraps the item into a no-argument click handler for episode rows.
 */
internal fun episodeLongPress(longPress: (LocalItem) -> Unit, item: LocalItem): () -> Unit = { longPress(item) }

/** Keys of the album's row for focus restore. */
internal fun albumKey(album: String): String = "album:$album"

/**
 * Delegates to folderFocusKey on the folder path; the movies grid passes the same value to
 * RefocusBox as its focus key.
 */
internal fun folderKey(folder: CollectionCard): String = folderFocusKey(folder.path)
