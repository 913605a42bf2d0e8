/*
 * Maps TMDB JSON response bodies to TmdbInfo values and picks the id of a search result.
 * pickResult scores a search body's "results" array, while movie and tv read detail bodies through
 * the shared helpers yearOf, path, names and cast. No state is kept between calls, and each body
 * is parsed anew, so a malformed body makes the JSONObject constructor throw.
 */
package com.quaberio.app.local

import org.json.JSONArray
import org.json.JSONObject

/** Pure TMDB JSON → [TmdbInfo] mapping. */
object TmdbParse {

    /**
     * The year is the first four characters of the date, so "2019-05-01" gives 2019, and empty or
     * non-numeric text gives null.
     */
    private fun yearOf(date: String?): Int? = date?.take(4)?.toIntOrNull()

    /** Pick the best `results` entry for the given title/year. Returns the TMDB id, or null. */
    fun pickResult(body: String, title: String, year: Int?, tv: Boolean): Int? {
        val arr = JSONObject(body).optJSONArray("results") ?: return null
        if (arr.length() == 0) return null
        data class Hit(val id: Int, val exact: Boolean, val yearOk: Boolean, val idx: Int)
        // Titles match after norm on both sides, so "Fast & Furious" equals "fast and furious".
        val want = norm(title)
        val hits = (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            val titles = listOf(r.optString(if (tv) "name" else "title"),
                                r.optString(if (tv) "original_name" else "original_title"))
            val y = yearOf(r.optString(if (tv) "first_air_date" else "release_date"))
            /**
             * yearOk holds when either year is unknown or they differ by at most one: wanting 2020
             * accepts 2019 and 2021 but not 2022.
             */
            Hit(r.getInt("id"), titles.any { norm(it) == want },
                if (year != null && y != null) kotlin.math.abs(y - year) <= 1 else true, i)
        }
        // An exact title within the year window wins, then the first entry within the window; when
        // a year was given and nothing falls within one year of it, the result is null.
        return (hits.firstOrNull { it.exact && it.yearOk }
            ?: hits.firstOrNull { it.yearOk }
            ?: if (year == null) hits.first() else null)?.id
    }

    /**
     * Non-alphanumeric runs collapse to one space, so "Tom & Jerry: The Movie" becomes "tom and
     * jerry the movie".
     */
    fun norm(s: String) = s.lowercase().replace("&", "and").replace(Regex("[^a-z0-9]+"), " ").trim()

    fun movie(body: String): TmdbInfo {
        val o = JSONObject(body)
        // The certification comes from the first US entry's first non-blank release certification,
        // otherwise null.
        val cert = o.optJSONObject("release_dates")?.optJSONArray("results")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .firstOrNull { it.optString("iso_3166_1") == "US" }
                ?.optJSONArray("release_dates")?.let { d ->
                    (0 until d.length()).map { d.getJSONObject(it).optString("certification") }
                        .firstOrNull { c -> c.isNotBlank() }
                }
        }
        // A missing vote_average reads as NaN and a missing or zero runtime reads as 0, and both
        // become null.
        return TmdbInfo(
            id = o.getInt("id"), tv = false,
            title = o.optString("title"),
            year = yearOf(o.optString("release_date")),
            overview = o.optString("overview"),
            genres = names(o.optJSONArray("genres")), cast = cast(o),
            rating = o.optDouble("vote_average").takeIf { !it.isNaN() },
            certification = cert, runtimeMin = o.optInt("runtime").takeIf { it > 0 },
            posterPath = path(o, "poster_path"), backdropPath = path(o, "backdrop_path"))
    }

    fun tv(body: String): TmdbInfo {
        val o = JSONObject(body)
        // The rating is taken from the first US content rating, and a blank rating becomes null.
        val cert = o.optJSONObject("content_ratings")?.optJSONArray("results")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .firstOrNull { it.optString("iso_3166_1") == "US" }?.optString("rating")?.takeIf { it.isNotBlank() }
        }
        val seasons = o.optJSONArray("seasons")
        val seasonPosters = HashMap<Int, String>()
        if (seasons != null) {
            for (i in 0 until seasons.length()) {
                val s = seasons.getJSONObject(i)
                // Posters are keyed by season_number, and seasons without a usable poster path are
                // left out of the map.
                path(s, "poster_path")?.let { seasonPosters[s.optInt("season_number")] = it }
            }
        }
        // endYear stays null while the show is in production.
        return TmdbInfo(
            id = o.getInt("id"), tv = true,
            title = o.optString("name"),
            year = yearOf(o.optString("first_air_date")),
            endYear = if (o.optBoolean("in_production")) null else yearOf(o.optString("last_air_date")),
            overview = o.optString("overview"),
            genres = names(o.optJSONArray("genres")), cast = cast(o),
            rating = o.optDouble("vote_average").takeIf { !it.isNaN() }, certification = cert,
            seasons = o.optInt("number_of_seasons").takeIf { it > 0 },
            posterPath = path(o, "poster_path"), backdropPath = path(o, "backdrop_path"),
            seasonPosters = seasonPosters)
    }

    /**
     * This returns null for JSON null or for any value not starting with "/".
     */
    private fun path(o: JSONObject, k: String): String? =
        if (o.isNull(k)) null else o.optString(k).takeIf { it.startsWith("/") }

    private fun names(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it).optString("name") }.filter { it.isNotBlank() }

    /**
     * At most the first eight cast entries are read, and blank names are dropped, so fewer may
     * remain.
     */
    private fun cast(o: JSONObject): List<String> =
        o.optJSONObject("credits")?.optJSONArray("cast")?.let { a ->
            (0 until minOf(a.length(), 8)).map { a.getJSONObject(it).optString("name") }.filter { it.isNotBlank() }
        } ?: emptyList()
}
