/*
 * Runs M3uParser and Xmltv under Robolectric, which supplies the application cache directory that
 * holds the guide file. The first test checks names, categories and URLs taken from M3U text. The
 * second writes an XMLTV file with times relative to now and checks which programmes reach which
 * channels.
 */
package com.quaberio.app.data

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaylistParsingTest {

    @Test fun m3uNamesGroupsAndUrls() {
        val list = M3uParser.parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="a.us" group-title="News",Alpha News
            http://h/1.ts
            #EXTVLCOPT:http-user-agent=x
            http://h/2.ts
            #EXTINF:-1,
            http://h/3.ts
            """.trimIndent()
        )
        // Entries without an #EXTINF title are named by their 1-based position, and those without
        // group-title fall into Imported. The #EXTVLCOPT line does not replace the URL that
        // follows it.
        assertEquals(listOf("Alpha News", "Channel 2", "Channel 3"), list.map { it.name })
        assertEquals(listOf("News", "Imported", "Imported"), list.map { it.category })
        assertEquals("http://h/2.ts", list[1].url)
    }

    @Test fun xmltvProgrammesMatchedToLiveChannelsInTheWindow() {
        // XMLTV times use yyyyMMddHHmmss plus a numeric zone, so t(h) gives now plus h hours in
        // that form.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        fun t(offsetH: Long) = fmt.format(Date(System.currentTimeMillis() + offsetH * 3_600_000L))
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "g.xml")
        file.writeText(
            """<?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <programme channel="abc.us" start="${t(0)}" stop="${t(1)}"><title> Evening News </title><desc>Top stories</desc></programme>
              <programme channel="abc.us" start="${t(-6)}" stop="${t(-5)}"><title>Too old</title></programme>
              <programme channel="abc.us" start="${t(2)}" stop="${t(2)}"><title>Empty</title></programme>
              <programme channel="other.us" start="${t(0)}" stop="${t(1)}"><title>Unmapped</title></programme>
              <programme channel="abc.us" start="${t(1)}" stop="${t(2)}"><title></title></programme>
            </tv>"""
        )
        val channels = listOf(
            Channel("live-1", "ABC", "Locals", ContentKind.LIVE, xmltvId = "abc.us"),
            Channel("live-2", "ABC HD", "Locals", ContentKind.LIVE, xmltvId = "abc.us"),
            Channel("movie-1", "ABC film", "Movies", ContentKind.MOVIE, xmltvId = "abc.us"),
        )
        // The id map links abc.us to both live channels, and the expected output shows no
        // programme for the movie that shares the id.
        val out = Xmltv.parse(file, Xmltv.idMap(channels))
        // The current show's padded title is trimmed and copied to both channels. The show that
        // ended five hours ago is dropped, as are the zero-length show and the unmapped id. The
        // blank title becomes Program.
        assertEquals(
            listOf("live-1" to "Evening News", "live-2" to "Evening News", "live-1" to "Program", "live-2" to "Program"),
            out.map { it.channelId to it.title },
        )
        assertEquals("Top stories", out[0].description)
    }
}
