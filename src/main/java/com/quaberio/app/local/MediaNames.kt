package com.quaberio.app.local

/** Extension sets and all the human-folder heuristics. Pure functions — easy to unit test. */
object MediaNames {

    val VIDEO = setOf("mkv", "mp4", "avi", "mov", "m4v", "ts", "m2ts", "webm",
        "wmv", "flv", "mpg", "mpeg", "3gp", "divx", "vob")
    val AUDIO = setOf("mp3", "flac", "aac", "m4a", "ogg", "oga", "wav",
        "opus", "wma", "alac")
    val PHOTO = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic",
        "heif", "avif")
    val SUBS = setOf("srt", "vtt", "ass", "ssa")

    // S01E02, s1e2, S01 E02, "S01E02 - Title". Dots/underscores may separate.
    private val sxe = Regex("""(?i)^(.*?)[\s._\-\[(]*s(\d{1,2})[\s._\-]*e(\d{1,3})""")
    // 1x02 style.
    private val nxn = Regex("""(?i)^(.*?)[\s._\-]+(\d{1,2})x(\d{2,3})(?!\d)""")
    // A season hint inside a folder or file stem.
    private val seasonWord = Regex(
        """(?i)(?:^|[\s._-])(?:season|series|staffel|saison|temporada)[\s._-]*(\d{1,2})\b""")
    /**
     * The \b after the digits keeps "S01E02" from matching, so a folder named by an episode marker
     * is not read as a season folder.
     */
    private val shortSeason = Regex("""(?i)(?:^|[\s._-])s(\d{1,2})\b""")
    private val specials = Regex("""(?i)^specials?\b""")
    private val epNum = Regex("""(?i)(?:^|[\s._\-])(?:e|ep|episode)[\s._-]*(\d{1,3})\b""")
    private val onlyNumber = Regex("""^(\d{1,3})$""")
    /**
     * Accepts 1930 to 2049. The lookarounds reject years embedded in longer digit runs.
     */
    private val year = Regex("(?<!\\d)(19[3-9]\\d|20[0-4]\\d)(?!\\d)")
    private val junk = Regex(
        """(?i)[\s._\-\[(]+(2160p|1080p|720p|480p|4k|uhd|hdr|x264|x265|h\.?264|h\.?265|hevc|bluray|blu-ray|brrip|bdrip|web-?dl|webrip|hdtv|dvdrip|xvid|aac|ac3|dts|remux|proper|repack|extended|unrated).*$""")
    /** An episode-number subfolder, e.g. "Episode 1" — never a season. */
    private val episodeFolder =
        Regex("""(?i)^(?:episode|ep|e)[\s._-]*(\d{1,3})$""")

    /**
     * A name without a dot gives "".
     */
    fun ext(name: String) = name.substringAfterLast('.', "").lowercase()
    /**
     * A name without a dot is returned whole.
     */
    fun base(name: String) = name.substringBeforeLast('.')

    /** Walks the folders upward, skipping season, episode and art-only folders; the
     *  nearest MIXED folder names the show. Without one, falls back to the source name
     *  when that is not a library label, else to "". */
    private fun showFromDirs(dirs: List<String>, sourceName: String): String {
        // Walks from the nearest folder outward; the first folder that is not a season, episode or
        // art folder and that inferLibrary reads as MIXED becomes the show name.
        dirs.asReversed().firstOrNull { d ->
            seasonNumber(d) == null && episodeFolderNumber(d) == null &&
                !isArtOnlyFolder(d) && inferLibrary(d, "") == LibraryKind.MIXED
        }?.let { return clean(it) }
        val s = sourceName.trim()
        return if (s.isNotEmpty() && inferLibrary(s, "") == LibraryKind.MIXED) clean(s) else ""
    }

    /** Turn a raw file name into a clean, human title. */
    fun clean(raw: String): String {
        var s = raw.replace('.', ' ').replace('_', ' ')
        // The trim removes separators left at the front after the text before an episode marker is
        // cut away.
        s = s.replace(Regex("\\s+"), " ").trim(' ', '-', '[', '(').trim()
        return s.split(' ').joinToString(" ") {
            // Only all-lowercase words longer than one character are capitalised. Mixed case,
            // upper case, digits and single letters stay as they are.
            if (it.length > 1 && it.all(Char::isLowerCase))
                it.replaceFirstChar { c -> c.uppercase() }
            else it
        }
    }

    fun kindOf(name: String): LocalKind? = when {
        ext(name) in VIDEO -> LocalKind.MOVIE      // provisional; series promoted later
        ext(name) in AUDIO -> LocalKind.MUSIC
        ext(name) in PHOTO -> LocalKind.PHOTO
        else -> null
    }

    private fun classifyPlaced(
        resolved: List<String>,
        item: LocalItem,
    ): LocalItem = item.copy(dirs = resolved)

    /** The season number a season folder (Season 1, S01, ...) names, or null. */
    fun seasonFolderNumber(folder: String): Int? = seasonNumber(folder)

    /** The episode number an episode folder ("Episode 1", "Ep 01") names, or null. */
    fun episodeFolderNumber(folder: String): Int? =
        episodeFolder.find(folder.trim())?.groupValues?.get(1)?.toIntOrNull()

    /** The season number a folder names, or null. "Season 1", "S01" → 1; a
     *  "Specials" folder → 0. Two different season numbers in one name ("Season 1 -
     *  Season 2") give null rather than a guess. */
    private fun seasonNumber(folder: String): Int? {
        val name = normalizeFolderName(folder)
        // An art-only folder is never a season, even if its name has a season-like token.
        if (name.isEmpty() || isArtOnlyFolder(name)) return null
        val found = LinkedHashSet<Int>()
        seasonWord.findAll(name).forEach {
            it.groupValues[1].toIntOrNull()?.let(found::add) }
        shortSeason.findAll(name).forEach {
            it.groupValues[1].toIntOrNull()?.let(found::add) }
        // The set drops repeats, so "Season 1 S01" still gives 1, while two different numbers give
        // null.
        if (found.size == 1) return found.first()
        // "Specials" counts as season 0 only when the name holds no season number.
        if (found.isEmpty() && specials.containsMatchIn(name)) return 0
        return null
    }

    private fun episodeNumber(b: String): Int? {
        epNum.find(b)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
        // onlyNumber must match the whole stem, so "2" counts but "12 Monkeys" does not.
        onlyNumber.find(b)?.let { return it.groupValues[1].toIntOrNull() }
        return null
    }

    private fun episode(
        uri: String, sourceId: String, fileName: String, baseName: String,
        folder: String, title: String, show: String, season: Int?, episode: Int?,
        size: Long, modified: Long, mime: String?
    ) = LocalItem(
        uri = uri, sourceId = sourceId, fileName = fileName, kind = LocalKind.EPISODE,
        title = title.ifBlank { clean(baseName) }, folder = folder,
        show = show.ifBlank { "Unknown show" }, season = season, episode = episode,
        size = size, modifiedMs = modified, mime = mime
    )

    /** True if this image is album/media art rather than something a user took. */
    fun isLibraryArt(name: String): Boolean {
        if (ext(name) !in PHOTO) return false
        val stem = base(name).lowercase()
        return stem in artStems || stem.startsWith("albumart") ||
            stem.endsWith("-poster") || stem.endsWith("-cover") ||
            stem.endsWith("-thumb") || stem.endsWith("-fanart") ||
            stem.endsWith("-banner")
    }

    private val artStems = setOf(
        "poster", "folder", "cover", "fanart", "banner", "backdrop", "landscape",
        "logo", "clearart", "clearlogo", "disc", "thumb", "album", "show", "movie"
    )

    fun classify(
        fileName: String, dirs: List<String>, uri: String, sourceId: String,
        size: Long, modified: Long, mime: String?,
        library: LibraryKind = LibraryKind.MIXED,
        sourceName: String = ""
    ): LocalItem? {
        val kind = kindOf(fileName) ?: return null
        val b = base(fileName)
        val resolved = mergeDirs(dirs, foldersInFileUri(uri))
        // The folder nearest the file, or "" when there are no folders.
        val folder = resolved.lastOrNull() ?: ""

        // An explicit library wins; otherwise the nearest folder that names a
        // library sets the default.
        val nearestLib: LibraryKind? = resolved.asReversed()
            .map { inferLibrary(it, "") }
            .firstOrNull { it != LibraryKind.MIXED }
        // An explicit library beats any folder hint.
        val effectiveLibrary = if (library != LibraryKind.MIXED) library
            else nearestLib ?: LibraryKind.MIXED

        // Music and photos keep their cleaned file name as title.
        if (kind != LocalKind.MOVIE)
            return classifyPlaced(resolved, LocalItem(
                uri, sourceId, fileName, kind, clean(b), folder,
                size = size, modifiedMs = modified, mime = mime))

        // ---- 1. Filename carries the episode marker — unambiguous.
        val named = sxe.find(b) ?: nxn.find(b)

        // ---- 2. A season folder decides the season; the episode number comes from
        // the filename marker, an episode number in the name, or an episode folder.
        val folderEpisode = resolved.lastOrNull()?.let(::episodeFolderNumber)
        // Uses the season folder nearest the file. Only folders above it are searched for the
        // show, so the season folder itself never names the show.
        val seasonIdx = resolved.indexOfLast { seasonNumber(it) != null }
        if (seasonIdx >= 0) {
            // seasonNumber depends only on its input, so the folder indexOfLast just matched gives
            // a number again.
            val season = seasonNumber(resolved[seasonIdx])!!
            // Episode number precedence: the filename marker, then an episode number in the name,
            // then an episode-number folder.
            val ep = named?.groupValues?.get(3)?.toIntOrNull() ?: episodeNumber(b) ?: folderEpisode
            // Title: text after the marker; else "Episode N"; else the cleaned name.
            val fromFile = named?.let { clean(b.substring(it.range.last + 1)) } ?: ""
            // Example: "S01E02 - Pilot" leaves " - Pilot" after the marker, and clean trims that
            // to "Pilot". An empty remainder gives "Episode 2".
            val title = fromFile.ifBlank { if (ep != null) "Episode $ep" else clean(b) }
                .ifBlank { "Episode" }
            val show = showFromDirs(resolved.take(seasonIdx), sourceName)
                .ifBlank { showFromDirs(resolved, sourceName) }
            return classifyPlaced(resolved, episode(uri, sourceId, fileName, b, folder,
                title, show, season, ep, size, modified, mime))
        }

        // ---- 3. No season folder: filename evidence.
        named?.let { m ->
            val show = m.groupValues[1].ifBlank { showFromDirs(resolved, sourceName) }
            // The text after the full marker match becomes the title. Example: "Show.S01E02.Pilot"
            // gives show "Show" and title "Pilot".
            val epTitle = clean(b.substring(m.range.last + 1)).ifBlank {
                "Episode ${m.groupValues[3].toInt()}"
            }
            // Drops a year from the show part ("Show 2019" becomes "Show"). A show part that is
            // only a year falls back to the whole cleaned text.
            val showTidy = clean(year.replace(show, "")).ifBlank { clean(show) }
            return classifyPlaced(resolved, episode(uri, sourceId, fileName, b, folder,
                epTitle, showTidy.ifBlank { showFromDirs(resolved, sourceName) },
                m.groupValues[2].toInt(), m.groupValues[3].toInt(), size, modified, mime))
        }
        // A name that is only a number or an "E02"-style marker is an episode
        // ("2.mkv" → "Episode 2") when it sits inside a folder.
        episodeNumber(b)?.let { ep ->
            if ((onlyNumber.matches(b) ||
                    Regex("(?i)^(?:e|ep|episode)[\\s._-]*\\d{1,3}$").matches(b)) &&
                resolved.isNotEmpty()
            ) return classifyPlaced(resolved, episode(uri, sourceId, fileName, b, folder,
                "Episode $ep",
                showFromDirs(resolved, sourceName),
                null, ep, size, modified, mime))
        }

        // ---- 4. In a TV library a file without an episode marker is still an episode.
        if (effectiveLibrary == LibraryKind.TV) {
            val ep = episodeNumber(b)
            val yy = year.findAll(b).lastOrNull()
            // The last year is cut, so a year inside a title survives. Example:
            // "Movie.2049.2017.1080p" cuts at 2017 and becomes "Movie 2049". A name that starts
            // with its year is kept whole rather than cut to nothing.
            val cut = if (yy != null && yy.range.first > 0) b.substring(0, yy.range.first) else b
            val tidy = clean(junk.replace(cut, "")).ifBlank { clean(b) }
            return classifyPlaced(resolved, episode(uri, sourceId, fileName, b, folder,
                tidy.ifBlank { "Episode" },
                showFromDirs(resolved, sourceName).ifBlank { tidy }, null, ep,
                size, modified, mime))
        }

        // ---- 5. Movie. Strip trailing year and release junk.
        val yy = year.findAll(b).lastOrNull()
        var title = if (yy != null && yy.range.first > 0)
            b.substring(0, yy.range.first) else b
        // junk needs a separator before the token and removes everything from there to the end.
        title = clean(junk.replace(title, ""))
        if (title.isBlank()) title = clean(b)
        return classifyPlaced(resolved, LocalItem(
            uri, sourceId, fileName, LocalKind.MOVIE, title, folder,
            year = yy?.value?.toInt(), size = size, modifiedMs = modified, mime = mime))
    }
}
