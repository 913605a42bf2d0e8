/*
 * Drives the channel preview, the fullscreen player and the multi-view through their Compose
 * semantics tree under Robolectric, against the stub panel server. Each test builds a signed-in
 * CatalogViewModel in setUp and mounts the screen that launch picks from the view model's state.
 * It then clicks nodes found by text, tag or description, and polls with await until both the
 * state and the server's request log show the expected stream. Players are found by walking the
 * captured view roots for PlayerView instances. tearDown cancels the view model's scope and
 * releases every registered player so nothing leaks into later tests.
 */
package com.quaberio.app.ui.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.Channel
import com.quaberio.app.data.ContentKind
import java.time.Duration
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import com.quaberio.app.freshAppState
import com.quaberio.app.stubCall
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The channel preview, the fullscreen player and the multi-view against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
/** Each test below runs in a subclass of its own, so in a JVM of its own (surefire forks per class). */
abstract class PlayerScreensTest {
    /**
     * Every Compose view root created during the test, captured by the callback that setUp
     * installs; nodes() and players() read from this list.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    /**
     * Set in setUp only after it has hydrated and signed in, so each test starts with a non-empty
     * channel list.
     */
    private lateinit var vm: CatalogViewModel
    /**
     * Each Boolean passed to onChrome by the fullscreen or multi-view screen, in call order, so a
     * test can assert the exact sequence of chrome changes.
     */
    private val chrome = mutableListOf<Boolean>()
    /**
     * Backdated by one second, so a request the server logs in the same second the test starts
     * still passes the >= check in streamRequested.
     */
    private val started = System.currentTimeMillis() - 1000

