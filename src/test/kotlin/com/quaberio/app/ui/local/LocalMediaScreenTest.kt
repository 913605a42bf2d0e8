/*
 * Drives the LOCAL tab's Compose UI through LocalScreenDriver against Samba shares: adding a share
 * through the dialog, browsing a show down to one season's episodes with TMDB info, and changing
 * the movie sort. Each test launches the driver, clicks elements by their visible text and waits
 * for text, and leave closes the driver after every test.
 */
package com.quaberio.app.ui.local

import android.app.Application
import com.quaberio.app.local.Tmdb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The LOCAL tab against the Samba shares of stubs/samba.sh and the TMDB stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp")
class LocalMediaScreenTest {
    /**
     * A new driver, with its own view model, is built for each test instance.
     */
    private val d = LocalScreenDriver()

    @After fun leave() = d.close()

    @Test fun addingAShareListsItsTitles() {
        d.launch()
        d.click("Add a source")
        d.click("Network share (SMB)")
        // Fills the fields in screen order: address, user, domain, password.
        d.type("\\\\localhost\\library", "mediauser", "HOMENET", "wrong")
        d.click("Add share")
        d.waitForText("Wrong username or password.")
        // A refused add leaves no source behind.
        assertTrue(d.vm.ui.value.sources.isEmpty())
        // Typing again replaces the text in all four fields.
        d.type("\\\\localhost\\library", "mediauser", "HOMENET", "media123")
        d.click("Add share")
        d.waitFor { d.vm.ui.value.lastScanMs > 0 && !d.vm.ui.value.scanning }
        // The source row shows the address with the user in parentheses.
        d.waitForText("\\\\localhost\\library  (mediauser)")
        d.click("Movies")
        d.waitForText("Night Harbor")
        assertTrue(d.shows("The Last Orchard"))
    }

    @Test fun aShowOpensToItsInfoSeasonsAndEpisodes() {
        // Tmdb is global, so it is reset before this test and again after it.
        Tmdb.resetForTest()
        Tmdb.secureFactoryForTest = { it.getSharedPreferences("tmdb_test", 0) }
        Tmdb.init(RuntimeEnvironment.getApplication())
        assertTrue(Tmdb.setKey("0123456789abcdef0123456789abcdef"))
        Tmdb.setEnabled(true)
        d.launch()
        d.addShare("\\\\localhost\\media")
        d.click("TV Shows")
        d.click("Signal Hill")
        // Title info, with the overview from TMDB.
        d.waitForText("Detectives in a coastal town work the night shift.")
        d.click("Episodes")
        d.waitForText("Season 2")
        // The overview is gone once the Episodes view is open.
        assertFalse(d.shows("Detectives in a coastal town"))
        d.click("Season 2")
        d.waitForText("S02E02")
        assertTrue(d.shows("S02E01"))
        // Only the chosen season's episodes are listed.
        assertFalse(d.shows("S01E01"))
        Tmdb.resetForTest()
    }

    @Test fun sortChangesTheOrder() {
        d.launch()
        d.addShare("\\\\localhost\\media")
        d.click("Movies")
        val titles = listOf("Night Harbor", "Paper Moons", "The Last Orchard")
        d.waitForText("Paper Moons")
        // Titles start in A to Z order; distinct drops any title shown more than once.
        assertEquals(titles, d.texts().filter { it in titles }.distinct())
        d.click("Sort: A to Z")
        d.click("Year (oldest)")
        d.waitForText("Sort: Year (oldest)")
        // Sorting by year, oldest first, reorders the three titles.
        assertEquals(listOf("The Last Orchard", "Night Harbor", "Paper Moons"), d.texts().filter { it in titles }.distinct())
    }
}
