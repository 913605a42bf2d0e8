package com.quaberio.app.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * On-device TMDB enrichment: metadata lookups and poster downloads, scoped to the
 * current account. When TMDB is off everything here is a no-op.
 *
 * Storage under app-internal files:
 *  - the opt-in flag + key live in PREFERENCES (the key in an encrypted store).
 *  - `tmdb/meta/` — per-title metadata JSON keyed by sha1 of (type|title|year);
 *    confirmed misses are retried after 7 days.
 *  - `tmdb/img/`  — poster JPEGs keyed by sha1 of size + remote path. Safe to wipe
 *    (re-downloads).
 */
object Tmdb {

    private const val PREFS = "clones_tmdb"
    private const val SECURE = "clones_secure_tmdb"
    private const val KEY = "api_key"
    /**
     * 7 days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
     */
    private const val MISS_RETRY_MS = 7L * 24 * 60 * 60 * 1000

    /** Attribution text for TMDB data and images. */
    const val ATTRIBUTION = "This product uses the TMDB API but is not endorsed or certified by TMDB."

    @Volatile private var app: Context? = null
    @Volatile private var secure: SharedPreferences? = null
    @Volatile private var keyCache: String? = null
    /**
     * When set, securePrefs uses this in place of the encrypted store.
     */
    internal var secureFactoryForTest: ((Context) -> SharedPreferences)? = null
    /** Base URLs — overridable in tests. Defaults are TMDB's real endpoints. */
    internal var apiBase: String = "https://api.themoviedb.org/3/"
    internal var imageBase: String = "https://image.tmdb.org/t/p/"
    /** The current account's prefs scope; binds the TMDB toggle + key to that
     *  account. null = no account = no TMDB. */
    @Volatile private var accountScope: String? = "legacy"

    /** Bumps whenever posters/state should re-read. */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /** True only when the opt-in is on AND a key is present — drives Settings UI. */
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    /** Bounds concurrent TMDB/CDN requests. */
    private val gate = Semaphore(2)
    /** Per-title lock so concurrent cards for the same title don't double-fetch. */
    private val locks = ConcurrentHashMap<String, Mutex>()
    /** Hot in-memory layer over the on-disk meta cache. Cleared whenever the key
     *  or account changes so lookups re-resolve with fresh inputs. */
    private val mem = ConcurrentHashMap<String, TmdbInfo>()

    internal var http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    fun init(context: Context) {
        // Only the first init takes effect. The application context is kept so no Activity is
        // held.
        if (app != null) return
        app = context.applicationContext
        // Clear the legacy unencrypted fallback store; keys are only kept in the
        // encrypted store.
        app!!.getSharedPreferences("${SECURE}_fallback", Context.MODE_PRIVATE).edit().clear().apply()
        _active.value = enabled() && hasKey()
    }

    private fun prefs(): SharedPreferences =
        app!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Lazily opens the encrypted key store on first USE (not on startup). If it
     * fails (e.g. Android Keystore/master-key corruption) we return null and
     * fail CLOSED — we never write the secret anywhere. The commit-sensitive paths
     * ([setKey], [installRemoteKey]) treat null as "refuse to store" so a key is
     * never reported set while it can't be read back; read paths yield blank.
     */
    private fun securePrefs(): SharedPreferences? {
        // Double-checked under the object lock. A failed open leaves secure null, so the next call
        // tries again.
        secure ?: synchronized(this) {
            secure ?: runCatching {
                val factory = secureFactoryForTest
                if (factory != null) {
                    factory(app!!)
                } else {
                    val masterKey = MasterKey.Builder(app!!)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()
                    EncryptedSharedPreferences.create(
                        app!!,
                        SECURE,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    )
                }
            }.getOrNull()?.also { secure = it }
        }
        return secure
    }

    /** Per-account preference name. The "legacy" scope uses the bare name. */
    private fun scoped(name: String): String {
        val scope = accountScope
        // For example, scope "a1" turns "enabled" into "a1_enabled".
        return if (scope == "legacy") name else "${scope}_$name"
    }

    /** Binds TMDB to an account scope (or null to revoke). Drops the in-memory
     *  metadata cache and re-reads opt-in/key so one account never serves
     *  another's config. */
    @Synchronized
    fun selectAccount(scope: String?) {
        // The scope is set before the cache is dropped, so the next key() reads under the new
        // account.
        accountScope = scope
        keyCache = null
        clearMem()
        changed()
    }

    // --- Opt-in + credential store (account-scoped preferences) ---