    /**
     * Order matters here: the view-root callback must be in place before any activity is built,
     * and the sign-in must wait for hydration.
     */
    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        freshAppState(app)
        // Registered before launch so that the root of every composed window, dialogs included,
        // ends up in roots.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        vm = CatalogViewModel(app)
        await("hydrated") { it.hydrated }
        vm.signIn("demo", "demo1234")
        // busy is checked together with channels, so the channel list is final and not a partial
        // load.
        await("signed in") { !it.busy && !it.needsSignIn && it.channels.isNotEmpty() }
    }

    @After
    fun tearDown() {
        // Cleared so the callback does not keep this test's roots alive after it ends.
        ViewRootForTest.onViewCreatedCallback = null
        vm.viewModelScope.cancel()
        // Players live in a process-wide registry, so they must be released here rather than left
        // to the activity.
        PlayerRegistry.releaseAll("test over")
    }

    /**
     * Polls until cond holds on the current UI state. Each pass advances the main looper by 50 ms
     * of virtual time, then sleeps 20 ms of real time so background network threads can progress.
     * The limit is 30 s of wall time.
     */
    private fun await(what: String, cond: (CatalogUiState) -> Boolean): CatalogUiState {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val st = vm.uiState.value
            if (cond(st)) return st
            // The failure message lists each player's state, error name and media URI, so a
            // stalled stream can be told apart from a missing one.
            if (System.currentTimeMillis() > end) fail("timed out: $what; players " +
                players().map { "${it.playbackState}/${it.playerError?.errorCodeName}/${it.currentMediaItem?.localConfiguration?.uri}" })
            Thread.sleep(20)
        }
    }

    /** The app's screens as MainContent shows them for a state. */
    private fun launch(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val st by vm.uiState.collectAsState()
            when {
                st.multiScreen -> MultiViewScreen(st, vm, isTv = false, onChrome = { chrome += it })
                st.fullscreen -> LiveFullscreenPlayer(st, vm, isTv = false, onChrome = { chrome += it })
                else -> VideoPlayer(st.active, PlayerConfig.from(st.settings), nowTitle = st.nowTitle(st.activeId))
            }
        }
        // Drains the looper once so the first composition, and with it the players' creation, has
        // happened before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Flattens the unmerged tree in pre-order, so every Text node stays separate and match indices
     * follow screen order.
     */
    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Detached roots, such as a closed dialog, are skipped so their stale nodes cannot be
        // matched.
        roots.filter { (it as View).isAttachedToWindow }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * A description matches on substring, while Text and TestTag must match exactly. The index
     * picks among matches in pre-order, and a missing match fails with the visible texts.
     */
    private fun click(label: String, index: Int = 0) {
        val node = nodes().filter { n ->
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true ||
                n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
                n.config.getOrNull(SemanticsProperties.TestTag) == label
        }.getOrNull(index) ?: throw AssertionError("no node '$label' in ${texts()}")
        // The node or its nearest clickable ancestor.
        var n: SemanticsNode? = node
        // Climbs to the nearest ancestor with an OnClick action. If there is none, n ends null and
        // the !! below throws.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The stand-in logged a request for [ch]'s stream (playlist or segment) since the test began. */
    private fun streamRequested(ch: Channel): Boolean {
        // The stream id is the last path segment of the channel URL up to its first dot, so a URL
        // ending in 501.m3u8 gives 501.
        val id = ch.url.substringAfterLast('/').substringBefore('.')
        val log = stubCall("http://panel.example:826/__requests")
        // Captures the logged time in seconds and matches GET requests to the panel host under
        // /live or /hls for this id. The trailing [._] stops id 501 from matching 5012.
        return Regex("\"t\": ([0-9.]+), \"method\": \"GET\", \"host\": \"panel.example\", \"path\": \"/(live|hls)/x7k2demo/demo1234/${id}[._]")
            .findAll(log).any { it.groupValues[1].toDouble() * 1000 >= started }
    }

    /**
     * Searches only the captured roots, so a player whose view is not attached to a composed
     * window is not found.
     */
    private fun players(): List<Player> = roots.flatMap { players(it as View) }

    private fun players(v: View): List<Player> = when {
        // listOfNotNull drops a PlayerView that has no player attached yet.
        v is PlayerView -> listOfNotNull(v.player)
        v is ViewGroup -> (0 until v.childCount).flatMap { players(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Tests pick their channels from the live entries only, since the other kinds are not streamed
     * by these screens.
     */
    private fun live(): List<Channel> = vm.uiState.value.channels.filter { it.kind == ContentKind.LIVE }

    /** Ready, or stopped only because this device has no decoder for the stream. */
    private fun playing(p: Player): Boolean = p.playbackState == Player.STATE_READY ||
        p.playerError?.errorCode in setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        )

    
    /**
     * Waits for both the server request and a playing player, because either can lag the other. It
     * also checks that the unavailable-channel text never appears.
     */
    open fun selectingAChannelStartsItsStream() {
        val ch = live().first()
        vm.selectChannel(ch.id)
        launch()
        await("stream requested") { streamRequested(ch) }
        await("player ready") { players().any(::playing) }
        val p = players().first()
        println("preview: state ${p.playbackState}, error ${p.playerError?.errorCodeName}")
        assertTrue(CHANNEL_UNAVAILABLE !in texts())
    }

    
    /**
     * Zaps forward and back through the filtered list, then closes fullscreen and checks the
     * chrome sequence.
     */
    open fun fullscreenZapsToNextAndPreviousChannel() {
        val first = live().first()
        vm.openFullscreen(first.id)
        launch()
        // Fullscreen reports its chrome once on entry; closing it must add exactly one false.
        assertEquals(listOf(true), chrome)
        val list = vm.uiState.value.filtered
        // Wraps at the end of the list: with five channels and the first at index 4, next is index
        // 0.
        val next = list[(list.indexOfFirst { it.id == first.id } + 1) % list.size]
        click("Next channel")
        await("next channel") { it.active?.id == next.id }
        await("next stream") { streamRequested(next) }
        click("Previous channel")
        await("previous channel") { it.active?.id == first.id }
        vm.closeFullscreen()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), chrome)
    }

    
    open fun audioPickerListsTheStreamTracks() {
        vm.openFullscreen(live().first().id)
        launch()
        // The picker lists the player's current tracks, so the click waits until the player has
        // reported some.
        await("tracks") { players().firstOrNull()?.currentTracks?.isEmpty == false }
        click("Audio")
        val shown = texts()
        assertTrue(shown.toString(), "Audio" in shown)
        // The stand-in streams carry one MPEG audio track, or none this device can play.
        assertTrue(shown.toString(), shown.any { it.startsWith("Audio 1") } || "No tracks available" in shown)
    }

    
    /**
     * Opens fullscreen, switches to multi-view, fills the second tile with a second channel, and
     * expects one player per tile.
     */
    open fun multiViewOpensWithTwoChannels() {
        val (a, b) = live().take(2)
        vm.openFullscreen(a.id)
        launch()
        click("Multi-view")
        await("multi-view") { it.multiScreen && it.settings.multiChannels.firstOrNull() == a.id }
        // index 1 is the second tile in screen order; the first already holds channel a.
        click(MULTI_TILE_TAG, index = 1)
        // Opens the picker that tile shows and chooses b by its name.
        click(b.name)
        await("two channels") { it.settings.multiChannels.take(2) == listOf(a.id, b.id) }
        await("both streams") { streamRequested(a) && streamRequested(b) }
        val shown = texts()
        assertTrue(shown.toString(), a.name in shown && b.name in shown)
        assertEquals(2, players().size)
    }
}

class PlayerScreensSelectingAChannelStartsItsStreamTest : PlayerScreensTest() {
    @Test override fun selectingAChannelStartsItsStream() = super.selectingAChannelStartsItsStream()
}

class PlayerScreensFullscreenZapsToNextAndPreviousChannelTest : PlayerScreensTest() {
    @Test override fun fullscreenZapsToNextAndPreviousChannel() = super.fullscreenZapsToNextAndPreviousChannel()
}

class PlayerScreensAudioPickerListsTheStreamTracksTest : PlayerScreensTest() {
    @Test override fun audioPickerListsTheStreamTracks() = super.audioPickerListsTheStreamTracks()
}

class PlayerScreensMultiViewOpensWithTwoChannelsTest : PlayerScreensTest() {
    @Test override fun multiViewOpensWithTwoChannels() = super.multiViewOpensWithTwoChannels()
}
