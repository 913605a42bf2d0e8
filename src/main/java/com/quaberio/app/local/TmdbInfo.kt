/*
 * Holds movie or TV metadata, builds a one-line display summary, and converts to and from org.json
 * objects. fromJson and toJson share short keys ("cert", "runtime", "poster", "backdrop") that
 * differ from the property names, so both sides must change together. Absent values are written as
 * JSON null and read back as Kotlin null.
 */
package com.quaberio.app.local

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * metaLine keeps only the non-null parts, so a missing year, zero rating or zero runtime just
 * drops that segment; for example, runtime 135 shows as "2h 15m" and 45 shows as "45m".
 */
data class TmdbInfo(
    val id: Int,
    val tv: Boolean,
    val title: String,
    val year: Int?,
    /** TV only: year the show ended. */
    val endYear: Int? = null,
    val overview: String = "",
    val genres: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
    val rating: Double? = null,
    /** Age certification, e.g. "PG-13", "TV-MA". */
    val certification: String? = null,
    val runtimeMin: Int? = null, // movie runtime in minutes
    val seasons: Int? = null, // TV number of seasons
    val posterPath: String? = null,
    val backdropPath: String? = null,
    /** TV only: season number -> season-specific poster path. */
    val seasonPosters: Map<Int, String?> = emptyMap(),
) {
    /** "2019 · 2 seasons · TV-MA · ★ 8.4" style line shown under the title. */
    fun metaLine(): String = listOfNotNull(
        year?.let {
            // The end year is used only for TV; year 2019 with endYear 2022 gives "2019–2022", and
            // a show that ended the same year collapses to "2019".
            if (tv && endYear != null) {
                if (endYear == it) "$it" else "$it–$endYear"
            } else "$it"
        },
        if (tv) seasons?.takeIf { it > 0 }?.let { countLabel(it, "season").lowercase() }
        else runtimeMin?.takeIf { it > 0 }?.let { if (it >= 60) "${it / 60}h ${it % 60}m" else "${it}m" },
        certification?.takeIf { it.isNotBlank() },
        rating?.takeIf { it > 0 }?.let { "★ %.1f".format(Locale.US, it) },
    ).joinToString(" · ")

    companion object {
        fun fromJson(o: JSONObject): TmdbInfo {
            // opt treats a missing key, JSON null and a blank string alike as null. optInt returns
            // null only for a missing or null key.
            fun opt(k: String) = o.takeIf { !it.isNull(k) && it.has(k) }?.optString(k)?.takeIf { it.isNotBlank() }
            fun optInt(k: String) = o.takeIf { !it.isNull(k) && it.has(k) }?.optInt(k)
            // Keys that are not integers are skipped, so only numeric season keys reach the map.
            val posters = o.optJSONObject("seasonPosters")?.let { so ->
                so.keys().asSequence().mapNotNull { k -> k.toIntOrNull()?.let { it to so.getString(k) } }.toMap()
            } ?: emptyMap()
            // id uses getInt, so a missing id throws a JSONException, while every other field
            // falls back to a default.
            return TmdbInfo(
                id = o.getInt("id"),
                tv = o.optBoolean("tv"),
                title = o.optString("title"),
                year = optInt("year"),
                endYear = optInt("endYear"),
                overview = o.optString("overview"),
                genres = o.optJSONArray("genres").strings(),
                cast = o.optJSONArray("cast").strings(),
                rating = o.takeIf { !it.isNull("rating") && it.has("rating") }?.optDouble("rating"),
                certification = opt("cert"),
                runtimeMin = optInt("runtime"),
                seasons = optInt("seasons"),
                posterPath = opt("poster"),
                backdropPath = opt("backdrop"),
                seasonPosters = posters,
            )
        }

        // A missing array becomes an empty list instead of null.
        private fun JSONArray?.strings() =
            this?.let { (0 until length()).map { i -> getString(i) } } ?: emptyList()
    }

    fun toJson(): JSONObject {
        // Null season posters are not stored, because org.json's put with a null value removes the
        // key. They come back absent, not as null entries.
        val so = JSONObject().apply { seasonPosters.forEach { (k, v) -> put(k.toString(), v) } }
        // Explicit JSONObject.NULL keeps each key present, so fromJson's isNull checks restore
        // null.
        return JSONObject()
            .put("id", id)
            .put("tv", tv)
            .put("title", title)
            .put("year", year ?: JSONObject.NULL)
            .put("endYear", endYear ?: JSONObject.NULL)
            .put("overview", overview)
            .put("genres", JSONArray(genres))
            .put("cast", JSONArray(cast))
            .put("rating", rating ?: JSONObject.NULL)
            .put("cert", certification ?: JSONObject.NULL)
            .put("runtime", runtimeMin ?: JSONObject.NULL)
            .put("seasons", seasons ?: JSONObject.NULL)
            .put("poster", posterPath ?: JSONObject.NULL)
            .put("backdrop", backdropPath ?: JSONObject.NULL)
            .put("seasonPosters", so)
    }
}
