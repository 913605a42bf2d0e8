package com.quaberio.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.AppTheme
import com.quaberio.app.data.Channel
import com.quaberio.app.data.ContentKind
import com.quaberio.app.data.DeviceMode
import com.quaberio.app.data.HiddenCategories
import com.quaberio.app.data.MobileDataQuality
import com.quaberio.app.data.PLAYER_BUILTIN
import com.quaberio.app.data.PLAYER_CHOOSER
import com.quaberio.app.data.PanelSize
import com.quaberio.app.data.ParentalKind
import com.quaberio.app.data.ParentalPin
import com.quaberio.app.data.PinLockout
import com.quaberio.app.data.PlayerSlot
import com.quaberio.app.data.RemotePanel
import com.quaberio.app.data.ResizeMode
import com.quaberio.app.data.SavedAccount
import com.quaberio.app.data.ServerInfo
import com.quaberio.app.data.SettingsRepository
import com.quaberio.app.data.SignInError
import com.quaberio.app.data.SignInMessages
import com.quaberio.app.data.SpeedTester
import com.quaberio.app.data.StartScreen
import com.quaberio.app.data.StreamFormat
import com.quaberio.app.data.SurroundMode
import com.quaberio.app.data.VideoQuality
import com.quaberio.app.data.XtreamConfig
import com.quaberio.app.data.Xmltv
import com.quaberio.app.data.XtreamClient
import com.quaberio.app.data.playerLabel
import com.quaberio.app.ui.update.UpdateTileAction
import com.quaberio.app.work.RefreshWorker
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel as EventChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Catalog category names.
const val FAVORITES_CATEGORY = "Favorites"
const val HISTORY_CATEGORY = "Recently Watched"
const val RECENT_CATEGORY = "Recently Added"
// Navigation links listed among the categories.
const val MOVIES_LINK = "Movies  ›"
const val SERIES_LINK = "Series  ›"
const val LIVE_LINK = "‹  Live TV"

/** Categories that are not sent by the provider. */
val PSEUDO_CATEGORIES =
    setOf(FAVORITES_CATEGORY, HISTORY_CATEGORY, RECENT_CATEGORY, "All",
        MOVIES_LINK, SERIES_LINK, LIVE_LINK)

// Hoisted: compile each regex once, not per call.
private val LOCAL_CATEGORY = Regex("(?<![a-z])locals?(?![a-z])", RegexOption.IGNORE_CASE)
private val NETWORK_TV_CATEGORY = Regex("network\\s*tv", RegexOption.IGNORE_CASE)
private val NETWORK_CATEGORY = Regex("network", RegexOption.IGNORE_CASE)
private val SPORT_CATEGORY = Regex("sport", RegexOption.IGNORE_CASE)

/**
 * Category ordering for the "Locals first" setting.
 *
 * Categories whose name contains `local` or `locals` as a whole word
 * (case-insensitive, not inside a longer word: "Locals TV" matches,
 * "Localization" does not) move as one block, keeping their relative
 * order. They go directly below the first "Network TV" category; failing
 * that, below the first non-Sport "network" category; failing that,
 * below the first "network" category. With no such anchor they go to the
 * very top. All other categories keep their order.
 */
fun orderLocals(cats: List<String>): List<String> {
    val locals = cats.filter { LOCAL_CATEGORY.containsMatchIn(it) }
    // With no local categories the input list itself is returned unchanged.
    if (locals.isEmpty()) return cats
    val rest = cats.filterNot { LOCAL_CATEGORY.containsMatchIn(it) }
    // The anchor is picked from the non-local categories only, so a local category whose name also
    // contains "network" never anchors itself.
    val anchor = rest.firstOrNull { NETWORK_TV_CATEGORY.containsMatchIn(it) }
        ?: rest.firstOrNull { NETWORK_CATEGORY.containsMatchIn(it) && !SPORT_CATEGORY.containsMatchIn(it) }
        ?: rest.firstOrNull { NETWORK_CATEGORY.containsMatchIn(it) }
        ?: return locals + rest
    // Insert just after the anchor. Example: rest [A, Network TV, B] and locals [Locals] give [A,
    // Network TV, Locals, B].
    val at = rest.indexOf(anchor) + 1
    return rest.take(at) + locals + rest.drop(at)
}

