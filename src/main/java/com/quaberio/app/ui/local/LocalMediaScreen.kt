/*
 * Renders the Local Media browser from a LocalUiState snapshot and sends every user action to
 * LocalMediaViewModel, which produces the next state. LocalMediaScreen picks one page by
 * precedence: an open show, the sources tab, no sources, an active search, the first scan, and
 * then the chosen tab. It layers the poster long-press menu and the photo viewer above that page.
 * The menu target is local state, while navigation, sort, query and focus keys live in the view
 * model. Pages derive their lists from ui on each composition and remember the costlier groupings.
 * RefocusBox keys return focus to a card after navigating back, and LocalOverlays handles events,
 * the info screen and the resume prompt.
 */
package com.quaberio.app.ui.local

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.quaberio.app.local.LocalEvent
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalKind
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.LocalSort
import com.quaberio.app.local.LocalSource
import com.quaberio.app.local.LocalTab
import com.quaberio.app.local.LocalUiState
import com.quaberio.app.local.SeasonGroup
import com.quaberio.app.local.SourceType
import com.quaberio.app.local.Sortable
import com.quaberio.app.local.browseCollections
import com.quaberio.app.local.collectionBadge
import com.quaberio.app.local.collectionKeys
import com.quaberio.app.local.collectionTitle
import com.quaberio.app.local.continueEntries
import com.quaberio.app.local.groupBySeason
import com.quaberio.app.local.matchesSearch
import com.quaberio.app.local.movieTileCaption
import com.quaberio.app.local.selectedSeasonGroup
import com.quaberio.app.local.sortBy
import com.quaberio.app.local.studioParents
import com.quaberio.app.ui.theme.DangerInk
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.cardSubInk
import com.quaberio.app.util.ExternalPlayer
import java.text.DateFormat
import java.util.Date

// ---- Local Media: the LOCAL tab's browser ----

