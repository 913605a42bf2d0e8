package com.quaberio.app.local

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import com.quaberio.app.data.ProgEntry
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

const val ART_RETRY_MS = 10 * 60_000L

// Single daemon thread that runs the thumbnail watchdog timers.
internal val THUMB_WATCHDOG: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "thumb-watchdog").apply { isDaemon = true }
    }

// Well-known image names a season/album folder can name its artwork with.
// Order is kept: the Windows media-library names (`folder.jpg`,
// `AlbumArtSmall.jpg`) and other common conventions. On top of these
// `desktop.ini`'s `AlbumArt*` entries are also read (see [seasonArtNames]).
val WINDOWS_SEASON_ART = listOf(
    "folder.jpg", "Folder.jpg",
    "folder.jpeg", "Folder.jpeg",
    "poster.jpg", "Poster.jpg",
    "cover.jpg", "Cover.jpg",
    "album.jpg", "Album.jpg",
    "AlbumArtSmall.jpg", "AlbumArt.jpg",
)

// `AlbumArt….jpg` file names inside desktop.ini — captures the filename
// only. The regex is unanchored, so header lines don't matter.
private val albumArtInIni = Regex("""(?i)(?<![A-Za-z0-9_])(AlbumArt[^\\/\r\n"]*?\.jpe?g)""")

// ISOBMFF 'ftyp' major/compatible brands used to tell still images
// (AVIF/HEIF) from mp4-family video.
private val AVIF_BRANDS = setOf("avif", "avis")
private val HEIF_BRANDS = setOf("heic", "heix", "heim", "heis")
private val MIAF_BRANDS = setOf("mif1", "msf1")
private val VIDEO_BRANDS = setOf(
    "isom", "iso2", "iso3", "iso4", "iso5", "iso6", "mp41", "mp42", "avc1",
    "qt  ", "M4V ", "M4A ", "3gp4", "3gp5", "3gp6", "3g2a", "dash", "hevc",
    "hevx", "msnv", "f4v ",
)

// Folds a new playback position into the stored resume state.
//
//   no duration         -> keep a watched `prev`, otherwise record nothing
//   >= 95% of duration  -> finished: stored at the full duration, watched
//   under 5s, unwatched -> record nothing
fun foldResume(prev: Resume?, pos: Long, dur: Long, now: Long): Resume? {
    // Without a duration a watched flag is still kept, so a finished item stays finished.
    if (dur <= 0L) return if (prev?.watched == true) prev else null
    // For dur = 100_000 the finish threshold is 95_000. `dur > 1L` keeps a 1 ms duration from
    // counting as finished at any position.
    val finished = dur > 1L && pos >= (dur * 0.95).toLong()
    val watched = finished || prev?.watched == true
    // Positions under 5 s count only once the item is finished or was already watched.
    if (pos < 5_000L && !watched) return null
    return Resume(if (finished) dur else pos, dur, now, watched)
}

// `desktop.ini` is UTF-16 LE (BOM `FF FE`) when Windows wrote it; otherwise
// it is read as UTF-8. So sniff the BOM instead of assuming either one.
// Returns null when the file can't be read.
fun readDesktopIni(file: File): String? = runCatching {
    val b = file.readBytes()
    // The BOM is not removed and stays as a leading U+FEFF, which the unanchored regex ignores.
    if (b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte())
        String(b, Charsets.UTF_16LE)
    else String(b, Charsets.UTF_8)
}.getOrNull()

// Is this a readable local file: a non-empty regular file, or one that
// can be opened and yields at least one byte.
fun canReadLocalFile(file: File): Boolean =
    if (file.isFile && file.length() > 0) true
    else openLocal(file)?.use { it.read() >= 0 } == true

// FileInputStream can throw (directory, vanished file, no permission);
// callers get null instead.
fun openLocal(file: File): FileInputStream? =
    try { FileInputStream(file) } catch (_: Throwable) { null }

// Reads the first 64 bytes of [file] and checks them with [looksLikeImageHead].
// False when the file can't be opened or read.
internal fun looksLikeImage(file: File): Boolean {
    val head = runCatching {
        openLocal(file)?.use { input ->
            val buf = ByteArray(64)
            val n = input.read(buf)
            // A read of zero bytes or end of stream gives an empty head, which matches no
            // signature.
            if (n <= 0) ByteArray(0) else buf.copyOf(n)
        }
    }.getOrNull() ?: return false
    return looksLikeImageHead(head)
}