    @Synchronized fun enabled(): Boolean = app != null && accountScope != null && prefs().getBoolean(scoped(KEY_ENABLED), false)

    /** The effective key: the owner's own key (encrypted, scoped) when set, otherwise
     *  the remote key (scoped). Whichever is non-blank wins; both are null-safe. */
    @Synchronized
    fun key(): String {
        val scope = accountScope
        if (app == null || scope == null) return ""
        // Whatever is read, including "", stays cached until selectAccount, setKey,
        // installRemoteKey or revokeRemoteKey clears keyCache.
        return keyCache ?: runCatching {
            val s = securePrefs()
            // A non-blank own key takes precedence over the remote key.
            s?.getString(scoped(KEY), "")
                ?.takeIf { it.isNotBlank() }
                ?: s?.getString(scoped(REMOTE_KEY), "").orEmpty()
        }
            .getOrDefault("")
            .also { keyCache = it }
    }

    fun hasKey(): Boolean = key().isNotBlank()

    fun isActive(): Boolean = _active.value

    /** Account-scope guard: a caller snapshots the scope before an async read, then
     *  passes it back on write. If the account changed meanwhile the write no-ops, so
     *  a slow key/toggle write can never land under (or clear) a different account. */
    @Synchronized
    internal fun currentScope(): String? = accountScope

    /** GETs a TMDB v3 path with the given query params, authenticated via [TmdbAuth].
     *  404 → empty string ("cached, not found"); a blank key throws, so [lookup] stores no miss. */
    @Throws(IOException::class)
    private fun get(path: String, params: Map<String, String>): String? {
        val k = key()
        if (k.isBlank()) throw IOException("tmdb key missing")
        val url = apiBase.toHttpUrl().newBuilder().addPathSegments(path)
        params.forEach { (name, value) -> url.addQueryParameter(name, value) }
        val req = Request.Builder()
        TmdbAuth.apply(url, req, k)
        http.newCall(req.url(url.build()).build()).execute().use { r ->
            if (r.code == 404) return ""
            if (!r.isSuccessful) throw IOException("tmdb ${r.code}")
            return r.body?.string()
        }
    }

    /**
     * The default expectedScope is read before the lock is taken, so a default call passes the
     * guard unless the account changes in between.
     */
    fun setEnabled(on: Boolean, expectedScope: String? = accountScope) = synchronized(this) {
        if (accountScope == null || accountScope != expectedScope) return@synchronized
        prefs().edit().putBoolean(scoped(KEY_ENABLED), on).apply()
        changed()
    }

    /** Stores (or clears, if blank) the owner-supplied TMDB key, encrypted. Returns
     *  `true` only once the secure store reliably commits it, `false` if it couldn't
     *  be persisted — in which case NOTHING is written (fail closed: a key that can't
     *  be read back must never be reported as set nor leave a stale value cached).
     *  A scope guard keeps a late write from landing under another account. */
    @Synchronized
    fun setKey(k: String, expectedScope: String? = accountScope): Boolean {
        if (accountScope == null || accountScope != expectedScope) return false
        val s = securePrefs() ?: return false
        val v = k.trim()
        val committed = runCatching {
            val editor = s.edit()
            if (v.isBlank()) editor.remove(scoped(KEY)) else editor.putString(scoped(KEY), v)
            // commit() is synchronous and reports success, which the true/false contract depends
            // on.
            editor.commit()
        }.getOrDefault(false)
        // On failure keyCache, mem and observers are left untouched.
        if (!committed) return false
        // Cleared so key() re-reads and the new own key replaces a cached remote or blank value.
        keyCache = null
        clearMem()
        changed()
        return true
    }

    /** Installs the remote TMDB key for [scope] and enables lookup. Returns whether
     *  it persisted and [scope] is still the current account. */
    @Synchronized
    internal fun installRemoteKey(scope: String, key: String): Boolean {
        if (accountScope != scope || !TmdbAuth.looksValid(key)) return false
        val s = securePrefs() ?: return false   // fail closed: never report set/enable
        // The key must be committed before lookup is enabled, so enabled never turns on without a
        // stored key.
        if (!s.edit().putString(scoped(REMOTE_KEY), key.trim()).commit()) return false
        keyCache = null
        prefs().edit().putBoolean(scoped(KEY_ENABLED), true).apply()
        clearMem()
        changed()
        return true
    }

