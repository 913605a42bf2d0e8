package com.quaberio.app.local

import java.text.Normalizer

/** Conventional folder names that mark music or photos inside a mixed source. */
private val MUSIC_DIR = Regex("(?i)^(music|songs|audio|my music)$")
private val PHOTO_DIR = Regex("(?i)^(photos?|pictures?|pics|my pictures|camera|dcim)$")

/**
 * Which section tiles the home shows. A music or photos source always shows its section;
 * a mixed source shows one only when media of that kind sits under a conventional folder.
 */
fun mappedSections(sources: List<LocalSource>, items: List<LocalItem>): MappedSections {
    val byId = sources.associateBy { it.id }
    var music = sources.any { it.library == LibraryKind.MUSIC }
    var photos = sources.any { it.library == LibraryKind.PHOTOS }
    // One pass over the items, stopping once both sections are found.
    for (item in items) {
        // Pinned sources can set both flags up front, so the scan does nothing.
        if (music && photos) break
        // Items whose source is not in the list are ignored.
        val src = byId[item.sourceId] ?: continue
        if (src.library != LibraryKind.MIXED) continue
        when {
            !music && item.kind == LocalKind.MUSIC &&
                item.dirs.any { MUSIC_DIR.matches(it.trim()) } -> music = true
            !photos && item.kind == LocalKind.PHOTO &&
                item.dirs.any { PHOTO_DIR.matches(it.trim()) } -> photos = true
        }
    }
    return MappedSections(music, photos)
}

/**
 * Music items: everything from a music source, and from a mixed source only the music
 * under a conventional music folder.
 */
fun mappedMusic(sources: List<LocalSource>, items: List<LocalItem>): List<LocalItem> {
    val byId = sources.associateBy { it.id }
    return items.filter {
        if (it.kind != LocalKind.MUSIC) return@filter false
        when (byId[it.sourceId]?.library) {
            LibraryKind.MUSIC -> true // pinned — everything there is music
            LibraryKind.MIXED -> it.dirs.any { dir -> MUSIC_DIR.matches(dir.trim()) }
            else -> false
        }
    }
}

/**
 * Photo items: everything from a photos source, and from a mixed source only the photos
 * under Pictures/Photos/Camera/DCIM-style folders.
 */
fun mappedPhotos(sources: List<LocalSource>, items: List<LocalItem>): List<LocalItem> {
    val byId = sources.associateBy { it.id }
    return items.filter {
        if (it.kind != LocalKind.PHOTO) return@filter false
        when (byId[it.sourceId]?.library) {
            LibraryKind.MIXED -> it.dirs.any { dir -> PHOTO_DIR.matches(dir.trim()) }
            LibraryKind.PHOTOS -> true // pinned — everything there is a photo
            else -> false
        }
    }
}

/** Most recently touched Continue entry with a resume position. null when there is none. */
fun continueWatching(items: List<LocalItem>, resume: Map<String, Resume>): Pair<LocalItem, Resume>? {
    // Entries arrive newest first. A series card advanced to an unstarted episode has no resume,
    // so it is skipped here.
    return continueEntries(items, resume).firstOrNull { it.resume != null }
        ?.let { it.item to it.resume!! }
}

/**
 * Home's Continue row. Movies that are mid-watch pair with their position, but a series
 * collapses to one card for the whole show:
 *  - while the latest touched episode is in progress the card shows that episode;
 *  - once it's finished, the card advances to the first unwatched regular episode
 *    (specials excluded) after it, wrapping to the show's first unwatched regular episode;
 *    a show with none left drops off the row.
 * A show only appears once one of its episodes has resume history. [hidden] drops entries
 * removed from the row (movie by uri, show by `show:<name>`) that haven't been resumed since.
 */