private fun byteAt(head: ByteArray, i: Int): Int = head[i].toInt() and 0xFF

// `sdk` is a parameter so tests can pass the Android version.
fun looksLikeImageHead(head: ByteArray, sdk: Int = Build.VERSION.SDK_INT): Boolean {
    // JPEG/PNG/BMP/GIF magic bytes are conclusive: it is an image.
    if (head.size >= 3 && byteAt(head, 0) == 0xFF && byteAt(head, 1) == 0xD8 && byteAt(head, 2) == 0xFF) return true
    if (head.size >= 8 && byteAt(head, 0) == 0x89 && byteAt(head, 1) == 0x50 && byteAt(head, 2) == 0x4E) return true
    if (head.size >= 2 && byteAt(head, 0) == 0x42 && byteAt(head, 1) == 0x4D) return true
    if (head.size >= 6 && byteAt(head, 0) == 0x47 && byteAt(head, 1) == 0x49 && byteAt(head, 2) == 0x46) return true
    // WebP is RIFF....WEBP.
    if (head.size >= 12 // RIFF...WEBP
        && byteAt(head, 0) == 0x52 && byteAt(head, 1) == 0x49
        && byteAt(head, 8) == 0x57 && byteAt(head, 9) == 0x45) return true
    // ISOBMFF: an image only if its brands say AVIF/HEIF, no video brand is
    // compatible, and this Android version can decode it.
    if (head.size < 12 || String(head, 4, 4, Charsets.US_ASCII) != "ftyp") return false
    val major = String(head, 8, 4, Charsets.US_ASCII)
    // Reads the big-endian box size from bytes 0–3 and clamps it to the buffer, so brand reads
    // never go past `head`. For a 64-byte head with size 28, compatible brands are read at offsets
    // 16, 20 and 24.
    val boxLen = (((byteAt(head, 0) shl 24) or (byteAt(head, 1) shl 16) or (byteAt(head, 2) shl 8) or byteAt(head, 3))
        .coerceIn(16, maxOf(16, head.size)))
    val compat = buildList {
        var i = 16
        while (i + 4 <= boxLen) {
            add(String(head, i, 4, Charsets.US_ASCII))
            i += 4
        }
    }
    // Any video compatible brand rules the file out, even when the major brand is an image brand.
    if (compat.any { it in VIDEO_BRANDS }) return false
    val avif = major in AVIF_BRANDS || (major in MIAF_BRANDS && compat.any { it in AVIF_BRANDS })
    // `!avif` makes a file count as AVIF or HEIF, never both.
    val heif = !avif && (major in HEIF_BRANDS || (major in MIAF_BRANDS && compat.any { it in HEIF_BRANDS }))
    // AVIF counts only on SDK 31 and up, HEIF on SDK 28 and up; anything else in an ftyp box is
    // false.
    return (avif && sdk >= 31) || (heif && sdk >= 28)
}

// --- Season-art discovery -----------------------------------------------

// The static art names plus any `AlbumArt….jpg` names from the folder's
// desktop.ini, in that order and without duplicates.
fun seasonArtNames(dir: File): List<String> = buildSet {
    addAll(WINDOWS_SEASON_ART)
    val ini = File(dir, "desktop.ini")
    if (ini.isFile || canReadLocalFile(ini))
        // Always parse desktop.ini's AlbumArt entries on top of the static
        // names above.
        readDesktopIni(ini)?.let { body ->
            albumArtInIni.findAll(body).forEach { add(it.groupValues[1]) }
        }
}.toList()

// Probes [dir] directly for the names from [seasonArtNames] (`folder.jpg`,
// `poster.jpg` …), which a folder listing may not surface. Names with path
// separators or `..` are ignored, as are files already in [seen], non-photo
// extensions and files that can't be read.
fun probeSeasonArtwork(dir: File, seen: Set<String>): List<File> =
    buildList {
        fun consider(name: String) {
            val leaf = name.trim()
            // Names from desktop.ini may contain anything; rejecting separators and `..` keeps
            // every probe inside `dir`.
            if (leaf.isEmpty() || '/' in leaf || '\\' in leaf || ".." in leaf) return
            val f = File(dir, leaf)
            // Skips files the caller already has and duplicates within this result.
            if (f.absolutePath in seen || f.absolutePath in this.map { it.absolutePath }) return
            if (MediaNames.ext(f.name) !in MediaNames.PHOTO) return
            if (!canReadLocalFile(f)) return
            add(f)
        }
        seasonArtNames(dir).forEach { consider(it) }
    }