    /** Removes the remote key for [scope]; disables lookup when no own key remains. */
    @Synchronized
    internal fun revokeRemoteKey(scope: String) {
        if (accountScope != scope) return
        val s = securePrefs()
        s?.edit()?.remove(scoped(REMOTE_KEY))?.commit()
        // A null store reads as blank here, so lookup is disabled when the store can't be opened.
        if (s?.getString(scoped(KEY), "").isNullOrBlank()) prefs().edit().putBoolean(scoped(KEY_ENABLED), false).apply()
        keyCache = null
        clearMem()
        changed()
    }

    /** Recomputes [active] and bumps [version] so stateful screens re-read. */
    private fun changed() {
        _active.value = enabled() && hasKey()
        // The bump notifies collectors even when active is unchanged, since StateFlow ignores
        // equal values.
        _version.value += 1
    }

    /** Drops the in-memory metadata layer — cheap; lookups re-resolve lazily from
     *  the on-disk cache. */
    private fun clearMem() = mem.clear()

    /** Wipes the whole on-disk cache and the in-memory layer, then notifies
     *  observers. */
    suspend fun refreshAll() = withContext(Dispatchers.IO) {
        // A failed delete is ignored. root() and the subdirectory helpers recreate the directories
        // on next use.
        runCatching { root().deleteRecursively() }
        clearMem()
        changed()
    }

    /** Validates a candidate key against TMDB's cheap auth endpoint. true=valid,
     *  false=rejected, null=network/other failure (don't claim validity). */
    suspend fun testKey(k: String): Boolean? = withContext(Dispatchers.IO) {
        // A blank key is rejected without a network call.
        if (k.isBlank()) return@withContext false
        runCatching {
            val url = apiBase.toHttpUrl().newBuilder().addPathSegments("authentication")
            val req = Request.Builder()
            TmdbAuth.apply(url, req, k)
            http.newCall(req.url(url.build()).build()).execute().use { r ->
                when {
                    r.isSuccessful -> true
                    // Only 401 and 403 mean rejected. Other codes and exceptions give null.
                    r.code == 401 || r.code == 403 -> false
                    else -> null
                }
            }
        }.getOrNull()
    }

    // --- On-disk layout ---

    private fun root(): File = File(app!!.filesDir, "tmdb").apply { mkdirs() }
    private fun metaDir(): File = File(root(), "meta").apply { mkdirs() }
    private fun imgDir(): File = File(root(), "img").apply { mkdirs() }

