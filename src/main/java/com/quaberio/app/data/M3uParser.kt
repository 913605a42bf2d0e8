/*
 * Turns M3U text into live channels by reading lines in order. An #EXTINF tag sets the name and
 * group for the next line that is not a tag, and that line becomes a channel URL. Blank lines and
 * other tags are skipped.
 */
package com.quaberio.app.data

/** Minimal M3U / M3U8 parser. */
object M3uParser {
    fun parse(text: String): List<Channel> {
        val out = mutableListOf<Channel>()
        var pendingName: String = "Channel"
        var pendingGroup: String = "Imported"
        var idx = 0
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            when {
                line.startsWith("#EXTINF:") -> {
                    // If there is no comma or the title is empty, the name falls back to "Channel
                    // N" with the next index, such as "Channel 1" before the first URL.
                    pendingName = line.substringAfter(',', "").trim().ifEmpty { "Channel ${idx + 1}" }
                    val m = Regex("group-title=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(line)
                    pendingGroup = m?.groupValues?.getOrNull(1) ?: "Imported"
                }
                line.startsWith("#") -> { /* ignore other tags */ }
                else -> {
                    idx++
                    out += Channel(
                        id = "m3u-$idx-${System.currentTimeMillis()}",
                        name = pendingName,
                        category = pendingGroup,
                        kind = ContentKind.LIVE,
                        url = line,
                    )
                    // Resetting keeps a URL without its own #EXTINF from taking the previous
                    // entry's name and group.
                    pendingName = "Channel ${idx + 1}"
                    pendingGroup = "Imported"
                }
            }
        }
        return out
    }
}
