package com.quaberio.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.quaberio.app.ui.theme.minRed
import java.util.Locale

/** One selectable audio/subtitle track. The disabled "Off" entry has [group] == null. */
data class TrackOption(
    val group: Tracks.Group?,
    val index: Int,
    val label: String,
    val selected: Boolean,
    /** ISO-639 language tag if known (e.g. "en", "ar"); null for off/unknown. */
    val language: String? = null,
    /** Ordinal among the supported tracks of the same kind, for remapping. */
    val ordinal: Int = 0
)

data class TrackInfo(
    val audio: List<TrackOption> = emptyList(),
    val text: List<TrackOption> = emptyList()
) {
    val textOn: Boolean get() = text.any { it.selected }
    /**
     * Hidden when neither list offers a real alternative. Any subtitle track is one, since the
     * picker always adds "Off" beside it.
     */
    val hasChoice: Boolean get() = audio.size > 1 || text.isNotEmpty()
}

/** Key identifying a track for saving: "language|label|ordinal", or "off". */
fun trackKey(o: TrackOption?): String =
    if (o == null || o.group == null) "off" else "${o.language ?: ""}|${o.label}|${o.ordinal}"

/** Map a saved [trackKey] back onto the current [options] by label, ordinal and language. */
fun matchSavedTrack(options: List<TrackOption>, key: String?): TrackOption? {
    if (key.isNullOrBlank()) return null
    // A synthetic "Off" entry with a null group. trackKey turns it back into "off", and
    // selectTrack treats it as disabling the track type.
    if (key == "off") return TrackOption(null, -1, "Off", false)
    // With limit 3, any extra '|' stays in the ordinal part, which then fails to parse. Missing
    // parts become "" and a null ordinal, so the ordinal fallback cannot match.
    val parts = key.split('|', limit = 3)
    val lang = parts.getOrElse(0) { "" }
    val label = parts.getOrElse(1) { "" }
    val ordinal = parts.getOrElse(2) { "" }.toIntOrNull()
    // prefer label + language, else ordinal + language, else same-language
    return options.firstOrNull { it.label == label && (it.language ?: "") == lang }
        ?: options.firstOrNull { it.ordinal == ordinal && (it.language ?: "") == lang }
        ?: options.firstOrNull { lang.isNotEmpty() && it.language == lang }
}

/** Short codec name from the MIME type, else the declared codec string; empty if neither is known. */
private fun codecName(f: Format): String {
    // Without a MIME type, the codecs string goes through the same mapping. Text without '/' is
    // kept whole by the else branch, so "mp4a.40.2" becomes "MP4A.40.2".
    val m = f.sampleMimeType ?: f.codecs ?: return ""
    return when (m) {
        "audio/ac3" -> "Dolby Digital"
        "audio/eac3" -> "Dolby Digital+"
        "audio/eac3-joc" -> "Dolby Digital+ Atmos"
        "audio/vnd.dts" -> "DTS"
        "audio/vnd.dts.hd" -> "DTS-HD"
        "audio/true-hd" -> "Dolby TrueHD"
        "audio/mp4a-latm" -> "AAC"
        "audio/mpeg", "audio/mpeg-L2" -> "MP3/MP2"
        "audio/flac" -> "FLAC"
        "audio/opus" -> "Opus"
        "audio/vorbis" -> "Vorbis"
        "audio/raw" -> "PCM"
        "text/vtt" -> "WebVTT"
        "text/x-ssa" -> "ASS/SSA"
        "application/x-subrip" -> "SRT"
        "application/pgs" -> "PGS"
        "application/dvbsubs" -> "DVB"
        "application/x-media3-cues" -> "Text"
        "application/cea-608", "application/cea-708" -> "CC"
        else -> m.substringAfter('/').uppercase()
    }
}

private fun langName(code: String?): String {
    // "und" is the undetermined-language code and yields no name.
    if (code.isNullOrBlank() || code == "und") return ""
    // fall back to the code itself when no display name is available
    return runCatching { Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH) }
        .getOrNull().orEmpty().ifBlank { code }
}

/**
 * For example, 6 gives "5.1" and 3 gives "3ch".
 */
fun channelName(n: Int): String = when (n) {
    1 -> "Mono"
    2 -> "Stereo"
    6 -> "5.1"
    8 -> "7.1"
    else -> "${n}ch"
}

