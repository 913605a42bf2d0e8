package com.quaberio.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.RemotePanel
import com.quaberio.app.data.SettingsRepository
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** Drives the running app as a user would: texts on screen, taps and typing through semantics, a screenshot. */
class AppDriver(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /** Lets [ms] of clock pass on the main looper (frames, delays), polling background work meanwhile. */
    fun idle(ms: Long = 0) {
        val end = ms / 50
        shadowOf(Looper.getMainLooper()).idle()
        for (i in 0 until end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (ms > 500) Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing draws here, so lazy lists compose their rows only when laid out by hand.
        runCatching { root().measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits (real and looper time) until [cond] holds, up to [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(100)
            if (cond()) return true
            Thread.sleep(20)
        }
        return cond()
    }

    private fun root(): ViewRootForTest {
        val content: ViewGroup = activity.findViewById(android.R.id.content)!!
        val composeView = content.getChildAt(0) as ViewGroup
        return composeView.getChildAt(0) as ViewRootForTest
    }

    private fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        val owner = root().semanticsOwner
        walk(if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode)
        return out
    }

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes(merged = false).flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    private fun findAll(text: String): List<SemanticsNode> = nodes().filter { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text }
    }

    /** Taps the first clickable element that shows [text]. */
    fun click(text: String) {
        val nodes = findAll(text).ifEmpty { error("no \"$text\" on screen: ${texts()}") }
        val action = nodes.firstNotNullOfOrNull { node ->
            generateSequence(node) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick) }
        } ?: error("\"$text\" is not clickable")
        action.action!!.invoke()
        idle(300)
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val field = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                (n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                    n.children.any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } })
        } ?: error("no field \"$label\": ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle(100)
    }

    /** Draws the Compose root into a PNG under target/screenshots/. */
    fun screenshot(name: String): File {
        val v = root() as View
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val f = File("target/screenshots/$name.png")
        f.parentFile!!.mkdirs()
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    companion object {
        /** Launches MainActivity as the launcher does and lets the intro pass. */
        fun launch(): AppDriver {
            // The host's part: the merged manifest's startup provider (WorkManager) runs before the app.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quaberio.app.androidx-startup")
            val d = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup())
            d.idle(6_000)
            return d
        }
    }
}

/**
 * What a test of the view model or its screens starts from: WorkManager running work on the
 * calling thread (unless the startup provider set it up already), no session accounts, the
 * built-in panel and default settings.
 */
fun freshAppState(app: Application) {
    runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build()) }
    SettingsRepository.sessionAccounts.value = emptyList()
    SettingsRepository.sessionActiveId.value = null
    RemotePanel.resolver = null
    runBlocking { SettingsRepository(app).update { AppSettings() } }
}

/** A call to a stand-in (GET, or POST of [json]); the reply's body. */
fun stubCall(url: String, json: String? = null): String = OkHttpClient().newCall(
    Request.Builder().url(url).apply { if (json != null) post(json.toRequestBody("application/json".toMediaType())) }.build(),
).execute().use { it.body!!.string() }
