package com.quaberio.app

import android.app.Application
import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.Channel
import com.quaberio.app.data.EpgEntry
import com.quaberio.app.data.Xmltv
import kotlinx.coroutines.flow.update

internal suspend fun CatalogViewModel.refreshEpgEntriesLoad(
    settings: AppSettings,
    live: List<Channel>,
    ctx: Application,
): List<EpgEntry> {
    val inbuiltUrl = Xmltv.inbuiltUrl(settings.xtream)
    // A missing inbuilt URL counts the same as a failed inbuilt download.
    val inbuiltOk = inbuiltUrl?.let { url ->
        Xmltv.download(url, Xmltv.inbuiltFile(ctx), settings.userAgent)
    } ?: false

    // Extra sources download after the inbuilt guide, and their results are not checked.
    settings.epgSources.forEachIndexed { i, src ->
        Xmltv.download(src, Xmltv.sourceFile(ctx, i), settings.userAgent)
    }

    // The flag reflects only the inbuilt guide.
    _ui.update { it.copy(epgInbuiltOk = inbuiltOk) }

    // The same parse as at startup: the files written above, one entry per channel, start time
    // and title.
    return loadEpgEntries(ctx, settings, Xmltv.idMap(live))
}
