package com.quaberio.app.data

import com.quaberio.app.stubCall
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** RemotePanel against the config worker stand-in, which checks ConfigAuth's signature. */
@RunWith(RobolectricTestRunner::class)
class RemotePanelTest {
    @After fun restore() { stubCall("https://config.example/__panel", "{}") }

    @Test fun onlyAValidatedPanelIsAdopted() {
        val app = RuntimeEnvironment.getApplication()
        val saved = File(app.noBackupFilesDir, "panel-v1")
        // The stand-in answers a reserved .example origin: refused, the built-in panel stays.
        stubCall("https://config.example/__panel", "{}")
        assertEquals(DEFAULT_XTREAM_SERVER, runBlocking { RemotePanel.refresh(app) })
        assertFalse(saved.exists())
        // A public origin is adopted and kept for the next start.
        stubCall("https://config.example/__panel", """{"panel":"https://Tv.Quaberio.net:8443"}""")
        RemotePanel.resolver = null
        assertEquals("https://tv.quaberio.net:8443/", runBlocking { RemotePanel.refresh(app) })
        assertEquals("https://tv.quaberio.net:8443/", saved.readText())
    }
}
