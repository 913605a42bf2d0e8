package com.quaberio.app.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.CatalogCache
import com.quaberio.app.data.RemotePanel
import com.quaberio.app.data.SettingsRepository
import com.quaberio.app.data.Xmltv
import com.quaberio.app.data.XtreamClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Background catalog / EPG refresh, one periodic job per feature — each gets
 * its own interval (AppSettings.autoUpdateCatalogDays/autoUpdateEpgDays) and
 * its own opt-in toggle.
 *
 * Constraints.requiredNetworkType = CONNECTED so this only runs while the
 * device has a network.
 */
class RefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val repo = SettingsRepository(applicationContext)
        val settings = repo.settingsFlow.first()
        // Signed out returns success rather than retry, so no backoff retries pile up; the
        // periodic schedule simply fires again.
        if (!settings.isSignedIn) return Result.success()

        // The remote panel is refreshed here too, independent of which
        // schedule fired this run.
        RemotePanel.refresh(applicationContext)

        // A missing or unknown type does nothing and reports success.
        return when (inputData.getString(KEY_TYPE)) {
            TYPE_CATALOG -> {
                val result = XtreamClient().fetchCatalog(settings.xtream)
                if (result.ok) {
                    CatalogCache.save(
                        applicationContext,
                        settings.activeAccount?.id.orEmpty(),
                        result,
                    )
                    Result.success()
                } else {
                    // Failed refresh: let WorkManager try again later.
                    Result.retry()
                }
            }
            TYPE_EPG -> {
                val url = Xmltv.inbuiltUrl(settings.xtream)
                    ?: return Result.success() // no configured source → nothing to refresh
                // Only this inbuilt download decides success or retry.
                val ok = Xmltv.download(
                    url,
                    Xmltv.inbuiltFile(applicationContext),
                    settings.userAgent,
                )
                // Co-refresh any extra EPG sources in the same job. These are
                // best-effort and don't factor into the result below.
                settings.epgSources.forEachIndexed { i, source ->
                    Xmltv.download(source, Xmltv.sourceFile(applicationContext, i), settings.userAgent)
                }
                if (ok) {
                    // The timestamp advances only when the inbuilt download succeeded.
                    repo.setEpgLastUpdated(System.currentTimeMillis())
                    Result.success()
                } else {
                    Result.retry()
                }
            }
            else -> Result.success()
        }
    }

    companion object {
        private const val KEY_TYPE = "type"
        private const val TYPE_CATALOG = "catalog"
        private const val TYPE_EPG = "epg"

        private const val WORK_CATALOG = "clones-auto-update-catalog"
        private const val WORK_EPG = "clones-auto-update-epg"

        /**
         * Register (or update in place) both jobs per [settings]: each only
         * exists while its own auto-update toggle is on AND the user is
         * signed in — otherwise that job's schedule is cancelled. UPDATE
         * keeps an existing job in place when its request changes.
         */
        fun schedule(context: Context, settings: AppSettings) {
            val wm = WorkManager.getInstance(context)
            val networkConstraint = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            fun enqueue(name: String, type: String, days: Int) {
                // The interval is clamped to 1..7 days, but the tag keeps the raw value; for
                // example, 30 gives a 7-day period tagged "days-30".
                val request = PeriodicWorkRequestBuilder<RefreshWorker>(
                    days.coerceIn(1, 7).toLong(), TimeUnit.DAYS,
                )
                    .setConstraints(networkConstraint)
                    .setInputData(workDataOf(KEY_TYPE to type))
                    .addTag("days-$days")
                    .build()
                // The unique name keeps one job per feature, and UPDATE applies a new interval or
                // input to that job instead of enqueuing a duplicate.
                wm.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, request)
            }

            // Signing out cancels both jobs the next time this runs, even if their toggles are
            // still on.
            if (settings.autoUpdateCatalog && settings.isSignedIn) {
                enqueue(WORK_CATALOG, TYPE_CATALOG, settings.autoUpdateCatalogDays)
            } else {
                wm.cancelUniqueWork(WORK_CATALOG)
            }

            if (settings.autoUpdateEpg && settings.isSignedIn) {
                enqueue(WORK_EPG, TYPE_EPG, settings.autoUpdateEpgDays)
            } else {
                wm.cancelUniqueWork(WORK_EPG)
            }
        }
    }
}