// The image files in `dir`, for choosing a season's artwork (see
// [chooseSeasonArtFile]). Skips dotfiles, recurses only into art-only
// folders and caps the depth, then adds the [probeSeasonArtwork] names and
// the desktop.ini names for each walked folder.
fun artFilesIn(dir: File): List<File> {
    // Keyed by absolute path; `putIfAbsent` keeps the first File found for each path.
    val found = mutableMapOf<String, File>()
    val iniNames = seasonArtNames(dir)    // desktop.ini may name hidden art.
    fun walk(folder: File, depth: Int) {
        // The root is depth 0, so at most three nested art-only folders are walked.
        if (depth > 3) return
        (folder.listFiles()?.toList() ?: folder.list()?.map { File(folder, it) }.orEmpty())
            .forEach { f ->
                if (f.name.startsWith(".")) return@forEach
                if (isArtOnlyFolder(f.name) && isWalkableDir(f))    // recurse ONLY into art-only dirs
                    walk(f, depth + 1)
                else addArtFile(found, f)
            }
        // The listing can miss art files, so name-probe them directly.
        probeSeasonArtwork(folder, found.keys).forEach { addArtFile(found, it) }
        // Try the names declared in desktop.ini directly as well.
        iniNames.forEach { addArtFile(found, File(folder, it)) }
    }
    walk(dir, 0)
    return found.values.toList()
}

private fun addArtFile(found: MutableMap<String, File>, f: File) {
    if (f.name.startsWith(".")) return
    if (MediaNames.ext(f.name) !in MediaNames.PHOTO) return
    if (!canReadLocalFile(f)) return
    found.putIfAbsent(f.absolutePath, f)
}

// The artwork chosen from the first episode folder (in [episodeUris] order)
// that has any; each folder is checked once.
fun seasonArtworkFile(episodeUris: List<String>): File? {
    val seen = HashSet<String>()
    for (u in episodeUris) {
        val p = fileFromFileUri(u) ?: continue
        val seasonDir = p.parentFile ?: continue
        // `add` returns false for a folder already checked, so shared season folders are scanned
        // once.
        if (!seen.add(seasonDir.absolutePath)) continue
        chooseSeasonArtFile(artFilesIn(seasonDir))?.let { return it }
    }
    return null
}

// Recursively list one channel's mirrored files, once, for the entire index pass.
fun listLocalTree(root: File): List<ListedLocal> {
    val out = mutableListOf<ListedLocal>()
    val seenDirs = HashSet<String>(); val seenFiles = HashSet<String>()
    fun add(f: File, parent: File) {
        if (!seenFiles.add(f.absolutePath)) return
        val below = dirsBelow(root, parent)
        val d = if (MediaNames.ext(f.name) in MediaNames.PHOTO) imageDirs(below) else below
        // Size or time that can't be read is stored as 0 rather than dropping the file.
        out.add(ListedLocal(f.name, f.absolutePath, d, runCatching { f.length() }.getOrDefault(0L),
            runCatching { f.lastModified() }.getOrDefault(0L)))
    }
    fun walk(dir: File, depth: Int) {
        // The depth cap and `seenDirs` stop loops and re-walks through repeated paths.
        if (depth > 24 || !seenDirs.add(dir.absolutePath)) return
        val kids = dir.listFiles()?.toList() ?: dir.list()?.map { File(dir, it) } ?: emptyList()
        val subdirs = mutableListOf<File>()
        for (f in kids) {
            if (f.name.startsWith(".")) continue
            if (isWalkableDir(f)) {
                // Only a top-level `Android` folder is skipped; deeper ones are walked.
                if (depth == 0 && f.name.equals("Android", ignoreCase = true)) continue  // stay out of `Android/`
                subdirs.add(f)
                continue
            }
            val fileParent = f.parentFile ?: dir
            // A listed file whose parent isn't `dir` gets that parent walked too.
            if (fileParent.absolutePath != dir.absolutePath) subdirs.add(fileParent)
            add(f, fileParent)
        }
        // A direct-name probe can catch art the listing dropped.
        probeSeasonArtwork(dir, seenFiles).forEach { add(it, dir) }
        for (d in subdirs) walk(d, depth + 1)
    }
    walk(root, 0)
    return out
}

/**
 * Keeps the first item for each uri, in list order.
 */
fun dedupeByUri(items: List<LocalItem>) = items.distinctBy { it.uri }