fun continueEntries(
    items: List<LocalItem>,
    resume: Map<String, Resume>,
    hidden: Map<String, Long> = emptyMap(),
): List<ContinueEntry> {
    val out = mutableListOf<ContinueEntry>()
    items.forEach { item ->
        if (item.kind != LocalKind.MOVIE) return@forEach
        val r = resume[item.uri] ?: return@forEach
        if (!r.inProgress) return@forEach
        // A missing hide time counts as -1. An entry stays hidden while the hide time is at or
        // after its last update, and reappears once it is resumed later.
        if ((hidden[item.uri] ?: -1L) >= r.updatedMs) return@forEach
        out += ContinueEntry(item, r, null, null, r.updatedMs)
    }
    items.filter { it.kind == LocalKind.EPISODE && !it.show.isNullOrBlank() }
        .groupBy { it.show!! }
        .forEach { (show, eps) ->
            val touched = eps.filter { resume[it.uri] != null }
            if (touched.isEmpty()) return@forEach
            // touchedMs is the latest update across all of the show's episodes. It drives both the
            // hide check and the row order.
            val touchedMs = touched.maxOf { resume.getValue(it.uri).updatedMs }
            if ((hidden["show:$show"] ?: -1L) >= touchedMs) return@forEach
            // Episode identity: season+episode number, falling back to the uri for
            // number-less files.
            fun key(ep: LocalItem) = if (ep.episode != null) "${ep.season}|${ep.episode}" else ep.uri
            // An episode counts as watched when any file sharing its key was watched.
            val completed = eps.filter { resume[it.uri]?.watched == true }
                .map { key(it) }.toSet()
            // Matching by key means duplicate files of one episode share watched status.
            fun watched(ep: LocalItem) = key(ep) in completed
            // Missing season or episode numbers sort as 9999, after numbered episodes. File name
            // breaks ties.
            val sorted = eps.sortedWith(
                compareBy({ it.season ?: 9999 }, { it.episode ?: 9999 }, { it.fileName.lowercase() }),
            )
            // Specials are dropped only when choosing the next episode; a special can still be the
            // mid-watch pick.
            val episodes = sorted.filter { it.season != 0 }
            val latest = touched.maxBy { resume.getValue(it.uri).updatedMs }
            val r = resume.getValue(latest.uri)
            val pick = if (!r.inProgress) {
                // Next unwatched episode after the finished one, else the earliest unwatched one.
                val latestIndex = episodes.indexOfFirst { key(it) == key(latest) }
                // A finished special (season 0) is not in episodes, so latestIndex is -1 and the search
                // starts from the first regular episode.
                val following = if (latestIndex >= 0) episodes.drop(latestIndex + 1) else episodes
                // Wraps to the earliest unwatched regular episode; null when every one is watched,
                // so the show drops off the row.
                following.firstOrNull { !watched(it) } ?: episodes.firstOrNull { !watched(it) }
                // null -> finished the whole show: drop off Continue.
            } else {
                // Mid-watch: keep showing this exact episode.
                latest
            }
            // Resume position only when the picked episode is itself mid-watch.
            pick?.let { out += ContinueEntry(it, resume[it.uri]?.takeIf { it.inProgress }, show, it.season, touchedMs) }
        }
    // The sort is stable, so on equal touchedMs, movies stay ahead of shows.
    return out.sortedByDescending { it.touchedMs }
}

/**
 * The Continue row's rotating artwork. A series card uses its season poster, falling back
 * season → show → episode; a movie uses its own poster.
 */
fun continueRotation(entries: List<ContinueEntry>, max: Int = 12): List<String> =
    entries.mapNotNull { c ->
        if (c.isSeries) c.item.seasonPosterUri ?: c.item.showPosterUri ?: c.item.posterUri
        else c.item.posterUri
    }.distinct().take(max)

/**
 * The Watch List feed's art, newest add first — a movie's own poster, a show's show poster
 * (season → episode fallback). Entries whose items aren't in the current library are skipped.
 */
fun watchListRotation(
    watchList: Map<String, Long>,
    items: List<LocalItem>,
    max: Int = 12,
): List<String> = watchList.entries.sortedByDescending { it.value }
    .mapNotNull { (key, _) ->
        if (key.startsWith("show:")) {
            val episodes = items.filter { it.kind == LocalKind.EPISODE && it.show == key.removePrefix("show:") }
            (episodes.firstNotNullOfOrNull { it.showPosterUri }
                ?: episodes.firstNotNullOfOrNull { it.seasonPosterUri }
                ?: episodes.firstNotNullOfOrNull { it.posterUri })
        } else {
            items.firstOrNull { it.uri == key }?.let { it.posterUri ?: it.seasonPosterUri ?: it.showPosterUri }
        }
    }.distinct().take(max)