/** Wait after the last channel request before its short EPG is fetched. */
private const val CHANNEL_EPG_DEBOUNCE_MS = 400L
/** A channel's short EPG is fetched again only after this long. */
private const val CHANNEL_EPG_TTL_MS = 15L * 60 * 1000
/** How long the speed test downloads. */
private const val SPEED_TEST_MS = 10_000L

/**
 * The catalog hub: settings, accounts, the Xtream catalogue and EPG, navigation, playback
 * hand-off and parental control. Its pieces live in the files beside it as extensions
 * (sign-in, catalogue load and save, EPG loads) and in [SettingsCollector].
 */
class CatalogViewModel(app: Application) : AndroidViewModel(app) {

    internal val repo = SettingsRepository(app)
    internal val xtream = XtreamClient()

    internal val _ui = MutableStateFlow(CatalogUiState())
    val uiState: StateFlow<CatalogUiState> = _ui.asStateFlow()

    // Buffered, so an event sent while no screen collects (e.g. during a re-creation) waits for
    // the next collector instead of being lost.
    private val _events = EventChannel<UiEvent>(EventChannel.BUFFERED)
    val events: Flow<UiEvent> = _events.receiveAsFlow()

    /** A theme chosen but not yet reported back by storage; SettingsCollector keeps it on screen. */
    internal var themePending: AppTheme? = null

    /** When each channel's short EPG was last fetched (epoch ms). */
    internal val epgFetchedAt: MutableMap<String, Long> = ConcurrentHashMap()

    private var channelEpgJob: Job? = null
    private var speedJob: Job? = null

    // The stored lock time left (pinLockLeft) counts from this moment on the monotonic clock.
    private var pinLockSince = SystemClock.elapsedRealtime()
    // Wrong-PIN count and lockout as this process last set them, so a settings emission from an
    // earlier write can't roll them back.
    private var pinFails = 0
    private var pinLockLeft = 0L

    init {
        viewModelScope.launch {
            // The panel base must be known before the stored accounts are read and the panel is
            // first used.
            RemotePanel.refresh(app)
            launch {
                // Background refresh jobs follow the automation settings and the signed-in state.
                repo.settingsFlow
                    .distinctUntilChangedBy {
                        listOf(it.autoUpdateCatalog, it.autoUpdateCatalogDays, it.autoUpdateEpg,
                            it.autoUpdateEpgDays, it.isSignedIn)
                    }
                    .collect { RefreshWorker.schedule(app, it) }
            }
            repo.settingsFlow.collect(SettingsCollector(this@CatalogViewModel))
        }
    }

    private val app: Application get() = getApplication()

    // ---- Start and catalogue ----

    /** First settings emission: start screen, the cached catalogue and guide, then the panel. */
    internal fun hydrateFromSettings(s: AppSettings) {
        _ui.update {
            it.copy(
                hydrated = true,
                tab = if (s.startScreen == StartScreen.HOME) AppTab.HOME else AppTab.LIVE,
            )
        }
        if (s.autoClearCache) {
            viewModelScope.launch(Dispatchers.IO) {
                clearCacheFiles(System.currentTimeMillis() - s.cacheTtlHours * 3_600_000L)
            }
        }
        // Auto-play the last channel when asked to.
        val last = s.lastChannelId?.takeIf { s.autoPlayLast || s.startScreen == StartScreen.LAST }
        viewModelScope.launch { loadAccount(s, playLast = last) }
    }

