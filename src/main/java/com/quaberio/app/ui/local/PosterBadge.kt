/*
 * Turns raw video quality values into display labels, sorts each label into a tier, and draws a
 * row of small pill badges for a poster tile. LocalPosterBadges normalises and de-duplicates the
 * labels, then works out two tiers per label: badgeTier for the focused look and faintTier for the
 * unfocused look. LocalPosterBadge draws FaintBadge when unfocused. When focused it draws a
 * neutral pill whose text colour, outline and optional glow all follow the focus tier. Nothing is
 * remembered between compositions, so the output depends only on the labels and the focused flag.
 */
package com.quaberio.app.ui.local

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────────────────────
// LOCAL POSTER QUALITY BADGES
// ─────────────────────────────────────────────────────────────────────────────
// Pure presentation helpers: a dim pill when unfocused, a tiered glow on focus,
// and a faint intrinsic quality tint.
// ─────────────────────────────────────────────────────────────────────────────

// HDR / Dolby Vision labels.
private val HDR_TAGS = setOf("DV", "Dolby Vision", "HDR10", "HDR")

/** Display-form quality label for a raw quality value. Unknown values pass through. */
fun displayQualityBadge(raw: String): String = when (raw) {
    "1080i" -> "1080P FULL HD"
    "2160p" -> "4K ULTRA HD"
    "1440p" -> "2K QUAD HD"
    "720p" -> "720P HD"
    "480p" -> "480P SD"
    "576p" -> "576P SD"
    "4320p" -> "8K"
    "1080p" -> "1080P FULL HD"
    "Dolby Vision" -> "DV"
    "2K" -> "2K QUAD HD"
    "FHD" -> "1080P FULL HD"
    "UHD" -> "4K ULTRA HD"
    "QHD" -> "2K QUAD HD"
    "4K" -> "4K ULTRA HD"
    "8K" -> "8K"
    else -> raw
}

// Tiered mini-badges + focus glow tint. Single locked style:
// DEFAULT = intrinsic faint quality tint always → FOCUS = dim neutral pill + tiered
// LED glow by label weight.
enum class BadgeTier { Gold, GoldGlow, SilverGlow, Silver, BronzeGlow, Dim, HdrGlow }

/**
 * HDR labels always get HdrGlow and everything else goes to resTier; for example "DV" gives
 * HdrGlow and "720P HD" gives BronzeGlow.
 */
fun badgeTier(label: String, labels: List<String> = listOf(label)): BadgeTier =
    if (label in HDR_TAGS) BadgeTier.HdrGlow else resTier(label)

/**
 * Only the 8K and 4K labels reach GoldGlow, and the 2K and 1080P labels share SilverGlow. An empty
 * label gives Dim, and any other text, including an unknown value that displayQualityBadge passed
 * through unchanged, falls to BronzeGlow.
 */
private fun resTier(label: String): BadgeTier = when (label) {
    "8K", "4K ULTRA HD" -> BadgeTier.GoldGlow
    "2K QUAD HD" -> BadgeTier.SilverGlow
    "1080P FULL HD" -> BadgeTier.SilverGlow
    "" -> BadgeTier.Dim
    else -> BadgeTier.BronzeGlow
}

// Intrinsic faint color → quality communicated WITHOUT focus, on EVERY tile. HDR labels
// take the tint of the first non-HDR label; with none they stay Dim.
fun faintTier(label: String, labels: List<String>): BadgeTier {
    // An HDR label borrows the resolution of the first non-HDR entry after normalising. For
    // example, labels ["DV", "4K ULTRA HD"] give "4K ULTRA HD" and so Gold, while ["DV"] alone
    // gives "" and so Dim.
    val tierLabel = if (label in HDR_TAGS) {
        labels.map { displayQualityBadge(it) }.firstOrNull { it !in HDR_TAGS } ?: ""
    } else label
    // Only 4K and above, or 2K, get a tint here, so "1080P FULL HD" is Dim when unfocused even
    // though its focus tier is SilverGlow.
    return when (tierLabel) {
        "8K", "4K ULTRA HD" -> BadgeTier.Gold
        "2K QUAD HD" -> BadgeTier.SilverGlow
        else -> BadgeTier.Dim
    }
}

@Composable
private fun FaintBadge(label: String, tier: BadgeTier) {
    // The colours take RGBA components from 0 to 255, with alpha from 125 to 140, so the tint
    // stays faint on every tile.
    val textColor = when (tier) {
        BadgeTier.Gold, BadgeTier.GoldGlow, BadgeTier.HdrGlow -> Color(226, 200, 140, 140)
        BadgeTier.SilverGlow -> Color(225, 228, 235, 140)
        else -> Color(220, 218, 218, 125)
    }
    // The 16dp height and 6dp horizontal padding match the focused pill, so a badge keeps its
    // footprint when focus changes.
    Box(
        modifier = Modifier
            .height(16.dp)
            .background(Color(0, 0, 0, 70), PillShape)
            .border(Dp.Hairline, Color(255, 255, 255, 30), PillShape)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = textColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 9.sp,
            maxLines = 1,
        )
    }
}

