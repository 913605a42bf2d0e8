package com.quaberio.app.local

import org.json.JSONArray
import org.json.JSONObject

/**
 * One indexed local file, persisted as JSON via [toJson] / [fromJson].
 */
data class LocalItem(
    val uri: String,
    val sourceId: String,
    val fileName: String,
    val kind: LocalKind,
    val title: String,
    val folder: String,
    val show: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val year: Int? = null,
    val size: Long = 0L,
    val modifiedMs: Long = 0L,
    /** When this file was first seen (epoch ms); used as the arrival time when no mtime is known. */
    val firstSeenMs: Long = 0L,
    val subtitleUri: String? = null,
    val mime: String? = null,
    /** The item's own poster. */
    val posterUri: String? = null,
    /** The poster of the show this item belongs to. */
    val showPosterUri: String? = null,
    /** The poster of the season this item belongs to, or null when there is none. */
    val seasonPosterUri: String? = null,
    /** Folders this item sits under. */
    val dirs: List<String> = emptyList(),
    /** Per-directory poster: dir → poster uri. */
    val dirPosters: Map<String, String> = emptyMap(),
    /** Alternate posters for this item, blank entries dropped on load. */
    val posterAlts: List<String> = emptyList(),
    /** Alternate posters for the directory posters: dir → poster uris. */
    val dirPosterAlts: Map<String, List<String>> = emptyMap(),
) {
    /**
     * The id is the uri, so two items with the same uri share one id.
     */
    val id: String get() = uri
    /** Arrival time: the file's mtime when known (> 0), else when it was first seen. */
    val addedMs: Long get() = if (modifiedMs > 0L) modifiedMs else firstSeenMs
    /**
     * Only MOVIE and EPISODE count as video. Every other kind is false.
     */
    val isVideo: Boolean get() = kind == LocalKind.MOVIE || kind == LocalKind.EPISODE

    /** "S04E05" when both season and episode are known, otherwise an empty string. */
    val episodeLabel: String
        get() = if (season != null && episode != null) "S%02dE%02d".format(season, episode) else ""

    /**
     * Nulls are written as sentinels, "" for strings and -1 for numbers, which fromJson turns back
     * into null. A season or episode of 0 survives the round trip, but a year of 0 reads back as
     * null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("uri", uri).put("src", sourceId).put("file", fileName)
        .put("kind", kind.name).put("title", title).put("folder", folder)
        .put("show", show ?: "").put("season", season ?: -1).put("ep", episode ?: -1)
        .put("year", year ?: -1).put("size", size).put("mod", modifiedMs)
        .put("seen", firstSeenMs)
        .put("sub", subtitleUri ?: "").put("mime", mime ?: "")
        .put("poster", posterUri ?: "")
        .put("showPoster", showPosterUri ?: "")
        .put("seasonPoster", seasonPosterUri ?: "")
        .put("dirs", JSONArray(dirs))
        .put("dirPosters", JSONObject(dirPosters))
        .put("posterAlts", JSONArray(posterAlts))
        .put("dirPosterAlts", JSONObject().also { o ->
            for ((k, v) in dirPosterAlts) o.put(k, JSONArray(v))
        })

    /**
     * Reads the format written by toJson. Blank strings and negative numbers map back to null.
     */
    companion object {
        // A missing "uri" makes getString throw a JSONException. An unknown or missing "kind"
        // loads as MOVIE instead of failing. Other missing fields fall back to empty strings, 0 or
        // null.
        fun fromJson(o: JSONObject) = LocalItem(
            uri = o.getString("uri"),
            sourceId = o.optString("src"),
            fileName = o.optString("file"),
            kind = runCatching { LocalKind.valueOf(o.getString("kind")) }.getOrDefault(LocalKind.MOVIE),
            title = o.optString("title"),
            folder = o.optString("folder"),
            show = o.optString("show").takeIf { it.isNotBlank() },
            season = o.optInt("season", -1).takeIf { it >= 0 },
            episode = o.optInt("ep", -1).takeIf { it >= 0 },
            year = o.optInt("year", -1).takeIf { it > 0 },
            size = o.optLong("size"),
            modifiedMs = o.optLong("mod"),
            firstSeenMs = o.optLong("seen"),
            subtitleUri = o.optString("sub").takeIf { it.isNotBlank() },
            mime = o.optString("mime").takeIf { it.isNotBlank() },
            posterUri = o.optString("poster").takeIf { it.isNotBlank() },
            showPosterUri = o.optString("showPoster").takeIf { it.isNotBlank() },
            seasonPosterUri = o.optString("seasonPoster").takeIf { it.isNotBlank() },
            dirs = o.optJSONArray("dirs")?.let { a ->
                List(a.length()) { a.optString(it) }
            } ?: emptyList(),
            dirPosters = o.optJSONObject("dirPosters")?.let { m ->
                buildMap { for (k in m.keys()) put(k, m.optString(k)) }
            } ?: emptyMap(),
            posterAlts = o.optJSONArray("posterAlts")?.let { a ->
                List(a.length()) { a.optString(it) }.filter { it.isNotBlank() }
            } ?: emptyList(),
            dirPosterAlts = o.optJSONObject("dirPosterAlts")?.let { m ->
                buildMap {
                    for (k in m.keys()) {
                        // A key whose value is not a JSON array is skipped. A dir whose entries
                        // are all blank stays in the map with an empty list.
                        val a = m.optJSONArray(k) ?: continue
                        put(k, List(a.length()) { a.optString(it) }.filter { it.isNotBlank() })
                    }
                }
            } ?: emptyMap(),
        )
    }
}
