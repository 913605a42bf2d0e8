package com.quaberio.app.data

/**
 * User settings. Entries in [favorites] may be scoped to an account as
 * "accountId|value", so several accounts keep their own favorites.
 */
data class AppSettings(
    val accounts: List<SavedAccount> = emptyList(),
    val activeAccountId: String? = null,
    val m3uUrl: String = "",
    val favorites: List<String> = emptyList(),         // "accountId|value", or unscoped "value"
    val epgLastUpdatedMs: Long = 0,
    val cacheTtlHours: Int = 24,
    val autoClearCache: Boolean = true,
    val syncFavorites: Boolean = false,
    val syncProgress: Boolean = true,
    val favoritesBeforeSync: Map<String, List<String>>? = null,
    val performanceMode: Int = 0,
    val backgroundArt: Boolean = true,
    val theme: AppTheme = AppTheme.DARK,
    val vpnEnabled: Boolean = false,
    val startScreen: StartScreen = StartScreen.HOME,
    val autoPlayLast: Boolean = false,
    val lastChannelId: String? = null,
    val confirmExit: Boolean = true,
    val autoStartOnBoot: Boolean = false,
    val showFullEpg: Boolean = false,
    val activeSubtitle: Boolean = false,
    val autoplayNext: Boolean = true,
    val autoplayNextSeconds: Int = 10,
    val showEpgInList: Boolean = true,
    val autoPlayInLive: Boolean = true,
    val audioDelayMs: Int = 0,
    val recentlyAddedLimit: Int = 30,
    val historyLimit: Int = 10,
    val channelHistory: List<String> = emptyList(),
    val userAgent: String = DEFAULT_USER_AGENT,
    val preferredLanguage: String = "",
    val streamFormat: StreamFormat = StreamFormat.DEFAULT,
    val use24h: Boolean = false,
    val autoUpdateCatalog: Boolean = false,
    val autoUpdateCatalogDays: Int = 1,
    val autoUpdateEpg: Boolean = true,
    val autoUpdateEpgDays: Int = 1,
    val epgSources: List<String> = emptyList(),
    val epgTimeshiftHours: Int = 0,
    val epgTimelineFavoritesOnly: Boolean = false,
    val autoReconnect: Boolean = true,
    val reconnectRetries: Int = 8,
    val parentalPinHash: String = "",
    val hiddenCategories: Set<String> = emptySet(),
    val shownCategories: Set<String> = emptySet(),
    val autoLockAdult: Boolean = true,
    val defaultLocks: Boolean = false,
    val pinFails: Int = 0,
    val pinLockLeft: Long = 0,
    val playerMap: Map<PlayerSlot, String> = emptyMap(),
    val customPlayers: List<String> = emptyList(),
    val bufferSeconds: Int = 15,
    val surroundMode: SurroundMode = SurroundMode.AUTO,
    val audioOffload: Boolean = false,
    val useTextureView: Boolean = false,
    val resizeMode: ResizeMode = ResizeMode.FIT,
    val videoQuality: VideoQuality = VideoQuality.HIGHEST,
    val mobileDataQuality: MobileDataQuality = MobileDataQuality.AUTO,
    val matchFrameRate: Boolean? = null,
    val hwDecoding: Boolean = true,
    val rememberVolume: Boolean = true,
    val savedVolume: Int = -1,
    val volumeBoostPercent: Int = 100,
    val overlaySeconds: Int = 5,
    val landscapeFullscreen: Boolean = true,
    val categoryListSize: PanelSize = PanelSize.MEDIUM,
    val channelListSize: PanelSize = PanelSize.MEDIUM,
    val guideSize: PanelSize = PanelSize.MEDIUM,
    val streamSize: PanelSize = PanelSize.MEDIUM,
    val multiLayout: Int = 4,
    val multiChannels: List<String> = emptyList(),
    val deviceMode: DeviceMode = DeviceMode.AUTO,
) {
    // A blank or whitespace-only hash counts as no PIN.
    val hasPin: Boolean get() = parentalPinHash.isNotBlank()

    /** The active account, falling back to the first saved one. */
    val activeAccount: SavedAccount?
        get() = accounts.firstOrNull { it.id == activeAccountId } ?: accounts.firstOrNull()

    /** The active account's favorites with the account scope removed, plus unscoped entries. */
    val activeFavorites: Set<String>
        get() {
            // Uses the resolved account, so when activeAccountId matches nothing, the first saved
            // account's favorites are returned.
            val id = activeAccount?.id.orEmpty()
            // Splits at the first '|' only, so a value may itself contain '|'. Example: favorites
            // ["a1|ch5", "a2|ch7", "ch9"] with active account a1 gives {"ch5", "ch9"}; duplicates
            // collapse in the set.
            return favorites.mapNotNull { e ->
                val sep = e.indexOf('|')
                // Entries without a '|' are unscoped and apply to every account.
                if (sep < 0) e
                else e.substring(0, sep).takeIf { it == id }?.let { e.substring(sep + 1) }
            }.toSet()
        }

    // With no saved accounts this is a default XtreamConfig.
    val xtream: XtreamConfig get() = activeAccount?.toConfig() ?: XtreamConfig()
    // Requires both a saved account and a config that reports itself configured.
    val isSignedIn: Boolean get() = activeAccount != null && xtream.isConfigured()

    // Slots with no entry in playerMap use "builtin".
    fun playerFor(slot: PlayerSlot): String = playerMap[slot] ?: "builtin"

    fun isCategoryHidden(kind: ContentKind, category: String): Boolean =
        HiddenCategories.isHidden(this, ParentalKind.of(kind), category)
}