    /**
     * Shows the active account's cached catalogue, meta and guide, then loads it from the panel.
     * [playLast] opens as soon as a loaded catalogue holds it.
     */
    private suspend fun loadAccount(s: AppSettings, playLast: String? = null) {
        epgFetchedAt.clear()
        _ui.update {
            it.copy(
                channels = emptyList(), epgEntries = emptyList(), channelEpg = emptyMap(),
                activeId = null, category = "All", fullscreen = false, multiScreen = false,
                seriesId = null, episodes = emptyList(), maxConnections = null,
                expirationMs = null, expirationKnown = false, catalogUpdatedMs = 0L,
            )
        }
        val acc = s.activeAccount ?: return
        val cached = withContext(Dispatchers.IO) { loadXtreamCached(acc.id) }
        val meta = withContext(Dispatchers.IO) { loadMeta(app, acc.id) }
        meta?.defaultFormat?.let { ServerInfo.defaultFormat = it }
        if (cached != null) {
            val guide = withContext(Dispatchers.IO) { loadEpgEntries(app, s, Xmltv.idMap(cached)) }
            _ui.update {
                it.copy(
                    channels = cached, epgEntries = guide,
                    catalogUpdatedMs = meta?.savedAt ?: 0L, maxConnections = meta?.maxConnections,
                    expirationMs = meta?.expMs, expirationKnown = meta?.expKnown ?: false,
                )
            }
            if (playLast != null && _ui.value.visibleChannelById(playLast) != null) openFullscreen(playLast)
            // The cached list stays on screen; only the panel's refusal of the account is shown.
            loadXtreamInternal(s.xtream, storeOnly = false, updateStatusOnError = false)
        } else {
            reloadFromSettings(s)
            if (playLast != null && _ui.value.visibleChannelById(playLast) != null) openFullscreen(playLast)
        }
    }

    /**
     * Fetches the catalogue of the active account and caches it. Unless [storeOnly], the result
     * replaces the list on screen. A panel refusal of the account (wrong login, expired, disabled)
     * also clears the list; other failures keep it and are shown only with [updateStatusOnError].
     */
    internal suspend fun loadXtreamInternal(cfg: XtreamConfig, storeOnly: Boolean, updateStatusOnError: Boolean) {
        val accId = _ui.value.settings.activeAccount?.id ?: return
        val result = withContext(Dispatchers.IO) { fetchXtreamCatalog(cfg) }
        if (result.ok) {
            withContext(Dispatchers.IO) { saveCatalog(accId, result) }
            result.defaultFormat?.let { ServerInfo.defaultFormat = it }
            if (storeOnly) return
            _ui.update {
                it.copy(
                    channels = result.channels, catalogUpdatedMs = System.currentTimeMillis(),
                    maxConnections = result.maxConnections, expirationMs = result.expMs,
                    expirationKnown = true, statusMessage = "Loaded ${result.counts.total} items",
                )
            }
            return
        }
        val refused = result.errorKind in setOf(SignInError.CREDENTIALS, SignInError.EXPIRED, SignInError.DISABLED)
        if (refused || updateStatusOnError) {
            _ui.update {
                it.copy(
                    channels = if (refused) emptyList() else it.channels,
                    expirationMs = result.expMs ?: it.expirationMs,
                    statusMessage = result.error ?: SignInMessages.UNKNOWN,
                )
            }
        }
    }

    // ---- Accounts ----

    /** Signs in with a typed username (or its label) and password, then caches and saves the account. */
    fun signIn(username: String, password: String, remember: Boolean = true) {
        if (_ui.value.busy) return
        _ui.update { it.copy(busy = true, signInError = "", statusMessage = "Signing in…") }
        viewModelScope.launch {
            val user = withContext(Dispatchers.IO) { signInResolveUsername(username) }
            val result = withContext(Dispatchers.IO) {
                fetchXtreamCatalog(XtreamConfig(RemotePanel.current, user, password))
            }
            if (!result.ok) {
                _ui.update { it.copy(busy = false, statusMessage = "", signInError = result.error ?: SignInMessages.UNKNOWN) }
                return@launch
            }
            // Signing in again to a saved login keeps its id, and with it its cached catalogue.
            val id = _ui.value.settings.accounts.firstOrNull { it.username == user }?.id ?: UUID.randomUUID().toString()
            val account = SavedAccount(id, username.trim(), RemotePanel.current, user, password)
            // Saved first, so a session-only account is known as one and never cached on disk.
            repo.upsertAccount(account, makeActive = true, remember = remember)
            withContext(Dispatchers.IO) { saveCatalog(account.id, result) }
            result.defaultFormat?.let { ServerInfo.defaultFormat = it }
            epgFetchedAt.clear()
            _ui.update {
                it.copy(
                    busy = false, needsSignIn = false, signInError = "",
                    channels = result.channels, epgEntries = emptyList(), channelEpg = emptyMap(),
                    activeId = null, category = "All", seriesId = null, episodes = emptyList(),
                    catalogUpdatedMs = System.currentTimeMillis(), maxConnections = result.maxConnections,
                    expirationMs = result.expMs, expirationKnown = true,
                    statusMessage = "Loaded ${result.counts.total} items",
                )
            }
        }
    }