/** The Local Media browser: tabs, grids and lists, the sources page and the poster menu. */
@Composable
internal fun LocalMediaScreen(ui: LocalUiState, vm: LocalMediaViewModel, isTv: Boolean) {
    // Local state holds the menu target, with null meaning no menu is open.
    val menu = remember { mutableStateOf<PosterMenuTarget?>(null) }
    // Remembered once, so the same lambda instance goes down on every recomposition. That keeps
    // child remember calls keyed on onLong from rebuilding their handlers.
    val onLong: (LocalItem) -> Unit = remember { { menu.value = PosterMenuTarget.Title(it) } }
    val onShowLong: (String, List<LocalItem>) -> Unit = remember { { n, e -> menu.value = PosterMenuTarget.Show(n, e) } }
    val onMenu: (PosterMenuTarget) -> Unit = remember { { menu.value = it } }
    // The poster width sets the adaptive column size of every grid on this screen.
    val posterW = if (isTv) 150.dp else 108.dp
    // Back is handled here only while there is something to step out of and no photo is open. On
    // the home tab with nothing open, the handler is disabled, so system back proceeds.
    BackHandler(enabled = ui.photoIndex < 0 && (ui.openShow != null || ui.openFolder != null ||
        ui.openGroups.isNotEmpty() || ui.query.isNotEmpty() || ui.tab != LocalTab.HOME)) { vm.back() }

    // TV gets wider padding and a larger heading than phones.
    Column(Modifier.fillMaxSize().padding(horizontal = if (isTv) 40.dp else 12.dp, vertical = if (isTv) 24.dp else 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Local Media", color = Ink, fontSize = if (isTv) 28.sp else 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(16.dp))
            if (ui.scanning) Text("Scanning… ${ui.scanCount} files", color = cardSubInk(0.7f), fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        val sections = ui.mapped
        // The Music and Photos tabs only appear when some source maps to that section.
        val tabs = LocalTab.entries.filter {
            (it != LocalTab.MUSIC || sections.music) && (it != LocalTab.PHOTOS || sections.photos)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // No tab chip is marked selected while a show is open.
            items(tabs) { t -> Chip(title = t.label, selected = ui.tab == t && ui.openShow == null) { vm.setTab(t) } }
        }
        OfflineBanner(ui)
        Spacer(Modifier.height(10.dp))
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branch order matters. An open show wins over every tab, the sources page stays
            // reachable with no sources, and search only takes over once sources exist.
            when {
                ui.openShow != null -> ShowPage(ui, vm, isTv, posterW, onLong)
                ui.tab == LocalTab.SOURCES -> SourcesPage(ui, vm)
                ui.sources.isEmpty() -> EmptyState("No media yet", "Add a device folder or a network share to start.") { vm.setTab(LocalTab.SOURCES) }
                ui.query.isNotEmpty() -> SearchResults(ui, vm, posterW, onLong, onShowLong)
                // The scanning placeholder replaces the tabs only while nothing has been found
                // yet. Once items arrive, the tabs show them while the scan continues.
                ui.items.isEmpty() && ui.scanning -> EmptyState("Scanning your sources…", "${ui.scanCount} files so far.", null)
                else -> when (ui.tab) {
                    LocalTab.HOME -> HomePage(ui, vm, isTv, posterW, onMenu)
                    LocalTab.MOVIES -> MoviesPage(ui, vm, posterW, onLong)
                    LocalTab.SHOWS -> ShowsPage(ui, vm, posterW, onShowLong)
                    LocalTab.MUSIC -> MusicPage(ui, vm)
                    LocalTab.PHOTOS -> PhotosPage(ui, vm, posterW)
                    LocalTab.WATCHLIST -> WatchListPage(ui, vm, posterW, onMenu, onShowLong)
                    LocalTab.CONTINUE -> ContinuePage(ui, vm, posterW, onMenu)
                    // SOURCES is taken by an earlier branch, so nothing is drawn here.
                    LocalTab.SOURCES -> Unit
                }
            }
        }
    }
    // Composed after the column so the dialog appears above the page. Closing it resets the target
    // to null.
    menu.value?.let { PosterMenu(it, ui, vm) { menu.value = null } }
    // A photoIndex below zero means no photo is open.
    if (ui.photoIndex >= 0) PhotoViewer(ui, vm)
}

/**
 * What Local Media shows over any tab: title info, the resume prompt, and the view model's
 * toasts and external-player launches.
 */
@Composable
internal fun LocalOverlays(ui: LocalUiState, vm: LocalMediaViewModel, isTv: Boolean) {
    val context = LocalContext.current
    // Keyed on vm, so one collector runs per view model for as long as this composable stays
    // composed.
    LaunchedEffect(vm) {
        // An external launch that returns false falls back to the built-in player with a one-item
        // queue. Music is sent with an audio MIME type, and everything else as video.
        vm.events.collect { e ->
            when (e) {
                is LocalEvent.Toast -> Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                is LocalEvent.LaunchExternal -> if (!ExternalPlayer.launch(context, e.pkg, e.item.uri, e.label,
                        if (e.item.kind == LocalKind.MUSIC) "audio/*" else "video/*")) vm.play(e.item, listOf(e.item))
            }
        }
    }
    ui.info?.let { TitleInfoScreen(it, ui, vm, isTv) }
    // Dismissing the prompt cancels it; the two buttons answer true to resume or false to start
    // over.
    ui.resumeAsk?.let { ask ->
        AlertDialog(
            onDismissRequest = { vm.cancelResume() },
            title = { Text(ask.item.title) },
            text = { Text("Resume from " + fmtTime(ask.positionMs) + "?") },
            confirmButton = { TextButton(onClick = { vm.answerResume(true) }) { Text("Resume") } },
            dismissButton = { TextButton(onClick = { vm.answerResume(false) }) { Text("Start over") } },
        )
    }
}

/**
 * Names the offline sources and the earliest time any of them went offline.
 */
@Composable
private fun OfflineBanner(ui: LocalUiState) {
    // Nothing is shown while no source is offline.
    if (ui.offline.isEmpty()) return
    // offline maps source ids to times. Names follow the order of ui.sources, and ids with no
    // matching source are skipped.
    val names = ui.sources.filter { it.id in ui.offline }.joinToString(", ") { it.name }
    // The smallest stored time is shown as a short local time of day.
    val since = ui.offline.values.minOrNull()?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) }
    Text("Offline: $names" + (since?.let { " (since $it)" } ?: "") + ". Their titles stay listed.",
        color = DangerInk, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
}

/**
 * Centred message. The add chip only appears when onAdd is given.
 */
@Composable
private fun EmptyState(title: String, subtitle: String, onAdd: (() -> Unit)?) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text(title, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = cardSubInk(0.6f), fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp, bottom = 14.dp))
        onAdd?.let { Chip(title = "Add a source", onClick = it) }
    }
}

