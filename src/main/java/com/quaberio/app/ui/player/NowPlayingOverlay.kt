/*
 * Draws a translucent banner, at most 420 dp wide, from an optional channel, an optional programme
 * title and the player config. A coroutine that lives as long as the composable updates a
 * remembered Date, and each update recomposes the clock line. The clock's formatter is rebuilt
 * only when the 24-hour setting changes. With a null channel the name and category are empty and
 * no region label appears.
 */
package com.quaberio.app.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.data.Channel
import com.quaberio.app.data.NetworkRegion
import com.quaberio.app.data.timePattern
import com.quaberio.app.ui.theme.IptvColors
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Compact now-playing banner: channel number/name with its network region,
 * the programme on now, and a clock (refreshed every 15 s) with the channel category.
 */
@Composable
fun AnimatedVisibilityScope.NowPlayingOverlay(
    cfg: PlayerConfig,
    colors: IptvColors,
    nowTitle: String?,
    channel: Channel?,
) {
    var now by remember { mutableStateOf(Date()) }
    // Keyed on Unit, the loop starts once when the overlay enters composition and is cancelled at
    // the delay when it leaves. The clock can therefore lag the real minute by up to 15 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            now = Date()
            delay(15_000L)
        }
    }
    // The formatter is keyed on cfg.use24h so toggling the setting rebuilds it. The default locale
    // is read only when it is built.
    val fmt = remember(cfg.use24h) { SimpleDateFormat(timePattern(cfg.use24h), Locale.getDefault()) }

    Column(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .background(colors.bg.copy(alpha = 0.78f), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight with fill = false lets a long name shrink and ellipsize so the region
            // label keeps its room, without stretching short names.
            Text(
                text = buildString {
                    // For example, number 7 and name "News" give "7  News".
                    channel?.number?.let { append("$it  ") }
                    append(channel?.name ?: "")
                },
                modifier = Modifier.weight(1f, fill = false),
                color = colors.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The region label and its spacer appear only when NetworkRegion.of returns non-null.
            val region = channel?.let { NetworkRegion.of(it) }
            if (region != null) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = region,
                    color = colors.textMuted,
                    fontSize = 12.sp,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        // A null or blank title drops the whole line rather than showing a bare "Now: ".
        if (!nowTitle.isNullOrBlank()) {
            Text(
                text = "Now: $nowTitle",
                color = colors.accent2,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // With no channel this still shows the time followed by " · " and nothing after it.
        Text(
            text = "${fmt.format(now)} · ${channel?.category ?: ""}",
            color = colors.textMuted,
            fontSize = 12.sp,
            maxLines = 1,
        )
    }
}