    /** Shows the sign-in screen to add another account; the saved ones stay. */
    fun requestAddAccount() {
        _ui.update { it.copy(needsSignIn = true, signInError = "") }
    }

    /** Leaves the sign-in screen opened by [requestAddAccount] when an account is still active. */
    fun cancelSignIn() {
        _ui.update { it.copy(needsSignIn = !it.settings.isSignedIn, signInError = "") }
    }

    fun switchAccount(id: String) {
        if (id == _ui.value.settings.activeAccount?.id) return
        viewModelScope.launch {
            repo.setActiveAccount(id)
            loadAccount(repo.settingsFlow.first())
        }
    }

    fun removeAccount(id: String) {
        val wasActive = id == _ui.value.settings.activeAccount?.id
        viewModelScope.launch {
            repo.removeAccount(id)
            if (wasActive) loadAccount(repo.settingsFlow.first())
        }
    }

    /** Signs the active account out; another saved account, if any, becomes active. */
    fun signOut() {
        viewModelScope.launch {
            repo.signOutActive()
            loadAccount(repo.settingsFlow.first())
        }
    }

    // ---- Navigation ----

    fun setTab(tab: AppTab) {
        _ui.update {
            if (it.tab == tab) return@update it
            it.copy(
                tab = tab,
                // Backing out of Settings returns to the tab it was opened from.
                settingsReturn = if (tab == AppTab.SETTINGS) it.tab else it.settingsReturn,
                settingsSection = if (tab == AppTab.SETTINGS) SettingsSection.GRID else it.settingsSection,
                // Each tab has its own categories.
                category = "All",
                previewArmed = false,
            )
        }
    }

    fun setSettingsSection(section: SettingsSection) {
        _ui.update {
            it.copy(
                settingsSection = section,
                // Parental control is locked again each time it is opened.
                parentalGate = if (section != SettingsSection.PARENTAL) it.parentalGate
                    else if (it.settings.hasPin) ParentalGate.Enter else ParentalGate.Create(),
                parentalError = if (section == SettingsSection.PARENTAL) null else it.parentalError,
            )
        }
    }

    /** Selects a category; the cross-links among the categories switch tabs instead. */
    fun setCategory(category: String) {
        when (category) {
            MOVIES_LINK -> setTab(AppTab.MOVIES)
            SERIES_LINK -> setTab(AppTab.SERIES)
            LIVE_LINK -> setTab(AppTab.LIVE)
            else -> _ui.update { it.copy(category = category, previewArmed = false) }
        }
    }

    /** Previews a channel; a second selection of the armed channel opens it fullscreen. */
    fun selectChannel(id: String) {
        _ui.update { it.copy(activeId = id, previewArmed = true) }
    }

    fun openFullscreen(id: String) = play(id, null)

    fun closeFullscreen() {
        _ui.update { it.copy(fullscreen = false) }
    }

    fun selectNext() = step(1)

    fun selectPrevious() = step(-1)

    /** Moves through the current list, or the open series' episodes while one plays, wrapping at either end. */
    private fun step(delta: Int) {
        val st = _ui.value
        val list = st.episodes.takeIf { eps -> eps.any { it.id == st.active?.id } } ?: st.filtered
        if (list.isEmpty()) return
        val at = list.indexOfFirst { it.id == st.active?.id }
        val next = list[Math.floorMod(if (at < 0) 0 else at + delta, list.size)]
        _ui.update { it.copy(activeId = next.id) }
        if (st.fullscreen) recordPlayed(next)
    }