@Composable
private fun SectionTitle(text: String) =
    Text(text, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp))

/** Sorting of a movie (or show) row for [sortBy]. */
private fun sortable(item: LocalItem, ui: LocalUiState) =
    Sortable(item.uri, item.title, item.year, item.addedMs, ui.resume[item.uri]?.watched == true)

// ---- Home ----

@Composable
private fun HomePage(ui: LocalUiState, vm: LocalMediaViewModel, isTv: Boolean, posterW: Dp, onMenu: (PosterMenuTarget) -> Unit) {
    // Recomputed only when the items, resume map or hidden set change. ContinuePage derives its
    // entries the same way.
    val entries = remember(ui.items, ui.resume, ui.continueHidden) { continueEntries(ui.items, ui.resume, ui.continueHidden) }
    // Tile width for the Continue row and the library tiles; TV uses 260dp and phones 180dp.
    val tileW = if (isTv) 260.dp else 180.dp
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            SearchField(ui, vm)
        }
        // The Continue Watching section is left out when there is nothing to continue.
        if (entries.isNotEmpty()) {
            item { SectionTitle("Continue Watching") }
            item { ContinueRow(entries, vm, tileW, onMenu) }
        }
        item { SectionTitle("Library") }
        item {
            val movies = ui.movies
            val shows = ui.shows
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                item { HomeTile("Movies", "${movies.size} · " + movieTileCaption(movies), tileW) { vm.setTab(LocalTab.MOVIES) } }
                // The caption lists the first four show names. For example, 5 shows A to E give "5
                // · A, B, C, D".
                item { HomeTile("TV Shows", "${shows.size} · " + shows.take(4).joinToString(", ") { it.first }, tileW) { vm.setTab(LocalTab.SHOWS) } }
                // Music and Photos tiles follow the same section mapping as the tabs.
                if (ui.mapped.music) item { HomeTile("Music", "${ui.albums.size} albums", tileW) { vm.setTab(LocalTab.MUSIC) } }
                if (ui.mapped.photos) item { HomeTile("Photos", "${ui.photoItems.size} photos", tileW) { vm.setTab(LocalTab.PHOTOS) } }
                if (ui.watchList.isNotEmpty()) item { HomeTile("Watch List", "${ui.watchList.size} titles", tileW) { vm.setTab(LocalTab.WATCHLIST) } }
            }
        }
        // A lastScanMs of zero is treated as no scan yet and hides the line.
        if (ui.lastScanMs > 0) item {
            Text("Last scan " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ui.lastScanMs)),
                color = cardSubInk(0.5f), fontSize = 12.sp)
        }
        // Rescan sits at the end of the home list.
        item { Row(Modifier.padding(top = 8.dp)) { Chip(title = "Rescan") { vm.rescan() } } }
    }
}

/**
 * Library shortcut tile: a title over a caption of up to three lines that opens its tab.
 */
@Composable
private fun HomeTile(title: String, caption: String, w: Dp, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The height is 56% of the width, so a 260dp tile is about 146dp tall.
    Column(Modifier.width(w).height(w * 0.56f).pressable(shape, onClick = onClick).background(Color.White.copy(alpha = 0.08f), shape).padding(14.dp)) {
        Text(title, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(caption, color = cardSubInk(0.6f), fontSize = 12.sp, maxLines = 3)
    }
}

/**
 * Shared by HomePage and SearchResults.
 */
@Composable
private fun SearchField(ui: LocalUiState, vm: LocalMediaViewModel) {
    // The value comes from ui.query, and each edit goes to setQuery. A non-empty query switches
    // LocalMediaScreen to SearchResults, which draws this field again.
    OutlinedTextField(ui.query, { vm.setQuery(it) }, label = { Text("Search your library") }, singleLine = true,
        keyboardOptions = KeyboardOptions.Default, modifier = Modifier.fillMaxWidth())
}

/**
 * Horizontal Continue Watching strip on the home page.
 */
@Composable
private fun ContinueRow(entries: List<com.quaberio.app.local.ContinueEntry>, vm: LocalMediaViewModel, tileW: Dp, onMenu: (PosterMenuTarget) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Items are keyed by entry key, so tiles keep their identity when the list changes. A tap
        // or OK prepares playback of just this item, and a long press opens the Continue menu.
        items(entries, key = { it.key }) { e ->
            ContinueArtCard(e, vm, Modifier.width(tileW).height(tileW * 0.72f)
                .pressable(RoundedCornerShape(10.dp), { onMenu(PosterMenuTarget.Continue(e)) }) {
                    vm.preparePlayback(e.item, listOf(e.item))
                })
        }
    }
}

