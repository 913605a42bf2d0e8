/*
 * Keeps a cache of username-to-name pairs, loaded once from shared preferences and published
 * through a StateFlow. refresh posts each username to the lookup endpoint at most once per process
 * run, in the background. A found name is stored, a 404 drops the entry, and a failure forgets the
 * username so a later call retries. resolveForSignIn works in the other direction: it checks the
 * cached map first, then the resolve endpoint. Every change goes through the synchronized store,
 * which writes the whole map back as JSON, so start must run first for writes to persist.
 */
package com.quaberio.app.data

import android.content.Context
import com.quaberio.app.CatalogUiState
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object UsernameNames {
    const val WORKER_URL = "https://names.example/lookup"
    const val RESOLVE_URL = "https://names.example/resolve"

    private const val PREFS     = "clones_username_names"
    private const val KEY_CACHE = "cached_names"
    private const val KEY_LEGACY_REMOTE = "remote_json"

    private const val MAX_ENTRIES = 500
    private const val MAX_FIELD   = 128
    private const val MAX_CHARS   = 4_000

    /**
     * SupervisorJob keeps one failed lookup from cancelling the others; each launch moves its
     * network work onto Dispatchers.IO.
     */
    private val scope       = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds usernames already requested or in flight; add returns false for a duplicate, which is
     * how refresh skips it.
     */
    private val refreshed   = Collections.synchronizedSet(HashSet<String>())
    private val _current    = MutableStateFlow(UsernameMap(emptyMap()))
    private var appCtx: Context? = null
    val current: StateFlow<UsernameMap> = _current.asStateFlow()

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false)
            .build()
    }

    fun start(context: Context, fetch: Boolean = true) {
        val ctx = context.applicationContext
        // Only the first call loads the cache and drops the legacy key; later calls go straight to
        // the optional refresh.
        if (appCtx == null) {
            appCtx = ctx
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (prefs.contains(KEY_LEGACY_REMOTE)) {
                prefs.edit().remove(KEY_LEGACY_REMOTE).apply()
            }
            _current.value = UsernameMap(prefs.getString(KEY_CACHE, null)?.let(::parse) ?: emptyMap())
        }
        // Refreshes every cached username; ones already in refreshed return early inside refresh.
        if (fetch) _current.value.usernames().forEach(::refresh)
    }

    /** Tops up the cache with the saved accounts' usernames; MainActivity calls it when they change. */
    fun sync(ui: CatalogUiState) {
        ui.settings.accounts.forEach { refresh(it.username) }
    }

    fun refresh(username: String) {
        val user = username.trim()
        // For example, "  bob " becomes "bob"; a second refresh("bob") returns here unless the
        // earlier attempt failed.
        if (user.isEmpty() || user.length > MAX_FIELD || !refreshed.add(user)) return
        scope.launch(Dispatchers.IO) {
            when (val r = lookup(user)) {
                is Lookup.Found    -> store(user, r.name)
                Lookup.NotFound    -> store(user, null)
                // Forgetting the username lets the next refresh or start retry it; Found and
                // NotFound leave it marked.
                Lookup.Failed      -> refreshed.remove(user)
            }
        }
    }

    fun lookup(username: String, url: String = WORKER_URL): Lookup {
        val response = try {
            val json = JSONObject().put("username", username).toString()
            http.newCall(
                Request.Builder()
                    .url(url)
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .header("User-Agent", "Clones")
                    .build()
            ).execute()
        } catch (_: Exception) {
            return Lookup.Failed
        }
        return response.use { r ->
            try {
                when {
                    !r.request.url.isHttps -> Lookup.Failed
                    r.code == 404         -> Lookup.NotFound
                    r.isSuccessful        -> {
                        // The body is cut to MAX_CHARS before parsing, so an oversized reply
                        // usually fails to parse and ends as Failed.
                        val body = r.body?.string()?.take(MAX_CHARS)
                        parseName(body)?.let { Lookup.Found(it) } ?: Lookup.Failed
                    }
                    else -> Lookup.Failed
                }
            } catch (_: Exception) { Lookup.Failed }
        }
    }

    fun resolveForSignIn(typed: String, url: String = RESOLVE_URL): String {
        val key = typed.trim()
        // Empty or over-long input is returned trimmed, with no lookup.
        if (key.isEmpty() || key.length > MAX_FIELD) return key
        val local = _current.value.supplierUsername(key)
        // A local answer that differs from the key, or a key already cached as a username, is used
        // without a network call.
        if (local != key || key in _current.value.asMap()) return local

        // If the resolve call fails, the typed text itself is used for sign-in.
        val resolved = resolve(key, url) ?: return key
        // Caches the resolved username with the typed text as its name, so a repeat sign-in takes
        // the local path above.
        if (resolved != key) store(resolved, key)
        return resolved
    }

    fun resolve(name: String, url: String = RESOLVE_URL): String? {
        val response = try {
            val json = JSONObject().put("name", name).toString()
            http.newCall(
                Request.Builder()
                    .url(url)
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .header("User-Agent", "Clones")
                    .build()
            ).execute()
        } catch (_: Exception) {
            return null
        }
        return response.use { r ->
            try {
                if (!r.request.url.isHttps || !r.isSuccessful) return@use null
                parseUsername(r.body?.string()?.take(MAX_CHARS))
            } catch (_: Exception) { null }
        }
    }

    @Synchronized
    private fun store(user: String, name: String?) {
        val next = _current.value.asMap().toMutableMap()
        if (name == null) next.remove(user) else next[user] = name
        // An unchanged map skips both the emission and the disk write, e.g. a NotFound for a
        // username that was never cached.
        if (next == _current.value.asMap()) return
        _current.value = UsernameMap(next)
        // Before start, appCtx is null, so the change stays in memory only.
        appCtx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY_CACHE, encode(next))?.apply()
    }

    fun parse(json: String): Map<String, String>? = try {
        // A missing "names" array yields null, and start then falls back to an empty map.
        val arr = JSONObject(json).optJSONArray("names") ?: return null
        buildMap {
            // Reads at most MAX_ENTRIES items; if a username repeats, the later pair overwrites
            // the earlier one.
            for (i in 0 until minOf(arr.length(), MAX_ENTRIES)) {
                val o = arr.optJSONObject(i) ?: continue
                val u = o.optString("username").trim()
                val n = o.optString("name").trim()
                if (u.isNotEmpty() && n.isNotEmpty() && u.length <= MAX_FIELD && n.length <= MAX_FIELD)
                    put(u, n)
            }
        }
    } catch (_: Exception) { null }

    fun encode(map: Map<String, String>): String {
        val arr = JSONArray()
        for ((u, n) in map) arr.put(JSONObject().put("username", u).put("name", n))
        return JSONObject().put("names", arr).toString()
    }

    fun parseName(json: String?): String? = try {
        // A null body becomes "", which JSONObject rejects, so the result is null; blank or
        // over-long names also give null.
        JSONObject(json.orEmpty()).optString("name").trim().takeIf { it.isNotEmpty() && it.length <= MAX_FIELD }
    } catch (_: Exception) { null }

    fun parseUsername(json: String?): String? = try {
        JSONObject(json.orEmpty()).optString("username").trim().takeIf { it.isNotEmpty() && it.length <= MAX_FIELD }
    } catch (_: Exception) { null }

    sealed interface Lookup {
        data class Found(val name: String) : Lookup
        data object NotFound                : Lookup
        data object Failed                  : Lookup
    }
}