    /** Cycles the picture fit (Fit → Fill → Zoom) and stores it. */
    fun cycleAspect(): ResizeMode {
        val all = ResizeMode.values()
        val next = all[(_ui.value.settings.resizeMode.ordinal + 1) % all.size]
        _ui.update { it.copy(settings = it.settings.copy(resizeMode = next)) }
        viewModelScope.launch { repo.update { it.copy(resizeMode = next) } }
        return next
    }

    /** Opens the multi-view with [id] in its first tile. */
    fun openMultiScreenWith(id: String) {
        _ui.update { it.copy(multiScreen = true, fullscreen = false, activeId = id) }
        viewModelScope.launch {
            repo.update { s -> s.copy(multiChannels = (listOf(id) + (s.multiChannels - id)).take(s.multiLayout)) }
        }
    }

    fun closeMultiScreen() {
        _ui.update { it.copy(multiScreen = false) }
    }

    fun setSearchQuery(query: String) {
        _ui.update { it.copy(searchQuery = query) }
    }

    fun toggleFavorite(id: String) {
        viewModelScope.launch { repo.toggleFavorite(id) }
    }

    // ---- Playback ----

    /** Plays a movie or an episode of the opened series. */
    fun playVod(id: String, title: String? = null, icon: String? = null) = play(id, title)

    /** Opens a series: its episodes, listed through the panel's get_series_info, go to [CatalogUiState.episodes]. */
    fun openSeries(id: String) {
        val st = _ui.value
        val series = st.channelById(id)?.takeIf { it.kind == ContentKind.SERIES } ?: return
        _ui.update { it.copy(tab = AppTab.SERIES, seriesId = id, episodes = emptyList()) }
        viewModelScope.launch {
            val episodes = withContext(Dispatchers.IO) { xtream.fetchSeriesEpisodes(st.settings.xtream, series) }
            // A series opened meanwhile keeps its own list.
            _ui.update {
                if (it.seriesId != id) it
                else it.copy(episodes = episodes,
                    statusMessage = if (episodes.isEmpty()) "No episodes found for ${series.name}." else "")
            }
        }
    }

    /** Leaves the opened series' episode list, back to the series grid. */
    fun closeSeries() {
        _ui.update { it.copy(seriesId = null, episodes = emptyList()) }
    }

    /**
     * Plays [id] fullscreen, or hands it to the external player the settings choose for its slot
     * ([UiEvent.LaunchExternal]; MainActivity falls back to [openInternalFallback]).
     */
    private fun play(id: String, title: String?) {
        val st = _ui.value
        val ch = st.visibleChannelById(id) ?: return
        if (ch.url.isBlank()) return
        val slot = when (ch.kind) {
            ContentKind.MOVIE -> PlayerSlot.MOVIES
            ContentKind.SERIES -> PlayerSlot.SERIES
            else -> PlayerSlot.LIVE
        }
        val player = st.settings.playerFor(slot)
        recordPlayed(ch)
        if (player != PLAYER_BUILTIN) {
            _events.trySend(
                UiEvent.LaunchExternal(
                    channelId = ch.id,
                    url = ch.url,
                    title = title ?: ch.name,
                    pkg = player.takeUnless { it == PLAYER_CHOOSER },
                    label = playerLabel(player, st.settings.customPlayers),
                )
            )
            _ui.update { it.copy(activeId = id) }
            return
        }
        _ui.update { it.copy(activeId = id, fullscreen = true, multiScreen = false, previewArmed = false) }
    }

    /** No external player could be launched: play inside instead. */
    fun openInternalFallback(channelId: String, label: String) {
        _events.trySend(UiEvent.Toast("$label isn't available. Playing in the built-in player."))
        _ui.update { it.copy(activeId = channelId, fullscreen = true, multiScreen = false, previewArmed = false) }
    }

    /** Live channels go to the channel history and become the last channel. */
    private fun recordPlayed(ch: Channel) {
        if (ch.kind != ContentKind.LIVE) return
        viewModelScope.launch {
            repo.update { s ->
                s.copy(
                    lastChannelId = ch.id,
                    channelHistory = (listOf(ch.id) + (s.channelHistory - ch.id)).take(s.historyLimit),
                )
            }
        }
    }

