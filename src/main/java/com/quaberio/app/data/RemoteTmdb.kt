package com.quaberio.app.data

import android.content.Context
import com.quaberio.app.local.Tmdb
import com.quaberio.app.local.TmdbAuth
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Selects a per-account cache scope in [Tmdb] for the active account and, for the one allowed
 * account, asks the worker for a remote TMDB key and installs it in place of the bundled one.
 */
object RemoteTmdb {

    /** Short timeouts, no retries and no redirects. */
    internal var http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * SupervisorJob keeps one failed activation from cancelling the settings collector or later
     * activations.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pending: Job? = null
    private var started = false

    /**
     * Starts observing the active account once; every change of its id or credentials triggers
     * one activation, cancelling any activation still running.
     */
    @Synchronized
    fun start(context: Context) {
        // Later calls do nothing; started is only read and written under the object lock.
        if (started) return
        started = true

        // Cleared before init, so initialisation runs with no account scope selected.
        Tmdb.selectAccount(null)
        Tmdb.init(context.applicationContext)

        val repo = SettingsRepository(context.applicationContext)
        scope.launch {
            repo.settingsFlow
                .map { it.activeAccount }
                .distinctUntilChangedBy { it?.let { a -> Triple(a.id, a.username, a.password) } }
                .collect { account ->
                    // Drop the previous account's scope before the new activation runs.
                    Tmdb.selectAccount(null)
                    // At most one activation runs at a time; the older one is cancelled before its
                    // replacement starts.
                    pending?.cancel()
                    pending = scope.launch { activateAccount(account) }
                }
        }
    }

    /**
     * Selects the cache scope for [account] and, for the allowed account, fetches and installs its
     * remote key. Network and parse failures leave the bundled credential in place.
     */
    internal suspend fun activateAccount(account: SavedAccount?) = withContext(Dispatchers.IO) {
        // Nothing installed during an earlier account's session may survive a switch.
        Tmdb.selectAccount(null)

        // A null account or an empty password leaves no scope selected and the bundled key in use.
        if (account == null || account.password.isEmpty()) return@withContext

        val user = UsernameNames.current.value.supplierUsername(account.username)
        if (user.isBlank()) return@withContext

        val a = SyncMerge.accountKey(user, "http://panel.example:1863/")
        val d = SyncMerge.dataKey(a, account.password)

        // The cache scope is derived from the data key, so it is distinct per credential.
        val owner = cacheScope(a, d)
        // A cancelled activation stops here, so it cannot select its scope after a newer
        // activation has.
        coroutineContext.ensureActive()
        Tmdb.selectAccount(owner)
        // Every other user keeps its cache scope but never fetches a remote key.
        if (user != "owner01") return@withContext

        val response = try {
            val req = ConfigAuth.sign(
                Request.Builder()
                    .url(WORKER_URL)
                    .header("User-Agent", "Clones-Android"),
                "/tmdb",
                d,
                a,
            ).post("{}".toRequestBody("application/json".toMediaType())).build()
            // This call blocks on the IO dispatcher, and callTimeout caps it at 5 seconds.
            http.newCall(req).execute()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the activation stops; any other failure keeps the
            // bundled key.
            throw e
        } catch (e: Exception) {
            return@withContext
        }

        try {
            response.use { res ->
                // A call superseded by an account switch must not touch the Tmdb singleton.
                coroutineContext.ensureActive()

                // The worker denies the key: drop any key installed for this scope.
                if (res.code == 403) { Tmdb.revokeRemoteKey(owner); return@withContext }
                // Any other non-success code leaves whatever key this scope already holds.
                if (!res.isSuccessful) return@withContext

                val source = res.body?.source() ?: return@withContext
                // At most 8193 bytes are buffered. A body of 8192 bytes is accepted, and one of
                // 8193 or more is rejected.
                source.request(MAX_BODY_BYTES + 1)
                if (source.buffer.size > MAX_BODY_BYTES) return@withContext

                // A missing or non-string "key" ends the activation without changing anything.
                val raw = JSONObject(source.buffer.clone().readUtf8()).opt("key") as? String
                    ?: return@withContext

                // The key becomes a request header, so it passes the same check as the bundled one.
                coroutineContext.ensureActive()
                if (raw.length > MAX_KEY_CHARS || !TmdbAuth.looksValid(raw)) return@withContext
                Tmdb.installRemoteKey(owner, raw)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Read or parse failure: keep the bundled credential.
        }
    }

    /**
     * Per-credential cache scope for remote keys: the SHA-256 hex of the versioned account and
     * data keys, so the stored scope does not carry either key in readable form.
     */
    internal fun cacheScope(u: String, d: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("clones-tmdb-v1|$u|$d".toByteArray(Charsets.UTF_8))
        // The 32 digest bytes give 64 lowercase hex characters, two per byte, including negative
        // bytes.
        return digest.joinToString("") { "%02x".format(it) }
    }

    const val WORKER_URL = "https://names.worker.example/tmdb"

    private const val MAX_BODY_BYTES = 8192L

    private const val MAX_KEY_CHARS = 4096
}
