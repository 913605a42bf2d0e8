package com.quaberio.app.local

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaberio.app.data.CloudSync
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Captures the scheme with "://", the authority up to the first /, ? or #, and the rest.
 */
private val HTTP_PARTS = Regex("^([A-Za-z][A-Za-z0-9+.-]*://)([^/?#]*)(.*)$")

/** Resume position to prompt on, or null when there is nothing to resume. */
fun resumePromptMs(item: LocalItem, resume: Resume?): Long? =
    resume?.takeIf { item.isVideo && it.inProgress }?.positionMs

/** Focus key for a folder level (path segments joined with NUL). */
fun folderFocusKey(path: List<String>): String = "folder:" + path.joinToString("\u0000")

/** Two [LocalSource] rows/entries point at the same place. SMB sources must also share user and domain; comparison ignores case. */
fun sameSource(a: LocalSource, b: LocalSource): Boolean {
    if (a.type != b.type) return false
    // The types already match, so a's type decides how both locations are normalized.
    val la = sameSourceNorm(a, a.location); val lb = sameSourceNorm(a, b.location)
    return when (a.type) {
        // HTTP paths and queries still compare case-sensitively.
        SourceType.HTTP -> normalizeHttp(la) == normalizeHttp(lb)
        SourceType.SMB ->
            la.equals(lb, true) && a.smbUser.trim().equals(b.smbUser.trim(), true) &&
                a.smbDomain.trim().equals(b.smbDomain.trim(), true)
        else -> la.equals(lb, true)
    }
}

private fun sameSourceNorm(a: LocalSource, location: String): String =
    if (a.type == SourceType.SMB) Smb.parseLocation(location).let { listOf(it.host, it.share, it.path).filter { p -> p.isNotEmpty() }.joinToString("/") }
    else location.trim().trimEnd('/')

/** Lowercases the scheme and host of a URL; user info, path and query are kept as-is. */
fun normalizeHttp(url: String): String {
    val m = HTTP_PARTS.find(url) ?: return url
    val (scheme, authority, rest) = m.destructured
    val at = authority.lastIndexOf('@')
    val auth = if (at >= 0) authority.substring(0, at + 1) + authority.substring(at + 1).lowercase()
               else authority.lowercase()
    return scheme.lowercase() + auth + rest
}

private val SHOW_YEAR = Regex("(?<!\\d)(19[3-9]\\d|20[0-4]\\d)(?!\\d)")

/** A stable id for a source: the same place and user always get the same id (and item uris). */
internal fun sourceIdFor(type: SourceType, location: String, user: String): String =
    MessageDigest.getInstance("SHA-1").digest("${type.name}|${location.lowercase()}|${user.trim().lowercase()}".toByteArray())
        .take(8).joinToString("") { "%02x".format(it) }

/** An SMB location in the stored `host/share/path` form. */
private fun smbLocation(loc: Smb.Loc): String =
    listOf(if (':' in loc.host) "[${loc.host}]" else loc.host, loc.share, loc.path).filter { it.isNotEmpty() }.joinToString("/")

/**
 * The Local Media hub: sources, the scanned library, navigation, playback requests, resume,
 * watch list and Continue Watching. Heavy work runs on IO; [ui] carries every result.
 */
class LocalMediaViewModel(app: Application) : AndroidViewModel(app) {
    internal val repo = LocalMediaRepository(app)
    internal val qualityCache = LocalQualityCache(app)
    private val sortStore = SortStore(app)
    private val watchListStore = WatchListStore(app)
    private val hiddenStore = ContinueHiddenStore(app)

    // Sources and resume points are read at once, so nothing done before the index has
    // loaded works on an empty list.
    internal val _ui = MutableStateFlow(LocalUiState(
        sources = repo.sources(), resume = repo.resumeAll(),
        movieSort = sortStore.get(true), showSort = sortStore.get(false),
        watchList = watchListStore.all(), continueHidden = hiddenStore.all(),
    ))
    internal val ui: StateFlow<LocalUiState> = _ui.asStateFlow()

    private val _events = MutableSharedFlow<LocalEvent>(extraBufferCapacity = 8)
    /** Toasts and external-player launches for the screen. */
    val events: SharedFlow<LocalEvent> = _events.asSharedFlow()

    /** Generation of the running scan; a newer rescan supersedes older ones. */
    @Volatile internal var scanGen = 0
    private var probeJob: Job? = null

    /** Bumps when background probing found new quality badges. */
    val qualityVersion: StateFlow<Int> get() = qualityCache.version

