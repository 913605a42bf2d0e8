package com.quaberio.app.data

import android.content.Context
import com.quaberio.app.local.LocalMediaRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cloud sync of favorites and watch progress, only active for accounts that
 * the sync worker reports as allowed. Each sync sends the delta against the
 * last merged base document and stores the merged document the worker returns.
 *
 * The worker is addressed with a key derived from the supplier login and a
 * data key derived from the account's login and password (see [SyncMerge]).
 *
 * Writes are event-driven (debounced [DEBOUNCE_MS]); a periodic loop
 * ([PERIOD_MS]) pulls changes from other devices.
 */
object CloudSync {
    const val WORKER_URL = "https://sync.example/v1/sync"
    const val ALLOWED_URL = "https://sync.example/v1/allowed"

    /**
     * 600,000 ms = 10 minutes between periodic pulls.
     */
    private const val PERIOD_MS = 600_000L
    private const val DEBOUNCE_MS = 3_000L
    /**
     * 300,000 ms = at most 5 minutes before accumulated progress is pushed.
     */
    private const val PROGRESS_THROTTLE_MS = 300_000L
    private const val PREFS = "clones_sync"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            // Following a redirect would resend the request body (doc/key) to the
            // redirect target.
            .followRedirects(false).followSslRedirects(false)
            .build()
    }
    private val lock = Mutex()
    private var appCtx: Context? = null
    private var pending: Job? = null
    private var progressJob: Job? = null
    private var checkedAcc: String? = null
    private val dataKeys = HashMap<String, String>()       // hashed supplier|pass → dataKey
    private val _allowed = MutableStateFlow(false)
    /** Whether the active account is allowed to use the sync worker. */
    val allowed: StateFlow<Boolean> = _allowed.asStateFlow()

    /**
     * (URI → size) of all the device's titles. When empty, [run] loads the
     * local index itself.
     */
    @Volatile
    var localFiles: Map<String, Long> = emptyMap()

    /**
     * Emitted when merged watch progress changed the local list — UI
     * collectors should re-read continue watching.
     */
    private val _progressChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val progressChanged: SharedFlow<Unit> = _progressChanged

    // Last seen syncFavorites value; null until the first settings emission, so the
    // first emission is never treated as a toggle.
    private var prevSyncFav: Boolean? = null

    // Own write of favorites (from the sync merge itself): the next emission
    // must not be treated as a user delta.
    @Volatile
    private var applyingFavs = false

    // Last (account, user's favorite ids) snapshot from the collector — favorite deltas are between
    // consecutive emissions of the same account only (an account switch is not a user delta).
    private var prevFavs: Pair<String, List<String>>? = null

    /**
     * Throws until start has set appCtx; every caller runs only after that.
     */
    private fun prefs() = appCtx!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Favorites are stored in settings as "<acc>|<id>"; this returns the bare ids of one account.
    internal fun accountFavs(all: List<String>, acc: String): List<String> =
        all.filter { it.startsWith("$acc|") }.map { it.removePrefix("$acc|") }

    // Replaces one account's favorites with the given bare ids; other accounts are untouched.
    internal fun withAccountFavs(all: List<String>, acc: String, ids: List<String>): List<String> =
        all.filterNot { it.startsWith("$acc|") } + ids.map { "$acc|$it" }

    // Records the account's current favorites as its pre-sync backup, only if it has none yet.
    internal fun withBackup(backups: Map<String, List<String>>?, all: List<String>, acc: String): Map<String, List<String>> =
        (backups ?: emptyMap()).let { b -> if (acc in b) b else b + (acc to all.filter { it.startsWith("$acc|") }) }

    // Turning sync off: each backed-up account's favorites return to the backed-up ones (attributed
    // by the "<acc>|" prefix, as stored), the rest are untouched.
    internal fun restoreBackups(all: List<String>, backups: Map<String, List<String>>?): List<String> =
        backups?.entries?.fold(all) { result, (id, own) ->
            result.filterNot { it.startsWith("$id|") } + own.filter { it.startsWith("$id|") }
        } ?: all

    internal fun backupsJson(b: Map<String, List<String>>): String =
        JSONObject().also { o -> b.forEach { (k, v) -> o.put(k, JSONArray(v)) } }.toString()

    internal fun parseBackups(text: String): Map<String, List<String>>? = runCatching {
        // Malformed JSON gives null rather than a partial map.
        val o = JSONObject(text); buildMap { for (k in o.keys()) put(k, o.getJSONArray(k).let { a -> List(a.length()) { i -> a.getString(i) } }) }
    }.getOrNull()

    private fun loadBase(acc: String): SyncDoc = SyncMerge.parse(prefs().getString("base_$acc", null))
    private fun loadFav(acc: String): Map<String, FavEntry> = SyncMerge.parse(prefs().getString("fav_$acc", null)).fav
    private fun saveFav(acc: String, f: Map<String, FavEntry>) =
        prefs().edit().putString("fav_$acc", SyncMerge.toJson(SyncDoc(fav = f)).toString()).apply()
    /** Favorites of this account were already merged at least once. */
    private fun seeded(acc: String) = prefs().getBoolean("seeded_$acc", false)

    /** Idempotent. Call once at app start. */
    fun start(context: Context) {
        if (appCtx != null) return
        val ctx = context.applicationContext
        appCtx = ctx
        val repo = SettingsRepository(ctx)
        // Settings emissions are handled strictly in order: onSettings records
        // favorite deltas between consecutive emissions.
        scope.launch { repo.settingsFlow.collect { onSettings(repo, it) } }
        scope.launch {
            while (true) {
                // The delay comes first; the first sync after start is triggered by checkAllowed
                // via schedule, not by this loop.
                delay(PERIOD_MS)
                run()
            }
        }
    }

    /** Deferred event-driven sync (favorite toggle / sync turned on). */
    fun schedule() {
        if (appCtx == null || !_allowed.value) return
        // Debounce: each call restarts the 3 s wait, so a burst of toggles leads to one sync.
        pending?.cancel()
        pending = scope.launch {
            delay(DEBOUNCE_MS)
            run()
        }
    }

    /**
     * Local watch progress was updated.
     * [now] = push immediately; otherwise accumulate for at most
     * [PROGRESS_THROTTLE_MS].
     */
    fun progressChangedHere(now: Boolean = false) {
        if (appCtx == null || !_allowed.value) return
        if (now) {
            progressJob?.cancel()
            progressJob = scope.launch { run() }
        } else if (progressJob?.isActive != true) {
            progressJob = scope.launch {
                delay(PROGRESS_THROTTLE_MS)
                run()
            }
        }
    }

    /**
     * Merges for the current account and applies the result locally:
     * server favorite ids → the current account's favorites (other accounts'
     * favorites untouched), watch progress → the local list.
     */
    private suspend fun run() {
        lock.withLock {
            val ctx = appCtx ?: return
            if (!_allowed.value) return
            val repo = SettingsRepository(ctx)
            val s = repo.settingsFlow.first()
            val acc = s.activeAccount ?: return
            // checkedAcc is set on each account change; a sync only runs for the account whose
            // eligibility check was started last.
            if (acc.id != checkedAcc) return // verification of this account not finished / replaced
            if (acc.password.isEmpty()) return  // without a password we won't derive the key
            if (!s.syncFavorites && !s.syncProgress) return
            val u = eligibility(acc) ?: return
            val d = synchronized(dataKeys) {
                // The cache key is itself derived from the supplier login and password, so the map
                // never holds them as plain text. Deriving once per pair avoids repeating dataKey
                // on every sync.
                dataKeys.getOrPut(SyncMerge.accountKey("$u|${acc.password}", "")) {
                    SyncMerge.dataKey(u, acc.password)
                }
            }
            // The tag is written as "id_<acc>" and compared with the stored one by planSync. It
            // changes whenever the data key changes.
            val tag = d.take(16) + ":k2"

            var storedTag = prefs().getString("id_${acc.id}", null)
            // Local progress is described by title size.
            val local = LocalMediaRepository(ctx)
            // If loading the index fails, files is empty and progress sync is skipped for this
            // run.
            val files = localFiles.ifEmpty {
                runCatching { local.loadIndex().associate { it.uri to it.size } }.getOrDefault(emptyMap())
            }
            // Tombstones are read once per sync; empty when progress sync is off.
            val progOn = s.syncProgress && files.isNotEmpty()
            val tombs = if (progOn) local.syncTombstones() else emptyMap()
            var attempt = 0
            var base = SyncDoc()
            var delta = SyncDoc()
            var merged = SyncDoc()
            var localProg = base.prog
            // At most one retry: a lost document is re-sent once with a fresh plan.
            while (true) {
                val wasSeeded = seeded(acc.id)
                val plan = SyncMerge.planSync(
                    storedTag,
                    wasSeeded,
                    loadBase(acc.id),
                    loadFav(acc.id),
                    tag,
                    // Bare ids of this account from settings.
                    accountFavs(repo.settingsFlow.first().favorites, acc.id),
                    s.syncFavorites,
                )
                // A reset drops base, seeded flag and saved favorites; the new tag is stored right
                // after in every case.
                if (plan.reset) prefs().edit().remove("base_${acc.id}").remove("seeded_${acc.id}").remove("fav_${acc.id}").apply()
                prefs().edit().putString("id_${acc.id}", tag).apply()
                // Join/reset seeding: back up the account's current favorites, then store the planned ones.
                if (plan.seeding) {
                    // withBackup keeps an existing backup, so repeated seeding never overwrites
                    // the favorites from before the first join.
                    repo.update { it.copy(favoritesBeforeSync = withBackup(it.favoritesBeforeSync, it.favorites, acc.id)) }
                    saveFav(acc.id, plan.fav)
                }
                base = plan.base
                // syncFavorites off — no favorites go into delta.fav.
                val fav = if (s.syncFavorites) plan.fav else emptyMap()
                localProg = if (progOn) SyncMerge.withTombstones(base.prog, local.syncProgressDoc(files), tombs) else emptyMap()
                delta = SyncMerge.delta(base, SyncDoc(fav, localProg))
                val body = JSONObject().put("u", u).put("d", d).apply {
                    if (!delta.isEmpty) put("push", SyncMerge.toJson(delta))
                }
                val text = runCatching {
                    http.newCall(Request.Builder().url(WORKER_URL).header("User-Agent", "Clones-Android")
                        .post(body.toString().toRequestBody("application/json".toMediaType())).build())
                        .execute().use { if (it.isSuccessful) it.body?.string() else null }
                }.getOrNull() ?: return
                merged = SyncMerge.parse(text)
                val freshFromWorker = runCatching { JSONObject(text).optBoolean("new", false) }.getOrDefault(false)
                // At most one retry: the second pass has attempt 1, so it always breaks. Clearing
                // storedTag makes the retry plan as if no tag had been stored for this account.
                if (attempt++ == 0 && SyncMerge.lostDoc(base, merged, freshFromWorker)) { storedTag = null; continue }
                break
            }

            // Snapshot of the merged document: the base for the next delta.
            prefs().edit().putString("base_${acc.id}", SyncMerge.toJson(merged).toString()).apply()
            // Merged favorites back into the settings — only within syncFavorites, and only for the
            // current account.
            if (s.syncFavorites) {
                prefs().edit().putBoolean("seeded_${acc.id}", true).apply()
                saveFav(acc.id, merged.fav)
                val ids = SyncMerge.favoriteIds(merged.fav)
                // Compared with freshly read settings, not s, since favorites may have changed
                // during the request.
                if (ids != accountFavs(repo.settingsFlow.first().favorites, acc.id)) {
                    // Set before the write so the collector skips the emission this update causes.
                    // When ids already match, no write happens and the flag stays false, so no
                    // later user delta is swallowed.
                    applyingFavs = true // this emission is our own write, not a new user delta
                    repo.update { it.copy(favorites = withAccountFavs(it.favorites, acc.id, ids)) }
                }
            }
            if (progOn) {
                // Tombstones are dropped only here, after the worker replied. A failed request
                // keeps them for the next sync.
                local.dropTombstones(tombs) // the tombs we sent are now in the worker's base — clean locally

                // One batch: settled local stamps + remote-only progress changes.
                val touched = SyncMerge.settledStamps(localProg, merged.prog) +
                    SyncMerge.remoteProgChanges(base.prog, delta.prog, merged.prog)
                // tryEmit never suspends; with a one-slot buffer, extra signals are dropped while
                // one is still pending.
                if (touched.isNotEmpty() && local.applySyncProgress(touched, files.keys, files)) {
                    _progressChanged.tryEmit(Unit)
                }
            }
        }
    }

    /**
     * Handles settings emissions strictly in order (start() collects without
     * collectLatest); state changes go through repo.update and always use the
     * emission's account.
     */
    private suspend fun onSettings(repo: SettingsRepository, s: AppSettings) {
        val acc = s.activeAccount?.id
        if (acc != checkedAcc) {
            // allowed stays false until checkAllowed answers for the new account, so schedule,
            // progressChangedHere and run do nothing meanwhile.
            checkedAcc = acc; _allowed.value = false
            s.activeAccount?.let { a -> scope.launch { runCatching { checkAllowed(a) } } }
        }
        acc ?: return
        val favs = accountFavs(s.favorites, acc)   // this account's bare ids
        val wasSync = prevSyncFav
        prevSyncFav = s.syncFavorites
        // wasSync is null on the first emission, so app start never counts as turning sync on or
        // off.
        if (wasSync != null && wasSync != s.syncFavorites) {
            if (!s.syncFavorites) {
                // Turning sync off: clear seeded/fav for every backed-up account and the
                // current one, then restore all backups and drop them.
                prefs().edit().apply {
                    (s.favoritesBeforeSync?.keys.orEmpty() + acc).forEach { a ->
                        remove("fav_$a"); remove("seeded_$a")
                    }
                }.apply()
                repo.update { x -> x.copy(favorites = restoreBackups(x.favorites, x.favoritesBeforeSync), favoritesBeforeSync = null) }
            }
            // The current favorites become the baseline for the next delta.
            prevFavs = acc to favs
            schedule(); return
        }
        val prev = prevFavs
        prevFavs = acc to favs
        // Our own write of favorites — no delta.
        if (applyingFavs) { applyingFavs = false; return }
        // Deltas are recorded only in seeded mode and only between emissions of the same account.
        if (s.syncFavorites && seeded(acc) && prev != null && prev.first == acc && prev.second != favs) {
            saveFav(acc, SyncMerge.recordFavorites(loadFav(acc), prev.second, favs)); schedule()
        }
    }

    // Eligibility by the supplier login resolved through UsernameNames.current.
    private fun eligibility(account: SavedAccount): String? {
        val u = UsernameNames.current.value.supplierUsername(account.username)
        // A blank supplier login means the account is never eligible.
        return if (u.isBlank()) null
            else SyncMerge.accountKey(u, SYNC_PANEL_IDENTITY)
    }

    private fun checkAllowed(account: SavedAccount) {
        val u = eligibility(account) ?: return
        val ok = runCatching {
            http.newCall(Request.Builder().url(ALLOWED_URL).header("User-Agent", "Clones-Android")
                .post(JSONObject().put("u", u).toString().toRequestBody("application/json".toMediaType())).build())
                .execute().use { it.isSuccessful && (JSONObject(it.body?.string().orEmpty().take(1_000)).optBoolean("allowed", false)) }
        }.getOrDefault(false)
        // Compared after the blocking request: a reply for a replaced account must not set allowed
        // for the new one.
        if (checkedAcc != account.id) return // account replaced mid-request
        _allowed.value = ok
        if (ok) schedule()
    }
}