/**
 * The Local Media store: the user's sources, the scanned index, resume positions (with the
 * tombstones cloud sync needs), offline sources and art failures. Everything lives as JSON
 * under `filesDir/local/`; one lock serializes all instances (the view model's and CloudSync's).
 */
class LocalMediaRepository(ctx: Context) {
    private val app = ctx.applicationContext
    private val dir = File(app.filesDir, "local").apply { mkdirs() }
    private val artDir = File(app.cacheDir, "local_art").apply { mkdirs() }

    // --- Sources ------------------------------------------------------------

    fun sources(): List<LocalSource> = synchronized(LOCK) {
        val a = readArray("sources.json")
        (0 until a.length()).mapNotNull { runCatching { LocalSource.fromJson(a.getJSONObject(it)) }.getOrNull() }
    }

    fun saveSources(list: List<LocalSource>) = synchronized(LOCK) {
        write("sources.json", JSONArray().apply { list.forEach { put(it.toJson()) } }.toString())
    }

    /** Writes the inferred library into entries saved without one; true when any was. */
    fun ensureLibraries(): Boolean = synchronized(LOCK) {
        val a = readArray("sources.json")
        val missing = (0 until a.length()).any { a.optJSONObject(it)?.has("library") == false }
        if (missing) saveSources(sources())
        missing
    }

    // --- Index --------------------------------------------------------------

    fun loadIndex(): List<LocalItem> = synchronized(LOCK) {
        val a = readObject("index.json").optJSONArray("items") ?: JSONArray()
        (0 until a.length()).mapNotNull { runCatching { LocalItem.fromJson(a.getJSONObject(it)) }.getOrNull() }
    }

    private fun saveIndex(items: List<LocalItem>) = synchronized(LOCK) {
        write("index.json", JSONObject().put("rev", CLASSIFY_REV)
            .put("items", JSONArray().apply { items.forEach { put(it.toJson()) } }).toString())
    }

    /** The index was classified by an older revision of the rules and wants a rescan. */
    fun classifyRevStale(): Boolean = synchronized(LOCK) {
        val o = readObject("index.json")
        o.has("items") && o.optInt("rev", 0) != CLASSIFY_REV
    }

    /** Drops the items of a removed source from the index. */
    fun dropSourceItems(sourceId: String): List<LocalItem> = synchronized(LOCK) {
        loadIndex().filter { it.sourceId != sourceId }.also { saveIndex(it) }
    }

    /** Source id → when it was first found unreachable, for the sources still configured. */
    suspend fun offlineSources(): Map<String, Long> = withContext(Dispatchers.IO) {
        val ids = sources().map { it.id }.toSet()
        longMap("offline.json").filterKeys { it in ids }
    }

    /**
     * Lists and classifies every source, saves the index and returns it, or null once
     * [isCurrent] says a newer scan took over. A source that can't be listed is marked
     * offline and keeps the items it had. [onProgress] gets the number of files found so far.
     */
    fun scanAll(isCurrent: () -> Boolean, onProgress: (Int) -> Unit): List<LocalItem>? {
        val old = loadIndex()
        val byUri = old.associateBy { it.uri }
        val offline = longMap("offline.json").toMutableMap()
        val out = ArrayList<LocalItem>()
        for (src in sources()) {
            if (!isCurrent()) return null
            val listed = try {
                listSource(src)
            } catch (t: Throwable) {
                Log.w("LocalMedia", "scan of source ${src.id} failed: ${Smb.describe(t)}")
                offline.putIfAbsent(src.id, System.currentTimeMillis())
                if (src.type == SourceType.SMB && Smb.isNetworkError(t)) ArtHealth.unreachable(Smb.parseLocation(src.location).host)
                out.addAll(old.filter { it.sourceId == src.id })
                onProgress(out.size)
                continue
            }
            offline.remove(src.id)
            out.addAll(classifySource(src, listed, byUri))
            onProgress(out.size)
        }
        if (!isCurrent()) return null
        val items = dedupeByUri(out)
        synchronized(LOCK) {
            saveIndex(items)
            writeLongMap("offline.json", offline)
        }
        return items
    }

    /** The files of one source: device folders through [listLocalTree], shares through smbj. */
    private fun listSource(src: LocalSource): List<Pair<ListedLocal, String>> = when (src.type) {
        SourceType.FILE -> {
            val root = File(src.location)
            if (!root.isDirectory || root.list() == null) throw IOException("Folder not readable")
            listLocalTree(root).map { l -> l to fileUriFor(File(l.absolutePath)) }
        }
        SourceType.SMB -> Smb.listTree(app, src).map { l -> l to Smb.uriFor(src.id, l.absolutePath) }
        else -> throw IOException("No listing for ${src.type} sources")
    }

