/*
 * Plays device and SMB files through the Local Media player screen with ExoPlayer, driven by
 * LocalScreenDriver on Robolectric's looper clock. The base class is abstract, and its cases are
 * open methods without @Test. Each subclass at the end marks one case as a test, so every case
 * gets a class of its own. Cases launch the driver and start playback through the model or by
 * clicking. They then use play to move the clock on until the player reaches the state being
 * checked. The last case calls LocalPlayerListener.onPlayerError directly: a network failure while
 * an smb item plays should set retrying, not an error.
 */
package com.quaberio.app.ui.local

import android.app.Application
import android.os.Environment
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.quaberio.app.data.AppSettings
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalKind
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** Local playback through the app's data sources (no decoders here: the player runs on its own clock). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h800dp")
/** Each test below runs in a subclass of its own, so in a JVM of its own (surefire forks per class). */
abstract class LocalPlayerTest {
    /**
     * A new driver, with its own view model, is built for each test instance.
     */
    private val d = LocalScreenDriver()

    @After fun leave() = d.close()

    /** Runs playback on the test clock until [done] holds. */
    private fun LocalScreenDriver.play(done: () -> Boolean) = waitFor(timeoutMs = 60_000, stepMs = 250, done = done)

     open fun aDeviceFileAndAnSmbFileStart() {
        // A silent MP3 (MPEG-1 Layer III frames) in a Music folder on the device.
        val track = File(Environment.getExternalStorageDirectory(), "Media/Music/Tide/01 - One.mp3")
        track.parentFile!!.mkdirs()
        // Writes 12480 bytes: 120 blocks of 104 bytes, each the same four header bytes followed by
        // zeros.
        track.writeBytes(ByteArray(104 * 120) { i -> byteArrayOf(-1, -5, 16, -60).getOrElse(i % 104) { 0 } })
        d.launch()
        // addFolder returns null when the folder is accepted.
        assertNull(d.vm.addFolder(File(Environment.getExternalStorageDirectory(), "Media").path))
        d.waitFor { d.vm.ui.value.lastScanMs > 0 && !d.vm.ui.value.scanning }
        d.click("Music")
        d.click("Tide")
        d.click("01 - One.mp3")
        d.play { d.player()?.playbackState == Player.STATE_READY }
        // The duration comes from the file's frames, read through LocalSchemeDataSource.
        assertTrue(d.player()!!.duration in 2_000..4_000)
        // Stops the device track before the episode from the share is started.
        d.player()!!.stop()

        d.addShare("\\\\localhost\\media")
        val ep = d.vm.ui.value.episodes.first { it.episodeLabel == "S01E01" }
        d.vm.play(ep, listOf(ep))
        // Waits until the episode is the current item and has played past 1 s.
        d.play { d.player()?.let { it.currentMediaItem?.mediaId == ep.uri && it.currentPosition > 1_000 } == true }
        // Track groups exist only once the file's streams have been read through the share.
        assertTrue(d.player()!!.currentTracks.groups.isNotEmpty())
    }

     open fun stoppingPartWaySavesAResumePointAndTheNextOpenAsks() {
        d.launch()
        d.addShare("\\\\localhost\\media")
        val movie = d.vm.ui.value.movies.first { it.title == "Paper Moons" }
        // With no saved resume point, preparePlayback starts playing straight away.
        d.vm.preparePlayback(movie)
        d.play { (d.player()?.currentPosition ?: 0) > 40_000 }
        // Back closes the player part-way, which stores the position.
        d.activity.onBackPressedDispatcher.onBackPressed()
        // Waits until the player is closed and a resume entry exists for the movie.
        d.waitFor { d.vm.ui.value.playing == null && d.vm.ui.value.resume[movie.uri] != null }
        val saved = d.vm.ui.value.resume[movie.uri]!!
        assertTrue(saved.positionMs > 40_000 && saved.inProgress)
        d.vm.preparePlayback(movie)
        // The prompt shows the saved position formatted by fmtTime.
        d.waitForText("Resume from " + fmtTime(saved.positionMs) + "?")
        d.click("Resume")
        d.play { d.player()?.playbackState == Player.STATE_READY }
        assertEquals(movie.uri, d.vm.ui.value.playing?.uri)
    }

