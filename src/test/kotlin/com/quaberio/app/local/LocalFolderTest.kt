/*
 * Drives LocalMediaViewModel and LocalMediaRepository over a small media tree in Robolectric's
 * external storage. A folder is added and scanned, and its files are classified into movies,
 * shows, albums and photos. Each test starts from scanned(), then checks the UI state and what a
 * newly built model or repository reads back, which tests persistence across instances. Results
 * arrive asynchronously, so steps wait with waitFor on a condition before asserting.
 */
package com.quaberio.app.local

import android.app.Application
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Device-folder sources: files in Robolectric's external storage. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalFolderTest {
    /**
     * The Media folder under external storage, rebuilt before each test.
     */
    private lateinit var root: File

    /**
     * Lays out a movie with its poster, a two-season show with show and season art, an album, a
     * photo and a dot-folder. The movie in the dot-folder is absent from the movies asserted
     * later.
     */
    @Before fun tree() {
        Environment.getExternalStorageDirectory().mkdirs()
        root = File(Environment.getExternalStorageDirectory(), "Media")
        writeTree(root,
            "Movies/Inception (2010)/Inception (2010).mkv", "Movies/Inception (2010)/poster.jpg",
            "TV/Show A/poster.jpg", "TV/Show A/Season 1/folder.jpg",
            "TV/Show A/Season 1/Show A S01E01.mkv", "TV/Show A/Season 1/Show A S01E02.mkv",
            "TV/Show A/Season 2/Show A S02E01.mkv",
            "Music/Album X/01 - One.mp3", "Photos/Trip/IMG_1.jpg", ".hidden/Secret (2001).mkv")
    }

    /**
     * Adds Media under the external storage root that storageRoots reports. A null return means no
     * error message. The helper then waits until lastScanMs is set, which marks a finished scan.
     */
    private fun scanned(): LocalMediaViewModel {
        val vm = newModel()
        val start = vm.storageRoots().first { it.dir == Environment.getExternalStorageDirectory() }.dir
        assertNull(vm.addFolder(File(start, "Media").path))
        waitFor { vm.ui.value.lastScanMs > 0 }
        return vm
    }

    @Test fun addFolderScansAndClassifies() {
        val vm = scanned()
        val ui = vm.ui.value
        assertEquals(listOf("Inception"), ui.movies.map { it.title })
        assertEquals(2010, ui.movies[0].year)
        assertEquals(listOf("Show A"), ui.shows.map { it.first })
        // The three episodes fall into seasons 1 and 2.
        assertEquals(listOf(1, 2), groupBySeason(ui.shows[0].second).map { it.season })
        assertEquals(listOf("Album X"), ui.albums.map { it.first })
        assertEquals(1, ui.photoItems.size)
        // Once the scan is done, scanCount equals the number of items.
        assertEquals(ui.items.size, ui.scanCount)
        // Art from the folders: the movie's poster, the show poster and the season's folder.jpg.
        assertTrue(ui.movies[0].posterUri!!.endsWith("Inception%20%282010%29/poster.jpg"))
        val ep = ui.episodes.first { it.season == 1 }
        assertTrue(ep.showPosterUri!!.endsWith("Show%20A/poster.jpg"))
        assertTrue(ep.seasonPosterUri!!.endsWith("Season%201/folder.jpg"))
        assertNotNull(vm.repo.thumbnail(ui.movies[0]))
        // A movie alone in a folder named like it is no collection level.
        assertEquals(listOf("Inception"), browseCollections(ui.movies, emptyList()).items.map { it.title })
        // The index is saved: a new model shows it without scanning.
        assertEquals(ui.items.toSet(), LocalMediaRepository(app()).loadIndex().toSet())
        // The second model shows the saved index while lastScanMs stays 0, so it did not scan.
        val again = LocalMediaViewModel(app())
        waitFor { again.ui.value.items.isNotEmpty() }
        assertEquals(0L, again.ui.value.lastScanMs)
    }

    @Test fun missingFolderIsRefusedAndGoesOffline() {
        val vm = scanned()
        // A path that does not exist gets an error message instead of null.
        assertEquals("That folder can't be read.", vm.addFolder(File(root, "Nope").path))
        val count = vm.ui.value.items.size
        // After the tree is deleted, a rescan marks the source offline but keeps its items, so an
        // unreachable folder does not empty the library.
        root.deleteRecursively()
        vm.rescan()
        waitFor { vm.ui.value.offline.isNotEmpty() }
        assertEquals(setOf(vm.ui.value.sources[0].id), vm.ui.value.offline.keys)
        assertEquals(count, vm.ui.value.items.size)
    }

    @Test fun removeSourceDropsItsItems() {
        val vm = scanned()
        vm.removeSource(vm.ui.value.sources[0])
        // The wait reads a new repository, so the saved index must be emptied, not only the UI
        // state.
        waitFor { LocalMediaRepository(app()).loadIndex().isEmpty() }
        assertTrue(vm.ui.value.items.isEmpty() && vm.ui.value.sources.isEmpty())
    }

    @Test fun sortAndLibraryArePersisted() {
        val vm = scanned()
        // Switching the source to TV leaves no movies after the rescan. A new model then reads
        // back both the sort and the library kind.
        vm.setSort(true, LocalSort.YEAR_NEW)
        vm.setLibrary(vm.ui.value.sources[0].id, LibraryKind.TV)
        waitFor { vm.ui.value.movies.isEmpty() && !vm.ui.value.scanning }
        val again = LocalMediaViewModel(app())
        waitFor { again.ui.value.sources.isNotEmpty() }
        assertEquals(LocalSort.YEAR_NEW, again.ui.value.movieSort)
        assertEquals(LibraryKind.TV, again.ui.value.sources[0].library)
    }

    @Test fun qualityBadgesFromNamesAndPlayback() {
        // This file name carries 2160p and HDR, which show as 4K and HDR badges. Inception has no
        // such tags and shows the 1080p recorded from playback.
        writeTree(root, "Movies/Dune (2021)/Dune (2021) 2160p HDR.mkv")
        val vm = scanned()
        val dune = vm.ui.value.movies.first { it.title == "Dune" }
        assertEquals(listOf("4K", "HDR"), vm.quality(dune).getLabels())
        val inception = vm.ui.value.movies.first { it.title == "Inception" }
        vm.recordPlayedQuality(inception, listOf("1080p"))
        assertEquals(listOf("1080p"), vm.quality(inception).getLabels())
    }

    @Test fun resumeContinueWatchListAndSync() {
        val vm = scanned()
        val movie = vm.ui.value.movies[0]
        // Resuming at 600 000 of 5 400 000 ms yields one continue-watching entry, and hiding it
        // empties continueEntries.
        vm.saveResume(movie, 600_000, 5_400_000)
        waitFor { vm.ui.value.resume[movie.uri] != null }
        val entry = continueEntries(vm.ui.value.items, vm.ui.value.resume, vm.ui.value.continueHidden).single()
        assertEquals(movie.uri, entry.item.uri)
        vm.hideContinue(entry)
        assertTrue(continueEntries(vm.ui.value.items, vm.ui.value.resume, vm.ui.value.continueHidden).isEmpty())
        // A new model reads back the watch-list toggle, so it is stored.
        vm.toggleWatchList(movie.uri)
        assertTrue(movie.uri in LocalMediaViewModel(app()).ui.value.watchList)

        // Progress handed to sync: this device's entry, then a tombstone once it starts over.
        val repo = LocalMediaRepository(app())
        // Maps each file URI to its size, the form CloudSync.localFiles must reach before the
        // progress document is read.
        val files = vm.ui.value.items.associate { it.uri to it.size }
        waitFor { com.quaberio.app.data.CloudSync.localFiles == files }
        assertEquals(600_000L, repo.syncProgressDoc(files)[movie.uri]!!.pos)
        // startOver clears the resume point, starts playing the movie and leaves a tombstone for
        // sync, which dropTombstones then clears.
        vm.startOver(movie)
        assertEquals(null, vm.ui.value.resume[movie.uri])
        assertEquals(movie, vm.ui.value.playing)
        waitFor { repo.syncTombstones().isNotEmpty() }
        val tombs = repo.syncTombstones()
        assertEquals(setOf(movie.uri), tombs.keys)
        repo.dropTombstones(tombs)
        assertTrue(repo.syncTombstones().isEmpty())
        // Progress from another device lands on the matching file.
        val ep = vm.ui.value.episodes.first()
        // A remote entry for the episode's URI and size is applied and read back as a resume
        // position of 900 000 ms.
        val remote = com.quaberio.app.data.ProgEntry(900_000, 2_400_000, 1_000, false, ep.size)
        assertTrue(repo.applySyncProgress(mapOf(ep.uri to remote), files.keys, files))
        assertEquals(900_000L, repo.resumeAll()[ep.uri]!!.positionMs)
    }
}
