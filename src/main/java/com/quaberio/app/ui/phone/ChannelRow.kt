/*
 * Draws one tappable channel row whose highlight has two sources: a local focus flag set by
 * onFocusChanged, and the caller's isSelected. Either one gives the crimson border and the darker
 * glassy background. Gaining focus also tells LiveBackNav that the channels zone is active. The
 * leading tile takes its colour and label from the channel number, or from the name when there is
 * no number, and draws the logo over them when one is set. The middle column holds the name and an
 * optional now-playing line, and the trailing star reports favourite toggles through its own
 * callback.
 */
package com.quaberio.app.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quaberio.app.data.Channel
import com.quaberio.app.ui.LiveBackNav
import com.quaberio.app.ui.theme.CHANNEL_TILE_COLORS
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.surf

/**
 * One row of the phone channel list: logo (or a numbered tile), name, the programme on now, and
 * the favourite star. The active row pulses by [pulseScale] (0 = at rest).
 */
@Composable
fun ChannelRow(
    channel: Channel,
    isSelected: Boolean,
    pulseScale: Float,
    isFavorite: Boolean,
    epgNow: String?,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    entryFocusRequester: FocusRequester?,
) {
    // Only onFocusChanged writes this flag. It stays separate from isSelected, so focus and
    // selection can highlight different rows.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Scale grows linearly: a pulseScale of 0 gives 1.0 and 1 gives 1.03. Because this
                // is applied in graphicsLayer, it enlarges only the drawing, so the row's layout
                // size and its neighbours do not move.
                val s = 1f + 0.03f * pulseScale
                scaleX = s
                scaleY = s
            }
            .then(if (entryFocusRequester != null) Modifier.focusRequester(entryFocusRequester) else Modifier)
            .onFocusChanged {
                // This runs on focus loss as well, so the highlight clears when focus leaves the
                // row.
                focused = it.isFocused
                // Only gaining focus enters the zone; losing focus leaves LiveBackNav untouched.
                if (it.isFocused) LiveBackNav.enter(LiveBackNav.Zone.CHANNELS)
            }
            .border(if (focused || isSelected) 2.dp else 0.dp, if (focused || isSelected) Crimson else Color.Transparent, shape)
            .clip(shape)
            .background(if (focused || isSelected) glassy(surf(Color(0xFF3D1518)), 0.8f) else surf(Color(0xFF1E1B1C)).copy(alpha = 0.6f))
            .clickable(onClick = onClick)
            .padding(start = 10.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The palette index is the number, or the name length when there is no number, modulo the
        // palette size. For example, channel 17 with an 8-colour palette gets index 1, and an
        // empty name with no number gets index 0.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))
                .background(CHANNEL_TILE_COLORS[(channel.number ?: channel.name.length) % CHANNEL_TILE_COLORS.size]),
            contentAlignment = Alignment.Center,
        ) {
            // The fallback label is the first two letters uppercased, e.g. "news" gives "NE".
            Text(channel.number?.toString() ?: channel.name.take(2).uppercase(), color = Color.White,
                fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The image is drawn after the label in the same Box, so it paints over the label. The
            // label shows through until the image draws something.
            if (!channel.logo.isNullOrBlank()) {
                AsyncImage(model = channel.logo, contentDescription = null, modifier = Modifier.size(40.dp))
            }
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives this column whatever width the tile and star leave, so long names
        // ellipsize instead of pushing the star off the row.
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // With a null epgNow the second line is omitted entirely, and the row holds the name
            // alone.
            if (epgNow != null) {
                Text(epgNow, color = Ink.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The star has its own click target, so tapping it toggles the favourite without firing
        // the row's onClick.
        IconButton(onClick = onToggleFavorite) {
            Icon(
                if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                contentDescription = if (isFavorite) "Remove ${channel.name} from favorites" else "Add ${channel.name} to favorites",
                tint = if (isFavorite) Crimson else Ink.copy(alpha = 0.5f),
            )
        }
    }
}
