package com.quaberio.app.data

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
