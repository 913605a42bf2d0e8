package com.quaberio.app.local

/**
 * State of the local library screens. The derived lists below are recomputed from [items] and
 * [sources] on every access.
 */
internal data class LocalUiState(
    val sources: List<LocalSource> = emptyList(),
    val items: List<LocalItem> = emptyList(),
    val resume: Map<String, Resume> = emptyMap(),
    val scanning: Boolean = false,
    val scanCount: Int = 0,
    val lastScanMs: Long = 0,
    val offline: Map<String, Long> = emptyMap(),
    val tab: LocalTab = LocalTab.HOME,
    val watchList: Map<String, Long> = emptyMap(),
    val query: String = "",                         // search text
    val movieSort: LocalSort = LocalSort.AZ,
    val showSort: LocalSort = LocalSort.AZ,
    // In-category navigation: which title's detail is open, which show, which season.
    val details: LocalItem? = null,                 // movie detail-before-play; null = closed
    val info: InfoTarget? = null,                   // Info sheet; null = closed
    val openShow: String? = null,                   // Shows: tapped show's name, null = list
    val openGroups: List<String> = emptyList(),     // episode folder groups the user expanded
    val openSeasonKey: String? = null,              // the season drilled into
    val openFolder: String? = null,                 // Music: the album folder drilled into
    // Now-playing: the track and its up-next queue.
    val playing: LocalItem? = null,
    val queue: List<LocalItem> = emptyList(),
    // Photo viewer: the open photo set and its index, or -1 when closed.
    val photos: List<LocalItem> = emptyList(),
    val photoIndex: Int = -1,
    // Resume prompt: the title the user chose to play, held until they answer; null means no
    // prompt is showing.
    val resumeAsk: ResumeAsk? = null,
    val continueHidden: Map<String, Long> = emptyMap(),  // hidden from Continue Watching
    val returnTo: ReturnTo? = null,                // where to land on "Back" in the library
    val focusUri: String? = null,                  // which card gets focus on arrival
    // What the open player was launched from.
    val origin: Origin? = null,
    /** Key of the element to focus. */
    val focusKey: String? = null,
) {
    // Sorted case-insensitively by title.
    val movies: List<LocalItem> get() = items.filter { it.kind == LocalKind.MOVIE }.sortedBy { it.title.lowercase() }
    // Left unsorted; callers sort where order matters.
    val episodes: List<LocalItem> get() = items.filter { it.kind == LocalKind.EPISODE }

    /** TV shows grouped by show name, each sorted by season, episode and file name. */
    val shows: List<Pair<String, List<LocalItem>>>
        get() = episodes.groupBy { it.show ?: "" }.toList()
            .sortedBy { (name, _) -> name.lowercase() }
            .map { (name, eps) ->
                name to eps.sortedWith(
                    compareBy({ it.season ?: 9999 }, { it.episode ?: 9999 }, { it.fileName.lowercase() })
                )
            }

    // Music is chosen through the source-to-category maps, not by item kind.
    val music: List<LocalItem> get() = mappedMusic(sources, items)
    // Tracks with a blank folder are grouped under "Music". Albums and the tracks inside them sort
    // case-insensitively.
    val albums: List<Pair<String, List<LocalItem>>> get() = music
        .groupBy { it.folder.ifBlank { "Music" } }
        .toList()
        .sortedBy { (name, _) -> name.lowercase() }
        .map { (name, tracks) -> name to tracks.sortedBy { it.fileName.lowercase() } }

    /** Photos routed through the source→category maps. Newest first. */
    val photoItems: List<LocalItem> get() = mappedPhotos(sources, items).sortedByDescending { it.addedMs }

    /** Music/show/movie/video sections routed through the source→category maps. */
    val mapped: MappedSections get() = mappedSections(sources, items)

    /** The next episode in the same series (show + collection path), ordered by season, episode
     *  and file name. */
    fun nextEpisode(item: LocalItem): LocalItem? {
        // Only episodes have a next item; movies and other kinds return null.
        if (item.kind != LocalKind.EPISODE) return null
        // Built from all movies and episodes on every call, so the series key matches the one used
        // elsewhere for the whole library.
        val studios = studioParents(movies + episodes)
        // Episodes sharing a show name but under a different collection path are treated as a
        // separate series.
        val series = collectionKeys(item, studios)
        // Only episodes of the same show and series key qualify. Missing season or episode numbers
        // sort as 9999, after numbered ones. For the last episode, the index past the end makes
        // getOrNull return null; an item no longer listed has no next episode either.
        return episodes.filter { it.show == item.show && collectionKeys(it, studios) == series }
            .sortedWith(compareBy({ it.season ?: 9999 }, { it.episode ?: 9999 }, { it.fileName.lowercase() }))
            .let { sorted -> sorted.indexOfFirst { ep -> ep.uri == item.uri }.takeIf { it >= 0 }?.let { sorted.getOrNull(it + 1) } }
    }
}
