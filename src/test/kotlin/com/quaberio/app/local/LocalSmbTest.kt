package com.quaberio.app.local

import android.app.Application
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SMB sources against the Samba started by stubs/samba.sh (guest share `media`, user share `library`). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalSmbTest {

    /**
     * Adds a share and blocks until its callback fires, returning the callback's message: null
     * means the share was accepted, otherwise the text names the refusal. A domain is sent only
     * with a user name, so guest adds pass an empty domain. The message is wrapped in a Result so
     * that an accepted add (null message) can be told apart from no callback yet (null result).
     */
    private fun add(vm: LocalMediaViewModel, location: String, user: String = "", password: String = ""): String? {
        var result: Result<String?>? = null
        vm.addSmbShare(location, user, if (user.isEmpty()) "" else "HOMENET", password) { result = Result.success(it) }
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    @Test fun guestShareScansAndItsFilesOpen() {
        val vm = newModel()
        // A guest share: no user and no password.
        assertEquals(null, add(vm, "\\\\localhost\\media"))
        // The add's callback can arrive before the scan ends, so the lists are read only once
        // lastScanMs has been set.
        waitFor { vm.ui.value.lastScanMs > 0 }
        val ui = vm.ui.value
        assertEquals(listOf("Night Harbor", "Paper Moons", "The Last Orchard"), ui.movies.map { it.title })
        // Pairs each show's name with its episode count: one show with five episodes.
        assertEquals(listOf("Signal Hill" to 5), ui.shows.map { it.first to it.second.size })
        assertEquals(listOf("Tide Lines"), ui.albums.map { it.first })
        assertEquals(3, ui.photoItems.size)
        // smb://<sourceId>/path opens through Smb.sourceLookup: read the middle of the big file.
        val big = ui.movies.first { it.title == "Paper Moons" }
        // The URI's host is the source id, not the server name, and the path is relative to the
        // share root.
        assertTrue(big.uri.startsWith("smb://${ui.sources[0].id}/Movies/"))
        val ds = SmbDataSource(app())
        // Opening at the midpoint makes open return the bytes left from there; a size of 1001
        // gives position 500 and a length of 501.
        val len = ds.open(DataSpec.Builder().setUri(Uri.parse(big.uri)).setPosition(big.size / 2).build())
        assertEquals(big.size - big.size / 2, len)
        val buf = ByteArray(4096)
        // A positive count shows the read landed inside the file; a full buffer is not required.
        assertTrue(ds.read(buf, 0, buf.size) > 0)
        ds.close()
        // An open that fails reports no transfer, so its close reports no end either.
        val events = mutableListOf<String>()
        val failed = SmbDataSource(app())
        // The listener records only start and end events, so the assertion below can check that
        // neither was reported.
        failed.addTransferListener(object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) { events += "start" }
            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytes: Int) {}
            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) { events += "end" }
        })
        // The host `gone` matches no added source id, so open must throw an IOException.
        assertThrows(IOException::class.java) { failed.open(DataSpec(Uri.parse("smb://gone/Movies/x.mkv"))) }
        failed.close()
        assertEquals(emptyList<String>(), events)
        // A photo on the share is copied into the art cache.
        assertNotNull(vm.repo.thumbnail(ui.photoItems[0]))
    }

    @Test fun aFailedReadReconnectsAndReadsTheSameBytes() {
        val vm = newModel()
        assertEquals(null, add(vm, "\\\\localhost\\media"))
        waitFor { vm.ui.value.lastScanMs > 0 }
        // Position 5000 inside the big movie; the same spec is read twice so the two reads' bytes
        // can be compared.
        val spec = DataSpec.Builder().setUri(Uri.parse(vm.ui.value.movies.first { it.title == "Paper Moons" }.uri)).setPosition(5_000).build()
        val clean = ByteArray(4096)
        // The reference read uses a separate source with the default reader.
        SmbDataSource(app()).run { open(spec); assertEquals(clean.size, read(clean, 0, clean.size)); close() }
        // The first read over the pooled session fails as a dropped connection would.
        val ds = SmbDataSource(app())
        val readFrom = mutableListOf<com.hierynomus.smbj.share.File>()
        // Keeps the default reader so the replacement can hand calls to it after the first
        // failure.
        val read = ds.reader
        // A no-op sleeper removes the wait between attempts, so the retry runs at once.
        ds.sleeper = {}
        // Records every file handle passed in; the first call throws SocketException and each
        // later call reads normally.
        ds.reader = { f, b, pos, off, len ->
            readFrom += f
            if (readFrom.size == 1) throw java.net.SocketException("Connection reset") else read(f, b, pos, off, len)
        }
        ds.open(spec)
        val buf = ByteArray(4096)
        // The caller still gets the full 4096 bytes, because the retry hides the failure.
        assertEquals(buf.size, ds.read(buf, 0, buf.size))
        ds.close()
        // The retry read the same offset from a file opened over a fresh connection.
        assertEquals(2, readFrom.size)
        // Compared by identity (!==): the retry has to use a newly opened file handle, not the one
        // that failed.
        assertTrue(readFrom[0] !== readFrom[1])
        assertTrue(buf.contentEquals(clean))
    }

    @Test fun failedArtWaitsUntilFailuresAreCleared() {
        val vm = newModel()
        // Builds the URI a photo on the guest share would have, from the source id that the share
        // will get.
        val photo = Smb.uriFor(sourceIdFor(SourceType.SMB, "localhost/media", ""), "Photos/Holiday 2024/IMG_0001.jpg")
        assertEquals(null, vm.repo.posterModel(photo)) // its source isn't added yet
        assertEquals(null, add(vm, "\\\\localhost\\media"))
        // Adding the share does not clear the art failure recorded before it existed, so
        // posterModel still returns null.
        assertEquals(null, vm.repo.posterModel(photo))
        vm.clearArtFailures()
        // After clearArtFailures the art is tried again and in time yields a model.
        waitFor { vm.repo.posterModel(photo) != null }
    }

    @Test fun userShareKeepsThePassword() {
        val vm = newModel()
        assertEquals(null, add(vm, "smb://localhost/library/Shows", "mediauser", "media123"))
        val src = vm.ui.value.sources.single()
        assertEquals("localhost/library/Shows", src.location)
        // The password is kept in SecureStore under the source id and reads back as given.
        assertEquals("media123", SecureStore.password(app(), src.id))
        waitFor { vm.ui.value.lastScanMs > 0 }
        // Only the Shows subfolder is scanned, and it holds the five episodes.
        assertEquals(5, vm.ui.value.episodes.size)
    }

    @Test fun wrongPasswordMissingShareAndMissingFolderAreRefused() {
        val vm = newModel()
        // Refusal messages are checked by prefix only, so more text may follow.
        assertTrue(add(vm, "\\\\localhost\\library", "mediauser", "wrong")!!.startsWith("Wrong username or password."))
        // No password is kept for the id the refused source would have had.
        assertEquals("", SecureStore.password(app(), sourceIdFor(SourceType.SMB, "localhost/library", "mediauser")))
        assertTrue(add(vm, "\\\\localhost\\nosuch")!!.startsWith("Share not found."))
        assertTrue(add(vm, "\\\\localhost\\media\\NoSuchFolder")!!.startsWith("That folder isn't inside the share."))
        // None of the three refused adds left a source behind.
        assertTrue(vm.ui.value.sources.isEmpty())
    }

    @Test fun editAddressMovesTheSourceAndRescans() {
        val vm = newModel()
        assertEquals(null, add(vm, "\\\\localhost\\media"))
        waitFor { vm.ui.value.lastScanMs > 0 }
        val id = vm.ui.value.sources[0].id
        var result: Result<String?>? = null
        vm.editAddress(id, "\\\\localhost\\media\\NoSuchFolder") { result = Result.success(it) }
        waitFor { result != null }
        assertTrue(result!!.getOrThrow()!!.startsWith("That folder isn't inside the share."))
        // Cleared so that the wait below catches the second callback and not the first.
        result = null
        vm.editAddress(id, "\\\\localhost\\media\\Music") { result = Result.success(it) }
        // The callback can come before the rescan, so the test also waits until there are items
        // and every one is music.
        waitFor { result != null && vm.ui.value.items.isNotEmpty() && vm.ui.value.items.all { it.kind == LocalKind.MUSIC } }
        assertEquals(null, result!!.getOrThrow())
        assertEquals("localhost/media/Music", vm.ui.value.sources[0].location)
        // Editing the address keeps the source id unchanged.
        assertEquals(id, vm.ui.value.sources[0].id)
    }

    @Test fun titlesWithoutArtGetTmdbPosters() {
        // Tmdb holds global state across tests, so it is reset both before and after this test.
        Tmdb.resetForTest()
        // Keys are stored in plain test shared preferences instead of through the secure factory.
        Tmdb.secureFactoryForTest = { it.getSharedPreferences("tmdb_test", 0) }
        Tmdb.init(app())
        assertTrue(Tmdb.setKey("0123456789abcdef0123456789abcdef"))
        Tmdb.setEnabled(true)
        val vm = newModel()
        assertEquals(null, add(vm, "\\\\localhost\\media"))
        waitFor { vm.ui.value.lastScanMs > 0 }
        val movie = vm.ui.value.movies.first { it.title == "Night Harbor" }
        val (show, eps) = vm.ui.value.shows.single()
        // runBlocking is needed because poster, showPoster and seasonPoster are called as
        // suspending functions.
        runBlocking {
            assertTrue(vm.poster(movie)!!.path.contains("tmdb"))
            assertTrue(vm.showPoster(show, eps, eps[0])!!.path.contains("tmdb"))
            assertTrue(vm.seasonPoster(groupBySeason(eps)[1])!!.path.contains("tmdb"))
        }
        Tmdb.resetForTest()
    }
}