/**
 * Full-page grid of the same Continue entries.
 */
@Composable
private fun ContinuePage(ui: LocalUiState, vm: LocalMediaViewModel, posterW: Dp, onMenu: (PosterMenuTarget) -> Unit) {
    val entries = remember(ui.items, ui.resume, ui.continueHidden) { continueEntries(ui.items, ui.resume, ui.continueHidden) }
    // Returning the EmptyState call ends the page early when there is nothing to show.
    if (entries.isEmpty()) return EmptyState("Nothing to continue", "Titles you start show up here.", null)
    // Columns are at least 1.6 poster widths wide, and tiles are 1.2 poster widths tall. With
    // 108dp posters, cells are at least about 173dp wide and tiles about 130dp tall.
    LazyVerticalGrid(GridCells.Adaptive(posterW * 1.6f), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        itemsIndexed(entries, key = { _, e -> e.key }) { _, e ->
            ContinueArtCard(e, vm, Modifier.fillMaxWidth().height(posterW * 1.2f)
                .pressable(RoundedCornerShape(10.dp), { onMenu(PosterMenuTarget.Continue(e)) }) {
                    vm.preparePlayback(e.item, listOf(e.item))
                })
        }
    }
}

// ---- Movies (collection folders, then titles) ----

@Composable
private fun SortPicker(ui: LocalUiState, vm: LocalMediaViewModel, movies: Boolean) {
    // The dialog's visibility is local to this picker.
    val open = remember { mutableStateOf(false) }
    // movies selects which of the two sort settings is shown and changed.
    val current = if (movies) ui.movieSort else ui.showSort
    Chip(title = "Sort: " + current.label) { open.value = true }
    if (open.value) {
        AlertDialog(
            onDismissRequest = { open.value = false },
            title = { Text("Sort by") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Choosing an option applies the sort and closes the dialog. There is no
                    // confirm button, and dismissing closes without a change.
                    LocalSort.forSection(movies).forEach { s ->
                        Chip(title = s.label, selected = s == current) { vm.setSort(movies, s); open.value = false }
                    }
                }
            },
            confirmButton = {},
        )
    }
}

/**
 * Movies grid: the collection folders of the current level first, then its titles.
 */
@Composable
private fun MoviesPage(ui: LocalUiState, vm: LocalMediaViewModel, posterW: Dp, onLong: (LocalItem) -> Unit) {
    val library = ui.movies
    // The movie list is passed both as the items to browse and as the reference library. The
    // result holds the folders and titles at the current openGroups level, cached until either
    // input changes.
    val level = remember(library, ui.openGroups) { browseCollections(library, ui.openGroups, library) }
    // Sorted on every composition, with watched flags read from ui.resume.
    val titles = sortBy(level.items, ui.movieSort) { sortable(it, ui) }
    val state = rememberLazyGridState()
    val nav = rememberGridNav(state)
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (ui.openGroups.isEmpty()) "Movies" else collectionTitle(ui.openGroups), color = Ink, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            SortPicker(ui, vm, movies = true)
        }
        Spacer(Modifier.height(8.dp))
        // The header and sort chip stay above the empty message.
        if (level.folders.isEmpty() && titles.isEmpty()) return@Column EmptyState("No movies", "Add a source with movies, or set a source's library to Movies.", null)
        LazyVerticalGrid(GridCells.Adaptive(posterW), state = state, modifier = nav.modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            itemsIndexed(level.folders, key = { _, f -> folderKey(f) }) { index, folder ->
                RefocusBox(folderKey(folder), ui, vm, nav.cell(index)) { FolderCardContent(folder, vm, posterW) }
            }
            // Titles continue the index after the folders, so nav.cell sees one running sequence.
            // With 3 folders, the first title is cell 3.
            val offset = level.folders.size
            // Keyed by uri, which is also the focus key passed to RefocusBox.
            itemsIndexed(titles, key = { _, m -> m.uri }) { index, item ->
                RefocusBox(item.uri, ui, vm, nav.cell(offset + index)) {
                    // Opening passes this level's sorted titles along with the chosen item.
                    Poster(item, ui.resume[item.uri], vm, Modifier.fillMaxWidth(),
                        onLong = remember(onLong, item) { LongPressItemAction(onLong, item) },
                        onOpen = remember(vm, item, titles) { OpenTitleAction(vm, item, titles) })
                }
            }
        }
    }
}