    // ---- EPG ----

    /** Downloads the panel's XMLTV and the user's sources; the short EPG stands in when they give nothing. */
    fun refreshEpg() {
        val st = _ui.value
        if (st.epgBusy || !st.settings.isSignedIn) return
        _ui.update { it.copy(epgBusy = true) }
        viewModelScope.launch {
            val s = st.settings
            val live = st.library.filter { it.kind == ContentKind.LIVE }
            var entries = withContext(Dispatchers.IO) { refreshEpgEntriesLoad(s, live, app) }
            if (entries.isEmpty()) {
                entries = withContext(Dispatchers.IO) {
                    runCatching { refreshEpgShortEpgFetch(s, live) }.getOrDefault(emptyList())
                }
            }
            if (_ui.value.epgInbuiltOk) repo.setEpgLastUpdated(System.currentTimeMillis())
            _ui.update { it.copy(epgEntries = entries, epgBusy = false) }
            if (s.autoClearCache) {
                withContext(Dispatchers.IO) {
                    clearCacheFiles(System.currentTimeMillis() - s.cacheTtlHours * 3_600_000L)
                }
            }
        }
    }

    /** Fetches the short EPG of one channel after a short pause; a newer request replaces it. */
    fun requestChannelEpg(id: String?) {
        channelEpgJob?.cancel()
        if (id == null) return
        val fetched = epgFetchedAt[id]
        if (fetched != null && System.currentTimeMillis() - fetched < CHANNEL_EPG_TTL_MS) return
        channelEpgJob = viewModelScope.launch { requestChannelEpgDebounce(CHANNEL_EPG_DEBOUNCE_MS, id) }
    }

    // ---- Parental control ----

    /** Reads the stored lockout and opens the PIN gate in the state the stored PIN calls for. */
    internal fun loadPinState(s: AppSettings) {
        pinLockSince = SystemClock.elapsedRealtime()
        pinFails = s.pinFails
        pinLockLeft = s.pinLockLeft
        _ui.update { it.copy(parentalGate = if (s.hasPin) ParentalGate.Enter else ParentalGate.Create()) }
    }

    /** Lockout time left after too many wrong PINs, in ms. */
    fun pinLockRemaining(): Long {
        return PinLockout.remaining(pinFails, pinLockLeft, SystemClock.elapsedRealtime() - pinLockSince)
    }

    /** A wrong PIN: counts it, and starts a lockout after the free tries. Returns (fails, lock). */
    private fun recordWrongPin(): Pair<Int, Long> {
        val (fails, lock) = PinLockout.afterWrong(pinFails)
        pinFails = fails
        pinLockLeft = lock
        pinLockSince = SystemClock.elapsedRealtime()
        _ui.update { it.copy(settings = it.settings.copy(pinFails = fails, pinLockLeft = lock)) }
        viewModelScope.launch { repo.update { it.copy(pinFails = fails, pinLockLeft = lock) } }
        return fails to lock
    }

    /** Stores a PIN hash and clears the wrong-PIN count. */
    private fun storePin(hash: String) {
        pinFails = 0
        pinLockLeft = 0L
        _ui.update { it.copy(settings = it.settings.copy(parentalPinHash = hash, pinFails = 0, pinLockLeft = 0L)) }
        viewModelScope.launch { repo.update { it.copy(parentalPinHash = hash, pinFails = 0, pinLockLeft = 0L) } }
    }

