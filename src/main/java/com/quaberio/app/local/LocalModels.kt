package com.quaberio.app.local

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.Normalizer

/**
 * The library kind a folder name stands for: a TV or Movies folder name picks
 * that kind, anything else is mixed. A blank name falls back to the last
 * segment of the location.
 */
fun inferLibrary(name: String, location: String): LibraryKind {
    val n = name.trim().ifBlank { location.trim().trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\') }.trim()
    return when {
        n.matches(TV_LEAF) -> LibraryKind.TV
        n.matches(MOVIE_LEAF) -> LibraryKind.MOVIES
        else -> LibraryKind.MIXED
    }
}

private val TV_LEAF = Regex("""(?i)^(tv|tvs|tv[\s_-]*shows?|television|series|tv[\s_-]*series|shows)$""")
private val MOVIE_LEAF = Regex("""(?i)^(movies?|films?)$""")

/** The header a season carries: no number is "Other", season 0 is "Specials". */
fun seasonHeading(season: Int?): String = when (season) {
    null -> "Other"
    0 -> "Specials"
    else -> "Season $season"
}

fun groupBySeason(eps: List<LocalItem>): List<SeasonGroup> =
    eps.groupBy { it.season }
        .entries
        .sortedBy { if (it.key == null) 10000 else if (it.key == 0) 9000 else it.key!! }
        .map { (s, list) ->
            val sorted = list.sortedWith(compareBy({ it.episode ?: 9999 }, { it.fileName.lowercase() }))
            SeasonGroup(s, seasonHeading(s), sorted.firstOrNull { !it.seasonPosterUri.isNullOrBlank() }?.seasonPosterUri, sorted)
        }

fun seasonKey(season: Int?): String = season?.toString() ?: "other"

fun selectedSeasonGroup(groups: List<SeasonGroup>, key: String): SeasonGroup? =
    groups.firstOrNull { seasonKey(it.season) == key }

fun countLabel(n: Int, noun: String): String = "$n $noun${if (n == 1) "" else "s"}"

fun showCaption(eps: List<LocalItem>): String {
    val seasons = eps.mapNotNull { it.season }.distinct().size
    val episodes = countLabel(eps.size, "Episode")
    return if (seasons == 0) episodes else countLabel(seasons, "Season") + " · " + episodes
}

/** Index of the deepest TV or Movies library folder in the chain, or -1 when there is none. */
private fun libraryCut(dirs: List<String>): Int {
    var cut = -1
    dirs.indices.forEach { if (inferLibrary(dirs[it], "") != LibraryKind.MIXED) cut = it }
    return cut
}

/** A leaf folder that is just the work under another name earns no level. */
private fun folderIsTitle(folder: String, title: String): Boolean {
    val f = MediaNames.clean(folder).lowercase().replace(Regex("""\s*[\[(]?(?:19|20)\d{2}[\])]?\s*$"""), "").trim()
    val t = title.trim().lowercase()
    return f.isNotEmpty() && t.isNotEmpty() && f == t
}

/** The chain with episode, season and artwork tails cut off the end. */
private fun trimmedEnd(dirs: List<String>): Int {
    var end = dirs.size
    while (end > 0 && (MediaNames.seasonFolderNumber(dirs[end - 1]) != null ||
            MediaNames.episodeFolderNumber(dirs[end - 1]) != null || isArtOnlyFolder(dirs[end - 1])))
        end--
    return end
}

/**
 * Keys of the folders that hold both a Movies and a TV library folder, judged
 * by the first library folder on each movie or episode path.
 */
fun studioParents(items: List<LocalItem>): Set<String> {
    val hasMoviesChild = HashSet<String>()
    val hasTvChild = HashSet<String>()
    for (item in items) {
        if (item.kind != LocalKind.MOVIE && item.kind != LocalKind.EPISODE) continue
        for (i in item.dirs.indices) {
            val style = inferLibrary(item.dirs[i], "")
            if (style == LibraryKind.MOVIES || style == LibraryKind.TV) {
                val parent = "${item.sourceId}\u0000" + item.dirs.take(i).joinToString("\u0000")
                (if (style == LibraryKind.MOVIES) hasMoviesChild else hasTvChild).add(parent)
                break
            }
        }
    }
    return hasMoviesChild intersect hasTvChild
}

/**
 * Where one item anchors into the tree, a dir index per real level. Mixed
 * folders above the library folder anchor only when they are studio parents.
 * Below the library folder, season, episode and art tails are dropped, and so
 * is a last folder that only repeats the title.
 */
private fun collectionAnchors(item: LocalItem, studios: Set<String>): List<Int> {
    val dirs = item.dirs
    val cut = libraryCut(dirs.take(trimmedEnd(dirs)))
    val anchors = ArrayList<Int>()
    if (cut > 0) {
        for (i in 0 until cut) {
            val isTop = inferLibrary(dirs[i], "") == LibraryKind.MIXED
            if (isTop && ("${item.sourceId}\u0000" + dirs.take(i + 1).joinToString("\u0000")) in studios)
                anchors.add(i)
        }
    }
    val start = cut + 1
    val end = trimmedEnd(dirs)
    // An episode never anchors on its show folder; a movie skips a last folder named like the movie.
    if (end > start && (item.kind == LocalKind.EPISODE || item.kind == LocalKind.MOVIE)) {
        val last = when (item.kind) {
            LocalKind.EPISODE -> if (end - start > 1) end - 1 else start
            else -> if (folderIsTitle(dirs[end - 1], item.title)) { if (end - start > 1) end - 1 else start } else end
        }
        for (i in start until last) anchors.add(i)
    }
    return anchors
}

/** The level path a grid builds, one dir per real level. */
fun collectionDirs(item: LocalItem, studios: Set<String> = emptySet()): List<String> = collectionAnchors(item, studios).map { item.dirs[it] }

/** Collection identity, keyed on the full anchored chain. */
fun collectionKeys(item: LocalItem, studios: Set<String> = emptySet()): List<String> =
    collectionAnchors(item, studios).map { item.dirs.take(it + 1).joinToString("\u0000") }

/** The display title of a collection path. */
fun collectionTitle(path: List<String>): String = path.joinToString(" / ") { it.substringAfterLast('\u0000') }

/** A folder's own poster, else the poster of the folder below it unless that one is a mixed folder. */
private fun collectionPoster(item: LocalItem, at: Int?): String? {
    val idx = at ?: return null
    val dirs = item.dirs
    item.dirPosters[dirs.take(idx + 1).joinToString("\u0000")]?.let { return it }
    val childIdx = idx + 1
    if (childIdx < dirs.size && inferLibrary(dirs[childIdx], "") == LibraryKind.MIXED) return null
    return item.dirPosters[dirs.take(idx + 2).joinToString("\u0000")]
}

private val STEM_BRACKETS = Regex("""[\[({][^\])}]*[\])}]""")
private val STEM_TAGS = Regex("""(?i)\b(2160p|1080p|720p|480p|4k|uhd|hdr|x264|x265|h\.?264|h\.?265|hevc|bluray|blu-ray|brrip|bdrip|web-?dl|webrip|hdtv|dvdrip|xvid|aac|ac3|dts|remux|proper|repack|extended|unrated)\b""")
private val STEM_YEAR = Regex("""(?<!\d)(?:19|20)\d{2}(?!\d)""")
private val STEM_JUNK = Regex("""[^\p{L}\p{N}]+""")

/**
 * The title half of a name, for matching a folder to its movie. Brackets, tags,
 * years and junk are stripped; if nothing is left, the year is kept.
 */
fun titleStem(s: String): String {
    var x = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
    x = x.replace(STEM_BRACKETS, " ")
    val base = x.replace(STEM_TAGS, " ")
    x = base.replace(STEM_YEAR, " ")
    x = x.replace(STEM_JUNK, "")
    return if (x.isNotEmpty()) x else base.replace(STEM_JUNK, "")
}

/** Whether a folder is named like the item's title or file name. */
fun sameTitleFolder(folder: String, item: LocalItem): Boolean = runCatching {
    val f = titleStem(folder)
    if (f.length < 2) return@runCatching false
    val t = listOf(item.title, item.fileName.substringBeforeLast('.')).map(::titleStem)
    t.any { it == f }
}.getOrDefault(false)

/**
 * One level of the collection tree under [open]: the folders that go deeper
 * and the items that end at this level.
 */
fun browseCollections(
    items: List<LocalItem>,
    open: List<String>,
    library: List<LocalItem> = items,
): CollectionLevel {
    // Studio folders are found across the whole library, not just these items.
    val studios = studioParents(library)
    val buckets = LinkedHashMap<String, Collector>()
    val direct = ArrayList<LocalItem>()

    for (item in items) {
        val anchors = collectionAnchors(item, studios)
        val dirs = item.dirs
        val chain = anchors.map { a -> dirs.take(a + 1).joinToString("\u0000") }
        if (open.size > chain.size) continue
        if (open.indices.any { chain[it] != open[it] }) continue
        if (chain.size == open.size) direct.add(item) else {
            val child = chain.take(open.size + 1)
            val b = buckets.getOrPut(child.last()) { Collector(dirs[anchors[open.size]], child, null, linkedSetOf()) }
            if (b.posterUri == null) b.posterUri = collectionPoster(item, anchors[open.size])
            if (b.alts.size < 24) b.alts.addAll(collectionPosterAlts(item, anchors[open.size]))
            b.items.add(item)
            if (chain.size > child.size) b.titles.add("folder:" + dirs[anchors[child.size]])
            else if (item.kind == LocalKind.EPISODE) b.titles.add("show:" + item.show.orEmpty())
            else b.titles.add("uri:" + item.uri)
        }
    }

    // A folder holding a single movie named like the folder is shown as that movie.
    val singles = buckets.values.filter { b ->
        b.items.size == 1 && b.titles.size == 1 && b.items[0].kind == LocalKind.MOVIE &&
            sameTitleFolder(b.name, b.items[0])
    }
    direct.addAll(singles.map { it.items[0] })
    val folders = (buckets.values - singles.toSet()).map {
        CollectionCard(it.name, it.path, it.posterUri, it.titles.size, (it.alts - setOfNotNull(it.posterUri)).take(24))
    }.sortedWith(compareBy({ it.name.lowercase() }, { it.path.joinToString("\u0000") }))
    return CollectionLevel(folders, direct)
}

/** The artwork a bucket can fall back to, nearest first. */
private fun collectionPosterAlts(item: LocalItem, at: Int?): List<String> {
    val idx = at ?: return emptyList()
    val dirs = item.dirs
    val out = ArrayList<String>()
    item.dirPosterAlts[dirs.take(idx + 1).joinToString("\u0000")]?.let { out.addAll(it) }
    if (dirs.size > idx + 1) item.dirPosters[dirs.take(idx + 2).joinToString("\u0000")]?.let { out.add(it) }
    item.seasonPosterUri?.let { out.add(it) }; item.showPosterUri?.let { out.add(it) }; item.posterUri?.let { out.add(it) }
    out.addAll(item.posterAlts)
    return out
}

private class Collector(val name: String, val path: List<String>, var posterUri: String?, val titles: LinkedHashSet<String>, val items: ArrayList<LocalItem> = ArrayList(), val alts: LinkedHashSet<String> = linkedSetOf())

/** The season poster among the image files of one folder. */
fun chooseSeasonArtFile(files: List<File>): File? {
    if (files.isEmpty()) return null
    return pickSeasonArt(files.map { f -> ArtFile(f.name, f.absolutePath, emptyList()) }, emptySet())
        ?.let { uri -> files.firstOrNull { it.absolutePath == uri } }
}

/**
 * Binds each non-photo item to its artwork: its own named art, the folder's
 * poster when it is alone in the folder (or not a movie), the show poster and
 * season art for an episode, plus posters and alternates for every folder on
 * its path.
 */
fun attachPosters(subjects: List<ArtSubject>, images: List<ArtFile>): List<LocalItem> {
    val imagesByDir = images.groupBy { resolvedDirs(it.dirs, it.uri).joinToString("\u0000") }
    val videos = subjects.filter { it.item.isVideo }
    val videosByDir = videos.groupingBy { s -> s.item.dirs.ifEmpty { s.dirs }.joinToString("\u0000") }.eachCount()
    val twinsByDir = HashMap<String, MutableSet<String>>()
    for (s in subjects) {
        if (!s.item.isVideo) continue
        val key = seasonDirKey(s.item.dirs.ifEmpty { s.dirs }) ?: continue
        twinsByDir.getOrPut(key) { HashSet() }.add(s.baseName.lowercase())
    }

    return subjects.map { s ->
        if (s.item.kind == LocalKind.PHOTO) return@map s.item
        val dirs = s.item.dirs.ifEmpty { s.dirs }
        val dirKey = dirs.joinToString("\u0000")
        val hereArt = imagesByDir[dirKey]
        val parentArt = if (dirs.isNotEmpty()) imagesByDir[dirs.dropLast(1).joinToString("\u0000")] else null
        val name = s.baseName.lowercase()
        val stems = listOf(name, "$name-poster", "$name-cover", "$name-thumb")
        val onlyInFolder = if (s.item.kind == LocalKind.MOVIE) videosByDir.getOrDefault(dirKey, 0) <= 1 else true
        val universal = if (onlyInFolder) findArt(hereArt, folderPosterStems()) else null
        val due = findArt(hereArt, stems) ?: universal
        val tvShow = if (s.item.kind == LocalKind.EPISODE) findArt(parentArt, listOf("poster", "cover", "folder", "show")) else null
        val seasonDir = seasonDirKey(dirs)
        val seasonArt = if (s.item.kind == LocalKind.EPISODE && seasonDir != null)
            pickSeasonArt(imagesByDir[seasonDir], twinsByDir[seasonDir].orEmpty()) else null

        // Poster and alternate art for every folder the item passes through, level by level.
        val chain = s.item.dirs.ifEmpty { s.dirs }
        val dp = LinkedHashMap<String, String>()
        val da = LinkedHashMap<String, List<String>>()
        for (i in chain.indices) {
            val k = chain.take(i + 1).joinToString("\u0000")
            val pick = pickSeasonArt(imagesByDir[k], emptySet())
            if (pick != null) dp[k] = pick
            (imagesByDir[k] ?: emptyList()).filter { MediaNames.isLibraryArt(it.name) && it.uri != pick }
                .sortedBy { artExtRank(it.name) + if (MediaNames.ext(it.name) == "avif") 10000 else 0 }
                .map { it.uri }.takeIf { it.isNotEmpty() }?.let { da[k] = it }
        }

        // The alternate poster pool, best match first, without the chosen primary.
        val primary = due ?: tvShow ?: if (s.item.kind == LocalKind.EPISODE) seasonArt else null
        val candidates = LinkedHashSet<String>()
        candidates.addAll(listOfNotNull(findArt(hereArt, stems), universal, tvShow, if (s.item.kind == LocalKind.EPISODE) seasonArt else null))
        val posterNames = stems + if (onlyInFolder) folderPosterStems() else emptyList()
        fun rank(a: ArtFile): Int {
            val stem = MediaNames.base(a.name)
            val nameRank = posterNames.indexOfFirst { stem.equals(it, true) } * 10
            val boost = if (MediaNames.ext(a.name) == "avif") 10000 else 0
            return boost + nameRank + artExtRank(a.name)
        }
        (hereArt ?: emptyList()).filter { a -> posterNames.any { MediaNames.base(a.name).equals(it, true) } }.sortedBy(::rank).forEach { candidates.add(it.uri) }
        if (s.item.kind == LocalKind.EPISODE) (parentArt ?: emptyList()).filter { a -> listOf("poster", "cover", "folder", "show").any { MediaNames.base(a.name).equals(it, true) } }.forEach { candidates.add(it.uri) }
        primary?.let(candidates::remove)
        s.item.copy(
            posterUri = primary,
            showPosterUri = if (s.item.kind == LocalKind.EPISODE) (tvShow ?: universal) else null,
            seasonPosterUri = seasonArt,
            dirs = dirs,
            dirPosters = dp,
            dirPosterAlts = da,
            posterAlts = candidates.toList(),
        )
    }
}

/**
 * Merges the walked folder chain with the folders named in the file URI. URI
 * folders past the walk's last folder are appended only when they include a
 * season or art-only folder. With no walk, the URI chain is used only when it
 * holds a season folder.
 */
fun mergeDirs(walk: List<String>, fromUri: List<String>): List<String> {
    if (fromUri.isEmpty()) return walk
    if (walk.isEmpty()) return if (fromUri.any { MediaNames.seasonFolderNumber(it) != null }) fromUri else walk
    val leaf = walk.last()
    val at = fromUri.indexOfLast { it.equals(leaf, ignoreCase = true) }
    if (at < 0 || at >= fromUri.lastIndex) return walk
    val tail = fromUri.subList(at + 1, fromUri.size)
    return if (tail.any { MediaNames.seasonFolderNumber(it) != null || isArtOnlyFolder(it) }) walk + tail else walk
}

/** The key of the deepest season folder in the chain, or null when there is none. */
private fun seasonDirKey(dirs: List<String>): String? {
    val idx = dirs.indexOfLast { MediaNames.seasonFolderNumber(it) != null }
    return if (idx < 0) null else dirs.take(idx + 1).joinToString("\u0000")
}

/**
 * Drops formatting characters (e.g. \uFEFF), turns whitespace into plain
 * spaces and trims trailing dots and spaces.
 */
fun normalizeFolderName(folder: String): String {
    val sb = StringBuilder(folder.length)
    for (c in folder.trim()) {
        if (c.category != CharCategory.FORMAT) sb.append(if (c.isWhitespace()) ' ' else c)
    }
    return sb.toString().trim().trimEnd('.', ' ')
}

private val guidFolder = Regex("""(?i)^\{?[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\}?$""")

/** A folder that only ever holds cover art and nothing to play, such as albumart folders. */
fun isArtOnlyFolder(folder: String): Boolean {
    val n = normalizeFolderName(folder)
    return n.startsWith("albumart", ignoreCase = true) || n.matches(guidFolder)
}

/** Strip art-only folders from the end of a dir chain, so they never become browse levels. */
fun imageDirs(dirs: List<String>): List<String> {
    var d = dirs
    while (d.isNotEmpty() && isArtOnlyFolder(d.last())) d = d.dropLast(1)
    return d
}

/** The local file a file: URI points at, or null when it is not an absolute file URI. */
fun fileFromFileUri(uri: String): File? {
    if (!uri.startsWith("file:")) return null
    var path = uri.substring("file:".length)
    if (path.startsWith("//")) path = path.substring(2)
    val decoded = runCatching { URLDecoder.decode(path.replace("+", "%2B"), "UTF-8") }.getOrDefault(path)
    if (!decoded.startsWith("/")) return null
    return File(decoded)
}

/** Directory segments a scanned item sits under, parsed back out of its own local file URI. */
fun foldersInFileUri(uri: String): List<String> {
    if (!uri.startsWith("file:")) return emptyList()
    var path = uri.substring("file:".length)
    if (path.startsWith("//")) path = path.substring(2)
    val decoded = runCatching { URLDecoder.decode(path.replace("+", "%2B"), "UTF-8") }.getOrDefault(path)
    return decoded.split('/').filter { it.isNotEmpty() }.dropLast(1)
}

/** The on-disk directory chain between [root] and [file], in the filesystem's own casing. */
fun dirsBelow(root: File, file: File): List<String> {
    val r = root.absolutePath.trimEnd('/', '\\')
    val f = file.absolutePath.trimEnd('/', '\\')
    if (f == r) return emptyList()
    val rel = when {
        f.startsWith("$r/") -> f.substring(r.length + 1)
        f.startsWith("$r\\") -> f.substring(r.length + 1)
        else -> return emptyList()
    }
    return rel.split('/', '\\').filter { it.isNotEmpty() }
}

/**
 * Whether the walk may descend into this entry: not hidden, and either a
 * directory or a listable entry that is not a known media file.
 */
fun isWalkableDir(file: File): Boolean {
    if (file.name.isEmpty() || file.name.startsWith(".")) return false
    if (file.isDirectory) return true
    val ext = MediaNames.ext(file.name)
    if (ext.isNotEmpty() && (ext in MediaNames.VIDEO || ext in MediaNames.AUDIO || ext in MediaNames.PHOTO || ext in MediaNames.SUBS)) return false
    return runCatching { file.list() }.getOrNull() != null
}

/** An image's folder chain, merged with the folders of its URI and without art-only folders at the end. */
private fun resolvedDirs(dirs: List<String>, uri: String): List<String> =
    imageDirs(mergeDirs(dirs, foldersInFileUri(uri)))

/**
 * A folder's poster: a named poster first, then album art, then the only image
 * left that is neither album art nor an episode still.
 */
private fun pickSeasonArt(imgs: List<ArtFile>?, siblings: Set<String> = emptySet()): String? {
    if (imgs.isNullOrEmpty()) return null
    findArt(imgs, listOf("poster", "folder", "cover", "album", "albumart"))?.let { return it }
    pickAlbumArt(imgs)?.let { return it }
    val rest = imgs.filter { a -> val b = MediaNames.base(a.name).lowercase(); !b.startsWith("albumart") && !isEpisodeStill(b, siblings) }
    return if (rest.size == 1) rest.single().uri else null
}

fun fileUriFor(file: File): String {
    val encoded = file.absolutePath.split('/').joinToString("/") {
        URLEncoder.encode(it, "UTF-8").replace("+", "%20")
    }
    return if (encoded.startsWith("/")) "file://$encoded" else "file:///$encoded"
}

/** The best-ranked file whose base name matches one of the stems, in stem priority order. */
private fun findArt(imgs: List<ArtFile>?, stems: List<String>): String? {
    if (imgs.isNullOrEmpty()) return null
    stems.forEach { stem ->
        val hit = imgs.filter { MediaNames.base(it.name).equals(stem, ignoreCase = true) }
        if (hit.isNotEmpty()) return hit.minBy { artExtRank(it.name) }.uri
    }
    return null
}

/** Among albumart images, the largest rendition wins, then the preferred extension. */
private fun pickAlbumArt(imgs: List<ArtFile>): String? {
    val albums = imgs.filter { MediaNames.base(it.name).startsWith("albumart", ignoreCase = true) }.ifEmpty { return null }
    val extOrder = listOf("jpg", "jpeg", "png", "webp", "bmp")
    fun rank(a: ArtFile): Int {
        val stem = MediaNames.base(a.name).lowercase()
        val size = when { "large" in stem -> 0; "small" in stem -> 2; else -> 1 }
        val ext = extOrder.indexOf(MediaNames.ext(a.name)).let { if (it < 0) 99 else it }
        return size * 100 + ext
    }
    return albums.minBy { rank(it) }.uri
}

/** An image named after one of the folder's videos is a still, not a poster. */
private fun isEpisodeStill(stem: String, siblings: Set<String>): Boolean {
    if (stem in siblings) return true
    return siblings.any { stem == "$it-thumb" || stem == "$it-poster" || stem == "$it-cover" }
}

private fun folderPosterStems(): List<String> = listOf("poster", "cover", "folder", "movie", "show", "album")

fun artExtRank(name: String): Int {
    val order = listOf("jpg", "jpeg", "png", "webp", "bmp", "heic", "heif", "avif")
    val index = order.indexOf(MediaNames.ext(name))
    return if (index < 0) 99 else index
}

/** A path is visible when none of its segments starts with '.' or '$'. */
fun mediaPathVisible(path: String): Boolean =
    path.replace('\\', '/').split('/').none { it.startsWith(".") || it.startsWith("$") }
