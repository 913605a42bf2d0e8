package com.quaberio.app.data

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
    val isSignedIn: Boolean get() = activeAccount != null && xtream.isConfigured

    // Slots with no entry in playerMap use "builtin".
    fun playerFor(slot: PlayerSlot): String = playerMap[slot] ?: PLAYER_BUILTIN

    fun isCategoryHidden(kind: ContentKind, category: String): Boolean =
        HiddenCategories.isHidden(this, ParentalKind.of(kind), category)
}

/** Default Xtream panel the app talks to. */
const val DEFAULT_XTREAM_SERVER = "http://panel.example:826/"
const val LEGACY_USER_AGENT = "Clones"
const val PLAYER_BUILTIN = "builtin"
const val PLAYER_CHOOSER = "chooser"
/** The origin of the sync server; the Settings screen only displays it. */
const val SYNC_PANEL_IDENTITY = "http://panel.example:1863/"

/**
 * Reports the device's Android release inside a mobile Chrome string, falling back to "14" when
 * the release is null.
 */
val DEFAULT_USER_AGENT: String =
    "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE ?: "14"}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0 Mobile Safari/537.36"

/** Language code to display name; an empty code means the device default. */
val LANGUAGES: List<Pair<String, String>> = listOf(
    "" to "Device default",
    "en" to "English", "es" to "Spanish", "fr" to "French",
    "de" to "German", "pt" to "Portuguese", "it" to "Italian",
    "ar" to "Arabic", "hi" to "Hindi", "ru" to "Russian")

/**
 * Built once on first use, so the patterns are compiled a single time.
 */
val ADULT_REGEX: Regex by lazy { HiddenCategories.wholeWords(HiddenCategories.ADULT_PATTERNS) }

/** Whatever URL is passed in, the app always uses the current remote panel. */
fun normalizeServerUrl(url: String): String = RemotePanel.current

/** Maps a stored start-screen name to its entry; the old "GUIDE" value now opens LIVE. */
fun startScreenOf(raw: String?): StartScreen {
    // Checked before the name lookup so the old value never reaches it; a null or unknown name
    // gives HOME.
    if (raw == "GUIDE") return StartScreen.LIVE
    return StartScreen.entries.firstOrNull { it.name == raw } ?: StartScreen.HOME
}

/** DEFAULT falls back to the format the server advertised. */
fun StreamFormat.resolved(): StreamFormat =
    if (this == StreamFormat.DEFAULT) ServerInfo.defaultFormat else this

/** Live Xtream URLs get their extension swapped for the chosen stream format. */
fun Channel.playableUrl(format: StreamFormat): String {
    if (url.isNotBlank() && kind == ContentKind.LIVE && url.contains("/live/")) {
        // Only a trailing ".m3u8" or ".ts" is swapped, e.g. ".../live/u/p/42.ts" ends in the
        // resolved format's extension; other endings come back unchanged.
        return url.replace(Regex("\\.(m3u8|ts)$"), "." + format.resolved().ext)
    }
    return url
}

fun timePattern(use24h: Boolean): String = if (use24h) "HH:mm" else "h:mm a"

/** In 12-hour mode the AM/PM marker is shown once when both ends share it. */
fun formatTimeRange(startMs: Long, endMs: Long, use24h: Boolean): String {
    val loc = Locale.getDefault()
    if (use24h) {
        val f = SimpleDateFormat("HH:mm", loc)
        return f.format(Date(startMs)) + " - " + f.format(Date(endMs))
    }
    val hm = SimpleDateFormat("h:mm", loc)
    val ap = SimpleDateFormat("a", loc)
    val sa = ap.format(Date(startMs))
    val ea = ap.format(Date(endMs))
    // e.g. 1:00 PM to 2:00 PM gives "1:00 - 2:00 PM", while 11:30 PM to 12:30 AM keeps both
    // markers.
    val start = hm.format(Date(startMs)) + (if (sa != ea) " $sa" else "")
    return start + " - " + hm.format(Date(endMs)) + " " + ea
}

/** Custom players are stored as "id|label". */
fun playerLabel(id: String, customPlayers: List<String>): String = when (id) {
    // Fixed ids win over known apps, then custom entries; a custom entry with no '|' shows its id,
    // and an unmatched id is shown as is.
    PLAYER_BUILTIN -> "Built-in Player (Hardware/Software Decoder)"
    PLAYER_CHOOSER -> "Ask every time (system chooser)"
    else -> ExternalApp.entries.firstOrNull { it.packageName == id }?.label
        ?: customPlayers.firstOrNull { it.substringBefore('|') == id }?.substringAfter('|', id)
        ?: id
}