// ---- TV shows → seasons → episodes ----

@Composable
private fun ShowsPage(ui: LocalUiState, vm: LocalMediaViewModel, posterW: Dp, onShowLong: (String, List<LocalItem>) -> Unit) {
    // Movies and episodes together form the library used for collection badges and for opening a
    // show.
    val library = ui.movies + ui.episodes
    // Sort values per show: the year from the view model, the added time of the newest episode,
    // and watched only when every episode is watched. maxOf needs at least one episode per show.
    val shows = sortBy(ui.shows, ui.showSort) { (name, eps) ->
        Sortable("show:$name", name, vm.showYear(eps), eps.maxOf { it.addedMs }, eps.all { ui.resume[it.uri]?.watched == true })
    }
    val state = rememberLazyGridState()
    val nav = rememberGridNav(state)
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("TV Shows", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            SortPicker(ui, vm, movies = false)
        }
        Spacer(Modifier.height(8.dp))
        // The header and sort chip stay above the empty message.
        if (shows.isEmpty()) return@Column EmptyState("No TV shows", "Episodes named like S01E02 show up here.", null)
        LazyVerticalGrid(GridCells.Adaptive(posterW), state = state, modifier = nav.modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            itemsIndexed(shows, key = { _, s -> "show:" + s.first }) { index, (name, eps) ->
                // Focus key is built from the show name, so two shows with the same name share one key.
                RefocusBox("show:$name", ui, vm, nav.cell(index)) {
                    // The badge is derived from the show's first episode against the full library.
                    ShowCard(name, eps, ui.resume, vm, posterW, badge = collectionBadge(eps.first(), library),
                        onLong = remember(onShowLong, name, eps) { LongPressShowAction(onShowLong, name, eps) },
                        onOpen = remember(vm, name, eps, library) { OpenShowAction(vm, name, eps, library) })
                }
            }
        }
    }
}

/** The open show: its seasons, or the episodes of the season drilled into. */
@Composable
private fun ShowPage(ui: LocalUiState, vm: LocalMediaViewModel, isTv: Boolean, posterW: Dp, onLong: (LocalItem) -> Unit) {
    // Nothing is drawn without an open show.
    val name = ui.openShow ?: return
    // Takes the open show's episodes, limited to those whose collection keys equal openGroups when
    // a collection is open. A name missing from ui.shows gives an empty list. Cached on items, the
    // name and the open groups.
    val eps = remember(ui.items, name, ui.openGroups) {
        val studios = studioParents(ui.movies + ui.episodes)
        ui.shows.firstOrNull { it.first == name }?.second.orEmpty()
            .filter { ui.openGroups.isEmpty() || collectionKeys(it, studios) == ui.openGroups }
    }
    val seasons = remember(eps) { groupBySeason(eps) }
    // With no open season key, or when selectedSeasonGroup returns null, the season grid is shown.
    val picked: SeasonGroup? = ui.openSeasonKey?.let { selectedSeasonGroup(seasons, it) }
    Column {
        // Inside a season, the heading joins the show name and the season label.
        Text(if (picked != null) "$name · ${picked.label}" else name, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        if (picked == null) {
            LazyVerticalGrid(GridCells.Adaptive(posterW), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Lazy keys must be unique, so season labels within a show have to differ.
                itemsIndexed(seasons, key = { _, g -> g.label }) { _, season ->
                    // Keyed on vm and season, so the click handler is rebuilt only when either changes.
                    SeasonCard(season, ui.resume, vm, posterW, remember(vm, season) { seasonClick(vm, season) })
                }
            }
        } else {
            // One requester for the whole list; only the row matching focusUri attaches it.
            val episodeFocus = remember { FocusRequester() }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(picked.episodes, key = { it.uri }) { episode ->
                    // Only the row whose uri matches focusUri takes episodeFocus.
                    val modifier = if (episode.uri == ui.focusUri) Modifier.focusRequester(episodeFocus) else Modifier
                    EpisodeRow(episode, ui.resume[episode.uri], vm, modifier,
                        remember(episode) { episodeLongPress(onLong, episode) }, remember(vm, episode, picked) { episodePick(vm, episode, picked) })
                }
            }
            // Runs each time the picked season changes. If no row matches focusUri, requestFocus
            // throws and runCatching drops it.
            LaunchedEffect(picked.label) { runCatching { episodeFocus.requestFocus() } }
        }
    }
}

