package com.quaberio.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import com.quaberio.app.ui.player.AvSync
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class SettingsRepository(
    private val context: Context,
    private val store: DataStore<Preferences> = context.settingsDataStore
) {
    // Impostazioni salvate + account temporanei di sessione (solo RAM).
    val settingsFlow: Flow<AppSettings> =
        combine(store.data.map { it.toSettings() }, sessionAccounts, sessionActiveId) { s, _, _ -> merge(s) }

    /**
     * Data di prima installazione (PackageInfo). Ogni errore → 0L.
     */
    internal var firstInstallTime: () -> Long = {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime }
            .getOrDefault(0L)
    }

    // Gli account di sessione sostituiscono quelli salvati con lo stesso username; l'id attivo di
    // sessione vale solo se appartiene a uno di essi.
    private fun merge(s: AppSettings): AppSettings {
        val extra = sessionAccounts.value
        if (extra.isEmpty()) return s
        val names = extra.map { it.username }.toSet()
        val act = sessionActiveId.value?.takeIf { id -> extra.any { it.id == id } }
        return s.copy(
            accounts = s.accounts.filterNot { it.username in names } + extra,
            activeAccountId = act ?: s.activeAccountId
        )
    }

    /**
     * Installazione NUOVA = DataStore vuoto e nessuno degli altri file
     * SharedPreferences dell'app contiene dati.
     */
    internal fun isNewInstall(prefs: Preferences): Boolean =
        prefs.asMap().isEmpty() &&
            OTHER_APP_DATA.all { context.getSharedPreferences(it, Context.MODE_PRIVATE).all.isEmpty() }

    /**
     * Distingue install nuovo da aggiornamento per i blocchi di default e migra il tema salvato.
     */
    suspend fun rememberInstallKind() {
        store.edit { prefs -> decideInstallKind(prefs) }
    }

    internal fun decideInstallKind(prefs: MutablePreferences) {
        // Migrazione tema: valore salvato non valido (es. 'LIGHT') → tema effettivo.
        prefs[Keys.appTheme]?.let { raw -> val ok = themeOf(raw).name; if (raw != ok) prefs[Keys.appTheme] = ok }
        if (!prefs.contains(Keys.defaultLocks)) prefs[Keys.defaultLocks] = isNewInstall(prefs)
        else if (prefs[Keys.locksRedecided] != true &&
                 prefs[Keys.defaultLocks] == true) prefs[Keys.defaultLocks] = installedAfterThemesBuild()
        prefs[Keys.locksRedecided] = true
    }

    // Installata a partire dalla build dei temi? Se la data non è leggibile (0L) → no.
    private fun installedAfterThemesBuild(): Boolean = firstInstallTime() >= THEMES_BUILD_MS

    internal fun Preferences.toSettings(): AppSettings {
        // Parse lista account — fallback ai campi legacy se vuota (singolo account salvato)
        var accounts = parseAccounts(this[Keys.accountsJson])
        var activeId = this[Keys.activeAccountId]
        if (accounts.isEmpty()) {
            val user = this[Keys.xtreamUser].orEmpty()
            val pass = this[Keys.xtreamPass].orEmpty()
            if (user.isNotBlank() && pass.isNotEmpty()) {
                // ID deterministico derivato dall'username legacy.
                val id = UUID.nameUUIDFromBytes("legacy-$user".toByteArray(Charsets.UTF_8)).toString()
                accounts = listOf(SavedAccount(id = id, displayName = user, serverUrl = RemotePanel.current, username = user, password = pass))
                activeId = accounts[0].id
            }
        }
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
            favoritesBackups = this[Keys.favoritesBeforeSync]?.let(CloudSync::parseBackups),
            performanceMode = this[Keys.performanceMode] ?: 0,
            backgroundArt = this[Keys.backgroundArt] ?: true,
            appTheme = themeOf(this[Keys.appTheme]),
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
                AvSync.setDelayMs(it)  // stato player sincronizzato
            },
            recentlyAddedLimit = this[Keys.recentlyAddedLimit] ?: 30,
            historyLimit = this[Keys.historyLimit] ?: 10,
            channelHistory = lines(this[Keys.channelHistory]),
            // UA vuoto o il vecchio "Clones" → UA di default.
            userAgent = this[Keys.userAgent]?.takeIf { it.isNotBlank() && it != "Clones" } ?: DEFAULT_USER_AGENT,
            preferredLanguage = this[Keys.preferredLanguage].orEmpty(),
            streamFormat = enumOr(this[Keys.streamFormat], StreamFormat.DEFAULT),
            use24h = this[Keys.use24h] ?: false,
            autoUpdateCatalog = this[Keys.autoUpdateCatalog] ?: false,
            autoUpdateCatalogDays = this[Keys.autoUpdateCatalogDays] ?: 1,
            autoUpdateEpg = this[Keys.autoUpdateEpg] ?: true,
            autoUpdateEpgDays = this[Keys.autoUpdateEpgDays] ?: 1,
            epgSources = lines(this[Keys.epgSources]),
            epgTimeshiftHours = this[Keys.epgTimeshiftHours] ?: 0,
            epgTimelineFav = this[Keys.epgTimelineFav] ?: false,
            autoReconnect = this[Keys.autoReconnect] ?: true,
            reconnectRetries = this[Keys.reconnectRetries] ?: 8,
            parentalPinHash = this[Keys.parentalPinHash].orEmpty(),
            // Migrazione: senza hiddenCategories si converte il vecchio set lockedCategories.
            hiddenCategories = this[Keys.hiddenCategories] ?: HiddenCategories.migrateLegacy(this[Keys.lockedCategories].orEmpty()),
            shownCategories = this[Keys.shownCategories] ?: emptySet(),
            autoLockAdult = this[Keys.autoLockAdult] ?: true,
            defaultLocks = this[Keys.defaultLocks] ?: isNewInstall(this),
            pinFails = (this[Keys.pinFails] ?: 0).coerceAtLeast(0),
            pinLockMs = (this[Keys.pinLockLeft]
                ?: this[Keys.pinLockUntil]?.let { until ->   // migrazione: epoca vecchia → residuo clampato
                    (until - System.currentTimeMillis()).coerceIn(0L, PinLockout.lockMs((this[Keys.pinFails] ?: 0).coerceAtLeast(0)))
                } ?: 0L).coerceAtLeast(0L),
            playerMap = lines(this[Keys.playerMap]).mapNotNull { line ->
                val slot = PlayerSlot.values().firstOrNull { it.name == line.substringBefore('=') }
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
            panelSizeCategories = PanelSize.values().firstOrNull { it.name == this[Keys.categoryListSize] } ?: PanelSize.MEDIUM,
            panelSizeChannels = PanelSize.values().firstOrNull { it.name == this[Keys.channelListSize] } ?: PanelSize.MEDIUM,
            panelSizeGuide = PanelSize.values().firstOrNull { it.name == this[Keys.guideSize] } ?: PanelSize.MEDIUM,
            panelSizeStream = PanelSize.values().firstOrNull { it.name == this[Keys.streamSize] } ?: PanelSize.MEDIUM,
            deviceMode = enumOr(this[Keys.deviceMode], DeviceMode.AUTO),
        )
    }

    // Stringa multiriga → righe trimmate e non vuote.
    private fun lines(raw: String?): List<String> = raw?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    // Il valore salvato 'LIGHT' ripiega sul tema scuro; valori sconosciuti o assenti → tema scuro.
    private fun themeOf(raw: String?): AppTheme =
        if (raw == "LIGHT") AppTheme.DARK
        else AppTheme.values().firstOrNull { it.name == raw } ?: AppTheme.DARK

    // Lookup enum tollerante: valore salvato sconosciuto o assente → default.
    private inline fun <reified E : Enum<E>> enumOr(raw: String?, default: E): E =
        enumValues<E>().firstOrNull { it.name == raw } ?: default

    // Account salvati come array JSON: voci incomplete scartate, JSON non valido → lista vuota.
    private fun parseAccounts(raw: String?): List<SavedAccount> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<SavedAccount>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString(""); val u = o.optString("username"); val p = o.optString("password")
                if (id.isBlank() || u.isBlank() || p.isEmpty()) continue
                // Username risolto col mapping attuale.
                val su = UsernameNames.current.value.supplierUsername(u)
                out += SavedAccount(id, o.optString("displayName").ifBlank { su }, RemotePanel.current, su, p)
            }
            out
        } catch (_: Exception) { emptyList() }
    }

    private fun encodeAccounts(list: List<SavedAccount>): String {
        val arr = JSONArray()
        for (a in list) {
            arr.put(JSONObject()
                .put("", a.id).put("displayName", a.displayName)
                .put("serverUrl", RemotePanel.current).put("username", a.username).put("password", a.password))
        }
        return arr.toString()
    }

    suspend fun update(transform: (AppSettings) -> AppSettings) {
        store.edit { prefs ->
            val cur = prefs.toSettings()
            val next = transform(cur)
            prefs[Keys.accountsJson] = encodeAccounts(next.accounts)
            next.activeAccountId?.let { prefs[Keys.activeAccountId] = it } ?: prefs.remove(Keys.activeAccountId)
            prefs[Keys.m3uUrl] = next.m3uUrl
            prefs[Keys.favorites] = next.favorites.toSet()
            prefs[Keys.epgLastUpdatedMs] = next.epgLastUpdatedMs
            prefs[Keys.cacheTtlHours] = next.cacheTtlHours
            prefs[Keys.autoClearCache] = next.autoClearCache
            prefs[Keys.syncFavorites] = next.syncFavorites
            prefs[Keys.syncProgress] = next.syncProgress
            next.favoritesBackups?.let { prefs[Keys.favoritesBeforeSync] = CloudSync.encodeBackups(it) } ?: prefs.remove(Keys.favoritesBeforeSync)
            prefs[Keys.performanceMode] = next.performanceMode
            prefs[Keys.backgroundArt] = next.backgroundArt
            prefs[Keys.appTheme] = next.appTheme.name
            prefs[Keys.vpnEnabled] = next.vpnEnabled
            prefs[Keys.startScreen] = next.startScreen.name
            prefs[Keys.autoPlayLast] = next.autoPlayLast
            next.lastChannelId?.let { prefs[Keys.lastChannelId] = it } ?: prefs.remove(Keys.lastChannelId)
            prefs[Keys.confirmExit] = next.confirmExit
            prefs[Keys.autoStartOnBoot] = next.autoStartOnBoot
            prefs[Keys.showFullEpg] = next.showFullEpg
            prefs[Keys.activeSubtitle] = next.activeSubtitle
            prefs[Keys.autoplayNext] = next.autoplayNext
            prefs[Keys.autoplayNextSeconds] = next.autoplayNextSeconds
            prefs[Keys.showEpgInList] = next.showEpgInList
            prefs[Keys.autoPlayInLive] = next.autoPlayInLive
            prefs[Keys.audioDelayMs] = next.audioDelayMs
            prefs[Keys.recentlyAddedLimit] = next.recentlyAddedLimit
            prefs[Keys.historyLimit] = next.historyLimit
            prefs[Keys.channelHistory] = next.channelHistory.joinToString("\n")
            prefs[Keys.userAgent] = next.userAgent
            prefs[Keys.preferredLanguage] = next.preferredLanguage
            prefs[Keys.streamFormat] = next.streamFormat.name
            prefs[Keys.use24h] = next.use24h
            prefs[Keys.autoUpdateCatalog] = next.autoUpdateCatalog
            prefs[Keys.autoUpdateCatalogDays] = next.autoUpdateCatalogDays
            prefs[Keys.autoUpdateEpg] = next.autoUpdateEpg
            prefs[Keys.autoUpdateEpgDays] = next.autoUpdateEpgDays
            prefs[Keys.epgSources] = next.epgSources.joinToString("\n")
            prefs[Keys.epgTimeshiftHours] = next.epgTimeshiftHours
            prefs[Keys.epgTimelineFav] = next.epgTimelineFav
            prefs[Keys.autoReconnect] = next.autoReconnect
            prefs[Keys.reconnectRetries] = next.reconnectRetries.coerceIn(1, 20)
            prefs[Keys.parentalPinHash] = next.parentalPinHash
            prefs[Keys.hiddenCategories] = next.hiddenCategories
            prefs[Keys.shownCategories] = next.shownCategories
            prefs.remove(Keys.lockedCategories)   // migrato in hiddenCategories, non piu' usato
            prefs[Keys.autoLockAdult] = next.autoLockAdult
            prefs[Keys.defaultLocks] = next.defaultLocks
            prefs[Keys.pinFails] = next.pinFails
            if (next.pinLockMs > 0) { prefs[Keys.pinLockLeft] = next.pinLockMs; prefs.remove(Keys.pinLockUntil) } else { prefs.remove(Keys.pinLockLeft); prefs.remove(Keys.pinLockUntil) }
            prefs[Keys.playerMap] = next.playerMap.entries.joinToString("\n") { (slot, pkg) -> "${slot.name}=$pkg" }
            prefs[Keys.customPlayers] = next.customPlayers.joinToString("\n")
            prefs[Keys.bufferSeconds] = next.bufferSeconds
            prefs[Keys.surroundMode] = next.surroundMode.name
            prefs[Keys.audioOffload] = next.audioOffload
            prefs[Keys.useTextureView] = next.useTextureView
            prefs[Keys.resizeMode] = next.resizeMode.name
            prefs[Keys.videoQuality] = next.videoQuality.name
            prefs[Keys.mobileDataQuality] = next.mobileDataQuality.name
            next.matchFrameRate?.let { prefs[Keys.matchFrameRate] = it } ?: prefs.remove(Keys.matchFrameRate)
            prefs[Keys.hwDecoding] = next.hwDecoding
            prefs[Keys.rememberVolume] = next.rememberVolume
            prefs[Keys.savedVolume] = next.savedVolume
            prefs[Keys.volumeBoostPercent] = VolumeBoost.clamp(next.volumeBoostPercent)
            prefs[Keys.overlaySeconds] = next.overlaySeconds
            prefs[Keys.landscapeFullscreen] = next.landscapeFullscreen
            prefs[Keys.multiLayout] = next.multiLayout
            prefs[Keys.multiChannels] = next.multiChannels.joinToString("|")
            prefs[Keys.categoryListSize] = next.panelSizeCategories.name
            prefs[Keys.channelListSize] = next.panelSizeChannels.name
            prefs[Keys.guideSize] = next.panelSizeGuide.name
            prefs[Keys.streamSize] = next.panelSizeStream.name
            prefs[Keys.deviceMode] = next.deviceMode.name
        }
    }

    suspend fun upsertAccount(account: SavedAccount, makeActive: Boolean = true, remember: Boolean = true) {
        val same: (SavedAccount) -> Boolean = { it.id == account.id || it.username == account.username }
        if (remember) {
            // Account salvato: esce dalla sessione e viene scritto nel datastore.
            sessionAccounts.value = sessionAccounts.value.filterNot(same)
            if (sessionAccounts.value.none { it.id == sessionActiveId.value }) sessionActiveId.value = null
            update { s ->
                val others = s.accounts.filterNot(same)
                s.copy(accounts = others + account, activeAccountId = if (makeActive) account.id else s.activeAccountId)
            }
            return
        }
        // Modalità temporanea: tolto dal datastore, tenuto solo in RAM.
        update { s -> s.copy(accounts = s.accounts.filterNot(same)) }
        sessionAccounts.value = sessionAccounts.value.filterNot(same) + account
        if (makeActive) sessionActiveId.value = account.id
    }

    suspend fun removeAccount(id: String) {
        update { s ->
            val filtered = s.accounts.filterNot { it.id == id }
            val newActive = if (s.activeAccountId == id) filtered.firstOrNull()?.id else s.activeAccountId
            s.copy(accounts = filtered, activeAccountId = newActive)
        }
    }

    suspend fun setActiveAccount(id: String) = update { it.copy(activeAccountId = id) }

    suspend fun setVpnEnabled(enabled: Boolean) = update { it.copy(vpnEnabled = enabled) }

    suspend fun setEpgLastUpdated(ms: Long) = update { it.copy(epgLastUpdatedMs = ms) }

    suspend fun setPerformanceMode(mode: Int) = update { it.copy(performanceMode = mode.coerceIn(0, 2)) }

    suspend fun setAutoClearCache(enabled: Boolean) = update { it.copy(autoClearCache = enabled) }

    suspend fun setCacheTtlHours(hours: Int) = update { it.copy(cacheTtlHours = hours.coerceIn(1, 24 * 7)) }

    /** Salva solo l'URL della playlist M3U. */
    suspend fun saveM3u(url: String) = update { it.copy(m3uUrl = url) }

    /** Azzera il timestamp dell'ultimo aggiornamento EPG. */
    suspend fun clearSessionCachesMeta() = update { it.copy(epgLastUpdatedMs = 0L) }

    /** Aggiunge o toglie l'id dai preferiti. */
    suspend fun toggleFavorite(id: String) = update { s ->
        s.copy(favorites = if (id in s.favorites) s.favorites - id else s.favorites + id)
    }

    /** Cancella SOLO le credenziali dell'account attivo, lascia gli altri salvati. */
    suspend fun signOut() = update { s ->
        val id = s.activeAccountId
        s.copy(
            accounts = s.accounts.filterNot { it.id == id },
            activeAccountId = null
        )
    }

    /** Rimuove l'account attivo e rende attivo il primo rimasto. */
    suspend fun signOutActive() = update { s ->
        val id = s.activeAccountId
        if (id == null) s
        else {
            val remaining = s.accounts.filterNot { it.id == id }
            s.copy(accounts = remaining, activeAccountId = remaining.firstOrNull()?.id)
        }
    }

    companion object {
        // Build dei temi (epoca ms): confine per ridecidere i blocchi di default.
        const val THEMES_BUILD_MS = 1791163208000L

        // Altri file SharedPreferences dell'app: se uno ha dati l'installazione non è nuova.
        private val OTHER_APP_DATA =
            listOf("clones_local_media", "clones_local_resume")

        // Account temporanei SOLO in RAM: mai scritti nel datastore, uniti agli account salvati in settingsFlow.
        val sessionAccounts = MutableStateFlow<List<SavedAccount>>(emptyList())
        val sessionActiveId = MutableStateFlow<String?>(null)

        /** L'id è di un account di sessione (solo RAM)? */
        fun isSessionAccount(id: String?): Boolean = id != null && sessionAccounts.value.any { it.id == id }
    }

    object Keys {
        val accountsJson = PreferencesKeys.stringKey("accounts_json")
        val activeAccountId = PreferencesKeys.stringKey("active_account_id")
        val m3uUrl = PreferencesKeys.stringKey("m3u_url")
        val favorites = PreferencesKeys.stringSetKey("favorites")
        val epgLastUpdatedMs = PreferencesKeys.longKey("epg_last_updated_ms")
        val cacheTtlHours = PreferencesKeys.intKey("cache_ttl_hours")
        val autoClearCache = PreferencesKeys.booleanKey("auto_clear_cache")
        val syncFavorites = PreferencesKeys.booleanKey("sync_favorites")
        val syncProgress = PreferencesKeys.booleanKey("sync_progress")
        val favoritesBeforeSync = PreferencesKeys.stringKey("favorites_before_sync_json")
        val favoritesBeforeSyncOld = PreferencesKeys.stringSetKey("favorites_before_sync")
        val performanceMode = PreferencesKeys.intKey("performance_mode")
        val backgroundArt = PreferencesKeys.booleanKey("background_art")
        val appTheme = PreferencesKeys.stringKey("app_theme")
        val vpnEnabled = PreferencesKeys.booleanKey("vpn_enabled")
        val startScreen = PreferencesKeys.stringKey("start_screen_v2")
        val autoPlayLast = PreferencesKeys.booleanKey("auto_play_last")
        val lastChannelId = PreferencesKeys.stringKey("last_channel_id")
        val confirmExit = PreferencesKeys.booleanKey("confirm_exit")
        val streamFormat = PreferencesKeys.stringKey("stream_format")
        val use24h = PreferencesKeys.booleanKey("use_24h")
        val autoStartOnBoot = PreferencesKeys.booleanKey("auto_start_boot")
        val showFullEpg = PreferencesKeys.booleanKey("show_full_epg")
        val activeSubtitle = PreferencesKeys.booleanKey("active_subtitle")
        val autoplayNext = PreferencesKeys.booleanKey("autoplay_next")
        val autoplayNextSeconds = PreferencesKeys.intKey("autoplay_next_seconds")
        val showEpgInList = PreferencesKeys.booleanKey("show_epg_in_list")
        val autoPlayInLive = PreferencesKeys.booleanKey("autoplay_in_live")
        val audioDelayMs = PreferencesKeys.intKey("audio_delay_ms")
        val recentlyAddedLimit = PreferencesKeys.intKey("recently_added_limit")
        val historyLimit = PreferencesKeys.intKey("history_limit")
        val channelHistory = PreferencesKeys.stringKey("channel_history")
        val userAgent = PreferencesKeys.stringKey("user_agent")
        val preferredLanguage = PreferencesKeys.stringKey("preferred_language")
        val autoUpdateCatalog = PreferencesKeys.booleanKey("auto_update_catalog")
        val autoUpdateCatalogDays = PreferencesKeys.intKey("auto_update_catalog_days")
        val autoUpdateEpg = PreferencesKeys.booleanKey("auto_update_epg")
        val autoUpdateEpgDays = PreferencesKeys.intKey("auto_update_epg_days")
        val epgSources = PreferencesKeys.stringKey("epg_sources")
        val epgTimeshiftHours = PreferencesKeys.intKey("epg_timeshift_hours")
        val epgTimelineFav = PreferencesKeys.booleanKey("")
        val playerMap = PreferencesKeys.stringKey("player_map")
        val customPlayers = PreferencesKeys.stringKey("custom_players")
        val bufferSeconds = PreferencesKeys.intKey("buffer_seconds")
        val surroundMode = PreferencesKeys.stringKey("surround_mode")
        val categoryListSize = PreferencesKeys.stringKey("category_list_size")
        val channelListSize = PreferencesKeys.stringKey("channel_list_size")
        val guideSize = PreferencesKeys.stringKey("guide_size")
        val streamSize = PreferencesKeys.stringKey("stream_size")
        val audioOffload = PreferencesKeys.booleanKey("audio_offload")
        val useTextureView = PreferencesKeys.booleanKey("use_texture_view")
        val autoReconnect = PreferencesKeys.booleanKey("auto_reconnect_v2")
        val reconnectRetries = PreferencesKeys.intKey("reconnect_retries_v2")
        val parentalPinHash = PreferencesKeys.stringKey("parental_pin_hash")
        val lockedCategories = PreferencesKeys.stringSetKey("locked_categories")   // legacy (migrato in hiddenCategories)
        val hiddenCategories = PreferencesKeys.stringSetKey("hidden_categories")
        val shownCategories = PreferencesKeys.stringSetKey("shown_categories")
        val autoLockAdult = PreferencesKeys.booleanKey("auto_lock_adult")
        val defaultLocks = PreferencesKeys.booleanKey("default_locks")
        val pinFails = PreferencesKeys.intKey("pin_fails")
        val pinLockUntil = PreferencesKeys.longKey("pin_lock_until")   // legacy epoca (migrato in pinLockLeft)
        val pinLockLeft = PreferencesKeys.longKey("pin_lock_left")
        val locksRedecided = PreferencesKeys.booleanKey("default_locks_redecided_v1")
        val hideLocked = PreferencesKeys.booleanKey("hide_locked")
        val resizeMode = PreferencesKeys.stringKey("resize_mode")
        val videoQuality = PreferencesKeys.stringKey("video_quality")
        val mobileDataQuality = PreferencesKeys.stringKey("mobile_data_quality")
        val matchFrameRate = PreferencesKeys.booleanKey("match_frame_rate")
        val hwDecoding = PreferencesKeys.booleanKey("hw_decoding")
        val rememberVolume = PreferencesKeys.booleanKey("remember_volume")
        val savedVolume = PreferencesKeys.intKey("saved_volume")
        val volumeBoostPercent = PreferencesKeys.intKey("volume_boost_percent")
        val overlaySeconds = PreferencesKeys.intKey("overlay_seconds")
        val landscapeFullscreen = PreferencesKeys.booleanKey("landscape_fullscreen")
        val multiLayout = PreferencesKeys.intKey("multi_layout")
        val multiChannels = PreferencesKeys.stringKey("multi_channels")
        val deviceMode = PreferencesKeys.stringKey("device_mode")
        // Legacy (account singolo, letti solo se la lista account è vuota)
        val xtreamServer = PreferencesKeys.stringKey("xtream_server")
        val xtreamUser = PreferencesKeys.stringKey("xtream_user")
        val xtreamPass = PreferencesKeys.stringKey("xtream_pass")
    }

}
