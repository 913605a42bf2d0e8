package com.quaberio.app

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Sign-in, home and search through MainActivity as the app joins them, against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
/** Each test below runs in a subclass of its own, so in a JVM of its own (surefire forks per class). */
abstract class MainFlowTest {
    private var app: AppDriver? = null

    @After
    fun close() {
        app?.controller?.pause()?.stop()?.destroy()
    }

    private fun signIn(password: String): AppDriver {
        val a = AppDriver.launch().also { app = it }
        assertTrue(a.waitUntil { a.has("Username") })
        // The update offer from the manifest stand-in is dismissed first, as a user would.
        if (a.has("Not now")) a.click("Not now")
        a.type("Username", "x7k2demo")
        a.type("Password", password)
        a.click("Sign in")
        return a
    }

    
    open fun wrongPasswordIsRefusedRightOneReachesHomeAndATileOpensItsTab() {
        val a = signIn("wrong")
        assertTrue(a.texts().toString(), a.waitUntil { a.has("Sign in") && a.texts().any { it.contains("password", true) || it.contains("login", true) || it.contains("Invalid", true) } })
        a.type("Password", "demo1234")
        a.click("Sign in")
        assertTrue(a.texts().toString(), a.waitUntil(30_000) { a.has("Live TV") && a.has("channels") })
        a.click("Search")
        assertTrue(a.texts().toString(), a.waitUntil { a.has("Master Search") })
    }

    
    open fun searchFindsAChannelAndAMovieByPartOfTheirNames() {
        val a = signIn("demo1234")
        assertTrue(a.texts().toString(), a.waitUntil(30_000) { a.has("Live TV") })
        a.click("Search")
        a.waitUntil { a.has("Master Search") }
        a.type("Type with remote dictation / keyboard…", "harbor")
        assertTrue(a.texts().toString(), a.waitUntil { a.has("Harbor News 24") && a.has("Night Harbor") })
    }
}

class MainFlowWrongPasswordIsRefusedRightOneReachesHomeAndATileOpensItsTabTest : MainFlowTest() {
    @Test override fun wrongPasswordIsRefusedRightOneReachesHomeAndATileOpensItsTab() = super.wrongPasswordIsRefusedRightOneReachesHomeAndATileOpensItsTab()
}

class MainFlowSearchFindsAChannelAndAMovieByPartOfTheirNamesTest : MainFlowTest() {
    @Test override fun searchFindsAChannelAndAMovieByPartOfTheirNames() = super.searchFindsAChannelAndAMovieByPartOfTheirNames()
}