// ---- Music: albums → tracks ----

@Composable
private fun MusicPage(ui: LocalUiState, vm: LocalMediaViewModel) {
    val albums = ui.albums
    // openFolder names the open album. A name with no matching album shows the album list.
    val open = ui.openFolder?.let { f -> albums.firstOrNull { it.first == f } }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (open == null) {
            item { SectionTitle("Music") }
            items(albums, key = { albumKey(it.first) }) { (alb, tracks) ->
                RefocusBox(albumKey(alb), ui, vm) {
                    val subtitle = "${tracks.size} track(s)"
                    // The album shows its first track's art when it has tracks.
                    val rep = tracks.firstOrNull()
                    // Both row kinds open the album by its name.
                    if (rep != null) ArtListRow(rep, Icons.Default.Folder, alb, subtitle, vm, remember(vm, alb) { { vm.openFolder(alb) } })
                    else ListRow(Icons.Default.Folder, alb, subtitle, onClick = remember(vm, alb) { { vm.openFolder(alb) } })
                }
            }
        } else {
            val tracks = open.second
            item { SectionTitle(open.first) }
            // Playing a track queues the album's whole track list with it.
            items(tracks, key = { it.uri }) { t ->
                // Keyed on vm, t and tracks so a changed track list rebuilds the play action.
                ArtListRow(t, Icons.Default.MusicNote, t.title, t.fileName, vm, remember(vm, t, tracks) { { vm.play(t, tracks) } })
            }
        }
    }
}

// ---- Photos and the viewer ----

@Composable
private fun PhotosPage(ui: LocalUiState, vm: LocalMediaViewModel, posterW: Dp) {
    val photos = ui.photoItems
    LazyVerticalGrid(GridCells.Adaptive(posterW), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Photos are keyed by uri, and the index is passed so the viewer opens at this photo.
        itemsIndexed(photos, key = { _, p -> p.uri }) { index, p ->
            val shape = RoundedCornerShape(8.dp)
            // Tiles are 0.75 poster widths tall. A tap opens the viewer over the full photo list
            // at this index.
            Box(Modifier.fillMaxWidth().height(posterW * 0.75f).pressable(shape) { vm.openPhotos(photos, index) }) {
                PosterFace(p.fileName, rememberArt(p, vm))
            }
        }
    }
}

/**
 * Full-screen viewer for the photo at ui.photoIndex, stepped with the D-pad or by tapping.
 */
