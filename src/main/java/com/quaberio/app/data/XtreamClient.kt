/*
 * Signs in to an Xtream-style panel through its player_api.php endpoint and turns the replies into
 * Channel lists for live, movie and series content, plus EPG entries and series episodes.
 * fetchCatalog first makes a bare authentication call and checks the returned user_info. Only if
 * that passes does it request the three category lists and three stream lists, building playback
 * URLs that embed base, user and pass. Every panel request goes through apiGet, which returns a
 * JSONArray or a JSONObject. fetchCatalog turns any failure into a SignInError with a message via
 * classify and messageFor. The EPG methods try get_short_epg and fall back to
 * get_simple_data_table, while fetchM3u separately downloads a playlist for M3uParser.
 */
package com.quaberio.app.data

import android.util.Base64
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The only state is the OkHttp client, which a caller may inject. The default client uses 30 s
 * connect and 60 s read timeouts and retries failed connections.
 */
class XtreamClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor { chain ->
            val req = chain.request()
            /**
             * A request that already sets User-Agent keeps its own value, so DEFAULT_USER_AGENT is
             * only a fallback.
             */
            val withUserAgent = if (req.header("User-Agent") == null) {
                req.newBuilder().header("User-Agent", DEFAULT_USER_AGENT).build()
            } else req
            chain.proceed(withUserAgent)
        }
        .build()
) {
    // Makes up to seven blocking requests in sequence on the calling thread. Any exception inside
    // the try is caught and classified, so callers get a failed XtreamCatalogResult rather than a
    // throw. The one early return before the try happens when the config is not configured.
    fun fetchCatalog(config: XtreamConfig): XtreamCatalogResult {
        if (!config.isConfigured) {
            return XtreamCatalogResult(false, error = "Username and password are required.")
        }
        // The username comes from the normalized panel config, but the password comes from the
        // config as passed in.
        val normalized = config.forPanel()
        val base = normalized.serverUrl.trim().trimEnd('/')
        val user = normalized.username
        val pass = config.password
        return try {
            // With no action parameter the panel replies with the account object. A JSON array at
            // the top level fails the cast and yields UNKNOWN.
            val auth = apiGet(base, user, pass) as? JSONObject
                ?: return XtreamCatalogResult(false, error = "Sign-in failed for an unknown reason. Try again later.", errorKind = SignInError.UNKNOWN)

            val userInfo = auth.optJSONObject("user_info")
                ?: return XtreamCatalogResult(false, error = "Wrong username or password. Check both and try again.", errorKind = SignInError.CREDENTIALS)

            // Trimmed and lowercased so "Active " and "ACTIVE" both compare equal to "active".
            val status = userInfo.optString("status").trim().lowercase()
            val expRaw = userInfo.optString("exp_date").toLongOrNull()
            // exp_date is read as seconds, e.g. "86400" becomes 86400000 ms. A missing,
            // non-numeric or zero value means no expiry is known, and null is returned.
            val expiresAtMs = if (expRaw != null && expRaw > 0L) expRaw * 1000L else null
            // Expiry is checked before the ban list and the auth flag. An expired account whose
            // auth is 0 therefore reports EXPIRED, not CREDENTIALS.
            if (status == "expired" || (expiresAtMs != null && expiresAtMs < System.currentTimeMillis())) {
                return XtreamCatalogResult(
                    false,
                    error = SignInMessages.expired(expiresAtMs),
                    expMs = expiresAtMs,
                    errorKind = SignInError.EXPIRED
                )
            }
            if (status in setOf("banned", "disabled", "blocked", "suspended", "inactive")) {
                return XtreamCatalogResult(false, error = "This account is disabled or banned.", errorKind = SignInError.DISABLED)
            }

            // optInt coerces a numeric string, so both 1 and "1" pass. A missing auth field reads
            // as 0 and is treated as wrong credentials.
            val authOk = userInfo.optInt("auth", 0) != 0
            if (!authOk) {
                return XtreamCatalogResult(false, error = "Wrong username or password. Check both and try again.", errorKind = SignInError.CREDENTIALS)
            }
            // Any other non-empty status, such as "pending", counts as disabled, while an empty or
            // missing status is allowed through.
            if (status.isNotEmpty() && status != "active") {
                return XtreamCatalogResult(false, error = "This account is disabled or banned.", errorKind = SignInError.DISABLED)
            }

            // Example: max_connections "2" with active_cons "2" fails with MAX_CONNECTIONS. A max
            // of 0 or a non-numeric max skips the check.
            val maxConnRaw = userInfo.optString("max_connections").toIntOrNull() ?: 0
            val active = userInfo.optString("active_cons").toIntOrNull() ?: 0
            if (maxConnRaw > 0 && active >= maxConnRaw) {
                return XtreamCatalogResult(
                    false,
                    error = SignInMessages.maxConnections(active, maxConnRaw),
                    maxConnections = maxConnRaw,
                    errorKind = SignInError.MAX_CONNECTIONS
                )
            }

            // Any failure among these six requests jumps to the catch, and the whole sign-in
            // fails. A non-array reply gives an empty category map, so items fall back to the
            // default category names.
            val liveCats = categoryMap(apiGet(base, user, pass, mapOf("action" to "get_live_categories")))
            val vodCats = categoryMap(apiGet(base, user, pass, mapOf("action" to "get_vod_categories")))
            val seriesCats = categoryMap(apiGet(base, user, pass, mapOf("action" to "get_series_categories")))
            val liveArr = apiGet(base, user, pass, mapOf("action" to "get_live_streams"))
            val vodArr = apiGet(base, user, pass, mapOf("action" to "get_vod_streams"))
            val seriesArr = apiGet(base, user, pass, mapOf("action" to "get_series"))

            // One list holds all kinds in a fixed order: live items, then movies, then series.
            val channels = mutableListOf<Channel>()
            if (liveArr is org.json.JSONArray) {
                for (i in 0 until liveArr.length()) {
                    val o = liveArr.optJSONObject(i) ?: continue
                    // Items without a stream_id are skipped. opt keeps the raw value, so numeric
                    // and string ids interpolate the same way.
                    val streamId = o.opt("stream_id") ?: continue
                    // A missing category_id reads as "", which categoryMap never stores as a key,
                    // so the item falls back to "Live".
                    val catId = o.optString("category_id")
                    // epgChannelId holds the stream_id that fetchShortEpg and fetchChannelEpg
                    // later pass as get_short_epg's stream_id. xmltvId also rejects the literal
                    // text "null". addedMs is seconds times 1000, and 0 when absent.
                    channels.add(
                        Channel(
                            id = "live-${streamId}",
                            name = o.optString("name", "Live $streamId"),
                            category = liveCats[catId] ?: "Live",
                            kind = ContentKind.LIVE,
                            url = "$base/live/$user/$pass/$streamId.m3u8",
                            logo = o.optString("stream_icon").takeIf { it.isNotBlank() },
                            number = o.optInt("num").takeIf { it > 0 },
                            epgChannelId = streamId.toString(),
                            xmltvId = o.optString("epg_channel_id").takeIf { it.isNotBlank() && it != "null" },
                            addedMs = (o.optString("added").toLongOrNull() ?: 0L) * 1000
                        )
                    )
                }
            }
            if (vodArr is org.json.JSONArray) {
                for (i in 0 until vodArr.length()) {
                    val o = vodArr.optJSONObject(i) ?: continue
                    val streamId = o.opt("stream_id") ?: continue
                    val catId = o.optString("category_id")
                    // The extension defaults to mp4 and loses any leading dot. For example, ".mkv"
                    // gives a URL ending "/movie/user/pass/12.mkv".
                    val ext = o.optString("container_extension", "mp4").trimStart('.')
                    channels.add(
                        Channel(
                            id = "movie-${streamId}",
                            name = o.optString("name", "Movie $streamId"),
                            category = vodCats[catId] ?: "Movies",
                            kind = ContentKind.MOVIE,
                            url = "$base/movie/$user/$pass/$streamId.$ext",
                            logo = o.optString("stream_icon").takeIf { it.isNotBlank() },
                            addedMs = (o.optString("added").toLongOrNull() ?: 0L) * 1000,
                            description = o.optString("plot").takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
            // Series get an empty url. fetchSeriesEpisodes later strips the "series-" prefix from
            // this id to ask for the episodes. The category falls back to the genre text, then to
            // "Series".
            if (seriesArr is org.json.JSONArray) {
                for (i in 0 until seriesArr.length()) {
                    val o = seriesArr.optJSONObject(i) ?: continue
                    val seriesId = o.opt("series_id") ?: continue
                    val catId = o.optString("category_id")
                    channels.add(
                        Channel(
                            id = "series-${seriesId}",
                            name = o.optString("name", "Series $seriesId"),
                            category = seriesCats[catId] ?: o.optString("genre").ifBlank { "Series" },
                            kind = ContentKind.SERIES,
                            url = "",
                            logo = o.optString("cover").takeIf { it.isNotBlank() },
                            description = o.optString("plot").takeIf { it.isNotBlank() }
                                ?: "Series — episode URLs resolved when selected from provider catalog."
                        )
                    )
                }
            }

            // A panel that accepts the login but lists no items in any of the three lists is
            // reported as a failure of kind UNKNOWN.
            if (channels.isEmpty()) {
                return XtreamCatalogResult(false, error = SignInMessages.EMPTY, errorKind = SignInError.UNKNOWN)
            }

            // maxConnections is kept only when positive. defaultFormat reads just the first
            // allowed_output_formats entry: "ts" gives TS, "m3u8" gives HLS, and anything else or
            // a missing array gives null.
            XtreamCatalogResult(
                ok = true,
                channels = channels,
                maxConnections = userInfo.optString("max_connections").toIntOrNull()?.takeIf { it > 0 },
                defaultFormat = userInfo.optJSONArray("allowed_output_formats")?.optString(0)?.lowercase()?.let {
                    when (it) {
                        "ts" -> StreamFormat.TS
                        "m3u8" -> StreamFormat.HLS
                        else -> null
                    }
                },
                expMs = expiresAtMs,
                counts = XtreamCatalogResult.Counts(
                    live = channels.count { it.kind == ContentKind.LIVE },
                    movies = channels.count { it.kind == ContentKind.MOVIE },
                    series = channels.count { it.kind == ContentKind.SERIES },
                    total = channels.size
                )
            )
        } catch (e: Exception) {
            // Covers exceptions thrown by apiGet and by OkHttp during any of the requests above.
            val kind = classify(e)
            XtreamCatalogResult(false, error = messageFor(kind, e), errorKind = kind)
        }
    }

    // Returns a JSONArray when the body, after leading whitespace, starts with '[', and a
    // JSONObject otherwise. Throws PanelHttpException for non-2xx codes and IllegalStateException
    // for an unparseable base URL or body. The response is closed by use.
    private fun apiGet(
        base: String,
        user: String,
        pass: String,
        extra: Map<String, String> = emptyMap()
    ): Any {
        // toHttpUrlOrNull rejects a base without an http or https scheme. addQueryParameter
        // percent-encodes the credentials, so symbols in a password survive.
        val httpUrl = ("$base/player_api.php".toHttpUrlOrNull()
            ?: throw IllegalStateException("Couldn't reach server"))
            .newBuilder()
            .addQueryParameter("username", user)
            .addQueryParameter("password", pass)
            .apply { extra.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        val request = Request.Builder()
            .url(httpUrl)
            .header("Accept", "application/json")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw PanelHttpException(response.code)
            // A missing body becomes "", which JSONObject cannot parse, so it surfaces as
            // "Unexpected response".
            val text = response.body?.string().orEmpty()
            return try {
                if (text.trimStart().startsWith("[")) org.json.JSONArray(text) else JSONObject(text)
            } catch (_: Exception) {
                throw IllegalStateException("Unexpected response")
            }
        }
    }

    // The first recognised exception in the cause chain decides the kind. When nothing matches,
    // only the outermost message is searched. For example, apiGet's "Couldn't reach server"
    // contains "reach" and gives UNREACHABLE, while "Unexpected response" gives UNKNOWN.
    private fun classify(e: Throwable): SignInError {
        // Walk the cause chain; network errors may arrive wrapped.
        var cur: Throwable? = e
        while (cur != null) {
            when (cur) {
                is PanelHttpException -> return when (cur.code) {
                    401 -> SignInError.CREDENTIALS
                    403 -> SignInError.DISABLED
                    in 500..599 -> SignInError.SERVER
                    else -> SignInError.UNKNOWN
                }
                is SocketTimeoutException,
                is InterruptedIOException -> return SignInError.TIMEOUT
                is UnknownHostException,
                is ConnectException,
                is NoRouteToHostException,
                is SSLException,
                is SocketException -> return SignInError.UNREACHABLE
            }
            cur = cur.cause
        }
        // Fall back to matching the message text.
        val msg = e.message.orEmpty()
        return if (msg.contains("reach", true) || msg.contains("timeout", true))
            SignInError.UNREACHABLE
        else
            SignInError.UNKNOWN
    }

    // Maps each kind to its SignInMessages text. For SERVER the code is read only when e itself is
    // the PanelHttpException. If it was found deeper in the cause chain, the message uses 500
    // instead.
    private fun messageFor(kind: SignInError, e: Throwable): String = when (kind) {
        SignInError.CREDENTIALS -> SignInMessages.CREDENTIALS
        SignInError.DISABLED -> SignInMessages.DISABLED
        SignInError.TIMEOUT -> SignInMessages.TIMEOUT
        SignInError.UNREACHABLE -> SignInMessages.UNREACHABLE
        SignInError.SERVER -> SignInMessages.server((e as? PanelHttpException)?.code ?: 500)
        SignInError.OFFLINE -> SignInMessages.OFFLINE
        else -> SignInMessages.UNKNOWN
    }

    // Unlike fetchCatalog this throws instead of returning a result: IllegalStateException for a
    // non-2xx code or a playlist with no parsed channels. It blocks the calling thread and gets
    // the default User-Agent from the shared client.
    fun fetchM3u(url: String): List<Channel> {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Failed to fetch M3U (${response.code})")
            }
            val text = response.body?.string().orEmpty()
            val channels = M3uParser.parse(text)
            if (channels.isEmpty()) throw IllegalStateException("No channels found in M3U")
            return channels
        }
    }

    /**
     * Fetch short EPG / listings for a sample of live channels.
     * Uses stream_id (EPG_CHANNEL_ID).
     */
    fun fetchShortEpg(
        config: XtreamConfig,
        liveChannels: List<Channel>,
        limitPerChannel: Int = 4,
        maxChannels: Int = 80
    ): List<EpgEntry> {
        // Requests run one channel at a time, one or two per channel, so the default 80 channels
        // can cost up to 160 requests. Exceptions are not caught here, so one failing channel
        // aborts the call and discards the entries already gathered.
        if (!config.isConfigured) return emptyList()
        val normalized = config.forPanel()
        val base = normalized.serverUrl.trim().trimEnd('/')
        val user = normalized.username
        val pass = config.password
        // Targets are the first maxChannels qualifying live channels in the order given.
        val targets = liveChannels
            .filter { it.kind == ContentKind.LIVE && !it.epgChannelId.isNullOrBlank() }
            .take(maxChannels)
        val out = mutableListOf<EpgEntry>()
        for (ch in targets) {
            val streamId = ch.epgChannelId ?: continue
            val chEntries = fetchEpgForStream(base, user, pass, streamId, ch.id, limitPerChannel)
            out.addAll(chEntries)
        }
        return out
    }

    /** Fetch EPG for one channel. */
    fun fetchChannelEpg(
        config: XtreamConfig,
        channel: Channel,
        limit: Int = 8
    ): List<EpgEntry> {
        // Unlike fetchShortEpg, any exception here yields an empty list instead of propagating.
        if (!config.isConfigured) return emptyList()
        val streamId = channel.epgChannelId ?: return emptyList()
        return try {
            fetchEpgForStream(
                config.forPanel().serverUrl.trim().trimEnd('/'),
                config.forPanel().username,
                config.password,
                streamId,
                channel.id,
                limit
            )
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Episodes of one series from get_series_info, by season then episode number. Each episode
     * plays from `/series/user/pass/<episode id>.<ext>`; errors give an empty list, as in
     * fetchChannelEpg.
     */
    fun fetchSeriesEpisodes(
        config: XtreamConfig,
        series: Channel
    ): List<Channel> {
        if (!config.isConfigured) return emptyList()
        val normalized = config.forPanel()
        val base = normalized.serverUrl.trim().trimEnd('/')
        val user = normalized.username
        val pass = config.password
        return try {
            // The series id comes from the catalog id, e.g. "series-42" becomes series_id "42".
            val info = apiGet(
                base,
                user,
                pass,
                mapOf("action" to "get_series_info", "series_id" to series.id.removePrefix("series-"))
            ) as? JSONObject ?: return emptyList()
            // Episodes are grouped under their season number, e.g. {"1": [...], "2": [...]}.
            val seasons = info.optJSONObject("episodes") ?: return emptyList()
            // Season and episode numbers travel with each Channel only so the list can be sorted,
            // since JSONObject key order is not guaranteed.
            val episodes = mutableListOf<Triple<Int, Int, Channel>>()
            for (key in seasons.keys()) {
                val arr = seasons.optJSONArray(key) ?: continue
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val episodeId = o.opt("id") ?: continue
                    // The episode's own season field wins. Otherwise the group key is used, e.g.
                    // key "2" gives 2, and a non-numeric key gives 0.
                    val season = o.optInt("season", key.toIntOrNull() ?: 0)
                    // A missing episode_num reads as 0. That leaves number null, and a title-less
                    // episode is named e.g. "S2 E0".
                    val num = o.optInt("episode_num")
                    val ext = o.optString("container_extension", "mp4").trimStart('.')
                    val meta = o.optJSONObject("info")
                    // Episodes reuse ContentKind.SERIES and the series category. The logo falls
                    // back to the series logo when the info image is blank.
                    episodes += Triple(season, num, Channel(
                        id = "episode-${episodeId}",
                        name = o.optString("title").ifBlank { "S$season E$num" },
                        category = series.category,
                        kind = ContentKind.SERIES,
                        url = "$base/series/$user/$pass/$episodeId.$ext",
                        logo = meta?.optString("movie_image")?.takeIf { it.isNotBlank() } ?: series.logo,
                        description = meta?.optString("plot")?.takeIf { it.isNotBlank() },
                        number = num.takeIf { it > 0 }
                    ))
                }
            }
            // Sorts by season, then episode number, and drops the sort keys.
            episodes.sortedWith(compareBy({ it.first }, { it.second })).map { it.third }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // Tries get_short_epg first, passing limit to the panel without capping its reply here. Only
    // when that reply yields no valid entries does it ask get_simple_data_table. That second
    // result is cut to the first limit entries after sorting by start time.
    private fun fetchEpgForStream(
        base: String,
        user: String,
        pass: String,
        streamId: String,
        channelId: String,
        limit: Int
    ): List<EpgEntry> {
        val raw = apiGet(
            base,
            user,
            pass,
            mapOf(
                "action" to "get_short_epg",
                "stream_id" to streamId,
                "limit" to limit.toString()
            )
        )
        var entries = parseEpgListings(raw, channelId)
        if (entries.isEmpty()) {
            val table = apiGet(
                base,
                user,
                pass,
                mapOf("action" to "get_simple_data_table", "stream_id" to streamId)
            )
            entries = parseEpgListings(table, channelId).take(limit)
        }
        return entries
    }

    // Accepts either an object with an epg_listings array or a bare array, and returns valid
    // entries sorted by start time.
    private fun parseEpgListings(raw: Any, channelId: String): List<EpgEntry> {
        val arr = when (raw) {
            is JSONObject -> raw.optJSONArray("epg_listings")
            is org.json.JSONArray -> raw
            else -> null
        } ?: return emptyList()
        val out = mutableListOf<EpgEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The title falls back from "title" to "name", is Base64-decoded when possible, and
            // becomes "Program" if still blank.
            val titleRaw = o.optString("title").ifBlank { o.optString("name") }
            val title = decodeMaybeBase64(titleRaw).ifBlank { "Program" }
            val desc = decodeMaybeBase64(o.optString("description")).ifBlank { null }
            val start = parseEpgTime(o, start = true)
            val end = parseEpgTime(o, start = false)
            // A start of 0 means no time could be parsed. Entries whose end is not after the
            // start, including equal times, are dropped.
            if (start <= 0L || end <= start) continue
            out.add(
                EpgEntry(
                    channelId = channelId,
                    title = title,
                    startMs = start,
                    endMs = end,
                    description = desc
                )
            )
        }
        return out.sortedBy { it.startMs }
    }

    // Tries the *_timestamp key first, then "start"/"end" (or "stop") as numbers, then as date
    // text. Numbers below 10,000,000,000 are taken as seconds and multiplied by 1000, e.g.
    // 1,000,000 becomes 1,000,000,000 ms, and larger numbers are kept as milliseconds. It returns
    // 0 when nothing parses.
    private fun parseEpgTime(o: JSONObject, start: Boolean): Long {
        val tsKey = if (start) "start_timestamp" else "stop_timestamp"
        val altKey = if (start) "start" else "end"
        val xtmKey = if (start) "start" else "stop"
        o.optString(tsKey).takeIf { it.isNotBlank() }?.toLongOrNull()?.let { ts ->
            return if (ts < 10_000_000_000L) ts * 1000 else ts
        }
        val s = o.optString(altKey).ifBlank { o.optString(xtmKey) }
        if (s.isBlank()) return 0L
        s.toLongOrNull()?.let { ts ->
            return if (ts < 10_000_000_000L) ts * 1000 else ts
        }
        // Patterns are tried in order and read in the device's default time zone. The first
        // pattern that parses wins.
        val fmts = listOf("yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "dd-MM-yyyy HH:mm:ss")
        for (pat in fmts) {
            try {
                val sdf = SimpleDateFormat(pat, Locale.US).apply {
                    timeZone = TimeZone.getDefault()
                }
                return sdf.parse(s)?.time ?: continue
            } catch (_: Exception) {
                continue
            }
        }
        return 0L
    }

    private fun decodeMaybeBase64(value: String): String {
        // Blank input, a decode error, bytes that are not valid UTF-8 (plain text that happens to
        // read as Base64) or a blank decoded result all return the input unchanged.
        if (value.isBlank()) return value
        return try {
            val bytes = Base64.decode(value, Base64.DEFAULT)
            // A decoder made with newDecoder reports malformed bytes as an exception instead of
            // substituting characters. That is what sends non-UTF-8 decodings to the catch and
            // keeps the original text.
            Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString().trim().ifBlank { value }
        } catch (_: Exception) {
            value
        }
    }

    // Maps category_id to category_name. Entries with an empty id are skipped, a later duplicate
    // id overwrites an earlier one, and "Uncategorized" is used only when the name key is missing.
    private fun categoryMap(raw: Any): Map<String, String> {
        val map = mutableMapOf<String, String>()
        if (raw !is org.json.JSONArray) return map
        for (i in 0 until raw.length()) {
            val o = raw.optJSONObject(i) ?: continue
            val id = o.optString("category_id")
            if (id.isNotEmpty()) map[id] = o.optString("category_name", "Uncategorized")
        }
        return map
    }

    private fun sanitizeError(msg: String): String = sanitizePanelError(msg)
}
