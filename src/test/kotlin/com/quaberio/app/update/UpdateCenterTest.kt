/*
 * Runs the update flow against the stub update server, whose manifest the tests change over HTTPS
 * and reset after each test. launch calls UpdateCenter.onLaunch, which starts the check, then
 * mounts UpdateOverlays. The tests poll UpdateCenter's shared state flow and click the overlay
 * buttons through the semantics tree. The cases cover an offered update taken through download,
 * checksum, install permission and installer intent. They also cover a refused corrupt download, a
 * required update that cannot be dismissed, and patch notes shown once after an upgrade.
 */
package com.quaberio.app.update

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.quaberio.app.ui.update.UpdateOverlays
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** The update flow against the stand-in at updates.example (stubs/updates.py, build 74 offered). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
// The JDK's TLS, which trusts the stand-ins' certificate through javax.net.ssl.trustStore.
@ConscryptMode(ConscryptMode.Mode.OFF)
class UpdateCenterTest {
    /**
     * A plain client used only to change the server's manifest; the app's own requests do not go
     * through it.
     */
    private val http = OkHttpClient()

    /** Changes fields of the stand-in's manifest; `{}` restores its data file. */
    private fun manifest(change: String) {
        // Posts a JSON object of fields to merge into the manifest, and asserts a success status
        // so a failed change cannot leave a test running against stale data.
        val req = Request.Builder().url("https://updates.example/__manifest")
            .post(change.toRequestBody("application/json".toMediaType())).build()
        http.newCall(req).execute().use { assertTrue(it.isSuccessful) }
    }

    /**
     * Runs after every test, so a changed minimum version or digest cannot leak into the next
     * test.
     */
    @After
    fun restore() = manifest("{}")

    /** A fresh launch of an activity showing the update overlays, as MainContent mounts them. */
    private fun launch(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Called before setContent, in the order MainContent uses, so the check is already under
        // way when the overlays first compose.
        UpdateCenter.onLaunch(activity)
        activity.setContent { UpdateOverlays(isTv = false) }
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)