    /** One PIN entry on the gate: create, confirm, or enter the PIN. */
    fun submitParentalPin(pin: String) {
        when (val gate = _ui.value.parentalGate) {
            is ParentalGate.Create -> _ui.update {
                if (ParentalPin.isValid(pin)) it.copy(parentalGate = ParentalGate.Confirm(pin, gate.forced), parentalError = null)
                else it.copy(parentalError = "PIN must be 4 digits")
            }
            is ParentalGate.Confirm -> if (pin == gate.first) {
                storePin(ParentalPin.hash(pin))
                _ui.update { it.copy(parentalGate = ParentalGate.Open, parentalError = null) }
            } else {
                _ui.update { it.copy(parentalGate = ParentalGate.Create(gate.forced), parentalError = "PINs don't match. Try again.") }
            }
            ParentalGate.Enter -> {
                val left = pinLockRemaining()
                if (left > 0) {
                    _ui.update { it.copy(parentalError = PinLockout.message(left)) }
                    return
                }
                when (val r = ParentalPin.check(pin, _ui.value.settings.parentalPinHash)) {
                    is ParentalPin.Check.Ok -> {
                        storePin(r.upgradedHash ?: _ui.value.settings.parentalPinHash)
                        _ui.update { it.copy(parentalGate = ParentalGate.Open, parentalError = null) }
                    }
                    ParentalPin.Check.MustChoose ->
                        _ui.update { it.copy(parentalGate = ParentalGate.Create(forced = true), parentalError = null) }
                    ParentalPin.Check.Wrong -> {
                        val (fails, lock) = recordWrongPin()
                        _ui.update {
                            it.copy(parentalError = if (lock > 0) PinLockout.message(lock) else PinLockout.wrongMessage(fails))
                        }
                    }
                }
            }
            ParentalGate.Open -> Unit
        }
    }

    /** Changes the PIN; returns the error to show, or null when it was changed. */
    fun changeParentalPin(old: String, new: String, confirm: String): String? {
        val left = pinLockRemaining()
        if (left > 0) return PinLockout.message(left)
        return when (val r = ParentalPin.change(_ui.value.settings.parentalPinHash, old, new, confirm)) {
            is ParentalPin.Change.Done -> {
                storePin(r.hash)
                null
            }
            is ParentalPin.Change.Error -> {
                if (r.message != ParentalPin.OLD_PIN_WRONG) return r.message
                val (fails, lock) = recordWrongPin()
                if (lock > 0) PinLockout.message(lock) else PinLockout.wrongMessage(fails, "${ParentalPin.OLD_PIN_WRONG}.")
            }
        }
    }

    /** Hides ([hidden]) or shows a category of [kind]. */
    fun setCategoryHidden(kind: ParentalKind, category: String, hidden: Boolean) {
        viewModelScope.launch {
            repo.update { s ->
                if (hiddenAsWithPin(s, kind, category) == hidden) s else HiddenCategories.toggle(s, kind, category)
            }
        }
    }

    fun onCategoryHiddenChanged(kind: ParentalKind, category: String, hidden: Boolean) =
        setCategoryHidden(kind, category, hidden)

    fun toggleCategoryHidden(kind: ParentalKind, category: String) =
        setCategoryHidden(kind, category, !hiddenAsWithPin(_ui.value.settings, kind, category))

    // Judged as HiddenCategories.toggle judges it: as if a PIN were set.
    private fun hiddenAsWithPin(s: AppSettings, kind: ParentalKind, category: String): Boolean =
        HiddenCategories.isHidden(if (s.hasPin) s else s.copy(parentalPinHash = "x"), kind, category)

    /** Shows hidden categories in every list while on. */
    fun setRevealHidden(on: Boolean) {
        _ui.update { it.copy(revealHidden = on) }
    }

    fun onRevealChanged(on: Boolean) = setRevealHidden(on)

    // ---- Settings ----

    fun setAutoClearCache(enabled: Boolean) {
        viewModelScope.launch { repo.setAutoClearCache(enabled) }
    }