    init {
        // smb://<sourceId>/path opens through the configured sources.
        Smb.sourceLookup = { id -> _ui.value.sources.firstOrNull { it.id == id } }
        ArtHealth.onRecovered = { viewModelScope.launch(Dispatchers.IO) { clearAndReprobe() } }
        viewModelScope.launch(Dispatchers.IO) {
            backfill()
            val gen = scanGen
            val (sources, items) = sourcesAndIndex()
            val offline = offlineSourcesLookup()
            // A scan or a source change made meanwhile is newer than the stored index.
            _ui.update { if (gen == scanGen && it.sources == sources) it.copy(items = items, offline = offline) else it }
            if (gen != scanGen) return@launch
            if (sources.isNotEmpty() && (items.isEmpty() || revisionStale())) withContext(Dispatchers.Main) { rescanOnMain() }
            else startProbeAll(items)
        }
        viewModelScope.launch(Dispatchers.IO) { ItemsFlow(ui).distinctUntilChanged().collect(LocalFilesSyncCollector) }
        viewModelScope.launch(Dispatchers.IO) { CloudSync.progressChanged.collect(ResumeAllCollector(this@LocalMediaViewModel)) }
    }

    override fun onCleared() {
        ArtHealth.onRecovered = null
    }

    // --- Library ------------------------------------------------------------

