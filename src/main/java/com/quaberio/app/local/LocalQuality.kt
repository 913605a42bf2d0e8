package com.quaberio.app.local

import com.quaberio.app.ui.local.qualityLabel
import java.util.concurrent.Executors

private const val SEP = "[\\s._\\-\\[\\]()+]"

/**
 * The lookahead leaves the separator unconsumed, so adjacent tags such as "2160p.HDR" both match.
 * A tag glued to other letters, such as "hdr" inside "shdr", does not match.
 */
private fun tag(re: String) = Regex("(?i)(?:^|" + SEP + ")(?:" + re + ")(?=$|" + SEP + ")")

// Resolution tags, highest first; the first match wins.
private val RES_TAGS: List<Pair<String, Regex>> = listOf(
    "4K" to tag("2160p|4k|uhd"),
    "1440p" to tag("1440p"),
    "1080p" to tag("1080p|1080i|fhd"),
    "720p" to tag("720p"),
    "480p" to tag("480p|576p"),
)

// HDR tags, checked most specific first.
private val DV_TAG = tag("dv|dovi|dolby[ ._-]?vision")
/**
 * HDR_TAG cannot match "hdr10" because "1" is not a separator, so HDR10 needs its own pattern.
 */
private val HDR10_TAG = tag("hdr10\\+?|hdr10plus")
private val HDR_TAG = tag("hdr|hlg")

/** Resolution + HDR parsed from the filename alone; empty quality if parsing fails. */
fun filenameQuality(fileName: String): PosterQuality = runCatching {
    filenameQualityUnsafe(fileName)
}.getOrDefault(PosterQuality(null, null))

private fun filenameQualityUnsafe(fileName: String): PosterQuality {
    // This drops the extension. Callers passing a name without one lose its last dot segment.
    val name = fileName.substringBeforeLast('.')
    val r = RES_TAGS.firstOrNull { (_, rx) -> rx.containsMatchIn(name) }?.first
    val h = when {
        // When a name carries several HDR tags, the first branch wins, so "dv.hdr10" gives "DV".
        DV_TAG.containsMatchIn(name) -> "DV"
        HDR10_TAG.containsMatchIn(name) -> "HDR10"
        HDR_TAG.containsMatchIn(name) -> "HDR"
        else -> null
    }
    return PosterQuality(r, h)
}

// ─── Folder-inherited quality ────────────────────────────────────────────
// A parent folder that names the file's title may carry quality tags that
// describe the file. Generic words are ignored when comparing names.

/** Name tokens that are never distinguishing — strip before title matching. */
private val GENERIC_WORDS = setOf(
    "4k", "uhd", "2160p", "1080p", "720p", "480p", "hdr", "hdr10", "dv", "fhd", "hd", "sd",
    "the", "and", "movies", "movie", "films", "film", "tv", "shows", "series", "media",
    "videos", "video", "library", "collection", "remux", "bluray",
)

/**
 * Single characters and generic words are dropped, so a folder "Movies" never matches by the word
 * "movies".
 */
private fun words(s: String): List<String> = s.lowercase()
    .split(Regex("[^a-z0-9]+"))
    .filter { it.length > 1 && it !in GENERIC_WORDS }

/** True when the parent folder looks like it names this file's title
 *  (a year in the folder name, or any folder word present in the filename). */
fun isTitleFolder(folder: String?, fileName: String): Boolean {
    if (folder.isNullOrBlank()) return false
    // Any year from 1900 to 2099 marks a title folder without any word comparison.
    if (YEAR.containsMatchIn(folder)) return true
    val fileWords = words(fileName.substringBeforeLast('.')).toSet()
    val folderWords = words(folder)
    return folderWords.any { it in fileWords }
}

/** [filenameQuality] topped up with the parent folder's tags when the folder
 *  shares the file's title — the folder fills only the gaps the file left,
 *  so a name-stated fact always beats the folder's. */
fun nameQuality(fileName: String, folder: String?): PosterQuality {
    val file = filenameQuality(fileName)
    // When the file name already gives both values, the folder is never read.
    if (file.res != null && file.hdr != null) return file
    if (!isTitleFolder(folder, fileName)) return file
    // Adding ".x" lets the folder's last dot segment survive extension stripping: "Film.4K" keeps
    // "4K".
    val dir = runCatching { filenameQualityUnsafe(folder + ".x") }.getOrDefault(PosterQuality(null, null))
    return PosterQuality(file.res ?: dir.res, file.hdr ?: dir.hdr)
}