    /** Clears the image cache and the downloaded guide now. */
    fun clearCacheManual() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                clearCacheFiles(Long.MAX_VALUE)
                Xmltv.dir(app).listFiles()?.forEach { it.delete() }
            }
            epgFetchedAt.clear()
            _ui.update { it.copy(epgEntries = emptyList(), channelEpg = emptyMap()) }
            repo.clearSessionCachesMeta()
            _events.trySend(UiEvent.Toast("Cache cleared"))
        }
    }

    /** Deletes cached files last written before [beforeMs]. */
    private fun clearCacheFiles(beforeMs: Long) {
        app.cacheDir.walkBottomUp()
            .filter { it.isFile && it.lastModified() < beforeMs }
            .forEach { it.delete() }
    }

    fun setPerformanceMode(mode: Int) {
        viewModelScope.launch { repo.setPerformanceMode(mode) }
    }

    fun setVpnEnabled(enabled: Boolean) {
        viewModelScope.launch { repo.setVpnEnabled(enabled) }
    }

    /** Applies the theme at once; [themePending] keeps it until storage reports it. */
    fun setTheme(theme: AppTheme) {
        themePending = theme
        _ui.update { it.copy(settings = it.settings.copy(theme = theme)) }
        viewModelScope.launch { repo.update { it.copy(theme = theme) } }
    }

    fun setDeviceMode(mode: DeviceMode) {
        viewModelScope.launch { repo.update { it.copy(deviceMode = mode) } }
    }

    fun setAutoUpdateCatalog(enabled: Boolean, days: Int) {
        viewModelScope.launch { repo.update { it.copy(autoUpdateCatalog = enabled, autoUpdateCatalogDays = days) } }
    }

    fun setAutoUpdateEpg(enabled: Boolean, days: Int) {
        viewModelScope.launch { repo.update { it.copy(autoUpdateEpg = enabled, autoUpdateEpgDays = days) } }
    }

    // Settings screen controls: each stores its field; the screens that use it follow the stored
    // settings.
    private fun store(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { repo.update(transform) }
    }

    fun setStartScreen(screen: StartScreen) = store { it.copy(startScreen = screen) }
    fun setBackgroundArt(on: Boolean) = store { it.copy(backgroundArt = on) }
    fun setConfirmExit(on: Boolean) = store { it.copy(confirmExit = on) }
    fun setAutoPlayLast(on: Boolean) = store { it.copy(autoPlayLast = on) }
    fun setPreferredLanguage(code: String) = store { it.copy(preferredLanguage = code) }
    fun setSyncFavorites(on: Boolean) = store { it.copy(syncFavorites = on) }
    fun setSyncProgress(on: Boolean) = store { it.copy(syncProgress = on) }
    fun setStreamFormat(format: StreamFormat) = store { it.copy(streamFormat = format) }
    fun setUse24h(on: Boolean) = store { it.copy(use24h = on) }
    fun setAutoStartOnBoot(on: Boolean) = store { it.copy(autoStartOnBoot = on) }
    fun setPlayerFor(slot: PlayerSlot, player: String) = store { it.copy(playerMap = it.playerMap + (slot to player)) }
    fun setCustomPlayers(players: List<String>) = store { it.copy(customPlayers = players) }
    fun setVideoQuality(quality: VideoQuality) = store { it.copy(videoQuality = quality) }
    fun setMobileDataQuality(quality: MobileDataQuality) = store { it.copy(mobileDataQuality = quality) }
    fun setSurroundMode(mode: SurroundMode) = store { it.copy(surroundMode = mode) }
    fun setVolumeBoostPercent(percent: Int) = store { it.copy(volumeBoostPercent = percent) }
    fun setAudioDelayMs(ms: Int) = store { it.copy(audioDelayMs = ms) }
    fun setAutoReconnect(enabled: Boolean, retries: Int) = store { it.copy(autoReconnect = enabled, reconnectRetries = retries) }
    fun setBufferSeconds(seconds: Int) = store { it.copy(bufferSeconds = seconds) }
    fun setMultiLayout(screens: Int) = store { it.copy(multiLayout = screens) }
    fun setPanelSizes(
        category: PanelSize? = null,
        channel: PanelSize? = null,
        guide: PanelSize? = null,
        stream: PanelSize? = null,
    ) = store {
        it.copy(
            categoryListSize = category ?: it.categoryListSize,
            channelListSize = channel ?: it.channelListSize,
            guideSize = guide ?: it.guideSize,
            streamSize = stream ?: it.streamSize,
        )
    }

    fun onUpdateTileClicked(action: UpdateTileAction) = action.run()

    /** Measures latency and download speed into [CatalogUiState.speedTest]. */
    fun runSpeedTest() {
        if (speedJob?.isActive == true) return
        speedJob = viewModelScope.launch(Dispatchers.IO) {
            SpeedTester().run(SPEED_TEST_MS) { r -> _ui.update { it.copy(speedTest = r) } }
        }
    }
}
