/*
 * Maps one Jetpack DataStore preferences file to an AppSettings snapshot and back, and overlays a
 * set of RAM-only session accounts on the stored ones. Reads go through toSettings, which fills a
 * default for every missing key, migrates legacy keys and parses the JSON account list. Writes go
 * through update, which rebuilds the merged snapshot inside one edit, applies the caller's
 * transform, moves session accounts back into the companion StateFlows and rewrites the stored
 * keys. The session flows live in the companion, so every instance in the process shares them.
 * rememberInstallKind fixes defaultLocks on disk; until it has run, each read computes that value
 * again from isNewInstall.
 */
package com.quaberio.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.quaberio.app.ui.player.AvSync
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Top-level delegate, so every repository built with the default store shares one DataStore for
 * this file name; DataStore does not allow two active instances on the same file.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "clearcut_settings")

/**
 * Persists app-wide settings via Jetpack DataStore.
 */
class SettingsRepository(
    private val context: Context,
    private val store: DataStore<Preferences> = context.settingsDataStore
) {

    // Emits stored settings only: unlike settingsFlow, session accounts and the session active id
    // are not overlaid here.
    val settings: Flow<AppSettings> = store.data.map { it.toSettings() }

    // Stored settings plus temporary session accounts (RAM only).
    val settingsFlow: Flow<AppSettings> =
        combine(store.data.map { it.toSettings() }, sessionAccounts, sessionActiveId) { s, _, _ -> merge(s) }

    /**
     * First install time (PackageInfo). Any error gives 0L.
     */
    internal var firstInstallTime: () -> Long = {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime }
            .getOrDefault(0L)
    }

    // Session accounts replace the stored ones with the same username; the session active id only
    // counts when it belongs to one of them.
    private fun merge(s: AppSettings): AppSettings {
        val extra = sessionAccounts.value
        if (extra.isEmpty()) return s
        // Example: stored [A user "bob", B user "ann"], session [S user "bob"], session active id
        // S.id gives accounts [B, S] with S active; a session active id that matches no session
        // account leaves the stored active id in place.
        val names = extra.map { it.username }.toSet()
        val act = sessionActiveId.value?.takeIf { id -> extra.any { it.id == id } }
        return s.copy(
            accounts = s.accounts.filterNot { it.username in names } + extra,
            activeAccountId = act ?: s.activeAccountId
        )
    }

    /**
     * A NEW install = an empty DataStore and none of the app's other
     * SharedPreferences files holds data.
     */
    internal fun isNewInstall(prefs: Preferences): Boolean =
        prefs.asMap().isEmpty() &&
            OTHER_APP_DATA.all { context.getSharedPreferences(it, Context.MODE_PRIVATE).all.isEmpty() }

    /**
     * Tells a new install from an update for the default locks, and migrates the stored theme.
     */
    suspend fun rememberInstallKind() {
        // The check and the writes in decideInstallKind run inside a single edit, so other edits
        // through this store cannot interleave with them.
        store.edit { prefs -> decideInstallKind(prefs) }
    }

    internal fun decideInstallKind(prefs: MutablePreferences) {
        // Theme migration: an invalid stored value (e.g. 'LIGHT') becomes the effective theme.
        prefs[Keys.appTheme]?.let { raw -> val ok = themeOf(raw).name; if (raw != ok) prefs[Keys.appTheme] = ok }
        // Key absent: true only for a new install. Key already true and never re-decided: it is
        // recomputed once from the install time. For example, a stored true with
        // firstInstallTime() returning 0L becomes false.
        if (!prefs.contains(Keys.defaultLocks)) prefs[Keys.defaultLocks] = isNewInstall(prefs)
        else if (prefs[Keys.locksRedecided] != true &&
                 prefs[Keys.defaultLocks] == true) prefs[Keys.defaultLocks] = installedAfterThemesBuild()
        // Set on both branches, so the re-decision runs at most once, and a value first written by
        // the first branch is never re-decided.
        prefs[Keys.locksRedecided] = true
    }

    // Installed with the themes build or later? If the date can't be read (0L), no.
    private fun installedAfterThemesBuild(): Boolean = firstInstallTime() >= THEMES_BUILD_MS

    // Missing keys take the defaults written inline. Each call also writes AvSync.delayMs, and
    // when defaultLocks is absent it reads the other SharedPreferences files through isNewInstall.
    internal fun Preferences.toSettings(): AppSettings {
        // Parse the account list — falls back to the legacy fields when it is empty (single saved account)
        var accounts = parseAccounts(this[Keys.accountsJson])
        var activeId = this[Keys.activeAccountId]
        if (accounts.isEmpty()) {
            val user = this[Keys.xtreamUser].orEmpty()
            val pass = this[Keys.xtreamPass].orEmpty()
            // The legacy account needs a non-blank username and a non-empty password. It is not
            // written back here; the next update encodes it into accountsJson, because update
            // persists whatever accounts the snapshot holds.
            if (user.isNotBlank() && pass.isNotEmpty()) {
                // Deterministic id derived from the legacy username.
                val id = UUID.nameUUIDFromBytes("legacy-$user".toByteArray(Charsets.UTF_8)).toString()
                // serverUrl is taken from RemotePanel.current, not from a stored key.
                accounts = listOf(SavedAccount(id = id, displayName = user, serverUrl = RemotePanel.current, username = user, password = pass))
                // The synthesized legacy account always becomes active and replaces any stored
                // activeAccountId.
                activeId = accounts[0].id
            }
        }
        // pinLockLeft example: with no pinLockLeft key and a legacy pinLockUntil that lies in the
        // past, until - now is negative and is clamped to 0L; a future value is capped at
        // PinLockout.lockMs for the stored fail count.
        return AppSettings(
            accounts = accounts,
            activeAccountId = activeId,
            m3uUrl = this[Keys.m3uUrl].orEmpty(),
            favorites = this[Keys.favorites]?.toList() ?: emptyList(),
            epgLastUpdatedMs = this[Keys.epgLastUpdatedMs] ?: 0L,
            cacheTtlHours = this[Keys.cacheTtlHours] ?: 24,
            autoClearCache = this[Keys.autoClearCache] ?: true,
            syncFavorites = this[Keys.syncFavorites] ?: false,
            syncProgress = this[Keys.syncProgress] ?: true,
            favoritesBeforeSync = this[Keys.favoritesBeforeSync]?.let(CloudSync::parseBackups),
            performanceMode = this[Keys.performanceMode] ?: 0,
            backgroundArt = this[Keys.backgroundArt] ?: true,
            theme = themeOf(this[Keys.appTheme]),
            vpnEnabled = this[Keys.vpnEnabled] ?: false,
            startScreen = startScreenOf(this[Keys.startScreen]),
            autoPlayLast = this[Keys.autoPlayLast] ?: false,
            lastChannelId = this[Keys.lastChannelId],
            confirmExit = this[Keys.confirmExit] ?: true,
            autoStartOnBoot = this[Keys.autoStartOnBoot] ?: false,
            showFullEpg = this[Keys.showFullEpg] ?: false,
            activeSubtitle = this[Keys.activeSubtitle] ?: false,
            autoplayNext = this[Keys.autoplayNext] ?: true,
            autoplayNextSeconds = this[Keys.autoplayNextSeconds] ?: 10,
            showEpgInList = this[Keys.showEpgInList] ?: true,
            autoPlayInLive = this[Keys.autoPlayInLive] ?: true,
            audioDelayMs = AvSync.clamp(this[Keys.audioDelayMs] ?: 0).also {
                AvSync.delayMs = it  // keeps the player state in sync
            },
            recentlyAddedLimit = this[Keys.recentlyAddedLimit] ?: 30,
            historyLimit = this[Keys.historyLimit] ?: 10,
            channelHistory = lines(this[Keys.channelHistory]),
            // A blank UA or the old "Clones" gives the default UA.
            userAgent = this[Keys.userAgent]?.takeIf { it.isNotBlank() && it != LEGACY_USER_AGENT } ?: DEFAULT_USER_AGENT,
            preferredLanguage = this[Keys.preferredLanguage].orEmpty(),
            streamFormat = enumOr(this[Keys.streamFormat], StreamFormat.DEFAULT),
            use24h = this[Keys.use24h] ?: false,
            autoUpdateCatalog = this[Keys.autoUpdateCatalog] ?: false,
            autoUpdateCatalogDays = this[Keys.autoUpdateCatalogDays] ?: 1,
            autoUpdateEpg = this[Keys.autoUpdateEpg] ?: true,
            autoUpdateEpgDays = this[Keys.autoUpdateEpgDays] ?: 1,
            epgSources = lines(this[Keys.epgSources]),
            epgTimeshiftHours = this[Keys.epgTimeshiftHours] ?: 0,
            epgTimelineFavoritesOnly = this[Keys.epgTimelineFav] ?: false,
            autoReconnect = this[Keys.autoReconnect] ?: true,
            reconnectRetries = this[Keys.reconnectRetries] ?: 8,
            parentalPinHash = this[Keys.parentalPinHash].orEmpty(),
            // Migration: without hiddenCategories the old lockedCategories set is converted.
            hiddenCategories = this[Keys.hiddenCategories] ?: HiddenCategories.migrateLegacy(this[Keys.lockedCategories].orEmpty()),
            shownCategories = this[Keys.shownCategories] ?: emptySet(),
            autoLockAdult = this[Keys.autoLockAdult] ?: true,
            defaultLocks = this[Keys.defaultLocks] ?: isNewInstall(this),
            pinFails = (this[Keys.pinFails] ?: 0).coerceAtLeast(0),
            pinLockLeft = (this[Keys.pinLockLeft]
                ?: this[Keys.pinLockUntil]?.let { until ->   // migration: old epoch time → clamped remainder
                    (until - System.currentTimeMillis()).coerceIn(0L, PinLockout.lockMs((this[Keys.pinFails] ?: 0).coerceAtLeast(0)))
                } ?: 0L).coerceAtLeast(0L),
            playerMap = lines(this[Keys.playerMap]).mapNotNull { line ->
                val slot = PlayerSlot.values().firstOrNull { it.name == line.substringBefore('=') }
                // A line "NAME=value" maps a PlayerSlot whose name equals NAME to value, split at
                // the first '=', so value may contain '='. Lines naming no slot are dropped. A
                // line without '=' yields the whole line as both name and value. When a slot
                // repeats, toMap keeps the last line.
                if (slot != null) slot to line.substringAfter('=') else null
            }.toMap(),
            customPlayers = lines(this[Keys.customPlayers]),
            bufferSeconds = this[Keys.bufferSeconds] ?: 15,
            surroundMode = enumOr(this[Keys.surroundMode], SurroundMode.AUTO),
            audioOffload = this[Keys.audioOffload] ?: false,
            useTextureView = this[Keys.useTextureView] ?: false,
            resizeMode = enumOr(this[Keys.resizeMode], ResizeMode.FIT),
            videoQuality = enumOr(this[Keys.videoQuality], VideoQuality.HIGHEST),
            mobileDataQuality = enumOr(this[Keys.mobileDataQuality], MobileDataQuality.AUTO),
            matchFrameRate = this[Keys.matchFrameRate],
            hwDecoding = this[Keys.hwDecoding] ?: true,
            rememberVolume = this[Keys.rememberVolume] ?: true,
            savedVolume = this[Keys.savedVolume] ?: -1,
            volumeBoostPercent = VolumeBoost.clamp(this[Keys.volumeBoostPercent] ?: 100),
            overlaySeconds = this[Keys.overlaySeconds] ?: 5,
            landscapeFullscreen = this[Keys.landscapeFullscreen] ?: true,
            multiLayout = this[Keys.multiLayout] ?: 4,
            multiChannels = this[Keys.multiChannels]?.split('|')?.map { it.trim() } ?: emptyList(),
            categoryListSize = PanelSize.values().firstOrNull { it.name == this[Keys.categoryListSize] } ?: PanelSize.MEDIUM,
            channelListSize = PanelSize.values().firstOrNull { it.name == this[Keys.channelListSize] } ?: PanelSize.MEDIUM,
            guideSize = PanelSize.values().firstOrNull { it.name == this[Keys.guideSize] } ?: PanelSize.MEDIUM,
            streamSize = PanelSize.values().firstOrNull { it.name == this[Keys.streamSize] } ?: PanelSize.MEDIUM,
            deviceMode = enumOr(this[Keys.deviceMode], DeviceMode.AUTO),
        )
    }

    // Multi-line string → trimmed, non-empty lines.
    private fun lines(raw: String?): List<String> = raw?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    // A stored 'LIGHT' falls back to the dark theme; unknown or missing values give the dark theme.
    private fun themeOf(raw: String?): AppTheme =
        if (raw == "LIGHT") AppTheme.DARK
        else AppTheme.values().firstOrNull { it.name == raw } ?: AppTheme.DARK

    // Tolerant enum lookup: an unknown or missing stored value gives the default.
    private inline fun <reified E : Enum<E>> enumOr(raw: String?, default: E): E =
        enumValues<E>().firstOrNull { it.name == raw } ?: default

    // Accounts are stored as a JSON array: incomplete entries are dropped, invalid JSON gives an empty list.
    private fun parseAccounts(raw: String?): List<SavedAccount> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<SavedAccount>()
            for (i in 0 until arr.length()) {
                // Array entries that are not JSON objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                // optString gives "" for a missing key, so a missing field is treated like a blank
                // one in the check below.
                val id = o.optString("id"); val u = o.optString("username"); val p = o.optString("password")
                // An entry needs a non-blank id and username and a non-empty password; a
                // whitespace-only password still passes.
                if (id.isBlank() || u.isBlank() || p.isEmpty()) continue
                // Username resolved with the current mapping.
                val su = UsernameNames.current.value.supplierUsername(u)
                // A blank displayName falls back to the resolved username; any stored serverUrl is
                // ignored in favour of RemotePanel.current.
                out += SavedAccount(id, o.optString("displayName").ifBlank { su }, RemotePanel.current, su, p)
            }
            // Any exception thrown while parsing or resolving drops the whole list, and toSettings
            // then tries the legacy single-account keys.
            out
        } catch (_: Exception) { emptyList() }
    }

    // Writes the field names that parseAccounts reads; serverUrl is written from
    // RemotePanel.current rather than from each account.
    private fun encodeAccounts(list: List<SavedAccount>): String {
        val arr = JSONArray()
        for (a in list) {
            arr.put(JSONObject()
                .put("id", a.id).put("displayName", a.displayName)
                .put("serverUrl", RemotePanel.current).put("username", a.username).put("password", a.password))
        }
        return arr.toString()
    }

    /** Applies [transform] to the current settings and writes the result back;
     *  session-only accounts are kept in memory and never written to disk. */
    suspend fun update(transform: (AppSettings) -> AppSettings) {
        // The whole read, transform and write happens inside one DataStore edit. The transform
        // sees the merged view, session accounts included, exactly as settingsFlow shows it.
        store.edit { prefs ->
            val next = transform(merge(prefs.toSettings()))
            // Session accounts are recognised by id. Example: session [S] and next.accounts [A,
            // S'] where S' shares S's id: disk gets [A] and the session list becomes [S']. A
            // transform that drops S empties the session list.
            val sessIds = sessionAccounts.value.map { it.id }.toSet()
            val persisted = next.accounts.filterNot { it.id in sessIds }
            // Session accounts only mutate in memory — diff them out.
            if (sessIds.isNotEmpty()) sessionAccounts.value = next.accounts.filter { it.id in sessIds }
            val act = next.activeAccountId
            // When a session account is active, the disk keeps a stored account active: the
            // previous stored id if it survived, otherwise the first persisted account, otherwise
            // none.
            val persistedActive = if (act != null && act in sessIds) {
                sessionActiveId.value = act
                (prefs[Keys.activeAccountId]?.takeIf { id -> persisted.any { it.id == id } }
                    ?: persisted.firstOrNull()?.id)
            } else {
                // An active id that is not a session account clears the session active id, so
                // merge falls back to the stored one.
                sessionActiveId.value = null
                act
            }
            prefs[Keys.accountsJson] = encodeAccounts(persisted)
            // A null id removes the key, so toSettings reads null rather than an empty string.
            if (persistedActive != null) prefs[Keys.activeAccountId] = persistedActive
            else prefs.remove(Keys.activeAccountId)
            prefs[Keys.m3uUrl] = next.m3uUrl
            prefs[Keys.favorites] = next.favorites.toSet()
            prefs[Keys.epgLastUpdatedMs] = next.epgLastUpdatedMs
            prefs[Keys.cacheTtlHours] = next.cacheTtlHours
            prefs[Keys.autoClearCache] = next.autoClearCache
            prefs[Keys.syncFavorites] = next.syncFavorites
            prefs[Keys.syncProgress] = next.syncProgress
            // The old string-set key is dropped on every write; only the JSON backup key is kept.
            prefs.remove(Keys.favoritesBeforeSyncOld)
            next.favoritesBeforeSync?.let {
                prefs[Keys.favoritesBeforeSync] = CloudSync.backupsJson(it)
            } ?: prefs.remove(Keys.favoritesBeforeSync)
            prefs[Keys.performanceMode] = next.performanceMode
            prefs[Keys.backgroundArt] = next.backgroundArt
            prefs[Keys.appTheme] = next.theme.name
            prefs[Keys.vpnEnabled] = next.vpnEnabled
            prefs[Keys.startScreen] = next.startScreen.name
            prefs[Keys.autoPlayLast] = next.autoPlayLast
            next.lastChannelId?.let { prefs[Keys.lastChannelId] = it } ?: prefs.remove(Keys.lastChannelId)
            prefs[Keys.confirmExit] = next.confirmExit
            prefs[Keys.streamFormat] = next.streamFormat.name
            prefs[Keys.use24h] = next.use24h
            prefs[Keys.autoStartOnBoot] = next.autoStartOnBoot
            prefs[Keys.showFullEpg] = next.showFullEpg
            prefs[Keys.activeSubtitle] = next.activeSubtitle
            prefs[Keys.autoplayNext] = next.autoplayNext
            prefs[Keys.autoplayNextSeconds] = next.autoplayNextSeconds
            prefs[Keys.showEpgInList] = next.showEpgInList
            prefs[Keys.autoPlayInLive] = next.autoPlayInLive
            // Clamped on write as well as on read, so an out-of-range value never reaches disk.
            prefs[Keys.audioDelayMs] = AvSync.clamp(next.audioDelayMs)
            prefs[Keys.recentlyAddedLimit] = next.recentlyAddedLimit
            prefs[Keys.historyLimit] = next.historyLimit
            // Joined with '\n' and read back through lines(), which trims each entry and drops
            // blank ones.
            prefs[Keys.channelHistory] = next.channelHistory.joinToString("\n")
            prefs[Keys.userAgent] = next.userAgent
            prefs[Keys.preferredLanguage] = next.preferredLanguage
            prefs[Keys.autoUpdateCatalog] = next.autoUpdateCatalog
            prefs[Keys.autoUpdateCatalogDays] = next.autoUpdateCatalogDays
            prefs[Keys.autoUpdateEpg] = next.autoUpdateEpg
            prefs[Keys.autoUpdateEpgDays] = next.autoUpdateEpgDays
            prefs[Keys.epgSources] = next.epgSources.joinToString("\n")
            prefs[Keys.epgTimeshiftHours] = next.epgTimeshiftHours
            prefs[Keys.epgTimelineFav] = next.epgTimelineFavoritesOnly
            // Stored as "NAME=value" per line, the form the playerMap parsing in toSettings splits
            // at the first '='.
            prefs[Keys.playerMap] = next.playerMap.entries.joinToString("\n") { "${it.key.name}=${it.value}" }
            prefs[Keys.customPlayers] = next.customPlayers.joinToString("\n")
            prefs[Keys.bufferSeconds] = next.bufferSeconds
            prefs[Keys.surroundMode] = next.surroundMode.name
            prefs[Keys.categoryListSize] = next.categoryListSize.name
            prefs[Keys.channelListSize] = next.channelListSize.name
            prefs[Keys.guideSize] = next.guideSize.name
            prefs[Keys.streamSize] = next.streamSize.name
            prefs[Keys.audioOffload] = next.audioOffload
            prefs[Keys.useTextureView] = next.useTextureView
            prefs[Keys.autoReconnect] = next.autoReconnect
            prefs[Keys.reconnectRetries] = next.reconnectRetries
            prefs[Keys.parentalPinHash] = next.parentalPinHash
            prefs[Keys.hiddenCategories] = next.hiddenCategories
            prefs[Keys.shownCategories] = next.shownCategories
            // Once hiddenCategories is written, the legacy set is removed, so the migration in
            // toSettings applies only until the first update.
            prefs.remove(Keys.lockedCategories)
            prefs[Keys.autoLockAdult] = next.autoLockAdult
            prefs[Keys.defaultLocks] = next.defaultLocks
            prefs[Keys.pinFails] = next.pinFails
            prefs[Keys.pinLockLeft] = next.pinLockLeft
            // The remaining lockout is stored as a duration; the legacy epoch key and hideLocked
            // are removed so they are not read again.
            prefs.remove(Keys.pinLockUntil)
            prefs.remove(Keys.hideLocked)
            prefs[Keys.resizeMode] = next.resizeMode.name
            prefs[Keys.videoQuality] = next.videoQuality.name
            prefs[Keys.mobileDataQuality] = next.mobileDataQuality.name
            // Nullable override — a cleared value must not linger in the prefs map.
            next.matchFrameRate?.let { prefs[Keys.matchFrameRate] = it } ?: prefs.remove(Keys.matchFrameRate)
            prefs[Keys.hwDecoding] = next.hwDecoding
            prefs[Keys.rememberVolume] = next.rememberVolume
            prefs[Keys.savedVolume] = next.savedVolume
            prefs[Keys.volumeBoostPercent] = VolumeBoost.clamp(next.volumeBoostPercent)
            prefs[Keys.overlaySeconds] = next.overlaySeconds
            prefs[Keys.landscapeFullscreen] = next.landscapeFullscreen
            prefs[Keys.multiLayout] = next.multiLayout
            // Joined with '|', the separator toSettings splits multiChannels on.
            prefs[Keys.multiChannels] = next.multiChannels.joinToString("|")
            prefs[Keys.deviceMode] = next.deviceMode.name
        }
    }

    // An existing entry matches by id or by username, so re-adding a known username replaces that
    // account even when the id differs.
    suspend fun upsertAccount(account: SavedAccount, makeActive: Boolean = true, remember: Boolean = true) {
        val same: (SavedAccount) -> Boolean = { it.id == account.id || it.username == account.username }
        if (remember) {
            // Remembered account: it leaves the session and is written to the datastore.
            sessionAccounts.value = sessionAccounts.value.filterNot(same)
            // The session active id is cleared once it no longer points to a session account.
            if (sessionAccounts.value.none { it.id == sessionActiveId.value }) sessionActiveId.value = null
            // The replacement is appended at the end of the stored list, after every account that
            // does not match.
            update { s ->
                val others = s.accounts.filterNot(same)
                s.copy(accounts = others + account, activeAccountId = if (makeActive) account.id else s.activeAccountId)
            }
            return
        }
        // Temporary mode: removed from the datastore, kept in RAM only.
        update { s -> s.copy(accounts = s.accounts.filterNot(same)) }
        sessionAccounts.value = sessionAccounts.value.filterNot(same) + account
        // The session active id is set directly; settingsFlow emits the change through its
        // combine, with no DataStore write.
        if (makeActive) sessionActiveId.value = account.id
    }

    suspend fun removeAccount(id: String) {
        // Session accounts pass through the same path: update drops a removed session account from
        // the session list as well.
        update { s ->
            val filtered = s.accounts.filterNot { it.id == id }
            // Removing the active account makes the first remaining one active, or none when the
            // list ends up empty.
            val newActive = if (s.activeAccountId == id) filtered.firstOrNull()?.id else s.activeAccountId
            s.copy(accounts = filtered, activeAccountId = newActive)
        }
    }

    // The id is not checked against the account list. A session account's id goes to
    // sessionActiveId, and the stored active id stays as it was.
    suspend fun setActiveAccount(id: String) = update { it.copy(activeAccountId = id) }

    suspend fun setVpnEnabled(enabled: Boolean) = update { it.copy(vpnEnabled = enabled) }

    suspend fun setEpgLastUpdated(ms: Long) = update { it.copy(epgLastUpdatedMs = ms) }

    // Out-of-range modes are clamped, for example 5 becomes 2 and -1 becomes 0.
    suspend fun setPerformanceMode(mode: Int) = update { it.copy(performanceMode = mode.coerceIn(0, 2)) }

    suspend fun setAutoClearCache(enabled: Boolean) = update { it.copy(autoClearCache = enabled) }

    // Clamped to between 1 hour and one week (168 hours), for example 0 becomes 1 and 200 becomes
    // 168.
    suspend fun setCacheTtlHours(hours: Int) = update { it.copy(cacheTtlHours = hours.coerceIn(1, 24 * 7)) }

    /** Saves only the M3U playlist URL. */
    suspend fun saveM3u(url: String) = update { it.copy(m3uUrl = url) }

    /** Resets the timestamp of the last EPG update. */
    suspend fun clearSessionCachesMeta() = update { it.copy(epgLastUpdatedMs = 0L) }

    /** Adds the id to the active account's favorites, stored as "<accountId>|<id>" (the form
     *  activeFavorites and CloudSync read), or removes it, together with an unscoped entry. */
    suspend fun toggleFavorite(id: String) = update { s ->
        val key = s.activeAccount?.let { "${it.id}|$id" } ?: id
        // Example: active account id "a1" and id "42". If "42" is not in activeFavorites, "a1|42"
        // is added. If it is, both "a1|42" and the unscoped "42" are removed. With no active
        // account the key is just "42".
        s.copy(favorites = if (id in s.activeFavorites) s.favorites - key - id else s.favorites + key)
    }

    /** Deletes ONLY the active account's credentials; the other saved accounts stay. */
    suspend fun signOut() = update { s ->
        val id = s.activeAccountId
        // Unlike signOutActive, no other account is made active, even when saved accounts remain.
        s.copy(
            accounts = s.accounts.filterNot { it.id == id },
            activeAccountId = null
        )
    }

    /** Removes the active account and makes the first remaining one active. */
    suspend fun signOutActive() = update { s ->
        val id = s.activeAccountId
        // With no active account the settings are returned unchanged, so the write only rewrites
        // the same values.
        if (id == null) s
        else {
            val remaining = s.accounts.filterNot { it.id == id }
            // The first remaining account becomes active, or null when none are left.
            s.copy(accounts = remaining, activeAccountId = remaining.firstOrNull()?.id)
        }
    }

    // Companion state is shared by every SettingsRepository in the process and is lost when the
    // process ends.
    companion object {
        // The themes build (epoch ms): the cut-off for re-deciding the default locks.
        const val THEMES_BUILD_MS = 1791163208000L

        // The app's other SharedPreferences files: if one holds data, the install is not new.
        private val OTHER_APP_DATA =
            listOf("clones_local_media", "clones_local_resume")

        /**
         * Accounts used for this session only; [update] keeps them out of what is stored.
         * RAM only: never written to the datastore, merged with the stored accounts in settingsFlow.
         */
        val sessionAccounts = MutableStateFlow<List<SavedAccount>>(emptyList())
        /**
         * Counts only while it matches the id of an account in sessionAccounts; merge ignores it
         * otherwise.
         */
        val sessionActiveId = MutableStateFlow<String?>(null)

        /** Is the id that of a session (RAM-only) account? */
        fun isSessionAccount(id: String?): Boolean = id != null && sessionAccounts.value.any { it.id == id }
    }

    // Each string is the name stored on disk. Renaming one leaves the old value unreachable
    // through it, and the read-side default applies instead.
    object Keys {
        val accountsJson = stringPreferencesKey("accounts_json")
        val activeAccountId = stringPreferencesKey("active_account_id")
        val m3uUrl = stringPreferencesKey("m3u_url")
        val favorites = stringSetPreferencesKey("favorites")
        val epgLastUpdatedMs = longPreferencesKey("epg_last_updated_ms")
        val cacheTtlHours = intPreferencesKey("cache_ttl_hours")
        val autoClearCache = booleanPreferencesKey("auto_clear_cache")
        val syncFavorites = booleanPreferencesKey("sync_favorites")
        val syncProgress = booleanPreferencesKey("sync_progress")
        val favoritesBeforeSync = stringPreferencesKey("favorites_before_sync_json")
        /**
         * Only removed in update, never read.
         */
        val favoritesBeforeSyncOld = stringSetPreferencesKey("favorites_before_sync")
        val performanceMode = intPreferencesKey("performance_mode")
        val backgroundArt = booleanPreferencesKey("background_art")
        val appTheme = stringPreferencesKey("app_theme")
        val vpnEnabled = booleanPreferencesKey("vpn_enabled")
        val startScreen = stringPreferencesKey("start_screen_v2")
        val autoPlayLast = booleanPreferencesKey("auto_play_last")
        val lastChannelId = stringPreferencesKey("last_channel_id")
        val confirmExit = booleanPreferencesKey("confirm_exit")
        val streamFormat = stringPreferencesKey("stream_format")
        val use24h = booleanPreferencesKey("use_24h")
        val autoStartOnBoot = booleanPreferencesKey("auto_start_boot")
        val showFullEpg = booleanPreferencesKey("show_full_epg")
        val activeSubtitle = booleanPreferencesKey("active_subtitle")
        val autoplayNext = booleanPreferencesKey("autoplay_next")
        val autoplayNextSeconds = intPreferencesKey("autoplay_next_seconds")
        val showEpgInList = booleanPreferencesKey("show_epg_in_list")
        val autoPlayInLive = booleanPreferencesKey("autoplay_in_live")
        val audioDelayMs = intPreferencesKey("audio_delay_ms")
        val recentlyAddedLimit = intPreferencesKey("recently_added_limit")
        val historyLimit = intPreferencesKey("history_limit")
        val channelHistory = stringPreferencesKey("channel_history")
        val userAgent = stringPreferencesKey("user_agent")
        val preferredLanguage = stringPreferencesKey("preferred_language")
        val autoUpdateCatalog = booleanPreferencesKey("auto_update_catalog")
        val autoUpdateCatalogDays = intPreferencesKey("auto_update_catalog_days")
        val autoUpdateEpg = booleanPreferencesKey("auto_update_epg")
        val autoUpdateEpgDays = intPreferencesKey("auto_update_epg_days")
        val epgSources = stringPreferencesKey("epg_sources")
        val epgTimeshiftHours = intPreferencesKey("epg_timeshift_hours")
        val epgTimelineFav = booleanPreferencesKey("epg_timeline_favorites_only")
        val playerMap = stringPreferencesKey("player_map")
        val customPlayers = stringPreferencesKey("custom_players")
        val bufferSeconds = intPreferencesKey("buffer_seconds")
        val surroundMode = stringPreferencesKey("surround_mode")
        val categoryListSize = stringPreferencesKey("category_list_size")
        val channelListSize = stringPreferencesKey("channel_list_size")
        val guideSize = stringPreferencesKey("guide_size")
        val streamSize = stringPreferencesKey("stream_size")
        val audioOffload = booleanPreferencesKey("audio_offload")
        val useTextureView = booleanPreferencesKey("use_texture_view")
        val autoReconnect = booleanPreferencesKey("auto_reconnect_v2")
        val reconnectRetries = intPreferencesKey("reconnect_retries_v2")
        val parentalPinHash = stringPreferencesKey("parental_pin_hash")
        val lockedCategories = stringSetPreferencesKey("locked_categories")   // legacy (migrated to hiddenCategories)
        val hiddenCategories = stringSetPreferencesKey("hidden_categories")
        val shownCategories = stringSetPreferencesKey("shown_categories")
        val autoLockAdult = booleanPreferencesKey("auto_lock_adult")
        val defaultLocks = booleanPreferencesKey("default_locks")
        val pinFails = intPreferencesKey("pin_fails")
        /**
         * Read only in the pinLockLeft fallback of toSettings and removed on every update.
         */
        val pinLockUntil = longPreferencesKey("pin_lock_until")   // legacy epoch time (migrated to pinLockLeft)
        val pinLockLeft = longPreferencesKey("pin_lock_left")
        /**
         * Read and written only by decideInstallKind; once true, defaultLocks is never re-decided.
         */
        val locksRedecided = booleanPreferencesKey("default_locks_redecided_v1")
        /**
         * Only removed in update; no shown code reads it.
         */
        val hideLocked = booleanPreferencesKey("hide_locked")
        val resizeMode = stringPreferencesKey("resize_mode")
        val videoQuality = stringPreferencesKey("video_quality")
        val mobileDataQuality = stringPreferencesKey("mobile_data_quality")
        /**
         * No default: an absent key reads as null, and update removes the key again when the value
         * is null.
         */
        val matchFrameRate = booleanPreferencesKey("match_frame_rate")
        val hwDecoding = booleanPreferencesKey("hw_decoding")
        val rememberVolume = booleanPreferencesKey("remember_volume")
        val savedVolume = intPreferencesKey("saved_volume")
        val volumeBoostPercent = intPreferencesKey("volume_boost_percent")
        val overlaySeconds = intPreferencesKey("overlay_seconds")
        val landscapeFullscreen = booleanPreferencesKey("landscape_fullscreen")
        val multiLayout = intPreferencesKey("multi_layout")
        val multiChannels = stringPreferencesKey("multi_channels")
        val deviceMode = stringPreferencesKey("device_mode")
        // Legacy (single account, read only when the account list is empty)
        val xtreamServer = stringPreferencesKey("xtream_server")
        /**
         * Read only by the fallback in toSettings when accountsJson yields no account; update
         * neither writes nor removes these keys.
         */
        val xtreamUser = stringPreferencesKey("xtream_user")
        val xtreamPass = stringPreferencesKey("xtream_pass")
    }
}
