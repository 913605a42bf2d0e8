/*
 * Renders the live, movie and series screens in a Robolectric activity with a CatalogViewModel
 * signed in to a local test panel, and checks them through the Compose semantics tree. setUp
 * resets app state and LiveBackNav, builds the model, and waits until it is hydrated and signed in
 * with channels. Each test then calls show to set the content, finds nodes by their label and taps
 * them with click. It polls with await or awaitText while idling the main looper. Stream requests
 * are checked in the panel's request log through panelPaths. Every activity shown is kept in shown
 * so that tearDown can destroy it.
 */
package com.quaberio.app.ui.live

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quaberio.app.AppTab
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.ui.LiveBackNav
import com.quaberio.app.ui.phone.PhoneLiveScreen
import com.quaberio.app.ui.player.PlayerConfig
import com.quaberio.app.ui.player.VideoPlayer
import com.quaberio.app.ui.tv.TvLiveScreen
import com.quaberio.app.ui.vod.VodScreen
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import com.quaberio.app.freshAppState
import com.quaberio.app.stubCall
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The LIVE, MOVIES and SERIES screens against the panel stand-in (stubs/panel.py). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1400dp")
class LiveScreensTest {
    private lateinit var vm: CatalogViewModel
    /**
     * Always the most recently shown activity; nodes and click read only this one.
     */
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // Shared app state and LiveBackNav's zone are reset before the model is built, so each
        // test starts from the same place.
        freshAppState(app)
        LiveBackNav.resetForTest()
        vm = CatalogViewModel(app)
        // The model must finish loading its stored state before signIn is called.
        await("hydrated") { it.hydrated }
        vm.signIn("demo", "demo1234")
        // Sign-in counts as done only when busy has cleared, sign-in is no longer needed and
        // channels have loaded.
        await("signed in") { !it.busy && !it.needsSignIn && it.channels.isNotEmpty() }
    }

    /**
     * Polls the ui state: each round moves the looper clock 50 ms and sleeps 20 ms, for up to 20 s
     * of wall time. It returns the first matching state; on timeout fail throws, so the loop has
     * no other exit.
     */
    private fun await(what: String, cond: (CatalogUiState) -> Boolean): CatalogUiState {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // idleFor moves the looper's clock forward, so delayed posts such as debounces and
            // timers run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val st = vm.uiState.value
            if (cond(st)) return st
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            Thread.sleep(20)
        }
    }

    /**
     * Every activity this test has built, including earlier ones replaced by a later show call.
     */
    private val shown = mutableListOf<ActivityController<ComponentActivity>>()

    /** Closes the screens, so their players are released before the next test. */
    @After
    fun tearDown() {
        // Destroying each activity disposes its composition, so its players are released before
        // the next test.
        shown.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(content: @Composable (CatalogUiState) -> Unit) {
        // setup drives the new activity to the resumed state before the content is set.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).also { shown += it }.setup().get()
        activity.setContent {
            // collectAsState recomposes the content on each new ui state.
            val st by vm.uiState.collectAsState()
            content(st)
        }
        // Runs the first composition before the test looks for nodes.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nodes(): List<SemanticsNode> {
        // The compose host is the first child of the content frame, and its own first child is the
        // view that exposes the semantics owner.
        val composeView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The unmerged tree is used so that each node reports its own text and description, not
        // text merged into its parent.
        val root = (composeView.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root)
        return out
    }

    /**
     * Joins a node's text parts and content descriptions with spaces; a node whose only text is
     * "Sports" gives "Sports", and an empty result means the node has neither.
     */
    private fun label(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    private fun texts(): List<String> = nodes().map(::label).filter { it.isNotEmpty() }

    /** Taps the element showing [text] (the nearest clickable node around it). */
    private fun click(text: String) {
        // Matches by prefix and takes the first match in tree order, failing with the visible
        // texts when nothing matches.
        var n: SemanticsNode? = nodes().firstOrNull { label(it).startsWith(text) } ?: error("no '$text' in ${texts()}")
        // Climbs to the nearest ancestor that has a click action, because the text node itself
        // usually has none; if no ancestor has one, n!! throws.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        // Idles the looper so the click's state change is composed before the next lookup.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Works like await but tests the visible labels; on timeout the failure message lists them.
     */
    private fun awaitText(what: String, cond: (List<String>) -> Boolean): List<String> {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val t = texts()
            if (cond(t)) return t
            if (System.currentTimeMillis() > end) fail("timed out: $what in $t")
            Thread.sleep(20)
        }
    }

    /**
     * Reads the panel's request log, a JSON array of entries with a time t in seconds and a path,
     * and keeps the paths logged at or after since.
     */
    private fun panelPaths(since: Double): List<String> {
        val log = JSONArray(stubCall("http://panel.example:826/__requests"))
        return (0 until log.length()).map { log.getJSONObject(it) }.filter { it.getDouble("t") >= since }.map { it.getString("path") }
    }

    @Test
    fun choosingACategoryListsItsChannels() {
        // The full TV layout, with its category list.
        show { TvLiveScreen(it, vm, minimal = false) }
        click("Sports")
        val t = awaitText("sports channels") { "Arena Sports 1" in it }
        assertEquals("Sports", vm.uiState.value.category)
        // The news channel is no longer listed once Sports is chosen.
        assertFalse("Harbor News 24" in t)
    }

    @Test
    fun nowNextShowsFromTheStandInsEpg() {
        show { TvLiveScreen(it, vm, minimal = false) }
        // Waits until a channel is active and its guide has a current programme.
        val st = await("channel EPG") { s -> s.active != null && s.nowNext(s.active!!.id).first != null }
        val now = st.nowNext(st.active!!.id).first!!
        // Which programme is on depends on the clock, so any of the scheduled titles is accepted.
        assertTrue(now.title in listOf("Morning Briefing", "World Desk", "Markets Now", "Weather Watch"))
        // The now line shows NOW as its own text, next to a row ending in three spaces and the
        // title.
        awaitText("now line") { t -> "NOW" in t && t.any { it.endsWith("   " + now.title) } }
        // The minimal layout's tiles show it too.
        show { TvLiveScreen(it, vm, minimal = true) }
        awaitText("minimal tiles") { t -> now.title in t }
    }

    @Test
    fun aFavouriteAppearsUnderFavorites() {
        show { PhoneLiveScreen(it, vm) }
        // Matches the favourite button by its content description.
        click("Add City Report to favorites")
        // Either the channel's id or a stored id that resolves to the same channel name counts.
        await("favourite stored") { "live-102" in it.favoriteIds || it.favoriteIds.any { id -> it.channelById(id)?.name == "City Report" } }
        click("Favorites")
        val t = awaitText("favourites listed") { "City Report" in it && "Harbor News 24" !in it }
        assertFalse("Harbor News 24" in t)
        // The same button now offers removal.
        assertTrue(t.any { it.startsWith("Remove City Report") })
    }

    @Test
    fun backStepsAsLiveBackNavSays() {
        show { PhoneLiveScreen(it, vm) }
        // The screen registers its category focus hook once it is composed.
        assertTrue(LiveBackNav.focusCategories != null)
        click("City Report")
        assertEquals(LiveBackNav.Zone.CHANNELS, LiveBackNav.zone)
        var hints = 0
        var home = 0
        // Back takes an explicit time in ms, so the double-press window is tested without waiting.
        // The hint and home callbacks only count their calls, and home also switches the tab.
        val back = { now: Long -> LiveBackNav.onBack(now, { hints++ }, { home++; vm.setTab(AppTab.HOME) }) }
        back(10_000)
        // From the channels Back goes to the categories, never home.
        assertEquals(LiveBackNav.Zone.CATEGORIES, LiveBackNav.zone)
        assertEquals(0, home)
        // On the categories the first Back hints, a second within the window goes home.
        if (hints == 0) back(10_500)
        assertEquals(1, hints)
        // 500 ms after the hint, inside the window, so this Back goes home.
        back(11_000)
        assertEquals(1, home)
        await("home") { it.tab == AppTab.HOME }
    }

    @Test
    fun aMovieAndAnEpisodeStartTheirStreams() {
        // Log times are in seconds; one second is taken off so that requests logged near the start
        // still count.
        val since = System.currentTimeMillis() / 1000.0 - 1
        vm.setTab(AppTab.MOVIES)
        // Shows the player while fullscreen and the VOD grid otherwise, so a tap on a title leads
        // to playback.
        show { st ->
            if (st.fullscreen) VideoPlayer(st.active, PlayerConfig.from(st.settings)) else VodScreen(st, vm, isTv = false)
        }
        click("Night Harbor")
        await("movie playing") { it.fullscreen && it.active?.name == "Night Harbor" }
        // The panel must have received a movie stream request, not only the UI changing state.
        awaitPath(since) { it.startsWith("/movie/") }
        // Leaving fullscreen brings the VOD screen back for the series part.
        vm.closeFullscreen()
        vm.setTab(AppTab.SERIES)
        awaitText("series grid") { "Signal Hill" in it }
        click("Signal Hill")
        awaitText("episodes") { t -> t.any { it.contains("S01E01") } }
        // Episode rows are labelled with the series name and the episode code.
        click("Signal Hill - S01E01")
        await("episode playing") { it.fullscreen }
        awaitPath(since) { it.startsWith("/series/") }
    }

    /**
     * Polls the request log; each round moves the looper clock 100 ms and sleeps 50 ms, for up to
     * 20 s.
     */
    private fun awaitPath(since: Double, cond: (String) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (panelPaths(since).none(cond)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (System.currentTimeMillis() > end) fail("no stream request in ${panelPaths(since)}")
            Thread.sleep(50)
        }
    }
}
