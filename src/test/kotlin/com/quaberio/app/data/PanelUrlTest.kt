/*
 * Exercises three panel-address helpers. validatedPanelUrl returns a lower-cased origin ending in
 * a slash, or null for anything else. rebasePanelStream moves a stream URL onto a given panel
 * origin. sanitizePanelError removes host names, addresses and URLs from error text.
 */
package com.quaberio.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PanelUrlTest {

    @Test fun publicOriginIsCanonicalised() {
        // The default https port 443 is dropped and the host is lower-cased, while ports 8080 and
        // 826 are kept and a missing trailing slash is added.
        assertEquals("https://panel.provider.com/", validatedPanelUrl("https://Panel.Provider.com:443/"))
        assertEquals("http://tv-1.provider.net:8080/", validatedPanelUrl("http://tv-1.provider.net:8080"))
        assertEquals("http://203.0.113.7:826/", validatedPanelUrl("http://203.0.113.7:826/"))
    }

    @Test fun everythingButABarePublicOriginIsRefused() {
        // The refused inputs are malformed labels, a 64-character label, reserved or local names,
        // private and loopback addresses, a path, credentials, another scheme, a query, leading
        // whitespace and null. Each input is also the assertion message, so a failure names it.
        listOf(
            "http://-bad.provider.com/", "http://bad-.provider.com/", "http://pro_vider.com/",
            "http://" + "a".repeat(64) + ".com/", "http://panel.example:826/", "http://nas.local/",
            "http://localhost/", "http://10.0.0.2/", "http://192.168.1.4/", "http://127.0.0.1/",
            "https://panel.provider.com/path", "https://u:p@panel.provider.com/", "ftp://panel.provider.com/",
            "https://panel.provider.com/?q=1", " https://panel.provider.com/", null,
        ).forEach { assertNull(it, validatedPanelUrl(it)) }
    }

    @Test fun streamUrlsAreRebasedOnlyOntoAKnownPanel() {
        val url = "http://old.provider.com:826/movie/demo/pw/5001.mkv?x=1"
        assertEquals("https://tv.provider.com/movie/demo/pw/5001.mkv?x=1", rebasePanelStream(url, "https://tv.provider.com/"))
        // An empty panel leaves the URL unchanged, keeping its old host, path and query.
        assertEquals(url, rebasePanelStream(url, ""))
    }

    @Test fun errorsAreRedacted() {
        val panel = "http://tv.provider.com:826/"
        // Both a host name and an IP with port are replaced by "server". In the next case a URL
        // carrying a password query is replaced as a whole.
        assertEquals("HTTP 502 from server at server", sanitizePanelError("HTTP 502 from tv.provider.com at 203.0.113.9:826", panel))
        assertEquals("Bad reply from server: server", sanitizePanelError("Bad reply from panel.example: http://x.y/a?password=1", panel))
        assertEquals("Couldn't reach server", sanitizePanelError("Failed to connect to tv.provider.com", panel))
    }
}
