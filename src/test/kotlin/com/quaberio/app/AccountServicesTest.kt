/*
 * Exercises account flows end to end: launch() starts MainActivity through AppDriver and clears
 * the sign-in screen, signIn() fills the on-screen form, and each test then checks screen texts or
 * the CatalogViewModel the activity holds. The field `a` is created by launch() and torn down by
 * close(), so launch() must run before any other helper that touches the screen. syncDoc() and
 * syncRequests() call the sync server directly over HTTP, deriving the same account and data keys
 * through SyncMerge, to seed documents, read them back and count requests. Each concrete subclass
 * at the end runs exactly one of the open methods as its only @Test.
 */
package com.quaberio.app

import androidx.lifecycle.ViewModelProvider
import com.quaberio.app.data.CloudSync
import com.quaberio.app.data.RemoteTmdb
import com.quaberio.app.data.SYNC_PANEL_IDENTITY
import com.quaberio.app.data.SyncMerge
import com.quaberio.app.local.Tmdb
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Accounts, names, cloud sync and the TMDB key as MainActivity starts them, against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
// A tall phone, so the settings grid shows every tile.
@Config(qualifiers = "w411dp-h1400dp")
/** Each test below runs in a subclass of its own, so in a JVM of its own (surefire forks per class). */
abstract class AccountServicesTest {
    /**
     * Set only by launch(); close() checks isInitialized so a test that fails before launching
     * skips teardown.
     */
    private lateinit var a: AppDriver
    /**
     * Looked up through the activity's ViewModelProvider on every read, so it yields the instance
     * the activity itself holds; reading it before launch() fails on the uninitialized driver.
     */
    private val vm get() = ViewModelProvider(a.activity)[CatalogViewModel::class.java]

    @After
    fun close() {
        if (::a.isInitialized) a.controller.pause().stop().destroy()
    }

    /**
     * Waits (15 s by default) for the sign-in form, then dismisses a "Not now" prompt if one is
     * showing so later clicks reach the form.
     */
    private fun launch() {
        a = AppDriver.launch()
        assertTrue(a.waitUntil { a.has("Username") })
        if (a.has("Not now")) a.click("Not now")
    }

    /**
     * By default success means the home screen, with both "Live TV" and "channels" visible;
     * callers that land elsewhere pass their own check, such as "Signed in as Owner". The
     * assertion message lists every text on screen.
     */
    private fun signIn(user: String, password: String, shown: () -> Boolean = { a.has("Live TV") && a.has("channels") }) {
        a.type("Username", user)
        a.type("Password", password)
        a.click("Sign in")
        assertTrue(a.texts().toString(), a.waitUntil(30_000, shown))
    }

    /**
     * The account key comes from the username and SYNC_PANEL_IDENTITY, the data key from that
     * account key and the password; a non-null push is added to the same body, so one call can
     * both write and read the document.
     */
    private fun syncDoc(user: String, password: String, push: JSONObject? = null): JSONObject {
        val u = SyncMerge.accountKey(user, SYNC_PANEL_IDENTITY)
        val body = JSONObject().put("u", u).put("d", SyncMerge.dataKey(u, password))
        return JSONObject(stubCall("https://sync.example/v1/sync", body.apply { if (push != null) put("push", push) }.toString()))
    }

    /**
     * The request log answers with a JSON array, so its length is the number of requests seen for
     * that path since the last clear.
     */
    private fun syncRequests(path: String) = JSONArray(stubCall("https://sync.example/__requests?host=sync.example&path=$path")).length()

    /**
     * Signing in as x7k2demo must show the label "demo" rather than the username, so the label
     * comes from a lookup.
     */
    open fun aLabelIsLookedUpAndShown() {
        launch()
        signIn("x7k2demo", "demo1234")
        a.click("Settings")
        a.click("Accounts")
        assertTrue(a.texts().toString(), a.waitUntil { a.has("Signed in as demo") })
    }

    /**
     * Back from "Add account" must return to the Accounts screen without finishing the activity;
     * each sign-out then falls back to the remaining account, and the last one leaves the sign-in
     * form with no saved accounts.
     */
    open fun backOnAddAccountReturnsAndEachSignOutEndsOnTheNextAccount() {
        launch()
        signIn("x7k2demo", "demo1234")
        a.click("Settings")
        a.click("Accounts")
        a.click("Add account")
        assertTrue(a.waitUntil { a.has("Username") })
        // Goes through the dispatcher, the same route as the system back key.
        a.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.texts().toString(), a.waitUntil { a.has("Signed in as demo") })
        assertFalse(a.activity.isFinishing)