    private fun classifySource(src: LocalSource, listed: List<Pair<ListedLocal, String>>, old: Map<String, LocalItem>): List<LocalItem> {
        val now = System.currentTimeMillis()
        val images = ArrayList<ArtFile>()
        val subjects = ArrayList<ArtSubject>()
        // Subtitles beside a video share its base name.
        val subs = HashMap<String, String>()
        for ((l, uri) in listed) {
            if (!mediaPathVisible((l.dirs + l.name).joinToString("/"))) continue
            val ext = MediaNames.ext(l.name)
            if (ext in MediaNames.SUBS) subs[(l.dirs + MediaNames.base(l.name)).joinToString("\u0000").lowercase()] = uri
            if (ext in MediaNames.PHOTO) images.add(ArtFile(l.name, uri, l.dirs))
            val item = MediaNames.classify(l.name, l.dirs, uri, src.id, l.size, l.modified, null, src.library, src.name) ?: continue
            // Posters and covers are art, not photos of the library.
            if (item.kind == LocalKind.PHOTO && MediaNames.isLibraryArt(l.name)) continue
            subjects.add(ArtSubject(item.copy(firstSeenMs = old[uri]?.firstSeenMs ?: now), l.dirs, MediaNames.base(l.name)))
        }
        return attachPosters(subjects, images).map { item ->
            if (!item.isVideo) item
            else item.copy(subtitleUri = subs[(item.dirs + MediaNames.base(item.fileName)).joinToString("\u0000").lowercase()])
        }
    }

    // --- Art ----------------------------------------------------------------

    /** A readable local file for a poster uri; network art is copied into the cache first. */
    fun posterModel(uri: String): File? {
        if (uri.startsWith("file:")) return fileFromFileUri(uri)?.takeIf { canReadLocalFile(it) }
        val scheme = Uri.parse(uri).scheme?.lowercase()
        if (scheme != "smb" && scheme != "content") return null
        val dest = File(artDir, sha1(uri))
        if (dest.isFile && dest.length() > 0) return dest
        // A recent failure is not retried until ART_RETRY_MS has passed.
        val failedAt = longMap("art_failures.json")[uri]
        if (failedAt != null && System.currentTimeMillis() - failedAt < ART_RETRY_MS) return null
        val ok = runCatching { copyArt(uri, scheme, dest) && looksLikeImage(dest) }
            .onFailure { Log.w("LocalMedia", "art copy failed: ${Smb.describe(it)}") }.getOrDefault(false)
        if (ok) return dest
        dest.delete()
        synchronized(LOCK) { writeLongMap("art_failures.json", longMap("art_failures.json") + (uri to System.currentTimeMillis())) }
        return null
    }

    private fun copyArt(uri: String, scheme: String, dest: File): Boolean {
        val part = File(dest.path + ".part")
        if (scheme == "content") {
            app.contentResolver.openInputStream(Uri.parse(uri))?.use { i -> part.outputStream().use { i.copyTo(it) } } ?: return false
        } else {
            val (id, path) = Smb.splitUri(uri)
            val src = Smb.sourceLookup(id) ?: sources().firstOrNull { it.id == id } ?: return false
            Smb.withPooledShare(app, src) { share ->
                Smb.openFile(share, path).use { f ->
                    // A stalled read is cut off by closing the file from the watchdog thread.
                    val dog = THUMB_WATCHDOG.schedule({ runCatching { f.close() } }, 20, TimeUnit.SECONDS)
                    try { f.inputStream.use { i -> part.outputStream().use { i.copyTo(it) } } } finally { dog.cancel(false) }
                }
            }
        }
        return part.renameTo(dest)
    }

    /** The item's art: its poster, season, show and alternate posters, or the photo itself. */
    fun thumbnail(item: LocalItem): File? {
        val uris = listOfNotNull(item.posterUri, item.seasonPosterUri, item.showPosterUri) + item.posterAlts +
            (if (item.kind == LocalKind.PHOTO) listOf(item.uri) else emptyList())
        return uris.filter { it.isNotBlank() }.distinct().firstNotNullOfOrNull { posterModel(it) }
    }

    fun clearArtFailures() { synchronized(LOCK) { File(dir, "art_failures.json").delete() } }

    // --- Resume and sync ----------------------------------------------------