/** Descriptive name with technical tags: "English (Main) · Dolby Digital+ 5.1", "Arabic". */
fun describe(f: Format, n: Int, audio: Boolean): String {
    val parts = mutableListOf<String>()
    langName(f.language).takeIf { it.isNotBlank() }?.let { parts.add(it) }
    // The label is dropped when it repeats the language name, so "en" labelled "English" shows
    // once.
    f.label?.takeIf { it.isNotBlank() }
        ?.takeIf { parts.none { p -> p.equals(it, ignoreCase = true) } }
        ?.let { parts.add(it) }
    // n is the 1-based position among tracks of this kind, used only when nothing else describes
    // the track.
    if (parts.isEmpty()) parts.add(if (audio) "Audio $n" else "Subtitle $n")
    // technical badges: codec (+Atmos when the label or codecs mention it), channels
    val tech = buildList {
        var codec = codecName(f).takeIf { it.isNotBlank() }
        // Appends "Atmos" when the label or codecs mention it, unless the codec name already has
        // it. For example, eac3 labelled "Atmos" becomes "Dolby Digital+ Atmos", while eac3-joc
        // stays unchanged.
        if (codec != null && listOfNotNull(f.label, f.codecs).any { it.contains("atmos", true) } && "Atmos" !in codec) codec += " Atmos"
        codec?.let { add(it) }
        // Non-positive counts, including the unset value, get no channel badge.
        if (audio && f.channelCount > 0) add(channelName(f.channelCount))
    }.joinToString(" ").takeIf { it.isNotBlank() }
    if (tech != null) parts.add(tech)
    if (!audio && (f.selectionFlags and C.SELECTION_FLAG_FORCED) != 0) parts.add("forced")
    return parts.joinToString(" · ")
}

fun readTracks(player: Player): TrackInfo {
    var ordA = 0
    var ordT = 0
    val audio = mutableListOf<TrackOption>()
    val text = mutableListOf<TrackOption>()
    for (g in player.currentTracks.groups) {
        for (i in 0 until g.length) {
            // Passing true keeps tracks that exceed device capabilities but are still supported.
            // Ordinals count only the tracks kept here.
            if (!g.isTrackSupported(i, true)) continue
            val f = g.getTrackFormat(i)
            when (g.type) {
                C.TRACK_TYPE_AUDIO -> audio += TrackOption(g, i, describe(f, audio.size + 1, true), g.isTrackSelected(i), f.language, ordA++)
                C.TRACK_TYPE_TEXT -> text += TrackOption(g, i, describe(f, text.size + 1, false), g.isTrackSelected(i), f.language, ordT++)
            }
        }
    }
    return TrackInfo(audio, text)
}

/** Current audio/subtitle tracks of [player], refreshed whenever its tracks change. */
@Composable
fun rememberTrackInfo(player: Player?): TrackInfo {
    // Keyed on player and filled immediately, so the first frame already shows the current tracks.
    val info = remember(player) { mutableStateOf(player?.let(::readTracks) ?: TrackInfo()) }
    DisposableEffect(player) {
        if (player == null) return@DisposableEffect onDispose {}
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) {
                info.value = readTracks(player)
            }
        }
        player.addListener(listener)
        // Re-read after registering the listener so a change between remember and addListener is
        // not lost.
        info.value = readTracks(player)
        // Detaches from this player when it changes or the composable leaves.
        onDispose { player.removeListener(listener) }
    }
    return info.value
}

fun selectTrack(player: Player, type: Int, option: TrackOption?) {
    val b = player.trackSelectionParameters.buildUpon()
    val g = option?.group
    // A null option or the "Off" entry disables the whole track type. Otherwise the type is
    // re-enabled and the override replaces any earlier one for that type.
    if (option == null || g == null) {
        b.setTrackTypeDisabled(type, true)
    } else {
        b.setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, option.index))
    }
    player.trackSelectionParameters = b.build()
}

/** Track picker shown in a Dialog, listing the player's audio or subtitle tracks. */
@Composable
fun TrackPickerDialog(
    player: Player,
    type: Int, // C.TRACK_TYPE_AUDIO or C.TRACK_TYPE_TEXT
    info: TrackInfo,
    onPicked: (TrackOption?) -> Unit = {},
    onDismiss: () -> Unit
) {
    val isAudio = type == C.TRACK_TYPE_AUDIO
    val title = if (isAudio) "Audio" else "Subtitles"
    // Audio has no "Off" entry. For subtitles, "Off" is marked selected exactly when no text track
    // is selected, so the text list is never empty.
    val options = if (isAudio) info.audio else listOf(TrackOption(null, -1, "Off", !info.textOn)) + info.text
    val first = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp).fillMaxWidth()
                .background(Color(0xFF110F10), RoundedCornerShape(12.dp))
                .border(1.dp, minRed(Color(0xFFE0313A)).copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (options.isEmpty()) Text("No tracks available", color = Color.White.copy(alpha = 0.6f))
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // the entries share one requester so the dialog opens with focus inside the list
                itemsIndexed(options) { _, o ->
                    val isSel = o.selected
                    TvPress(
                        modifier = Modifier.focusRequester(first),
                        shape = RoundedCornerShape(8.dp), pressScale = 1.015f,
                        bg = if (isSel) minRed(Color(0xFFE0313A)).copy(alpha = 0.25f) else Color.Transparent,
                        border = 0.dp,
                        onClick = {
                            selectTrack(player, type, if (o.group == null) null else o)
                            onPicked(if (o.group != null) o else null)
                            onDismiss()
                        }
                    ) {
                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(o.label, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (isSel) Text("✓", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        // Run inside the dialog, so its items have attached the requester. requestFocus throws
        // when no item has attached it, as happens when the audio list is empty, so the failure
        // is swallowed.
        LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    }
}