        a.click("Add account")
        signIn("Owner", "ownerpass") { a.has("Signed in as Owner") }
        a.click("Sign out")
        assertTrue(a.texts().toString(), a.waitUntil { a.has("Signed in as demo") })
        a.click("Sign out")
        assertTrue(a.texts().toString(), a.waitUntil { a.has("Username") && vm.uiState.value.settings.accounts.isEmpty() })
    }

    /**
     * Only the demo account's key is allow-listed, so the Owner session must not sync while the
     * later demo session both pulls and pushes favourites.
     */
    open fun theAllowListDecidesWhoSyncsAndAFavouriteSyncsBothWays() {
        // Another device already holds a favourite for the demo account, which a test put on the allow list.
        val now = System.currentTimeMillis()
        stubCall("https://sync.example/__allow", JSONObject().put("u", SyncMerge.accountKey("x7k2demo", SYNC_PANEL_IDENTITY)).toString())
        syncDoc("x7k2demo", "demo1234", JSONObject().put("fav", JSONObject()
            .put("live-202", JSONObject().put("on", true).put("at", now))
            .put("live-101", JSONObject().put("on", false).put("at", now))))
        // Clears the log after the seeding calls, so the counts below see only requests made by
        // the app.
        stubCall("https://sync.example/__requests?clear=1")
        launch()
        signIn("Owner", "ownerpass")
        vm.setSyncFavorites(true)
        vm.toggleFavorite("live-101")
        // The owner account is not on the allow list: it is asked about, then nothing is sent.
        assertTrue(a.waitUntil { syncRequests("/v1/allowed") > 0 })
        // Gives any send that might follow the refusal time to reach the log, in both looper and
        // real time, before zero requests is asserted.
        a.idle(4_000)
        Thread.sleep(4_000)
        assertFalse(CloudSync.allowed.value)
        assertTrue(syncRequests("/v1/sync") == 0)

        vm.requestAddAccount()
        assertTrue(a.waitUntil { a.has("Username") })
        // The username "demo" resolves to the x7k2demo account, which is the document seeded
        // above.
        signIn("demo", "demo1234")
        val acc = vm.uiState.value.settings.activeAccountId
        // Favourites are stored as "accountId|channelId", so the pulled live-202 shows up under
        // the new active account.
        assertTrue(a.waitUntil(30_000) { "$acc|live-202" in vm.uiState.value.settings.favorites })
        // Remotely live-101 is off, so this toggle turns it on, and the wait passes only once the
        // server document shows on=true.
        vm.toggleFavorite("live-101")
        assertTrue(a.waitUntil(30_000) {
            syncDoc("x7k2demo", "demo1234").getJSONObject("fav").optJSONObject("live-101")?.optBoolean("on") == true
        })
    }

    open fun theOwnersTmdbKeyIsRefusedAndRevoked() {
        // Tmdb gets its preferences from this factory; here it is a plain preferences file named
        // tmdb_test.
        Tmdb.secureFactoryForTest = { it.getSharedPreferences("tmdb_test", 0) }
        Tmdb.init(RuntimeEnvironment.getApplication())
        // "owner01" is the username the "Owner" sign-in resolves to, so this scope matches the one
        // the app selects after signing in.
        val u = SyncMerge.accountKey("owner01", SYNC_PANEL_IDENTITY)
        val scope = RemoteTmdb.cacheScope(u, SyncMerge.dataKey(u, "ownerpass"))
        Tmdb.selectAccount(scope)
        assertTrue(Tmdb.installRemoteKey(scope, "0123456789abcdef0123456789abcdef"))
        assertTrue(Tmdb.isActive())
        // Deselected before launch, so only the app's own sign-in selects the scope again.
        Tmdb.selectAccount(null)
        launch()
        signIn("Owner", "ownerpass")
        // The key worker answers 403 for the owner: the key installed for that account is dropped.
        assertTrue(a.waitUntil(20_000) { Tmdb.currentScope() == scope && !Tmdb.hasKey() && !Tmdb.isActive() })
    }
}

class AccountServicesALabelIsLookedUpAndShownTest : AccountServicesTest() {
    @Test override fun aLabelIsLookedUpAndShown() = super.aLabelIsLookedUpAndShown()
}

class AccountServicesBackOnAddAccountReturnsAndEachSignOutEndsOnTheNextAccountTest : AccountServicesTest() {
    @Test override fun backOnAddAccountReturnsAndEachSignOutEndsOnTheNextAccount() = super.backOnAddAccountReturnsAndEachSignOutEndsOnTheNextAccount()
}

class AccountServicesTheAllowListDecidesWhoSyncsAndAFavouriteSyncsBothWaysTest : AccountServicesTest() {
    @Test override fun theAllowListDecidesWhoSyncsAndAFavouriteSyncsBothWays() = super.theAllowListDecidesWhoSyncsAndAFavouriteSyncsBothWays()
}

class AccountServicesTheOwnersTmdbKeyIsRefusedAndRevokedTest : AccountServicesTest() {
    @Test override fun theOwnersTmdbKeyIsRefusedAndRevoked() = super.theOwnersTmdbKeyIsRefusedAndRevoked()
}
