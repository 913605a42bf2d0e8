package com.quaberio.app.data

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per process for this file; a second instance for the same name
 * would conflict.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "clearcut_settings")

/**
 * Persists app-wide settings via Jetpack DataStore.
 */
class SettingsRepository(private val context: Context) {

    // Emits only when stored data changes; changing sessionAccounts alone does not trigger an
    // emission here.
    val settings: Flow<AppSettings> = context.settingsDataStore.data.map { toSettings(it) }

    /** Applies [transform] to the current settings and writes the result back;
     *  session-only accounts are kept in memory and never written to disk. */
    suspend fun update(transform: (AppSettings) -> AppSettings) {
        // edit runs one read-modify-write at a time, so concurrent updates cannot drop each
        // other's changes.
        context.settingsDataStore.edit { prefs ->
            val next = transform(merge(toSettings(prefs)))
            // These ids are taken before the transform, so an account the transform adds is
            // persisted, not kept as session-only.
            val sessIds = sessionAccounts.value.map { it.id }.toSet()
            val persisted = next.accounts.filterNot { it.id in sessIds }
            // Session accounts only mutate in memory — diff them out.
            if (sessIds.isNotEmpty()) sessionAccounts.value = next.accounts.filter { it.id in sessIds }
            val act = next.activeAccountId
            // With a session account active, storage keeps its old active id if that account still
            // exists, else the first persisted one. With none persisted, the key is removed.
            val persistedActive = if (act != null && act in sessIds) {
                sessionActiveId.value = act
                (prefs[Keys.activeAccountId]?.takeIf { id -> persisted.any { it.id == id } }
                    ?: persisted.firstOrNull()?.id)
            } else {
                // An active account that is persisted or null ends session-only activation.
                sessionActiveId.value = null
                act
            }
            prefs[Keys.accountsJson] = encodeAccounts(persisted)
            if (persistedActive != null) prefs[Keys.activeAccountId] = persistedActive
            else prefs.remove(Keys.activeAccountId)
            prefs[Keys.m3uUrl] = next.m3uUrl
            prefs[Keys.favorites] = next.favorites.toSet()
            prefs[Keys.epgLastUpdatedMs] = next.epgLastUpdatedMs
            prefs[Keys.cacheTtlHours] = next.cacheTtlHours
            prefs[Keys.autoClearCache] = next.autoClearCache
            prefs[Keys.syncFavorites] = next.syncFavorites
            prefs[Keys.syncProgress] = next.syncProgress
            // Dropped on every write and never set here, so these keys do not stay after any
            // update.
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
            // The delay is clamped before storing, so an out-of-range value never reaches disk.
            prefs[Keys.audioDelayMs] = com.quaberio.app.ui.player.AvSync.clamp(next.audioDelayMs)
            prefs[Keys.recentlyAddedLimit] = next.recentlyAddedLimit
            prefs[Keys.historyLimit] = next.historyLimit
            // Lists are stored one entry per line.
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
            // Each line is the enum name and its player, as "NAME=value".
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
            prefs.remove(Keys.lockedCategories)
            prefs[Keys.autoLockAdult] = next.autoLockAdult
            prefs[Keys.defaultLocks] = next.defaultLocks
            prefs[Keys.pinFails] = next.pinFails
            prefs[Keys.pinLockLeft] = next.pinLockLeft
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
            prefs[Keys.multiChannels] = next.multiChannels.joinToString("\n")
            prefs[Keys.deviceMode] = next.deviceMode.name
        }
    }

    // Held on the companion, so it is shared by every instance and lasts only as long as the
    // process.
    companion object {
        /** Accounts used for this session only; [update] keeps them out of what is stored. */
        val sessionAccounts = MutableStateFlow<List<SavedAccount>>(emptyList())
        /**
         * Holds the active account id only while that account is session-only. Otherwise it is
         * null.
         */
        val sessionActiveId = MutableStateFlow<String?>(null)
    }
}