fun continueSubtitle(e: ContinueEntry): String {
    // null without a resume position, so a movie's subtitle is then empty.
    val time = e.resume?.let(::timeLeftLabel)
    return if (e.isSeries) {
        // Season, then episode, then time left; season 0 is named Specials.
        val season = e.season?.let { if (it == 0) "Specials" else "Season $it" }
        val episode = e.item.episode?.let { "Episode $it" }
        listOfNotNull(season, episode, time).joinToString(" · ")
    } else {
        time.orEmpty()
    }
}

fun timeLeftLabel(r: Resume): String {
    // A negative remainder is clamped to 0. Division truncates, so 5_400_000 duration minus
    // 600_000 position gives 80 min, which prints as "1h 20m left".
    val leftMin = ((r.durationMs - r.positionMs).coerceAtLeast(0) / 60_000)
    // Minutes are not zero-padded, so 65 prints as "1h 5".
    val time = if (leftMin >= 60) "${leftMin / 60}h ${leftMin % 60}" else "$leftMin"
    return "${time}m left"
}

/**
 * Shared sort. A→Z is the baseline; RECENT is "recently added" (addedMs); YEAR_NEW/OLD put
 * undated items after dated ones under both year orders; UNWATCHED puts watched items last.
 * All fall back to A→Z within ties.
 */
fun <T> sortBy(list: List<T>, sort: LocalSort, view: (T) -> Sortable): List<T> {
    val az = compareBy<T> { view(it).title.lowercase() }
    val cmp: Comparator<T> = when (sort) {
        LocalSort.AZ -> az
        LocalSort.ZA -> az.reversed()
        LocalSort.RECENT -> compareByDescending<T> { view(it).addedMs }.then(az)
        // false sorts before true, so dated items lead. The 0 fallback only compares undated
        // items, which tie with each other.
        LocalSort.YEAR_NEW -> compareBy<T> { view(it).year == null }
            .thenByDescending { view(it).year ?: 0 }.then(az)
        LocalSort.YEAR_OLD -> compareBy<T> { view(it).year == null }
            .thenBy { view(it).year ?: 0 }.then(az)
        // false sorts first, so unwatched items lead.
        LocalSort.UNWATCHED -> compareBy<T> { view(it).watched }.then(az)
    }
    return list.sortedWith(cmp)
}

