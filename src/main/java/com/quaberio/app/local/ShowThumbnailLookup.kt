/*
 * Finds a show's poster: TMDB only when no episode carries any poster art, else the face episode's
 * repository thumbnail.
 */
package com.quaberio.app.local

import java.io.File

internal suspend fun LocalMediaViewModel.showThumbnailLookup(
    show: String, eps: List<LocalItem>, face: LocalItem,
): File? {
    val noArt = eps.none {
        !it.showPosterUri.isNullOrBlank() || !it.posterUri.isNullOrBlank() ||
            it.posterAlts.isNotEmpty()
    }
    if (Tmdb.isActive() && show.isNotBlank() && noArt)
        // A null TMDB result falls through to the thumbnail.
        Tmdb.poster(true, show, showYear(eps))?.let { return it }
    return repo.thumbnail(face)
}
