/*
 * Finds an item's poster: movies with no poster uri or alternates try TMDB first, and everything
 * else uses the repository thumbnail.
 */
package com.quaberio.app.local

import java.io.File

internal suspend fun LocalMediaViewModel.thumbnailLookup(item: LocalItem): File? {
    if (item.kind == LocalKind.MOVIE && item.posterUri.isNullOrBlank() &&
        item.posterAlts.isEmpty() && Tmdb.isActive()
    ) {
        Tmdb.poster(false, item.title, item.year)?.let { return it }
    }
    return repo.thumbnail(item)
}
