/*
 * Shows a full-screen dialog for one local movie or show, combining TMDB details with local
 * artwork, play actions and, for shows, a strip of seasons. A target with no item is treated as a
 * show, and its episodes are used throughout. The title and year drive an async TMDB lookup, and
 * the backdrop path in that result drives a second async image fetch, which is skipped in perf
 * mode. Every button and season tile calls back into the view model, and playback actions close
 * the dialog first. After composition, focus moves to whichever chip was given the shared
 * FocusRequester.
 */
package com.quaberio.app.ui.local

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.quaberio.app.local.InfoTarget
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.LocalUiState
import com.quaberio.app.local.Tmdb
import com.quaberio.app.local.groupBySeason
import com.quaberio.app.local.seasonKey
import com.quaberio.app.local.showCaption
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.util.PerfMode
import java.io.File
import kotlinx.coroutines.delay

// ---- Title info: TMDB overview → play/episodes/seasons ----

@Composable
internal fun TitleInfoScreen(t: InfoTarget, ui: LocalUiState, vm: LocalMediaViewModel, isTv: Boolean) {
    // A non-null item marks a single movie; a null item means the target is a show, known by its
    // name and its episode list.
    val single = t.item
    val isShow = single == null
    val label = single?.title ?: (t.show ?: "")
    val year = single?.year ?: vm.showYear(t.episodes)

    // The lookup reruns whenever isShow, label or year changes. Done wraps the result even when it
    // is null, so the UI can tell "still loading" apart from "nothing found".
    val info by produceState<InfoLoad>(InfoLoad.Loading, isShow, label, year) {
        value = InfoLoad.Done(Tmdb.lookup(isShow, label, year))
    }
    val loaded = (info as? InfoLoad.Done)?.info
    val perf = PerfMode.enabled
    // Keyed on the loaded backdrop path and perf mode. In perf mode the value stays null, so
    // neither the backdrop nor its scrims below are drawn.
    val backdrop by produceState<File?>(null, loaded?.backdropPath, perf) {
        value = if (perf) null else Tmdb.image(loaded?.backdropPath, "w780")
    }
    // Movies use their own art; shows get art derived from the show name and its episodes.
    val poster = if (single != null) rememberArt(single, vm) else rememberShowArt(label, t.episodes, vm)

    // Only the primary chip picked in MovieButtons or ShowButtons receives this requester, and the
    // LaunchedEffect at the end focuses it.
    val firstBtn = remember { FocusRequester() }

    // Turning off the platform default width lets the dialog fill the screen. Dismissing it closes
    // the info view through the view model.
    Dialog(onDismissRequest = { vm.closeInfo() },
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.freshOkOnly().fillMaxSize().background(Color(0xFF0A0A0A)).testTag("tmdbInfo")) {
            // Backdrop + gradient scrim.
            backdrop?.let {
                AsyncImage(model = it, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // The two scrims stack. The horizontal one runs from 0.92 black on the left to
                // 0.55 on the right, and the vertical one fades to 0.9 black at the bottom,
                // keeping text readable over the image.
                Box(Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.92f), Color.Black.copy(alpha = 0.55f)))))
                Box(Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f)))))
            }

            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = if (isTv) 40.dp else 14.dp, vertical = if (isTv) 24.dp else 12.dp)) {

                Text("LOCAL MEDIA", color = Color.White.copy(alpha = 0.6f),
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))

                Row(verticalAlignment = Alignment.Top) {
                    // The poster keeps a 2:3 ratio, so a 170dp-wide TV poster is 255dp tall.
                    Box(Modifier.width(if (isTv) 170.dp else 110.dp).aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(10.dp))) {
                        PosterFace(label, poster)
                    }
                    Spacer(Modifier.width(if (isTv) 28.dp else 14.dp))

                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The TMDB title is used if it is non-blank, then the local label, then
                        // "Unknown" when the label is blank.
                        Text(loaded?.title?.takeIf { it.isNotBlank() } ?: label.ifBlank { "Unknown" },
                            color = Color.White, fontSize = if (isTv) 32.sp else 22.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis, maxLines = 2)

                        // TMDB's meta line wins when info has loaded. Otherwise the year and, for
                        // shows only, the episode caption are joined, so a movie from 2019 shows
                        // just "2019". A movie with no year gives an empty string, and the line is
                        // skipped.
                        val meta = loaded?.metaLine()
                            ?: listOfNotNull(year?.toString(),
                                if (isShow) showCaption(t.episodes) else null).joinToString(" · ")
                        if (meta.isNotBlank())
                            Text(meta, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)

                        loaded?.genres?.takeIf { it.isNotEmpty() }?.let { genres ->
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // At most four genres are shown as crimson outlined pills.
                                genres.take(4).forEach { g ->
                                    Text(g,
                                        modifier = Modifier
                                            .border(1.dp, Crimson, RoundedCornerShape(10.dp))
                                            .padding(horizontal = 8.dp, vertical = 2.dp),
                                        color = Crimson, fontSize = 11.sp)
                                }
                            }
                        }

                        // Status / overview.
                        when {
                            // Order matters: Loading is checked first, so the "no info" message
                            // appears only after a lookup finished with no result. A loaded entry
                            // with a blank overview shows nothing here.
                            info is InfoLoad.Loading -> Text("Loading info…",
                                color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
                            loaded == null -> Text("No movie info found for this title.",
                                color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
                            loaded.overview.isNotBlank() ->
                                Text(loaded.overview, modifier = Modifier.widthIn(max = 620.dp),
                                    color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp,
                                    overflow = TextOverflow.Ellipsis, maxLines = 5)
                        }

                        // Action buttons.
                        if (single != null) MovieButtons(single, t, ui, vm, firstBtn)
                        else ShowButtons(t, ui, vm, firstBtn)

                        // Only the first six cast names are listed.
                        loaded?.cast?.takeIf { it.isNotEmpty() }?.let { cast ->
                            Text("Cast: " + cast.take(6).joinToString(", "),
                                color = Color.White.copy(alpha = 0.65f), fontSize = 13.sp,
                                overflow = TextOverflow.Ellipsis, maxLines = 2)
                        }
                    }
                }

                // Seasons strip for shows.
                if (isShow) {
                    // The grouping is recomputed only when the episode list changes.
                    val seasons = remember(t.episodes) { groupBySeason(t.episodes) }
                    Spacer(Modifier.height(16.dp))
                    Text("Seasons", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(end = 24.dp)) {
                        // Keying tiles by season key keeps each tile's state attached to its
                        // season if the list changes.
                        items(seasons, key = { seasonKey(it.season) }) { group ->
                            // TV tiles use 110dp and phone tiles 90dp; a click opens the show at this season.
                            SeasonCard(group, ui.resume, vm, if (isTv) 110.dp else 90.dp) {
                                vm.infoOpenShow(t, seasonKey(group.season))
                            }
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                // The attribution line appears only when TMDB returned info.
                if (loaded != null)
                    Text("Info from TMDB", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp,
                        modifier = Modifier.align(Alignment.End))
            }
        }
    }

    // Keyed on the target, so it reruns for each new title. The 60 ms delay gives the dialog time
    // to compose the chip first, and runCatching swallows the failure if the requester is still
    // not attached.
    LaunchedEffect(t) { delay(60); runCatching { firstBtn.requestFocus() } }
}

