/*
 * Shows a channel's program guide as a lazy list of entries that have not yet ended. The entries
 * are sorted by start time, deduplicated and capped at maxItems. The current time is read on each
 * recomposition, and the filtered list is cached per minute. When no entries remain, a single
 * status text replaces the list.
 */
package com.quaberio.app.ui.epg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.data.EpgEntry
import com.quaberio.app.data.formatTimeRange
import com.quaberio.app.ui.theme.LocalIptvColors
import com.quaberio.app.ui.theme.LocalMinimal
import com.quaberio.app.ui.theme.minRed
import com.quaberio.app.ui.theme.MinimalBlue
import com.quaberio.app.ui.uniqueItems

/**
 * Test tag set on each entry's column, so tests can find and count the rendered entries.
 */
const val EPG_ENTRY_TAG = "epgEntry"
private val EpgAccent: Color @Composable get() = minRed(Color(0xFFE0313A))

/* Lists programs that have not ended yet, "HH:MM - HH:MM   Title" plus an optional
   description; the program airing now is highlighted. */
@Composable
fun ChannelEpgList(
    entries: List<EpgEntry>,
    use24h: Boolean,
    loading: Boolean,
    modifier: Modifier = Modifier,
    maxItems: Int = 6,
    titleSize: TextUnit = 15.sp,
    titleLines: Int = 2,
    descLines: Int = 2,
    descSize: TextUnit = 12.sp,
    gap: Dp = 12.dp,
    bottomPad: Dp = 8.dp
) {
    val now = System.currentTimeMillis()
    // Whole minutes since the epoch. As a remember key, this lets the filtered list refresh when
    // the minute changes; for example, 125,000 ms gives 2 until 180,000 ms.
    val nowMin = now / 60_000
    val upcoming = remember(entries, nowMin) {
        entries.filter { it.endMs > now }
            .sortedBy { it.startMs }
            .distinctBy { it.channelId to it.startMs }
            .take(maxItems)
    }
    // The loading flag picks the message, and a descSize below 12 sp selects compact 10 sp text
    // instead of 13 sp.
    if (upcoming.isEmpty()) {
        Text(
            if (loading) "Loading program info…" else "No program info",
            modifier = modifier, color = LocalIptvColors.current.text.copy(alpha = 0.7f),
            fontSize = if (descSize < 12.sp) 10.sp else 13.sp
        )
        return
    }
    LazyColumn(modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(gap),
        contentPadding = PaddingValues(bottom = bottomPad)) {
        // Keys repeat the deduplication pair, so they are unique within the list.
        uniqueItems(upcoming, { "${it.channelId}-${it.startMs}" }) { e ->
            val isNow = now in e.startMs until e.endMs
            Column(modifier = Modifier.testTag(EPG_ENTRY_TAG)) {
                // The entry airing now (start inclusive, end exclusive) uses minimal blue or the
                // theme accent, with semibold weight.
                Text(
                    text = formatTimeRange(e.startMs, e.endMs, use24h) + "   " + e.title,
                    color = if (isNow) (if (LocalMinimal.current) MinimalBlue else LocalIptvColors.current.accent) else LocalIptvColors.current.text,
                    fontSize = titleSize,
                    fontWeight = if (isNow) FontWeight.SemiBold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis, maxLines = titleLines
                )
                val desc = e.description
                // Null or whitespace-only descriptions are skipped. Line height is 1.35 times
                // descSize, so 12 sp gives 16.2 sp.
                if (!desc.isNullOrBlank()) {
                    Text(
                        text = desc,
                        color = LocalIptvColors.current.text.copy(alpha = 0.75f),
                        fontSize = descSize, lineHeight = descSize * 1.35f,
                        overflow = TextOverflow.Ellipsis, maxLines = descLines
                    )
                }
            }
        }
    }
}