    /**
     * Polls the shared state with a 15 s wall-clock limit. The final idle lets the overlays
     * recompose to the state that ended the wait.
     */
    private fun waitFor(what: String, cond: (UpdateUiState) -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond(UpdateCenter.state.value)) {
            assertTrue("timed out waiting for $what: ${UpdateCenter.state.value}", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    private fun nodes(activity: ComponentActivity): List<SemanticsNode> {
        val content: ViewGroup = activity.findViewById(android.R.id.content)!!
        val root = (content.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    /**
     * A node with several text pieces is joined with ", ", so such a node only matches a label
     * with that exact joined form.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()

    private fun texts(activity: ComponentActivity) = nodes(activity).map { it.text() }.filter { it.isNotEmpty() }

    /** Taps the clickable that holds [label], as a user would. */
    private fun click(activity: ComponentActivity, label: String) {
        // Matches only a clickable whose direct child has this exact text, and first throws when
        // none exists.
        val button = nodes(activity).first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && n.children.any { it.text() == label }
        }
        button.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Lowercase hex, two digits per byte, so it can be compared directly with the manifest's
     * apkSha256.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun newerVersionIsOfferedDownloadedCheckedAndHandedToTheInstaller() {
        val activity = launch()
        waitFor("the check") { !it.checking && it.manifest != null }
        val s = UpdateCenter.state.value
        assertEquals(74, s.manifest!!.latestVersionCode)
        assertTrue(s.updateAvailable && s.dialogOpen && !s.updateRequired)
        assertTrue(texts(activity).toString(), "Update available" in texts(activity))

        click(activity, "Update")
        // The wait also ends on Failed, so a failure shows up at the cast below as a
        // ClassCastException and not as a timeout.
        waitFor("the download") { it.download is DownloadState.Ready || it.download is DownloadState.Failed }
        val file = (UpdateCenter.state.value.download as DownloadState.Ready).file
        // The saved file must hash to the manifest's digest.
        assertEquals(s.manifest!!.apkSha256, sha256(file.readBytes()))

        // Without "install unknown apps" the settings page for it opens first.
        click(activity, "Install")
        assertEquals(DownloadState.NeedsPermission, UpdateCenter.state.value.download)
        val app = shadowOf(activity.application)
        // nextStartedActivity returns the oldest intent that has not been read, so this one is
        // from the first Install click.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        click(activity, "Install")
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared through a FileProvider under its updates path, and the flag below lets
        // the installer read that content URI.
        assertEquals("content://com.quaberio.app.fileprovider/updates/${file.name}", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun corruptDownloadIsRefused() {
        // Replaces the expected digest so the downloaded bytes cannot match it.
        manifest("""{"apkSha256": "${"0".repeat(64)}"}""")
        val activity = launch()
        waitFor("the check") { !it.checking && it.updateAvailable }
        click(activity, "Update")
        waitFor("the download") { it.download is DownloadState.Ready || it.download is DownloadState.Failed }
        val d = UpdateCenter.state.value.download
        assertTrue(d.toString(), d is DownloadState.Failed && "checksum" in d.message)
        // Neither a finished .apk nor a partial .part file may be left in the cache after a
        // checksum failure.
        assertFalse(activity.cacheDir.listFiles()!!.any { it.name.endsWith(".apk") || it.name.endsWith(".part") })
        // The failure offers a retry, never an install.
        assertTrue("Retry" in texts(activity) && "Install" !in texts(activity))
    }

    @Test
    fun requiredUpdateLocksTheApp() {
        // The installed build (73) is below the manifest's minimum.
        manifest("""{"minVersionCode": 74}""")
        val activity = launch()
        // Waits for the changed minimum, so the check has read this test's manifest and not one
        // from before the change.
        waitFor("the check") { !it.checking && it.manifest?.minVersionCode == 74 }
        assertTrue(UpdateCenter.state.value.updateRequired)
        assertTrue("REQUIRED UPDATE" in texts(activity))
        // The download starts on its own; Back and "Not now" don't lift the lock.
        waitFor("the download") { it.download is DownloadState.Ready }
        // Both ways out are tried: the system Back dispatch and the dialog's own close call.
        activity.onBackPressedDispatcher.onBackPressed()
        UpdateCenter.closeDialog()
        idle()
        assertFalse(activity.isFinishing)
        assertTrue(UpdateCenter.state.value.updateRequired)
        assertTrue("REQUIRED UPDATE" in texts(activity))
    }

    @Test
    fun patchNotesOfTheNewBuildShowAfterAnUpdateAndAreDismissed() {
        // The last run was build 72; this build is 73.
        val ctx = Robolectric.buildActivity(ComponentActivity::class.java).get().applicationContext
        // The stored last-run code of 72, below the running build, is what makes the notes show on
        // this launch.
        ctx.getSharedPreferences("clones_update", Context.MODE_PRIVATE).edit().putInt("last_run_code", 72).commit()
        val activity = launch()
        waitFor("the notes") { it.showPatchNotes }
        assertEquals(73, UpdateCenter.state.value.notesFor(UpdateCenter.state.value.notesVersion)!!.versionCode)
        assertTrue(texts(activity).toString(), "•  Parental PIN lockout" in texts(activity))

        // Clicking the version entry expands its notes, which adds the section texts checked next.
        click(activity, "v0.3.8")
        assertTrue(texts(activity).toString(), "Live TV" in texts(activity) && "WHAT'S NEW" in texts(activity))
        // Dismissing clears showPatchNotes and removes the expanded notes from the tree.
        click(activity, "Got it")
        assertFalse(UpdateCenter.state.value.showPatchNotes)
        assertFalse("Live TV" in texts(activity))
    }
}