private val Gold = Color(0xFFE2BE68)
private val PillFill = Color.Black.copy(alpha = 0.33f)
/**
 * A 50 percent corner radius gives each pill fully rounded ends at any width.
 */
private val PillShape = RoundedCornerShape(50)

@Composable
private fun LocalPosterBadge(label: String, tier: BadgeTier, focused: Boolean, faint: BadgeTier) {
    // UNFOCUSED: intrinsic faint quality color, no glow.
    if (!focused) {
        // Returning here keeps the focused styling below from also being drawn.
        FaintBadge(label, faint)
        return
    }
    // FOCUSED: dim neutral pill + tiered LED glow by label weight.
    val textColor = when (tier) {
        // Gold and GoldGlow share the same text colour; only GoldGlow gets the outline and glow
        // below.
        BadgeTier.Gold, BadgeTier.GoldGlow -> Gold.copy(alpha = 0.80f)
        BadgeTier.SilverGlow -> Color(0xFFE4E8F0).copy(alpha = 0.85f)
        BadgeTier.Silver -> Color(0xFFE6E8EE).copy(alpha = 0.78f)
        BadgeTier.BronzeGlow -> Color(0xFFD9A77A).copy(alpha = 0.78f)
        BadgeTier.Dim -> Color(0xFFD7D4D4).copy(alpha = 0.62f)
        BadgeTier.HdrGlow -> Color(0xFFC59BFF).copy(alpha = 0.90f)
    }
    // Each glowing tier gets a 1dp coloured outline, and Gold, Silver and Dim fall back to a
    // near-invisible white hairline.
    val (outline, ow) = when (tier) {
        BadgeTier.GoldGlow -> Color(0xFFF5D06E).copy(alpha = 0.92f) to 1.dp
        BadgeTier.SilverGlow -> Color(0xFFEBF0F8).copy(alpha = 0.92f) to 1.dp
        BadgeTier.BronzeGlow -> Color(0xFFCD8F5A).copy(alpha = 0.85f) to 1.dp
        BadgeTier.HdrGlow -> Color(0xFFC59BFF).copy(alpha = 0.92f) to 1.dp
        else -> Color.White.copy(alpha = 0.09f) to Dp.Hairline
    }
    // A null glow means the drawBehind step is replaced by a plain Modifier, so no halo is drawn.
    val glow = when (tier) {
        BadgeTier.GoldGlow -> Color(0xFFF0C85A)
        BadgeTier.SilverGlow -> Color(0xFFE1E6F0)
        BadgeTier.BronzeGlow -> Color(0xFFB87333)
        BadgeTier.HdrGlow -> Color(0xFFB07CFF)
        else -> null
    }
    Box(
        modifier = Modifier
            .height(16.dp)
            .then(
                if (glow != null) Modifier.drawBehind {
                    // Three widening, fading strokes around the pill.
                    for ((w, a) in listOf(1.5f to 0.45f, 2.5f to 0.25f, 3.5f to 0.12f)) {
                        // The rectangle is offset by -o/2 and grown by o, and the stroke of width
                        // o is centred on that path, so it covers from o outside the pill up to
                        // the pill's edge. For example, 1.5dp covers -1.5dp to 0. Because the
                        // three rings overlap near the edge, the halo is strongest at the pill and
                        // fades outward.
                        val o = w.dp.toPx()
                        // A corner radius of half the grown height keeps each ring a capsule that
                        // follows the pill's rounded ends.
                        drawRoundRect(
                            color = glow.copy(alpha = a),
                            topLeft = Offset(-o / 2f, -o / 2f),
                            size = Size(size.width + o, size.height + o),
                            cornerRadius = CornerRadius((size.height + o) / 2f),
                            style = Stroke(width = o),
                        )
                    }
                } else Modifier,
            )
            .background(PillFill, PillShape)
            .border(ow, outline, PillShape)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = textColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 9.sp,
            maxLines = 1,
        )
    }
}

/** Row of quality badges. Label-only FaintBadge when unfocused; focused = tiered LED glow.
 *  Renders nothing when no label is non-blank. */
@Composable
fun LocalPosterBadges(
    labels: List<String>,
    modifier: Modifier = Modifier,
    focused: Boolean = true,
) {
    // For example, ["2160p", "UHD", ""] maps to ["4K ULTRA HD", "4K ULTRA HD", ""], and after
    // dropping blanks and duplicates one badge is left.
    val shown = labels.map(::displayQualityBadge).filter { it.isNotBlank() }.distinct()
    if (shown.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The already-normalised list is passed so faintTier can look up an HDR label's partner
        // resolution among the labels actually shown.
        for (label in shown) LocalPosterBadge(label, badgeTier(label, shown), focused, faintTier(label, shown))
    }
}