private val YEAR = Regex("(?:^|\\D)(19|20)\\d{2}(?:\\D|$)")

/** Build a PosterQuality from decoded stream info — width/height give the
 *  resolution bucket; `dv` flags Dolby Vision. Null when nothing usable is known. */
fun trackQuality(width: Int, height: Int, transfer: Int?, dv: Boolean = false): PosterQuality? {
    val q = PosterQuality(qualityLabel(width, height), if (dv) "DV" else transferLabel(transfer))
    return if (q.res == null && q.hdr == null) null else q
}

/** Merge of the decoded stream (preferred for resolution/HDR) with the filename;
 *  a DV tag in the name always wins. */
fun mergeQuality(probe: PosterQuality?, name: PosterQuality): PosterQuality {
    // A DV tag in the name overrides the probe. Otherwise the probe's HDR is preferred.
    val hdr = if (name.hdr == "DV") "DV" else probe?.hdr ?: name.hdr
    val res = probe?.res ?: name.res
    return PosterQuality(res, hdr)
}

/** Roll the per-episode/file results for one show up to a single best
 *  resolution + HDR for its poster badge. */
fun bestQuality(all: List<PosterQuality>): PosterQuality {
    // Labels not in RANK get index -1 and lose to any ranked label. An empty list gives null.
    val res = all.mapNotNull { it.res }.maxByOrNull { RANK.indexOf(it) }
    val hdr = all.mapNotNull { it.hdr }.maxByOrNull { HDR_RANK.indexOf(it) }
    return PosterQuality(res, hdr)
}

/** HDR class from a color transfer value (6 = PQ → HDR10, 7 = HLG → HDR).
 *  Null on anything else. */
fun transferLabel(transfer: Int?): String? = when (transfer) {
    6 -> "HDR10"
    7 -> "HDR"
    else -> null
}

/**
 * Listed lowest first; bestQuality ranks by position and playedQuality accepts only these labels.
 */
private val RANK = listOf("SD", "480p", "720p", "1080p", "1440p", "4K")
private val HDR_RANK = listOf("HDR", "HDR10", "DV")

// ─── Persisted cache helpers ─────────────────────────────────────────────
// Stored as "res,hdr,epochMillis".

/** Quality from a played title's on-screen badges; null when none match. */
fun playedQuality(badges: List<String>): PosterQuality? {
    // Badge order matters: the first matching badge wins.
    val res = badges.firstOrNull { it in RANK }
    val hdr = badges.firstNotNullOfOrNull {
        when (it) {
            "HDR" -> "HDR"; "HDR10" -> "HDR10"; "Dolby Vision", "DV" -> "DV"; else -> null
        }
    }
    return if (res != null || hdr != null) PosterQuality(res, hdr) else null
}

/**
 * A null quality is stored as ",,now", which parses back to a null quality with its timestamp.
 */
fun qualityEntry(q: PosterQuality?, now: Long): String = "${q?.res ?: ""},${q?.hdr ?: ""},$now"

fun parseQualityEntry(v: String): QualityEntry? = runCatching {
    val p = v.split(',')
    if (p.size < 2) return@runCatching null
    val r = p[0].ifEmpty { null }
    val h = p[1].ifEmpty { null }
    // A missing or non-numeric timestamp becomes 0.
    QualityEntry(if (r != null || h != null) PosterQuality(r, h) else null, p.getOrNull(2)?.toLongOrNull() ?: 0L)
}.getOrNull()

/** Identity for a file's probed quality: uri plus size and mtime, so a file
 *  replaced at the same uri gets a new key. */
fun qualityCacheKey(item: LocalItem): String = "${item.uri}|${item.size}|${item.modifiedMs}"

/** Upper bound on distinct cached probe entries. */
const val QUALITY_CACHE_MAX = 2000

/** Delay before a failed probe is retried. */
const val QUALITY_RETRY_MS = 10 * 60 * 1000L

/** Time after which a stalled probe is cancelled by the watchdog. */
const val PROBE_TIMEOUT_MS = 20_000L

/** Daemon watchdog thread that enforces [PROBE_TIMEOUT_MS] on probes. */
val PROBE_WATCHDOG = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "quality-probe-watchdog").apply { isDaemon = true }
}
