package com.quaberio.app.local

import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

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
    val decodable = (avif && sdk >= 31) || (heif && sdk >= 28)
    return decodable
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