     open fun theEndOfAnEpisodeQueuesTheNext() {
        d.launch()
        d.addShare("\\\\localhost\\media")
        // Season one's episodes, sorted by episode number.
        val eps = d.vm.ui.value.episodes.filter { it.season == 1 }.sortedBy { it.episode }
        assertEquals(LocalKind.EPISODE, eps[0].kind)
        // The queue holds only the first episode, so the next one has to come from the model.
        d.vm.play(eps[0], listOf(eps[0]))
        d.play { d.shows("Up next in") }
        assertTrue(d.shows("S01E02"))
        // Reaching the end marks the first episode as watched.
        d.waitFor { d.vm.ui.value.resume[eps[0].uri]?.watched == true }
        d.click("Play now")
        // The next episode counts as loaded once its duration is known.
        d.play { d.player()?.let { it.currentMediaItem?.mediaId == eps[1].uri && it.duration != C.TIME_UNSET } == true }
        assertEquals(eps[1].uri, d.vm.ui.value.playing?.uri)
    }

     open fun aFailureAfterTheQueueMovedOnIsTakenForTheFileNowPlaying() {
        // Opened on a device file; the queue then moved on to a file on a share, whose read fails.
        val opened = LocalItem("file:///sdcard/Media/a.mkv", "device", "a.mkv", LocalKind.MOVIE, "A", "Media")
        // The playing item has since moved on to a file on a share.
        val playingItem = mutableStateOf(opened.copy(uri = "smb://share/Movies/b.mkv", fileName = "b.mkv", title = "B"))
        val retrying = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val app = RuntimeEnvironment.getApplication()
        val player = ExoPlayer.Builder(app).build()
        // The other states start at zero, false, null or empty; only the error path is run, on a
        // player with no media.
        LocalPlayerListener(
            playingItem, player, mutableLongStateOf(0), mutableLongStateOf(0), mutableStateOf(null), mutableStateOf(false),
            mutableLongStateOf(0), mutableStateOf(false), mutableStateOf(emptyList()), d.vm, AppSettings(), retrying,
            mutableIntStateOf(0), mutableStateOf(null), mutableStateOf(false), mutableIntStateOf(0), MainScope(), app, error,
        ).onPlayerError(PlaybackException("read failed", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        // The share's read failure is retried rather than shown.
        assertTrue(retrying.value)
        // No error message is set for the share's failure.
        assertNull(error.value)
        player.release()
    }
}

/**
 * Runs one case in a class, and so a forked JVM, of its own.
 */
class LocalPlayerAFailureAfterTheQueueMovedOnIsTakenForTheFileNowPlayingTest : LocalPlayerTest() {
    @Test override fun aFailureAfterTheQueueMovedOnIsTakenForTheFileNowPlaying() = super.aFailureAfterTheQueueMovedOnIsTakenForTheFileNowPlaying()
}

class LocalPlayerADeviceFileAndAnSmbFileStartTest : LocalPlayerTest() {
    @Test override fun aDeviceFileAndAnSmbFileStart() = super.aDeviceFileAndAnSmbFileStart()
}

class LocalPlayerStoppingPartWaySavesAResumePointAndTheNextOpenAsksTest : LocalPlayerTest() {
    @Test override fun stoppingPartWaySavesAResumePointAndTheNextOpenAsks() = super.stoppingPartWaySavesAResumePointAndTheNextOpenAsks()
}

class LocalPlayerTheEndOfAnEpisodeQueuesTheNextTest : LocalPlayerTest() {
    @Test override fun theEndOfAnEpisodeQueuesTheNext() = super.theEndOfAnEpisodeQueuesTheNext()
}