    private fun hash(s: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
        // SHA-1 gives 20 bytes, so names are 40 hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun cacheKey(tv: Boolean, title: String, year: Int?): String =
        "${if (tv) "tv" else "movie"}|${TmdbParse.norm(title)}|${year ?: ""}"

    // --- Metadata ---

    suspend fun lookup(tv: Boolean, title: String?, year: Int?): TmdbInfo? {
        if (!isActive() || title.isNullOrBlank()) return null
        val ck = cacheKey(tv, title, year)
        // Fast path: a memory hit skips the dispatcher switch and the lock.
        mem[ck]?.let { return it }
        return withContext(Dispatchers.IO) {
            // Every caller for the same cache key shares one Mutex, so one title is fetched at
            // most once at a time.
            val lock = locks.getOrPut(ck) { Mutex() }
            lock.withLock {
                // Checked again under the lock because a coroutine that held it earlier may
                // already have filled mem for this key.
                mem[ck]?.let { return@withContext it }
                val f = File(metaDir(), "${hash(ck)}.json")
                (runCatching { JSONObject(f.readText()) }.getOrNull())?.let { o ->
                    if (!o.optBoolean("miss")) {
                        val info = TmdbInfo.fromJson(o)
                        mem[ck] = info
                        return@withContext info
                    }
                    // A miss record older than MISS_RETRY_MS falls through to a fresh fetch. A
                    // record without "at" reads as 0, so it always counts as expired.
                    if (System.currentTimeMillis() - o.optLong("at") < MISS_RETRY_MS) {
                        return@withContext null
                    }
                }
                // Exceptions return null without writing the file, so a transport failure is
                // retried on the next lookup rather than stored as a miss. The gate permit covers
                // every request of one fetch, search and detail alike.
                val info = runCatching { gate.withPermit { fetch(tv, title, year) } }.getOrElse { return@withContext null }
                // Cache the miss too, so unmatched titles aren't re-queried until MISS_RETRY_MS passes.
                runCatching {
                    // Any null from fetch is stored as a miss, including a 404 search or a null
                    // body.
                    if (info == null) f.writeText(JSONObject().put("miss", true).put("at", System.currentTimeMillis()).toString())
                    else f.writeText(info.toJson().toString())
                }
                if (info != null) mem[ck] = info
                info
            }
        }
    }

    /** Search + detail. Returns null when TMDB has no match (transport errors
     *  propagate as exceptions so [lookup] does NOT cache them as misses). */
    @Throws(IOException::class, JSONException::class)
    private fun fetch(tv: Boolean, title: String, year: Int?): TmdbInfo? {
        val searchPath = if (tv) "search/tv" else "search/movie"
        val yearParam = if (tv) "first_air_date_year" else "year"
        val params = mutableMapOf("query" to title, "include_adult" to "false")
        if (year != null) params[yearParam] = year.toString()
        var body = get(searchPath, params) ?: return null
        // A blank body is the 404 result from get and counts as no match.
        var id = if (body.isBlank()) null else TmdbParse.pickResult(body, title, year, tv)
        // The retry drops only the year filter. pickResult still receives the year to choose among
        // results.
        if (id == null && year != null) {
            // Retry the search without the year filter.
            body = get(searchPath, mapOf("query" to title, "include_adult" to "false")) ?: return null
            if (body.isNotBlank()) id = TmdbParse.pickResult(body, title, year, tv)
        }
        if (id == null) return null
        val detailPath = if (tv) "tv/$id" else "movie/$id"
        val append = if (tv) "credits,content_ratings" else "credits,release_dates"
        val detail = get(detailPath, mapOf("append_to_response" to append)) ?: return null
        if (detail.isBlank()) return null
        return if (tv) TmdbParse.tv(detail) else TmdbParse.movie(detail)
    }

    // --- Artwork (fetched from the image base without auth) ---

    /** Resolves [path] to a cached local file at the fixed [size] (e.g.
     *  "w342"), downloading once. Null when the path is blank, TMDB is inactive
     *  or the download fails. */
    suspend fun image(path: String?, size: String): File? {
        // While inactive this returns null even if the file is already cached.
        if (path.isNullOrBlank() || !isActive()) return null
        return withContext(Dispatchers.IO) {
            // Size-namespaced file so different sizes of the same image coexist.
            val f = File(imgDir(), "${hash(size + path)}.jpg")
            // A zero-length file counts as absent and is downloaded again.
            if (f.exists() && f.length() > 0) return@withContext f
            // The "img" prefix keeps image lock keys apart from metadata keys, which start with
            // "tv|" or "movie|".
            val lock = locks.getOrPut("img$size$path") { Mutex() }
            lock.withLock {
                if (f.exists() && f.length() > 0) return@withContext f
                runCatching {
                    gate.withPermit {
                        // The path is appended as given, so it needs its own leading slash.
                        val req = Request.Builder().url("$imageBase$size$path").build()
                        http.newCall(req).execute().use { r ->
                            if (!r.isSuccessful) return@use null
                            // Stream to a part file and rename it only on success, so an
                            // interrupted download never leaves a truncated image behind.
                            val tmp = File("${f.path}.part")
                            r.body?.byteStream()?.use { tmp.outputStream().use { out -> it.copyTo(out) } }
                            // If the rename fails the part file is deleted and null is returned.
                            if (tmp.length() > 0 && tmp.renameTo(f)) f else { tmp.delete(); null }
                        }
                    }
                }.getOrNull()
            }
        }
    }

    /** A poster-size (w342) file for the title, or null. */
    suspend fun poster(isSeries: Boolean, title: String?, year: Int?): File? =
        lookup(isSeries, title, year)?.posterPath?.let { image(it, "w342") }

    /** Fetches (and caches) the poster for [season] of a show, reusing the cached
     *  detail so no extra search is needed. Null if TMDB has no season-specific art. */
    suspend fun seasonPoster(title: String?, year: Int?, season: Int?): File? =
        if (season == null) null
        else lookup(tv = true, title, year)?.seasonPosters?.get(season)?.let { image(it, "w342") }

    // --- Test reset helpers (unit tests only; not part of the public API) ---

    internal fun resetMemForTest() { mem.clear() }
    internal fun resetForTest() {
        app = null
        secure = null
        keyCache = null
        accountScope = "legacy"
        secureFactoryForTest = null
        mem.clear()
        locks.clear()
        _active.value = false
        apiBase = "https://api.themoviedb.org/3/"
        imageBase = "https://image.tmdb.org/t/p/"
    }

    private const val KEY_ENABLED = "enabled"
    private const val REMOTE_KEY = "remote_key"
}
