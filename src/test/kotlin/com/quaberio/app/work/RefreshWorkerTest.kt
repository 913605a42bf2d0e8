/*
 * Checks that turning on automatic catalogue updates schedules a unique periodic WorkManager job.
 * It also checks that running the job replaces a stale cached catalogue with a fresh one from the
 * server. The test signs in and enables the setting. It overwrites the cache with a single fake
 * channel and has WorkManager's test driver release the job. It then waits until the cache again
 * holds the signed-in channel count and no longer has the fake channel.
 */
package com.quaberio.app.work

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.CatalogCache
import com.quaberio.app.data.Channel
import com.quaberio.app.data.ContentKind
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The automation settings schedule RefreshWorker; WorkManager's test driver runs it. */
@RunWith(RobolectricTestRunner::class)
class RefreshWorkerTest {
    /**
     * Polls with a 30 s wall-clock limit, advancing the main looper 50 ms per pass and sleeping 20
     * ms so worker and network threads can progress.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test fun theCatalogueJobRefreshesTheCachedCatalogue() {
        val app = RuntimeEnvironment.getApplication()
        // The synchronous executor runs the worker on the calling thread as soon as the driver
        // marks it runnable.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val vm = CatalogViewModel(app)
        waitFor { vm.uiState.value.hydrated }
        vm.signIn("demo", "demo1234")
        waitFor { vm.uiState.value.run { !busy && settings.isSignedIn && channels.isNotEmpty() } }
        val acc = vm.uiState.value.settings.activeAccountId!!
        val count = vm.uiState.value.channels.size
        vm.setAutoUpdateCatalog(true, 1)
        val wm = WorkManager.getInstance(app)
        waitFor { wm.getWorkInfosForUniqueWork("clones-auto-update-catalog").get().isNotEmpty() }
        // The stale entry is written only after the job exists, so an earlier run cannot have
        // overwritten it before the driver call.
        CatalogCache.save(app, acc, listOf(Channel("live-999", "Stale", "News", ContentKind.LIVE)))
        val id = wm.getWorkInfosForUniqueWork("clones-auto-update-catalog").get().single().id
        // A periodic job needs both its constraints and its period delay met before the driver
        // runs it.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        // The cache is back to the signed-in channel count, so the one-entry stale list has been
        // replaced.
        waitFor { CatalogCache.load(app, acc)?.size == count }
        assertTrue(CatalogCache.load(app, acc)!!.none { it.id == "live-999" })
    }
}