    fun resumeAll(): Map<String, Resume> = synchronized(LOCK) {
        val o = readObject("resume.json")
        o.keys().asSequence().mapNotNull { k ->
            o.optJSONObject(k)?.let { r -> k to Resume(r.optLong("pos"), r.optLong("dur"), r.optLong("at"), r.optBoolean("w")) }
        }.toMap()
    }

    private fun saveResumeMap(m: Map<String, Resume>) {
        val o = JSONObject()
        m.forEach { (k, r) -> o.put(k, JSONObject().put("pos", r.positionMs).put("dur", r.durationMs).put("at", r.updatedMs).put("w", r.watched)) }
        write("resume.json", o.toString())
    }

    /**
     * Folds a playback position into [uri]'s resume state ([foldResume]) and returns the new
     * map. An entry that folds away leaves a tombstone so sync deletes it elsewhere too.
     */
    fun saveResume(uri: String, posMs: Long, durMs: Long, now: Long = System.currentTimeMillis()): Map<String, Resume> =
        synchronized(LOCK) {
            val all = resumeAll().toMutableMap()
            val next = foldResume(all[uri], posMs, durMs, now)
            if (next != null) all[uri] = next
            else if (all.remove(uri) != null) writeLongMap("tombstones.json", longMap("tombstones.json") + (uri to now))
            saveResumeMap(all)
            all
        }

    /** Uri → when its resume entry was removed here, not yet sent. */
    fun syncTombstones(): Map<String, Long> = synchronized(LOCK) { longMap("tombstones.json") }

    /** The sent tombstones; one re-stamped meanwhile stays. */
    fun dropTombstones(tombs: Map<String, Long>) = synchronized(LOCK) {
        writeLongMap("tombstones.json", longMap("tombstones.json").filter { (k, v) -> tombs[k] == null || v > tombs.getValue(k) })
    }

    /** This device's progress for the titles in [files] (uri → size), as sync entries. */
    fun syncProgressDoc(files: Map<String, Long>): Map<String, ProgEntry> =
        resumeAll().filterKeys { it in files }.mapValues { (uri, r) ->
            ProgEntry(r.positionMs, r.durationMs, r.updatedMs, r.watched, files[uri] ?: 0L)
        }

    /**
     * Applies merged progress [touched] to the titles of [keys] (a size recorded on both sides
     * must match [files]). A cleared entry (position 0, not watched) removes the local one. An
     * entry that changes only the stamp is stored silently; true when any position or watched
     * state changed.
     */
    fun applySyncProgress(touched: Map<String, ProgEntry>, keys: Set<String>, files: Map<String, Long>): Boolean =
        synchronized(LOCK) {
            val all = resumeAll().toMutableMap()
            val ops = touched.mapNotNull { (uri, r) ->
                val size = files[uri] ?: 0L
                if (uri !in keys || (r.size > 0 && size > 0 && r.size != size)) return@mapNotNull null
                val prev = all[uri]
                if (prev == null && r.pos == 0L && !r.w) return@mapNotNull null
                ApplySyncProgressOp(uri, r, prev != null && prev.positionMs == r.pos && prev.durationMs == r.dur && prev.watched == r.w)
            }
            ops.forEach {
                if (it.r.pos == 0L && !it.r.w) all.remove(it.uri)
                else all[it.uri] = Resume(it.r.pos, it.r.dur, it.r.at, it.r.w)
            }
            if (ops.isNotEmpty()) saveResumeMap(all)
            ops.any { !it.stampOnly }
        }

    // --- Files --------------------------------------------------------------

    private fun readObject(name: String): JSONObject =
        runCatching { JSONObject(File(dir, name).readText()) }.getOrDefault(JSONObject())

    private fun readArray(name: String): JSONArray =
        runCatching { JSONArray(File(dir, name).readText()) }.getOrDefault(JSONArray())

    private fun longMap(name: String): Map<String, Long> = synchronized(LOCK) {
        val o = readObject(name)
        o.keys().asSequence().associateWith { o.optLong(it) }
    }

    private fun writeLongMap(name: String, m: Map<String, Long>) =
        write(name, JSONObject().apply { m.forEach { (k, v) -> put(k, v) } }.toString())

    // Written to a temp file and renamed, so a crash never leaves half a file.
    private fun write(name: String, text: String) {
        val tmp = File(dir, "$name.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(File(dir, name))) { File(dir, name).writeText(text); tmp.delete() }
    }

    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        val LOCK = Any()
        /** Bumped when classification rules change, so an older index is rescanned. */
        const val CLASSIFY_REV = 1
    }
}
