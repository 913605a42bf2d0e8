package com.quaberio.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity as the launcher does, lets the intro pass, prints the texts on
 * screen and saves target/screenshots/start.png. `mvn test -Dtest=StartApp` runs it alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val app = AppDriver.launch()
        app.waitUntil { app.texts().isNotEmpty() }
        val texts = app.texts()
        println("on screen: $texts")
        println("screenshot: ${app.screenshot("start").absolutePath}")
        assertTrue(texts.toString(), texts.isNotEmpty())
    }
}
