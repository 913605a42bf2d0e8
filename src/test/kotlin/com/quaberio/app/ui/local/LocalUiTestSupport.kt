package com.quaberio.app.ui.local

import android.os.Looper
import android.view.View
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
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.quaberio.app.data.AppSettings
import com.quaberio.app.local.LocalMediaViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives the Local Media screens the way MainContent joins them, reading the semantics trees of every window. */
class LocalScreenDriver {
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var activity: ComponentActivity
    private var controller: ActivityController<ComponentActivity>? = null
    val vm = LocalMediaViewModel(RuntimeEnvironment.getApplication())

    fun launch(settings: AppSettings = AppSettings()): LocalScreenDriver {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller!!.get()
        activity.setContent { Host(vm, settings) }
        waitFor { !vm.ui.value.scanning }
        return this
    }

    /** Leaves the screen: the composition (and any player) is disposed before the next test. */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        ViewRootForTest.onViewCreatedCallback = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper, moving the clock on by [stepMs] each round, until [done] holds. */
    fun waitFor(timeoutMs: Long = 30_000, stepMs: Long = 16, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            step(stepMs)
            check(System.currentTimeMillis() < end) { "timed out; on screen: ${texts()}" }
            Thread.sleep(10)
        }
        step(stepMs)
    }

    /** One frame: the looper moves on, then the windows lay out (Robolectric draws no frames). */
    private fun step(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots.filter { it.view.isAttachedToWindow }.forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String) = texts().any { it.contains(text) }

    fun waitForText(text: String) = waitFor { shows(text) }

    /** Taps the clickable element that shows [text]. */
    fun click(text: String) {
        waitFor { nodes().any { n -> n.texts().any { it == text } && SemanticsActions.OnClick in n.config } }
        val node = nodes().first { n -> n.texts().any { it == text } && SemanticsActions.OnClick in n.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { true }
    }

    /** Types into the text fields on screen, in order. */
    fun type(vararg values: String) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        values.forEachIndexed { i, v -> fields[i].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(v)) }
        waitFor { true }
    }

    /** The player of the open player screen. */
    fun player(): ExoPlayer? {
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)?.player as? ExoPlayer
    }

    fun addShare(location: String, user: String = "", password: String = "") {
        var done = false
        vm.addSmbShare(location, user, if (user.isEmpty()) "" else "HOMENET", password) { check(it == null) { it!! }; done = true }
        waitFor { done }
        waitFor { vm.ui.value.lastScanMs > 0 && !vm.ui.value.scanning }
    }
}

/** What MainContent shows for Local Media: the player while something plays, else the LOCAL tab; overlays on top. */
@Composable
private fun Host(vm: LocalMediaViewModel, settings: AppSettings) {
    val ui by vm.ui.collectAsState()
    val playing = ui.playing
    if (playing != null) LocalPlayerScreen(playing, false, vm, settings, {}, {}, {}, {}, { vm.closePlayer() })
    else LocalMediaScreen(ui, vm, isTv = false)
    LocalOverlays(ui, vm, isTv = false)
}