    /** Lists every source again; the progress count runs in [LocalUiState.scanCount]. */
    fun rescan() {
        val gen = ++scanGen
        _ui.update { it.copy(scanning = true, scanCount = 0) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val items = scanItems(gen) ?: return@launch
                val offline = offlineSourcesLookup()
                if (gen != scanGen) return@launch
                _ui.update { it.copy(items = items, scanning = false, lastScanMs = System.currentTimeMillis(), offline = offline) }
                startProbeAll(items)
            } finally {
                if (gen == scanGen) _ui.update { it.copy(scanning = false) }
            }
        }
    }

    /** Probes quality badges for [items] in the background, replacing a running probe. */
    fun startProbeAll(items: List<LocalItem>) {
        probeJob?.cancel()
        probeJob = viewModelScope.launch(Dispatchers.IO) { qualityCache.probeAll(items) }
    }

    /** The badges known for [item] without probing. */
    fun quality(item: LocalItem): PosterQuality = qualityCache.cached(item)

    /** Clears art and probe failures, then rescans (offline sources) or probes again. */
    fun clearArtFailures() {
        viewModelScope.launch(Dispatchers.IO) { clearAndReprobe() }
    }

    fun setSort(movies: Boolean, sort: LocalSort) {
        sortStore.set(movies, sort)
        _ui.update { if (movies) it.copy(movieSort = sort) else it.copy(showSort = sort) }
    }

    // --- Sources ------------------------------------------------------------

    fun addSource(src: LocalSource) {
        val list = _ui.value.sources
        if (list.any { it.id == src.id || sameSource(it, src) }) return
        val updated = list + src
        repo.saveSources(updated)
        _ui.update { it.copy(sources = updated) }
        rescan()
    }

    /** Device folders to start browsing from. */
    internal fun storageRoots(): List<StorageRoot> = StorageAccess.roots(getApplication())

    /** Adds a device folder; returns the error to show, or null. */
    fun addFolder(path: String, name: String = ""): String? {
        val dir = File(path)
        if (!dir.isDirectory || dir.list() == null) return "That folder can't be read."
        val label = name.ifBlank { dir.name }
        val src = LocalSource(sourceIdFor(SourceType.FILE, dir.absolutePath, ""), SourceType.FILE, label,
            dir.absolutePath, library = inferLibrary(label, dir.absolutePath))
        if (_ui.value.sources.any { sameSource(it, src) }) return "That folder is already added."
        addSource(src)
        return null
    }

    /**
     * Adds an SMB share (`\\host\share\path` or `smb://host/share/path`); a blank [user] signs
     * in as guest. [onResult] gets null once it is added, else the error to show.
     */
    fun addSmbShare(location: String, user: String, domain: String, password: String, name: String = "", onResult: (String?) -> Unit) {
        val loc = Smb.parseLocation(location)
        if (loc.host.isEmpty() || loc.share.isEmpty()) return onResult("Enter the PC and the share, e.g. \\\\PC\\Movies.")
        val at = smbLocation(loc)
        val label = name.ifBlank { loc.path.substringAfterLast('/').ifEmpty { loc.share } }
        val src = LocalSource(sourceIdFor(SourceType.SMB, at, user), SourceType.SMB, label, at,
            user.trim(), domain.trim(), inferLibrary(label, at))
        if (_ui.value.sources.any { sameSource(it, src) }) return onResult("That share is already added.")
        viewModelScope.launch { addSmbSource(getApplication(), src, password, onResult, this@LocalMediaViewModel, loc) }
    }

    /** Moves an SMB source to a new address, checked before it is saved. */
    fun editAddress(id: String, location: String, onResult: (String?) -> Unit) {
        val src = _ui.value.sources.firstOrNull { it.id == id && it.type == SourceType.SMB } ?: return onResult("That source is gone.")
        val loc = Smb.parseLocation(location)
        if (loc.host.isEmpty() || loc.share.isEmpty()) return onResult("Enter the PC and the share, e.g. \\\\PC\\Movies.")
        val moved = src.copy(location = smbLocation(loc))
        viewModelScope.launch { editSourceAddress(onResult, this@LocalMediaViewModel, id, getApplication(), moved, loc) }
    }

    /** Sets what a source feeds (movies, TV, music, photos or mixed) and rescans. */
    fun setLibrary(id: String, library: LibraryKind) {
        val updated = _ui.value.sources.map { if (it.id == id) it.copy(library = library) else it }
        repo.saveSources(updated)
        _ui.update { it.copy(sources = updated) }
        rescan()
    }

    fun removeSource(src: LocalSource) {
        val updated = _ui.value.sources.filter { it.id != src.id }
        repo.saveSources(updated)
        SecureStore.remove(getApplication(), src.id)
        Smb.closeSource(src.id)
        _ui.update { it.copy(sources = updated, items = it.items.filter { i -> i.sourceId != src.id }, offline = it.offline - src.id) }
        // A scan already running read the old list: start over without the source.
        if (_ui.value.scanning) rescan()
        else viewModelScope.launch(Dispatchers.IO) { repo.dropSourceItems(src.id) }
    }

    // --- Navigation ---------------------------------------------------------

    fun openTitle(item: LocalItem, list: List<LocalItem>) {
        _ui.update { it.copy(info = InfoTarget(item = item, queue = list), focusUri = item.uri) }
    }

    fun openShowTitle(name: String, eps: List<LocalItem>, keys: List<String>) {
        _ui.update { it.copy(info = InfoTarget(show = name, episodes = eps, groups = keys)) }
    }

    /** Opens a show's seasons from another tab (the watch list), remembering where it came from. */
    fun openShowFrom(name: String, keys: List<String>) {
        _ui.update { it.copy(openShow = name, openGroups = keys, openSeasonKey = null, info = null,
            origin = Origin(it.tab, "show:$name")) }
    }

    /** From a show's info: its episodes, at [seasonKey] when given. */
    fun infoOpenShow(t: InfoTarget, seasonKey: String?) {
        _ui.update { it.copy(info = null, openShow = t.show, openGroups = t.groups ?: emptyList(), openSeasonKey = seasonKey) }
    }

    fun closeInfo() {
        _ui.update { it.copy(info = null) }
    }

    /** The show's year: an episode's, else one in the show's name. */
    fun showYear(eps: List<LocalItem>): Int? =
        eps.firstNotNullOfOrNull { it.year } ?: eps.firstNotNullOfOrNull { it.show }?.let { SHOW_YEAR.findAll(it).lastOrNull()?.value?.toInt() }

    // --- Art (local art first, then TMDB) -------------------------------------

    suspend fun poster(item: LocalItem): File? = withContext(Dispatchers.IO) { thumbnailLookup(item) }

    suspend fun showPoster(show: String, eps: List<LocalItem>, face: LocalItem): File? =
        withContext(Dispatchers.IO) { showThumbnailLookup(show, eps, face) }

    suspend fun seasonPoster(group: SeasonGroup): File? = withContext(Dispatchers.IO) { seasonPosterLookup(group) }

    // --- Playback -----------------------------------------------------------

    /** Plays [item] at its resume point, or asks first when there is one to resume. */
    fun preparePlayback(item: LocalItem, queue: List<LocalItem> = listOf(item), external: Boolean = false) {
        val at = resumePromptMs(item, _ui.value.resume[item.uri])
        if (at != null) _ui.update { it.copy(resumeAsk = ResumeAsk(item, queue, at, forceInternal = !external)) }
        else play(item, queue, external)
    }

    /** The answer to the resume prompt: resume, or play from the start. */
    fun answerResume(resume: Boolean) {
        val ask = _ui.value.resumeAsk ?: return
        _ui.update { it.copy(resumeAsk = null) }
        if (resume) play(ask.item, ask.queue, external = !ask.forceInternal) else startOver(ask.item)
    }

    fun play(item: LocalItem, queue: List<LocalItem>, external: Boolean = false) {
        if (external) {
            _events.tryEmit(LocalEvent.LaunchExternal(item, null, item.title))
            return
        }
        _ui.update { it.copy(playing = item, queue = queue.ifEmpty { listOf(item) }, resumeAsk = null, info = null,
            focusUri = item.uri, origin = Origin(it.tab, it.focusKey ?: item.uri)) }
    }

    /** Drops the resume point (a watched title stays watched) and plays from the start. */
    fun startOver(item: LocalItem) {
        val prev = _ui.value.resume[item.uri]
        val dur = prev?.durationMs ?: 0L
        // Shown at once, so the player opens at the start; the store follows on IO.
        val folded = foldResume(prev, 0L, dur, System.currentTimeMillis())
        _ui.update { it.copy(resume = if (folded == null) it.resume - item.uri else it.resume + (item.uri to folded)) }
        viewModelScope.launch(Dispatchers.IO) {
            val all = repo.saveResume(item.uri, 0L, dur)
            _ui.update { it.copy(resume = all) }
            CloudSync.progressChangedHere()
        }
        play(item, listOf(item))
    }

    /** What plays after [item]: the next in its queue, else the next episode. Movies end. */
    fun next(item: LocalItem): LocalItem? {
        if (item.kind == LocalKind.MOVIE) return null
        val s = _ui.value
        val at = s.queue.indexOfFirst { it.uri == item.uri }
        return (if (at >= 0) s.queue.getOrNull(at + 1) else null) ?: s.nextEpisode(item)
    }

    fun playNext(item: LocalItem) {
        next(item)?.let { play(it, _ui.value.queue) } ?: closePlayer()
    }

    fun closePlayer() {
        _ui.update { it.copy(playing = null, queue = emptyList(), focusUri = it.playing?.uri ?: it.focusUri) }
    }

    /** Stores a playback position and hands the change to cloud sync. */
    fun saveResume(item: LocalItem, posMs: Long, durMs: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val all = repo.saveResume(item.uri, posMs, durMs)
            _ui.update { it.copy(resume = all) }
            CloudSync.progressChangedHere()
        }
    }

    /** While something plays, badge probes wait. */
    fun setPlaybackActive(on: Boolean) = qualityCache.setPlaying(on)

    fun recordPlayedQuality(item: LocalItem, badges: List<String>) = qualityCache.record(item, playedQuality(badges))

    // --- Watch list and Continue Watching -----------------------------------

    /** Adds or removes [key]: an item uri or `show:<name>`. */
    fun toggleWatchList(key: String) {
        if (key in _ui.value.watchList) watchListStore.remove(key) else watchListStore.add(key)
        _ui.update { it.copy(watchList = watchListStore.all()) }
    }

    /** Hides an entry from Continue Watching until it is played again. */
    fun hideContinue(e: ContinueEntry) {
        hiddenStore.hide(e.key)
        _ui.update { it.copy(continueHidden = hiddenStore.all()) }
    }

    // --- Library navigation: each step only moves LocalUiState ---------------

    fun setTab(tab: LocalTab) = _ui.update {
        it.copy(tab = tab, openShow = null, openGroups = emptyList(), openSeasonKey = null, openFolder = null,
            query = "", focusKey = null)
    }

    fun setQuery(query: String) = _ui.update { it.copy(query = query) }

    /** Movies: one collection folder deeper (or back up, with a shorter path). */
    fun openCollection(path: List<String>) = _ui.update { it.copy(openGroups = path) }

    /** Shows: the season drilled into; null goes back to the season list. */
    fun openSeason(key: String?) = _ui.update { it.copy(openSeasonKey = key) }

    /** Music: the album drilled into; null goes back to the album list. */
    fun openFolder(folder: String?) = _ui.update { it.copy(openFolder = folder) }

    fun openPhotos(photos: List<LocalItem>, index: Int) =
        _ui.update { it.copy(photos = photos, photoIndex = index) }

    fun closePhotos() =
        _ui.update { it.copy(photos = emptyList(), photoIndex = -1, focusUri = it.photos.getOrNull(it.photoIndex)?.uri) }

    /** The focus key has been taken by its card. */
    fun clearFocusKey() = _ui.update { it.copy(focusKey = null) }

    /** The resume prompt was dismissed without an answer. */
    fun cancelResume() = _ui.update { it.copy(resumeAsk = null) }

    /** One step back inside the library; false when there is nothing left to step out of. */
    fun back(): Boolean {
        val s = _ui.value
        when {
            s.photoIndex >= 0 -> closePhotos()
            s.openShow != null && s.openSeasonKey != null -> _ui.update { it.copy(openSeasonKey = null) }
            s.openShow != null -> _ui.update {
                // A show opened from another tab returns there.
                val o = it.origin
                it.copy(openShow = null, openGroups = emptyList(), tab = o?.tab ?: it.tab,
                    focusKey = o?.focusKey ?: "show:${s.openShow}", origin = null)
            }
            s.openFolder != null -> _ui.update { it.copy(openFolder = null, focusKey = "album:${s.openFolder}") }
            s.openGroups.isNotEmpty() -> _ui.update {
                it.copy(openGroups = s.openGroups.dropLast(1), focusKey = folderFocusKey(s.openGroups))
            }
            s.query.isNotEmpty() -> setQuery("")
            s.tab != LocalTab.HOME -> setTab(LocalTab.HOME)
            else -> return false
        }
        return true
    }
}
