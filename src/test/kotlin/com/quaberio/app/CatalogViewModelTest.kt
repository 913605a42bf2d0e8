/*
 * Tests CatalogViewModel without an activity: create() or newVm() builds a model, tests drive its
 * public methods, and await() polls uiState while advancing the main looper 50 ms at a time,
 * failing after 20 s of real time. setUp() runs the startup provider and then freshAppState(), so
 * every test starts with no accounts, default settings and the built-in panel. Startup tests seed
 * SettingsRepository and CatalogCache before creating the model, so they see what it does on its
 * own. Every model is kept in vms so tearDown() can cancel its scope before the next test replaces
 * the looper.
 */
package com.quaberio.app

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.quaberio.app.data.AppTheme
import com.quaberio.app.data.CatalogCache
import com.quaberio.app.data.Channel
import com.quaberio.app.data.ContentKind
import com.quaberio.app.data.PanelResolver
import com.quaberio.app.data.ParentalKind
import com.quaberio.app.data.PlayerSlot
import com.quaberio.app.data.RemotePanel
import com.quaberio.app.data.ResizeMode
import com.quaberio.app.data.SavedAccount
import com.quaberio.app.data.SettingsRepository
import com.quaberio.app.data.SignInMessages
import com.quaberio.app.data.StartScreen
import com.quaberio.app.data.Xmltv
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The view model's jobs against the panel stand-in (stubs/panel.py, started by stubs/start.sh). */
@RunWith(RobolectricTestRunner::class)
class CatalogViewModelTest {
    private lateinit var app: Application
    private lateinit var repo: SettingsRepository
    /**
     * Filled by every model built with newVm(); read by the external-player and cache-clearing
     * tests.
     */
    private val events = mutableListOf<UiEvent>()
    private val vms = mutableListOf<CatalogViewModel>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The host's part: Android starts the manifest's providers, WorkManager's among them.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quaberio.app.androidx-startup")
        // Runs after the provider, so WorkManager keeps the provider's setup (freshAppState's own
        // initialize is wrapped in runCatching) while accounts, panel resolver and settings are
        // reset.
        freshAppState(app)
        repo = SettingsRepository(app)
    }

    // DataStore runs an edit's transform in the caller's context, so no view model may be left
    // waiting on a main looper that the next test replaces.
    @After
    fun tearDown() {
        vms.forEach { it.viewModelScope.cancel() }
        // Five idle-and-sleep passes let callbacks queued by the cancelled scopes drain on this
        // looper.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Does not wait for hydration, so startup tests can watch the model's first emissions.
     */
    private fun create(): CatalogViewModel = CatalogViewModel(app).also { vms += it }

    /**
     * Starts collecting events first, then waits until hydrated, so later calls act on loaded
     * settings.
     */
    private fun newVm(): CatalogViewModel = create().also { vm ->
        vm.viewModelScope.launch { vm.events.collect { events += it } }
        await(vm, "hydrated") { it.hydrated }
    }

    /** Runs the main looper (and its clock) until [cond] holds. */
    private fun await(vm: CatalogViewModel, what: String, cond: (CatalogUiState) -> Boolean): CatalogUiState {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Advancing looper time in 50 ms steps lets delays and timers in the model fire; the
            // 20 ms real sleep gives background threads a turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val st = vm.uiState.value
            if (cond(st)) return st
            if (System.currentTimeMillis() > end) fail("timed out: $what (status '${st.statusMessage}', error '${st.signInError}')")
            Thread.sleep(20)
        }
    }

    /**
     * Waits for not busy, no sign-in needed and a non-empty catalogue, so callers start on a
     * loaded account.
     */
    private fun signedIn(user: String = "demo", pass: String = "demo1234"): CatalogViewModel = newVm().also { vm ->
        vm.signIn(user, pass)
        await(vm, "signed in") { !it.busy && !it.needsSignIn && it.channels.isNotEmpty() }
    }

    @Test
    fun signInResolvesLabelCachesCatalogAndSavesAccount() {
        val vm = newVm()
        assertTrue(vm.uiState.value.needsSignIn)
        vm.signIn("demo", "demo1234")
        val st = await(vm, "signed in") { !it.busy && it.settings.isSignedIn && it.channels.isNotEmpty() }
        val acc = st.settings.activeAccount!!
        assertEquals("x7k2demo", acc.username)
        assertEquals("demo", acc.displayName)
        assertEquals(st.channels.size, CatalogCache.load(app, acc.id)!!.size)
        assertTrue(st.expirationKnown && st.expirationMs!! > System.currentTimeMillis())
        assertEquals(3, st.categoryCounts["News"])
    }

    @Test
    fun wrongPasswordIsRefused() {
        val vm = newVm()
        vm.signIn("demo", "nope")
        val st = await(vm, "refused") { !it.busy && it.signInError.isNotEmpty() }
        assertEquals(SignInMessages.CREDENTIALS, st.signInError)
        assertTrue(st.settings.accounts.isEmpty())
    }

    @Test
    fun expiredAccountIsRefused() {
        val vm = newVm()
        vm.signIn("expired01", "expired1")
        val st = await(vm, "refused") { !it.busy && it.signInError.isNotEmpty() }
        assertTrue(st.signInError, st.signInError.startsWith("This account expired on"))
        assertTrue(st.needsSignIn && st.channels.isEmpty())
    }

    @Test
    fun unreachablePanelIsReported() {
        // A panel base that no host answers for (the hosts file does not name it).
        RemotePanel.resolver = PanelResolver({ "http://offline.quaberio.net/" }, {}, { null })
        val vm = newVm()
        vm.signIn("demo", "demo1234")
        val st = await(vm, "refused") { !it.busy && it.signInError.isNotEmpty() }
        assertEquals(SignInMessages.UNREACHABLE, st.signInError)
    }

    @Test
    fun startShowsCacheThenPanelCatalogue() {
        // The cache holds one channel, live-999, that the panel catalogue lacks, so its
        // disappearance shows the panel list replaced the cached one.
        val acc = SavedAccount("acc-1", "demo", username = "x7k2demo", password = "demo1234")
        runBlocking { repo.upsertAccount(acc) }
        CatalogCache.save(app, acc.id, listOf(Channel("live-999", "Cached Only", "News", ContentKind.LIVE, url = "http://panel.example:826/live/x7k2demo/demo1234/999.m3u8")))
        val vm = create()
        val seen = mutableListOf<Int>()
        // Records every channel count the state passes through; a 1 in this list shows the cached
        // catalogue was shown before the panel's.
        vm.viewModelScope.launch { vm.uiState.collect { seen += it.channels.size } }
        val st = await(vm, "panel catalogue") { it.channels.size > 1 }
        assertTrue("cache first: $seen", 1 in seen)
        assertNull(st.channelById("live-999"))
        assertEquals(st.channels.size, CatalogCache.load(app, acc.id)!!.size)
    }

    @Test
    fun expiredAccountLosesItsCachedCatalogue() {
        // A saved expired account must lose its cached channel at startup and show the expiry
        // message in the status line.
        val acc = SavedAccount("acc-2", "old-box", username = "expired01", password = "expired1")
        runBlocking { repo.upsertAccount(acc) }
        CatalogCache.save(app, acc.id, listOf(Channel("live-999", "Cached Only", "News", ContentKind.LIVE)))
        val vm = create()
        val st = await(vm, "refused") { it.hydrated && it.channels.isEmpty() && it.statusMessage.isNotEmpty() }
        assertTrue(st.statusMessage, st.statusMessage.startsWith("This account expired on"))
    }

    @Test
    fun accountsAddSwitchRemoveAndSignOut() {
        val vm = signedIn()
        val first = vm.uiState.value.settings.activeAccount!!.id
        vm.requestAddAccount()
        assertTrue(vm.uiState.value.needsSignIn)
        vm.signIn("Owner", "ownerpass")
        await(vm, "second account") { it.settings.accounts.size == 2 && it.settings.activeAccount?.username == "owner01" && !it.busy }
        vm.switchAccount(first)
        await(vm, "switched") { it.settings.activeAccount?.id == first && it.channels.isNotEmpty() && !it.catalogBusy }
        vm.removeAccount(first)
        await(vm, "removed") { it.settings.accounts.map { a -> a.username } == listOf("owner01") && it.channels.isNotEmpty() }
        vm.signOut()
        await(vm, "signed out") { it.needsSignIn && it.settings.accounts.isEmpty() && it.channels.isEmpty() }
    }

    @Test
    fun liveNavigationFullscreenAndHistory() {
        val vm = signedIn()
        vm.setTab(AppTab.LIVE)
        vm.setCategory("Sports")
        var st = vm.uiState.value
        assertEquals(listOf("Arena Sports 1", "Arena Sports 2", "Track and Field TV"), st.filtered.map { it.name })
        vm.selectChannel("live-201")
        assertTrue(vm.uiState.value.previewArmed)
        vm.selectNext()
        assertEquals("live-202", vm.uiState.value.active?.id)
        vm.selectPrevious()
        vm.selectPrevious()
        assertEquals("live-203", vm.uiState.value.active?.id)
        vm.openFullscreen("live-201")
        st = await(vm, "history") { it.fullscreen && it.settings.lastChannelId == "live-201" }
        assertEquals(listOf("live-201"), st.settings.channelHistory)
        // The first aspect cycle from the default returns FILL.
        assertEquals(ResizeMode.FILL, vm.cycleAspect())
        vm.closeFullscreen()
        vm.openMultiScreenWith("live-202")
        await(vm, "multi") { it.multiScreen && it.settings.multiChannels.firstOrNull() == "live-202" }
        // Choosing MOVIES_LINK as a category switches the tab to MOVIES rather than filtering live
        // channels.
        vm.setCategory(MOVIES_LINK)
        assertEquals(AppTab.MOVIES, vm.uiState.value.tab)
    }

    @Test
    fun autoPlaysLastChannelOnStart() {
        val acc = SavedAccount("acc-1", "demo", username = "x7k2demo", password = "demo1234")
        runBlocking {
            repo.upsertAccount(acc)
            repo.update { it.copy(autoPlayLast = true, lastChannelId = "live-102", startScreen = StartScreen.HOME) }
        }
        val vm = create()
        val st = await(vm, "auto-play") { it.fullscreen }
        assertEquals("live-102", st.active?.id)
    }

    @Test
    fun favouritesAreStoredPerAccount() {
        val vm = signedIn()
        val acc = vm.uiState.value.settings.activeAccount!!.id
        vm.toggleFavorite("live-101")
        var st = await(vm, "favourite") { "live-101" in it.favoriteIds }
        // Favourites are stored with the account id prefix, and the favourites category counts one
        // entry.
        assertEquals(listOf("$acc|live-101"), st.settings.favorites)
        assertEquals(1, st.categoryCounts[FAVORITES_CATEGORY])
        vm.toggleFavorite("live-101")
        st = await(vm, "unfavourite") { it.favoriteIds.isEmpty() }
        assertTrue(st.settings.favorites.isEmpty())
    }

    @Test
    fun searchFindsByName() {
        val vm = signedIn()
        vm.setSearchQuery("arena")
        assertEquals(listOf("Arena Sports 1", "Arena Sports 2"), vm.uiState.value.searchResults.map { it.name })
    }

    @Test
    fun epgFromXmltvAndShortEpg() {
        val vm = signedIn()
        // refreshEpg fills the guide, marks the built-in guide as loaded and stamps the update
        // time; requestChannelEpg fetches a per-channel guide into channelEpg.
        vm.refreshEpg()
        val st = await(vm, "guide") { !it.epgBusy && it.epgEntries.isNotEmpty() }
        assertTrue(st.epgInbuiltOk)
        assertTrue(st.nowNext("live-101").first != null)
        await(vm, "stamp") { it.settings.epgLastUpdatedMs > 0 }
        vm.requestChannelEpg("live-403")
        val ch = await(vm, "short epg") { it.channelEpg["live-403"]?.isNotEmpty() == true }
        assertTrue(ch.entriesFor("live-403").first().title.isNotBlank())
    }

    @Test
    fun moviesAndSeriesEpisodesPlay() {
        val vm = signedIn()
        vm.playVod("movie-5001", title = "Night Harbor")
        assertTrue(vm.uiState.value.fullscreen && vm.uiState.value.active?.id == "movie-5001")
        vm.closeFullscreen()
        vm.openSeries("series-7001")
        val st = await(vm, "episodes") { it.episodes.isNotEmpty() }
        assertEquals(5, st.episodes.size)
        val ep = st.episodes.first()
        assertTrue(ep.url, ep.url.startsWith("http://panel.example:826/series/x7k2demo/demo1234/") && ep.url.endsWith(".mkv"))
        vm.playVod(ep.id)
        assertEquals(ep.id, vm.uiState.value.active?.id)
        assertTrue(vm.uiState.value.fullscreen)
    }

    @Test
    fun nextAndPreviousOnAnEpisodeStayInItsSeries() {
        val vm = signedIn()
        vm.openSeries("series-7001")
        val eps = await(vm, "episodes") { it.episodes.isNotEmpty() }.episodes
        vm.playVod(eps[1].id)
        vm.selectNext()
        assertEquals(eps[2].id, vm.uiState.value.active?.id)
        vm.selectPrevious()
        vm.selectPrevious()
        vm.selectPrevious()
        assertEquals(eps.last().id, vm.uiState.value.active?.id)
    }

    @Test
    fun externalPlayerHandOffAndFallback() {
        val vm = signedIn()
        // With a package mapped for live playback, openFullscreen emits LaunchExternal with label
        // and URL instead of going fullscreen; openInternalFallback then plays the channel in the
        // app.
        runBlocking { repo.update { it.copy(playerMap = mapOf(PlayerSlot.LIVE to "org.videolan.vlc")) } }
        await(vm, "player") { it.settings.playerFor(PlayerSlot.LIVE) == "org.videolan.vlc" }
        vm.openFullscreen("live-101")
        await(vm, "event") { events.any { e -> e is UiEvent.LaunchExternal } }
        val ev = events.filterIsInstance<UiEvent.LaunchExternal>().single()
        assertEquals("org.videolan.vlc", ev.pkg)
        assertEquals("VLC", ev.label)
        assertTrue(ev.url.endsWith("/live/x7k2demo/demo1234/101.m3u8"))
        assertFalse(vm.uiState.value.fullscreen)
        vm.openInternalFallback(ev.channelId, ev.label)
        assertTrue(vm.uiState.value.fullscreen && vm.uiState.value.active?.id == "live-101")
    }

    @Test
    fun parentalPinHidesAndRevealsCategories() {
        val vm = signedIn()
        vm.setSettingsSection(SettingsSection.PARENTAL)
        assertTrue(vm.uiState.value.parentalGate is ParentalGate.Create)
        // The first submit enters the new PIN and the second confirms it, which opens the gate and
        // stores the PIN.
        vm.submitParentalPin("1234")
        vm.submitParentalPin("1234")
        await(vm, "pin stored") { it.parentalGate == ParentalGate.Open && it.settings.hasPin }
        vm.toggleCategoryHidden(ParentalKind.LIVE, "Sports")
        await(vm, "hidden") { s -> s.visibleLive.none { it.category == "Sports" } }
        vm.setRevealHidden(true)
        assertTrue(vm.uiState.value.visibleLive.any { it.category == "Sports" })
        // Reveal is turned off before unhiding, so the final check sees Sports because it is no
        // longer hidden.
        vm.onRevealChanged(false)
        vm.setCategoryHidden(ParentalKind.LIVE, "Sports", false)
        await(vm, "shown") { s -> s.visibleLive.any { it.category == "Sports" } }
        // changeParentalPin returns null on success; reopening the section then asks for the new
        // PIN.
        assertNull(vm.changeParentalPin("1234", "5678", "5678"))
        vm.setSettingsSection(SettingsSection.PARENTAL)
        assertEquals(ParentalGate.Enter, vm.uiState.value.parentalGate)
        await(vm, "new pin") { it.settings.pinFails == 0 }
        vm.submitParentalPin("5678")
        assertEquals(ParentalGate.Open, vm.uiState.value.parentalGate)
    }

    @Test
    fun wrongPinCountsThenLocksOut() {
        val vm = signedIn()
        vm.setSettingsSection(SettingsSection.PARENTAL)
        // Creates PIN 1234 (entered and confirmed), then reopens the section so the gate asks for
        // it.
        vm.submitParentalPin("1234")
        vm.submitParentalPin("1234")
        vm.setSettingsSection(SettingsSection.PARENTAL)
        vm.submitParentalPin("0000")
        assertEquals("Wrong PIN. Try again.", vm.uiState.value.parentalError)
        // Five wrong entries in all trigger the lockout; the correct PIN is then refused while the
        // gate stays on Enter.
        repeat(4) { vm.submitParentalPin("0000") }
        val st = vm.uiState.value
        assertTrue(st.parentalError!!, st.parentalError!!.startsWith("Too many wrong PINs"))
        assertTrue(vm.pinLockRemaining() > 0)
        vm.submitParentalPin("1234")
        assertEquals(ParentalGate.Enter, vm.uiState.value.parentalGate)
        await(vm, "stored") { it.settings.pinFails == 5 && it.settings.pinLockLeft > 0 }
    }

    @Test
    fun settingsSettersStoreAndScheduleRefresh() {
        val vm = signedIn()
        vm.setTheme(AppTheme.MINIMALIST)
        assertEquals(AppTheme.MINIMALIST, vm.uiState.value.settings.theme)
        vm.setVpnEnabled(true)
        vm.setPerformanceMode(1)
        vm.setAutoClearCache(false)
        vm.setAutoUpdateCatalog(true, 3)
        val st = await(vm, "stored") { it.settings.vpnEnabled && it.settings.performanceMode == 1 && !it.settings.autoClearCache && it.settings.autoUpdateCatalog }
        assertEquals(AppTheme.MINIMALIST, st.settings.theme)
        // The theme applies at once, leaving nothing pending.
        assertNull(vm.themePending)
        await(vm, "scheduled") {
            // Choosing 3 days schedules unique work tagged "days-3".
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("clones-auto-update-catalog").get().any { w -> "days-3" in w.tags }
        }
        vm.refreshEpg()
        await(vm, "guide") { !it.epgBusy && it.epgEntries.isNotEmpty() }
        vm.clearCacheManual()
        // Clearing the cache shows a toast, empties the guide and deletes the built-in XMLTV file.
        await(vm, "cleared") { events.contains(UiEvent.Toast("Cache cleared")) && it.epgEntries.isEmpty() }
        assertFalse(Xmltv.inbuiltFile(app).exists())
    }

    @Test
    fun speedTestRunsThroughSpeedTester() {
        val vm = signedIn()
        vm.runSpeedTest()
        // Waits for either the "Done" phase or an error, then requires no error, a positive speed
        // and a latency.
        val st = await(vm, "speed test") { it.speedTest.phase == "Done" || it.speedTest.error != null }
        assertNull(st.speedTest.error)
        assertTrue(st.speedTest.mbps!! > 0 && st.speedTest.latencyMs != null)
    }
}