@Composable
private fun PhotoViewer(ui: LocalUiState, vm: LocalMediaViewModel) {
    // An index past the end of the list draws nothing.
    val photo = ui.photos.getOrNull(ui.photoIndex) ?: return
    val focus = remember { FocusRequester() }
    // Full-screen dialog; dismissing it, for example with back, closes the viewer.
    Dialog(onDismissRequest = { vm.closePhotos() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // A tap or OK advances and wraps around: on the last of 10 photos it returns to index 0.
        // The arrow keys instead stop at the ends.
        Box(Modifier.fillMaxSize().background(Color.Black).focusRequester(focus).onKeyEvent { ev ->
            if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
            when (ev.key) {
                // Right is clamped at the end: on the last of 10 photos it stays at index 9.
                Key.DirectionRight -> { vm.openPhotos(ui.photos, (ui.photoIndex + 1).coerceAtMost(ui.photos.size - 1)); true }
                // Left is clamped at zero on the first photo.
                Key.DirectionLeft -> { vm.openPhotos(ui.photos, (ui.photoIndex - 1).coerceAtLeast(0)); true }
                else -> false
            }
        }.pressable(RoundedCornerShape(0.dp)) { vm.openPhotos(ui.photos, (ui.photoIndex + 1) % ui.photos.size) }) {
            // Art for the current photo, reloaded when the index points at a different item.
            val art = rememberArt(photo, vm)
            if (art != null) AsyncImage(model = art, contentDescription = photo.fileName, modifier = Modifier.fillMaxSize())
            // The counter is 1-based: index 0 of 10 shows "1 / 10".
            Text("${photo.fileName}  ${ui.photoIndex + 1} / ${ui.photos.size}", color = Color.White, fontSize = 13.sp,
                modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp))
        }
    }
    // Focus is requested once, so the arrow keys reach this box.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

// ---- Watch list and search ----

@Composable
private fun WatchListPage(ui: LocalUiState, vm: LocalMediaViewModel, posterW: Dp, onMenu: (PosterMenuTarget) -> Unit,
                          onShowLong: (String, List<LocalItem>) -> Unit) {
    // Maps show names to their episodes; with duplicate names, toMap keeps the last one.
    val shows = ui.shows.toMap()
    // Newest addition first; entries whose titles are gone are skipped.
    val list = ui.watchList.entries.sortedByDescending { it.value }.mapNotNull { (key, _) ->
        if (key.startsWith("show:")) shows[key.removePrefix("show:")]?.let { PosterMenuTarget.Show(key.removePrefix("show:"), it) }
        else ui.items.firstOrNull { it.uri == key }?.let { PosterMenuTarget.Title(it) }
    }
    // Returns early with the empty message when no listed entry resolves to a title or show.
    if (list.isEmpty()) return EmptyState("Your watch list is empty", "Long-press a title and pick Add to Watch List.", null)
    LazyVerticalGrid(GridCells.Adaptive(posterW), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Cells are keyed by menuKey, which yields "show:" plus the name for shows and the uri for
        // titles, the same forms the watch list stores.
        items(list.size, key = { menuKey(list[it]) }) { index ->
            WatchListCell(list, index, ui, vm, onMenu, posterW, onShowLong)
        }
    }
}

@Composable
private fun SearchResults(ui: LocalUiState, vm: LocalMediaViewModel, posterW: Dp, onLong: (LocalItem) -> Unit,
                          onShowLong: (String, List<LocalItem>) -> Unit) {
    // Full library for the collection badges of the search results.
    val library = ui.movies + ui.episodes
    val movies = ui.movies.filter { matchesSearch(it, ui.query) }
    // A show matches when any of its episodes matches the query.
    val shows = ui.shows.filter { (_, eps) -> eps.any { matchesSearch(it, ui.query) } }
    Column {
        SearchField(ui, vm)
        Spacer(Modifier.height(8.dp))
        // The field stays above the no-match message, so the query can still be edited.
        if (movies.isEmpty() && shows.isEmpty()) return@Column Text("Nothing matches “${ui.query}”.", color = cardSubInk(0.6f))
        LazyVerticalGrid(GridCells.Adaptive(posterW), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Shows come before movies in the result grid.
            items(shows.size) { index ->
                // Each entry pairs a show name with its episodes; eps is never empty.
                val (name, eps) = shows[index]
                ShowCard(name, eps, ui.resume, vm, posterW, badge = collectionBadge(eps.first(), library),
                    onLong = remember(onShowLong, name, eps) { LongPressShowAction(onShowLong, name, eps) },
                    onOpen = remember(vm, name, eps, library) { OpenShowAction(vm, name, eps, library) })
            }
            items(movies.size) { index ->
                val item = movies[index]
                // Opening passes all the matches, not only this title.
                Poster(item, ui.resume[item.uri], vm, Modifier.fillMaxWidth(), badge = collectionBadge(item, library),
                    onLong = remember(onLong, item) { LongPressItemAction(onLong, item) },
                    onOpen = remember(vm, item, movies) { OpenTitleAction(vm, item, movies) })
            }
        }
    }
}

// ---- Poster long-press menu ----

@Composable
private fun PosterMenu(target: PosterMenuTarget, ui: LocalUiState, vm: LocalMediaViewModel, onDismiss: () -> Unit) {
    // title and key are assigned once in each branch. key is the watch-list key: "show:" plus the
    // name for shows and series Continue entries, and the item's uri otherwise.
    val title: String
    val key: String
    when (target) {
        is PosterMenuTarget.Continue -> { title = target.entry.show ?: target.entry.item.title; key = target.entry.show?.let { "show:$it" } ?: target.entry.item.uri }
        is PosterMenuTarget.Show -> { title = target.name; key = "show:" + target.name }
        is PosterMenuTarget.Title -> { title = target.item.title; key = target.item.uri }
    }
    // Every action chip below closes the menu first and then calls the view model.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (target) {
                    is PosterMenuTarget.Title -> {
                        // Play prepares playback of this title alone as a one-item queue.
                        Chip(title = "▶ Play") { onDismiss(); vm.preparePlayback(target.item, listOf(target.item)) }
                        Chip(title = "Info") { onDismiss(); vm.openTitle(target.item, listOf(target.item)) }
                    }
                    is PosterMenuTarget.Show -> {
                        val library = ui.movies + ui.episodes
                        // OpenShowAction builds a handler, which is invoked immediately.
                        Chip(title = "Info") { onDismiss(); OpenShowAction(vm, target.name, target.episodes, library)() }
                    }
                    is PosterMenuTarget.Continue -> {
                        Chip(title = "▶ Resume") { onDismiss(); vm.preparePlayback(target.entry.item, listOf(target.entry.item)) }
                        Chip(title = "Hide from Continue Watching") { onDismiss(); vm.hideContinue(target.entry) }
                        Chip(title = "Info") {
                            onDismiss()
                            val e = target.entry
                            if (e.show != null) {
                                // Falls back to the single Continue item when the show is no
                                // longer in ui.shows.
                                val eps = ui.shows.firstOrNull { it.first == e.show }?.second ?: listOf(e.item)
                                OpenShowAction(vm, e.show, eps, ui.movies + ui.episodes)()
                            } else vm.openTitle(e.item, listOf(e.item))
                        }
                    }
                }
                // The label and the toggle both use the key computed above, so a series Continue
                // entry toggles the whole show.
                Chip(title = if (key in ui.watchList) "Remove from Watch List" else "Add to Watch List") {
                    onDismiss(); vm.toggleWatchList(key)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

// ---- Sources ----

@Composable
private fun SourcesPage(ui: LocalUiState, vm: LocalMediaViewModel) {
    // The source being edited, or null when no edit dialog is open.
    val editing = remember { mutableStateOf<LocalSource?>(null) }
    // Starts true when there are no sources, so the add dialog opens at once on an empty setup.
    // Because it is remembered, it does not reopen later if the list becomes empty.
    val adding = remember { mutableStateOf(ui.sources.isEmpty()) }
    val list = ui.sources
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), state = rememberLazyListState()) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Sources", color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Chip(title = "Add source") { adding.value = true }
            }
        }
        // Sources are keyed by id.
        itemsIndexed(list, key = { _, s -> s.id }) { _, src ->
            val shown = when (src.type) {
                // Keeps the part after the volume colon of the decoded tree id, e.g. "primary%3AMusic"
                // becomes "Music"; an id with no colon or nothing after it shows "Drive root".
                SourceType.SAF -> android.net.Uri.decode(src.location.substringAfterLast("/tree/")).substringAfter(':', "").ifBlank { "Drive root" }
                // Device folders show their location as stored.
                SourceType.FILE -> src.location
                // Shows a UNC-style path: "host/share" with no user becomes "\\host\share  (guest)".
                SourceType.SMB -> "\\\\" + src.location.replace('/', '\\') + if (src.smbUser.isNotBlank()) "  (${src.smbUser})" else "  (guest)"
                SourceType.HTTP -> src.location
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the summary take the leftover width so the chips keep their size.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ListRow(
                        if (src.type != SourceType.SMB && src.type != SourceType.HTTP) Icons.Default.Storage else Icons.Default.Language,
                        src.name, "${src.type.label} · ${src.library.label} · $shown" + if (src.id in ui.offline) " · offline" else "",
                        null,
                    ) {}
                }
                Spacer(Modifier.width(10.dp))
                // Only SMB sources offer an address edit.
                if (src.type == SourceType.SMB) {
                    Chip(title = "Edit address", onClick = remember(src) { { editing.value = src } })
                    Spacer(Modifier.width(6.dp))
                }
                // Keyed on vm and src so Remove always targets the source now shown at this index.
                Chip(title = "Remove", onClick = remember(vm, src) { { vm.removeSource(src) } })
            }
        }
    }
    // The dialogs are composed after the list so they draw above it, and each clears its own state
    // when closed.
    if (adding.value) AddSourceDialog(vm) { adding.value = false }
    editing.value?.let { src -> EditAddressDialog(src, vm) { editing.value = null } }
}