/** NFD-strip + lowercase for accent- and case-insensitive matching. */
private fun norm(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
        .replace(Regex("[^a-z0-9]+"), " ").trim()

/**
 * Multi-word contains search: every whitespace-separated term must match,
 * case/accent-insensitively, against title, show, filename, year, and path.
 */
fun matchesSearch(item: LocalItem, query: String): Boolean {
    // norm already collapses non-alphanumerics to single spaces. Text that leaves no a–z or 0–9
    // after mark stripping yields no terms.
    val words = norm(query).split(' ').filter { it.isNotEmpty() }
    // An empty or term-less query matches every item.
    if (words.isEmpty()) return true
    val hay = norm(
        listOfNotNull(item.title, item.show, item.fileName, item.year?.toString()).joinToString(" ") +
            " " + item.dirs.joinToString(" "),
    )
    // Terms are substring matches, so "the" also matches "theatre".
    return words.all { it in hay }
}

/** The innermost collection folder naming the item, or null when there is none. */
fun collectionBadge(item: LocalItem, library: List<LocalItem>): String? =
    collectionDirs(item, studioParents(library)).lastOrNull()?.takeIf { it.isNotBlank() }

/** Index of the first dir below the last library container folder (0 when there is none). */
private fun underLibrary(dirs: List<String>): Int = dirs.indexOfLast { inferLibrary(it, "") != LibraryKind.MIXED } + 1

/**
 * Movie tiles' rotating art. Movies are grouped by the folder right under their library
 * container (or by title when there is none), a folder's own poster ahead of the movie
 * posters, and the groups are taken breadth-first.
 */
fun movieRotation(movies: List<LocalItem>, max: Int = 12): List<String> {
    val groups = LinkedHashMap<String, LinkedHashSet<String>>()
    // Sorting by title fixes both the group order and the poster order within a group.
    for (m in movies.sortedBy { it.title.lowercase() }) {
        val at = underLibrary(m.dirs)
        // The NUL byte separates source id from folder, so same-named folders in different sources
        // stay separate groups.
        val key = "${m.sourceId}\u0000${m.dirs.getOrNull(at) ?: m.title}"
        val bag = groups.getOrPut(key) { LinkedHashSet() }
        // at equals the dir count when the innermost dir is the container, so there is no folder
        // below it.
        if (at < m.dirs.size) {
            // The folder poster is looked up by the NUL-joined path down to and including that
            // folder. It is added before the movie poster.
            m.dirPosters[m.dirs.take(at + 1).joinToString("\u0000")]?.let { bag.add(it) }
        }
        m.posterUri?.let { bag.add(it) }
    }
    val rows = groups.values.map { it.toList() }
    return roundRobin(rows, max)
}

/**
 * TV show tiles' rotating art. Shows are ordered by name; each contributes its show,
 * season (by season number) and episode posters in that order, de-duplicated, and the
 * shows are taken breadth-first.
 */
fun showRotation(episodes: List<LocalItem>, max: Int = 12): List<String> {
    // Episodes without a show name group under the empty string.
    val groups = episodes.groupBy { it.show ?: "" }
        .toSortedMap(String.CASE_INSENSITIVE_ORDER)
        .values.map { eps ->
            val show = eps.mapNotNull { it.showPosterUri }
            // A missing season number sorts as 99, after numbered seasons.
            val season = eps.sortedBy { it.season ?: 99 }.mapNotNull { it.seasonPosterUri }
            val episode = eps.mapNotNull { it.posterUri }
            (show + season + episode).distinct()
        }
    return roundRobin(groups, max)
}

/**
 * The movie tile's caption: the distinct folders right under the library container, or the
 * movie's title when there is no such folder or it is just the movie's own folder.
 */
fun movieTileCaption(movies: List<LocalItem>, max: Int = 4): String = movies
    .map { movie ->
        val folder = underLibrary(movie.dirs).let { movie.dirs.getOrNull(it) }
        if (folder == null || sameTitleFolder(folder, movie)) movie.title else folder
    }
    .distinct()
    .take(max)
    .joinToString(" · ")

// Round-robin across groups so distinct collections/folders lead before depth; de-dupe; take max.
private fun roundRobin(groups: List<List<String>>, max: Int): List<String> {
    val out = LinkedHashSet<String>()
    var depth = 0
    // Takes one poster per group per depth, so a = [a1,a2] and b = [b1] with max 3 give a1, b1,
    // a2.
    while (out.size < max) {
        var any = false
        for (g in groups) {
            if (depth < g.size) { any = true; g.getOrNull(depth)?.let { out.add(it) }; if (out.size >= max) break }
        }
        // Stops once every group is exhausted, so the result can be shorter than max, and shorter
        // still when duplicates collapse.
        if (!any) break
        depth++
    }
    return out.toList()
}

/** Runtime label such as "1h 42m" or "58m". */
fun runtimeLabel(ms: Long): String {
    // 6_120_000 ms is 102 min, which prints as "1h 42m". Any partial minute is dropped.
    val min = ms / 60_000
    return (if (min >= 60) "${min / 60}h ${min % 60}" else "$min") + "m"
}

/**
 * Movie art → title: a movie's poster maps to its title, a folder poster under the library
 * container maps to that folder's name. The first mapping for an image wins.
 */
fun movieArtTitles(movies: List<LocalItem>): Map<String, String> {
    val out = HashMap<String, String>()
    for (m in movies) {
        // When movies share a poster, the first movie's title is kept.
        m.posterUri?.let { out.putIfAbsent(it, m.title) }
        val top = underLibrary(m.dirs)
        if (top < m.dirs.size) {
            // Uses the same NUL-joined path key as movieRotation.
            m.dirPosters[m.dirs.take(top + 1).joinToString("\u0000")]
                ?.let { out.putIfAbsent(it, m.dirs[top]) }
        }
    }
    return out
}

/** Show art → show name: show, season and episode posters all map to the show. */
fun showArtTitles(episodes: List<LocalItem>): Map<String, String> {
    val out = HashMap<String, String>()
    for (e in episodes) {
        // Episodes without a show name contribute no mappings.
        val title = e.show ?: continue
        for (uri in listOfNotNull(e.showPosterUri, e.seasonPosterUri, e.posterUri)) {
            out.putIfAbsent(uri, title)
        }
    }
    return out
}
