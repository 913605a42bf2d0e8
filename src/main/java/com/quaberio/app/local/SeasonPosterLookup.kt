package com.quaberio.app.local

import java.io.File

/** Season poster: indexed poster, then artwork beside the episode files, then TMDB. */
internal suspend fun LocalMediaViewModel.seasonPosterLookup(group: SeasonGroup): File? {
    // A null from posterModel here falls through to the artwork beside the episodes.
    group.posterUri?.takeIf { it.isNotBlank() }?.let { repo.posterModel(it)?.let { f -> return f } }
    // Once artwork is found its result is returned, even if null, so TMDB is not tried.
    seasonArtworkFile(group.episodes.map { it.uri })?.let { return repo.posterModel(fileUriFor(it)) }
    val show = group.episodes.firstOrNull()?.show
    return if (Tmdb.isActive() && !show.isNullOrBlank())
        Tmdb.seasonPoster(show, showYear(group.episodes), group.season) else null
}
