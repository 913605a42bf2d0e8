package com.quaberio.app

import android.app.Application
import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.Channel
import com.quaberio.app.data.EpgEntry
import com.quaberio.app.data.Xmltv
import kotlinx.coroutines.flow.update

private suspend fun CatalogViewModel.refreshEpgEntriesLoad(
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
    _ui.update { it.copy(inbuiltEpgOk = inbuiltOk) }

    val idMap = Xmltv.idMap(live)
    // File i + 1 belongs to epgSources[i], matching the names written above.
    val files = listOf(Xmltv.inbuiltFile(ctx)) +
        settings.epgSources.indices.map { Xmltv.sourceFile(ctx, it) }

    // Entries from several guides may overlap; keep one per channel, start time and title.
    return files.flatMap { file -> Xmltv.parse(file, idMap) }
        .distinctBy { Triple(it.channelId, it.startMs, it.title) }
}