/**
 * Movie actions: Resume and Play-from-start while playback is in progress, otherwise a single
 * Play, plus a watch-list toggle keyed by the item's URI. The first play chip takes initial focus.
 */
@Composable
private fun MovieButtons(item: LocalItem, t: InfoTarget, ui: LocalUiState, vm: LocalMediaViewModel,
                         firstBtn: FocusRequester) {
    val resume = ui.resume[item.uri]
    val wl = item.uri in ui.watchList
    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A resume record that is no longer in progress falls back to the plain Play chip.
            if (resume != null && resume.inProgress) {
                Chip(null, "▶ Resume " + fmtTime(resume.positionMs), firstBtn) {
                    // The dialog is closed before playback starts, and the target's queue is
                    // passed along as the play queue.
                    vm.closeInfo(); vm.play(item, t.queue, external = false)
                }
                Chip(null, "↺ Play from start") { vm.closeInfo(); vm.startOver(item) }
            } else {
                Chip(null, "▶ Play", firstBtn) {
                    vm.closeInfo(); vm.play(item, t.queue, external = false)
                }
            }
            Chip(null, watchListLabel(wl)) { vm.toggleWatchList(item.uri) }
        }
        // The fill width is the fraction of the 160dp track, so a fraction of 0.25 draws 40dp of
        // crimson.
        if (resume != null && resume.inProgress) {
            // tiny resume progress bar
            Box(Modifier.padding(top = 4.dp).width(160.dp).height(3.dp)
                .background(Color.White.copy(alpha = 0.25f))) {
                // The Crimson fill's width is `resume.fraction` of the 160dp track.
                Box(Modifier.fillMaxWidth(resume.fraction).fillMaxHeight().background(Crimson))
            }
        }
    }
}

@Composable
private fun ShowButtons(t: InfoTarget, ui: LocalUiState, vm: LocalMediaViewModel,
                        firstBtn: FocusRequester) {
    // Show watch-list entries share the set with item URIs, so they get a "show:" prefix to keep
    // them apart.
    val showKey = "show:" + t.show
    val wl = showKey in ui.watchList
    // Picks the in-progress episode with the latest updatedMs. Because the filter keeps only
    // episodes with an in-progress resume entry, that entry exists for the !! lookup.
    val current = t.episodes
        .filter { ui.resume[it.uri]?.inProgress == true }
        .maxByOrNull { ui.resume[it.uri]!!.updatedMs }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        if (current != null) {
            Chip(null, "▶ Resume " + current.episodeLabel, firstBtn) {
                vm.closeInfo()
                // Builds the queue from the current episode's season. Episodes are sorted by
                // number, with unnumbered ones last because 9999 stands in for them, and ties are
                // broken by lowercase file name.
                val season = t.episodes.filter { it.season == current.season }
                    .sortedWith(compareBy<LocalItem> { it.episode ?: 9999 }
                        .thenBy { it.fileName.lowercase() })
                // Dropping the earlier episodes starts the queue at the current one. For example,
                // with episodes 1 to 5 and current episode 3, the queue is 3, 4, 5.
                val queue = season.dropWhile { it.uri != current.uri }
                // If the current URI isn't found, the fallback plays just that episode.
                vm.play(current, queue.ifEmpty { listOf(current) }, external = false)
            }
            // A null season opens the show's episode view without choosing a season.
            Chip(null, "Episodes") { vm.infoOpenShow(t, null) }
        } else {
            // With nothing in progress, Episodes becomes the primary action and takes initial
            // focus.
            Chip(null, "Episodes", firstBtn) { vm.infoOpenShow(t, null) }
        }
        Chip(null, watchListLabel(wl)) { vm.toggleWatchList(showKey) }
    }
}
