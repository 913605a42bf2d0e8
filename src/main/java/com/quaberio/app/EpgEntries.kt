/*
 * Merges guide entries parsed from the inbuilt XMLTV file and each configured source file.
 */
package com.quaberio.app

import android.app.Application

import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.EpgEntry
import com.quaberio.app.data.Xmltv

internal fun loadEpgEntries(
    ctx: Application, s: AppSettings, idMap: Map<String, List<String>>
): List<EpgEntry> {
    // The inbuilt file comes first, then one file per epgSources index.
    val files = listOf(Xmltv.inbuiltFile(ctx)) +
        s.epgSources.indices.map { Xmltv.sourceFile(ctx, it) }
    // Duplicates sharing channel, start and title collapse to the first seen, so inbuilt entries
    // win.
    return files.flatMap { Xmltv.parse(it, idMap) }
        .distinctBy { Triple(it.channelId, it.startMs, it.title) }
}
