/*
 * Drives the phone and TV settings screens through their tiles, pickers, toggles and PIN pad, and
 * checks each effect on the view model, stored settings and system calls. A test makes a
 * CatalogViewModel with newVm, and with show mounts PhoneSettings or TvSettings in a bare
 * activity. It then clicks semantics nodes by tag or text. No frame is ever drawn, so idle runs
 * measure and layout by hand after each looper step. That lets lazy items appear before find and
 * click look for them. A second newVm in a test reads the settings stored by the first, which
 * stands for an app restart.
 */
package com.quaberio.app.ui.settings

import android.app.Application
import android.content.Intent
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
import com.quaberio.app.AppTab
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.MainActivity
import com.quaberio.app.data.ContentKind
import com.quaberio.app.data.ParentalPin
import com.quaberio.app.data.StartScreen
import com.quaberio.app.ui.phone.PhoneSettings
import com.quaberio.app.ui.tv.TvSettings
import com.quaberio.app.work.BootReceiver
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import com.quaberio.app.freshAppState
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings on phone and TV, driven through their tiles and controls against the stand-ins. */
// A large screen, so the whole tile grid is composed.
@Config(qualifiers = "w1280dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
/** Each test below runs in a subclass of its own, so in a JVM of its own (surefire forks per class). */
abstract class SettingsScreenTest {
    /**
     * Set per test in setUp after freshAppState has cleared the stored state.
     */
    private lateinit var app: Application
    /**
     * Assigned by show; idle checks whether it is initialized before laying out, so idle also
     * works before any screen exists.
     */
    private lateinit var screen: ComponentActivity

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        freshAppState(app)
    }

    /**
     * Each call is a fresh view model over the same stored settings, so a second call reads what
     * the first one persisted.
     */
    private fun newVm() = CatalogViewModel(app).also { vm -> await(vm, "hydrated") { it.hydrated } }

    /**
     * Waits for an account carrying this password, so a second sign-in does not return early on
     * the first account.
     */
    private fun signedIn(vm: CatalogViewModel, user: String, pass: String) {
        vm.signIn(user, pass)
        await(vm, "signed in as $user") { s -> !s.busy && s.settings.accounts.any { it.password == pass } && s.channels.isNotEmpty() }
    }

    // Nothing draws here, so layout (and with it the lazy lists' items) is run by hand.
    private fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        if (!::screen.isInitialized) return
        val v = root().view
        v.requestLayout()
        v.measure(View.MeasureSpec.makeMeasureSpec(v.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(v.height, View.MeasureSpec.EXACTLY))
        v.layout(v.left, v.top, v.right, v.bottom)
    }

    /**
     * Reaches the compose root through setContent's layout: the content frame's first child is the
     * ComposeView, and its first child is the view that implements ViewRootForTest.
     */
    private fun root(): ViewRootForTest =
        (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest

    /**
     * Polls with a 25 s wall-clock limit. Each pass also lays out, and the failure quotes the
     * status message.
     */
    private fun await(vm: CatalogViewModel, what: String, cond: (CatalogUiState) -> Boolean): CatalogUiState {
        val end = System.currentTimeMillis() + 25_000
        while (true) {
            idle()
            val st = vm.uiState.value
            if (cond(st)) return st
            if (System.currentTimeMillis() > end) fail("timed out: $what (status '${st.statusMessage}')")
            Thread.sleep(20)
        }
    }

    private fun show(vm: CatalogViewModel, tv: Boolean) {
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        screen.setContent {
            val st by vm.uiState.collectAsState()
            if (tv) TvSettings(st, vm) else PhoneSettings(st, vm)
        }
        idle()
    }

    private fun nodes(): List<SemanticsNode> {
        val root = root().semanticsOwner.unmergedRootSemanticsNode
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root)
        return out
    }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the node tagged or labelled [key] (or the clickable around it); [nth] picks among equals. */
    private fun click(key: String, nth: Int = 0) {
        fun find() = nodes().filter { n ->
            n.config.getOrNull(SemanticsProperties.TestTag) == key ||
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == key }
        }
        var hits = find()
        repeat(20) { if (hits.size <= nth) { idle(100); hits = find() } }
        if (hits.size <= nth) fail("no '$key' on screen: ${texts()}")
        var n: SemanticsNode? = hits[nth]
        // Climbs to the nearest clickable ancestor, since a tag or text often sits on a child of
        // the clickable row.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Each digit is a separate click on the keypad key tagged pinKey:<digit>, so "1234" is four
     * clicks.
     */
    private fun pin(digits: String) = digits.forEach { click("pinKey:$it") }

    /** Whether the status line ("Loaded … items" after a sign-in) has room on screen. */
    private fun statusShown() = nodes().first { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("Loaded ") }
    }.boundsInRoot.height > 0f

    
    /**
     * A new view model's default clock is 12-hour, checked through its AM/PM suffix. After
     * choosing 24-hour, the whole text must be two digits, a colon and two digits.
     */
    open fun timeFormatChangesTheClock() {
        val vm = newVm()
        show(vm, tv = false)
        assertTrue(clock(), clock().endsWith("M"))
        click("settings-tile-Time Format")
        click("choice:24-hour")
        await(vm, "24h stored") { it.settings.use24h }
        // One more idle after the state change, so the clock text has recomposed and been laid
        // out.
        idle()
        assertTrue(clock(), Regex("\\d{2}:\\d{2}").matches(clock()))
    }

    private fun clock() = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "settingsClock" }
        .config[SemanticsProperties.Text].first().text

    
    /**
     * The first view model opens on HOME. The choice is stored, and a second view model over the
     * same storage must start on LIVE.
     */
    open fun startScreenOpensOnTheNextStart() {
        val vm = newVm()
        assertEquals(AppTab.HOME, vm.uiState.value.tab)
        show(vm, tv = true)
        click("settings-tile-General Settings")
        assertTrue(texts().contains("SETTINGS  ›  General Settings"))
        click("choice:Live TV")
        await(vm, "start screen stored") { it.settings.startScreen == StartScreen.LIVE }
        assertEquals(AppTab.LIVE, newVm().uiState.value.tab)
    }

    
    /**
     * Once the toggle is stored, the boot broadcast must start MainActivity; nextStartedActivity
     * takes the oldest intent that has not been read.
     */
    open fun startOnBootLetsTheReceiverOpenTheApp() {
        val vm = newVm()
        show(vm, tv = false)
        click("settings-tile-Automation")
        click("toggle:Open the app when the device starts")
        await(vm, "autostart stored") { it.settings.autoStartOnBoot }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    
    /**
     * Creates a PIN by entering and confirming it. It then hides and unhides News, reveals hidden
     * categories for the session, and changes the PIN. A second view model stands for a new start,
     * where five wrong PINs lock the pad until the lockout lapses.
     */
    open fun parentalPinLockoutAndHiddenCategories() {
        val vm = newVm()
        signedIn(vm, "demo", "demo1234")
        show(vm, tv = false)
        click("settings-tile-Parental Control")
        assertTrue(texts().contains("Create a Parental Control PIN"))
        pin("1234")
        assertTrue(texts().contains("Confirm your PIN"))
        pin("1234")
        await(vm, "PIN stored") { it.settings.hasPin }
        fun newsListed(s: CatalogUiState) = s.visibleLive.any { it.category == "News" }
        // Hide News: it leaves the live list; revealing shows it for the session.
        click("parentalRow:News")
        await(vm, "News hidden") { !newsListed(it) && it.isCategoryHiddenNow(ContentKind.LIVE, "News") }
        // Reveal is a toggle: the first click shows hidden categories, and the second click before
        // the row click turns it off again.
        click("parentalReveal")
        await(vm, "News revealed") { newsListed(it) }
        click("parentalReveal")
        click("parentalRow:News")
        await(vm, "News shown") { !it.revealHidden && newsListed(it) }
        // Change the PIN.
        click("parentalTab:UPDATE PIN")
        // The update flow takes the old PIN, the new PIN and its confirmation, then OK.
        pin("1234"); pin("5678"); pin("5678"); click("pinKey:OK")
        assertTrue(texts().toString(), texts().contains("PIN updated"))
        // The stored hash must now accept the new PIN, which proves the change reached settings
        // and not only the screen text.
        assertTrue(ParentalPin.check("5678", vm.uiState.value.settings.parentalPinHash) is ParentalPin.Check.Ok)

        // A new start asks for the PIN: five wrong ones lock it, even the right one then fails.
        val vm2 = newVm()
        show(vm2, tv = true)
        click("settings-tile-Parental Control")
        assertTrue(texts().contains("Enter your Parental Control PIN"))
        repeat(5) { pin("0000") }
        assertTrue(texts().toString(), texts().any { it.startsWith("Too many wrong PINs") })
        // The right PIN is refused during lockout, so the category list does not open.
        pin("5678")
        assertFalse(texts().contains("LIVE CATEGORIES"))
        // Advances the looper's virtual clock 31 s, which the test expects to be longer than the
        // lockout.
        idle(31_000)
        pin("5678")
        assertTrue(texts().toString(), texts().contains("LIVE CATEGORIES"))
    }

    
    /**
     * The second sign-in adds a second account and makes it active. The test then switches back to
     * the first account and removes the second one.
     */
    open fun accountsSwitchAndRemove() {
        val vm = newVm()
        signedIn(vm, "demo", "demo1234")
        signedIn(vm, "Owner", "ownerpass")
        // Destructuring needs at least two accounts and takes them in stored order, the first
        // sign-in first.
        val (first, second) = vm.uiState.value.settings.accounts
        assertEquals(second.id, vm.uiState.value.settings.activeAccountId)
        show(vm, tv = false)
        click("settings-tile-Accounts")
        assertTrue(statusShown())
        // The account rows show the user name, so the text "demo" selects the first account's row.
        click("demo")
        await(vm, "switched") { it.settings.activeAccountId == first.id }
        // nth = 1 is the second Remove in tree order, the second account's row, which is no longer
        // active after the switch.
        click("Remove", nth = 1)
        await(vm, "removed") { it.settings.accounts.map { a -> a.id } == listOf(first.id) }
        assertFalse(texts().contains("Owner"))
    }

    
    open fun cacheClearedOnTv() {
        val vm = newVm()
        signedIn(vm, "demo", "demo1234")
        // A file placed in the app's cache directory before the screen opens, to prove that
        // clearing reaches nested folders.
        val cached = File(app.cacheDir, "img/poster.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        show(vm, tv = true)
        click("settings-tile-Cache")
        click("Clear cached data now")
        val end = System.currentTimeMillis() + 10_000
        // The file is deleted off the main thread, so the loop polls for up to 10 s of real time.
        while (cached.exists() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        assertFalse(cached.exists())
        assertTrue(statusShown())
    }

    
    open fun speedTestShowsItsResult() {
        val vm = newVm()
        show(vm, tv = false)
        click("settings-tile-Speed Test")
        click("action:Run speed test")
        // Waits until running is false and a result exists, so the text checked below belongs to a
        // finished run.
        await(vm, "speed measured") { !it.speedTest.running && it.speedTest.mbps != null }
        idle()
        assertTrue(texts().toString(), texts().any { it.startsWith("Download: ") && it.endsWith(" Mbps") })
    }
}

class SettingsScreenTimeFormatChangesTheClockTest : SettingsScreenTest() {
    @Test override fun timeFormatChangesTheClock() = super.timeFormatChangesTheClock()
}

class SettingsScreenStartScreenOpensOnTheNextStartTest : SettingsScreenTest() {
    @Test override fun startScreenOpensOnTheNextStart() = super.startScreenOpensOnTheNextStart()
}

class SettingsScreenStartOnBootLetsTheReceiverOpenTheAppTest : SettingsScreenTest() {
    @Test override fun startOnBootLetsTheReceiverOpenTheApp() = super.startOnBootLetsTheReceiverOpenTheApp()
}

class SettingsScreenParentalPinLockoutAndHiddenCategoriesTest : SettingsScreenTest() {
    @Test override fun parentalPinLockoutAndHiddenCategories() = super.parentalPinLockoutAndHiddenCategories()
}

class SettingsScreenAccountsSwitchAndRemoveTest : SettingsScreenTest() {
    @Test override fun accountsSwitchAndRemove() = super.accountsSwitchAndRemove()
}

class SettingsScreenCacheClearedOnTvTest : SettingsScreenTest() {
    @Test override fun cacheClearedOnTv() = super.cacheClearedOnTv()
}

class SettingsScreenSpeedTestShowsItsResultTest : SettingsScreenTest() {
    @Test override fun speedTestShowsItsResult() = super.speedTestShowsItsResult()
}
