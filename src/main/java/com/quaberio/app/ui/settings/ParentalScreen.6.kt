package com.quaberio.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.quaberio.app.ui.theme.LocalLight
import com.quaberio.app.ui.theme.cardSubInk
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.surf

/**
 * Each entry pairs a category key with its PIN key and icon. parentalLock needs every entry here
 * protected, so adding an entry tightens that check.
 */
private val ParentalLocks = listOf(
    Triple(ParentalSettings.CAT_MOVIES, ParentalSettings.PIN_MOVIES, Icons.Outlined.Movie),
    Triple(ParentalSettings.CAT_LIVE, ParentalSettings.PIN_LIVE, Icons.Outlined.Tv),
    Triple(ParentalSettings.CAT_SERIES, ParentalSettings.PIN_SERIES, Icons.Outlined.Style),
    Triple(ParentalSettings.CAT_ADULT, ParentalSettings.PIN_ADULT, Icons.Outlined.ThumbUp),
)

private val ParentalCategories = listOf(
    ParentalSettings.CATEGORY_ACTION,
    ParentalSettings.CATEGORY_COMEDY,
    ParentalSettings.CATEGORY_DRAMA,
    ParentalSettings.CATEGORY_FAMILY,
    ParentalSettings.CATEGORY_DOCUMENTARY,
    ParentalSettings.CATEGORY_HORROR,
    ParentalSettings.CATEGORY_NEWS,
    ParentalSettings.CATEGORY_KIDS,
    ParentalSettings.CATEGORY_THRILLER,
    ParentalSettings.CATEGORY_ROMANCE,
    ParentalSettings.CATEGORY_SPORTS,
    ParentalSettings.CATEGORY_ANIME,
    ParentalSettings.CATEGORY_MUSIC,
    ParentalSettings.CATEGORY_REALITY_TV,
)

/** True when every lockable category is protected (PIN enabled or content
 *  hidden) and has a non-blank PIN set. */
fun parentalLock(s: ParentalSettings) = ParentalLocks.all { (cat, pin, _) ->
    (s.isPinEnabled(cat) || s.isContentHidden(cat)) && s.getCategoryPin(pin).isNotBlank()
}

/** Visor glyph: an open slit when [shown], a thin closed edge otherwise. */
@Composable
fun VisorGlyph(shown: Boolean, size: Dp, modifier: Modifier = Modifier) {
    // Colours follow the live light/dark theme.
    val light = LocalLight.current
    val shell = when {
        shown && light -> Color(0xFF1F1B1A)
        shown          -> Color(0xFFEDE6DA)
        light          -> Color(0xFF514A44)
        else           -> Color(0xFF857C7A)
    }
    // The alpha bytes give about 6%, 10%, 12% and 30% opacity, so the hidden visor gets a heavier
    // fill than the shown one.
    val shellFill = when {
        shown && light -> Color(0x0F1F1B1A)
        shown          -> Color(0x1AEDE6DA)
        light          -> Color(0x1F1F1B1A)
        else           -> Color(0x4D000000)
    }
    val slit = when {
        shown && light -> Color(0xFFE0222C)
        shown          -> Color(0xFFFF3B45)
        light          -> Color(0xFF3A3430)
        else           -> Color(0xFF262223)
    }
    val slitEdge = if (light) Color(0xFF514A44) else Color(0xFF4A4243)
    Canvas(
        modifier
            .size(size)
            // A11y: shown/hidden state for TalkBack.
            .semantics { contentDescription = if (shown) "Locked" else "Hidden" },
    ) {
        val w = this.size.width
        val h = this.size.height
        // The shell spans 0.92 of the height, centred. For h = 36 this gives r = 16.56, a shell
        // 33.12 tall and a top edge at 1.44, which leaves room for the stroke drawn on that edge.
        val r = h * 0.46f
        val slitH = h * 0.224f
        val corner = CornerRadius(h * 0.21f)
        drawRoundRect(
            color = shellFill,
            topLeft = Offset(0f, h / 2f - r),
            size = Size(w, 2f * r),
            cornerRadius = corner,
        )
        // This is drawn after the fill so the outline sits on top of it.
        drawRoundRect(
            color = shell,
            topLeft = Offset(0f, h / 2f - r),
            size = Size(w, 2f * r),
            cornerRadius = corner,
            style = Stroke(w * 0.035f),
        )
        if (shown) {
            // The slit runs from 0.085w to 0.915w, equal side margins, with a height of 0.224h
            // centred on the midline.
            drawRoundRect(
                color = slit,
                topLeft = Offset(w * 0.085f, h / 2f - slitH / 2f),
                size = Size(w * 0.83f, slitH),
                cornerRadius = CornerRadius(h * 0.14f),
            )
        } else {
            // The closed edge starts at the midline and hangs 0.03h below it. A corner radius of h
            // is far larger than the bar, so its ends are fully rounded.
            drawRoundRect(
                color = slitEdge,
                topLeft = Offset(w * 0.095f, h / 2f),
                size = Size(w * 0.81f, h * 0.03f),
                cornerRadius = CornerRadius(h),
            )
        }
    }
}

@Composable
private fun CategoryRow(name: String, shown: Boolean, isTv: Boolean, onToggle: () -> Unit) {
    // D-pad focus shows as a glassy row background plus a 2dp Crimson outline.
    var isFocused by remember { mutableStateOf(false) }
    // The background and the border share one shape so the focus outline follows the same corners.
    val shape = RoundedCornerShape(6.dp)
    // Padding comes after clickable and heightIn, so the padded area and the 56/52dp minimum
    // height are all part of the tap and focus target.
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("parentalRow:$name")
            // A11y: one announcement per row, carrying the shown/hidden state.
            .semantics(mergeDescendants = true) {
                stateDescription = if (shown) "Shown" else "Hidden"
            }
            .onFocusChanged { isFocused = it.isFocused }
            .background(
                if (isFocused) glassy(rowFocusBg, 0.82f) else glassy(surf(Color(0xFF171415))),
                shape,
            )
            .border(
                if (isFocused) 2.dp else 0.dp,
                if (isFocused) Crimson else Color.Transparent,
                shape,
            )
            .clickable(onClick = onToggle)
            .heightIn(min = if (isTv) 56.dp else 52.dp)
            .padding(
                start = if (isTv) 22.dp else 14.dp,
                end = if (isTv) 16.dp else 10.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weight takes all spare width, which pins the label and the glyph to the end. The
        // one-line ellipsis stops long names from pushing them off the row.
        Text(
            text = name.uppercase(),
            modifier = Modifier
                .weight(1f)
                .alpha(if (shown) 1f else 0.5f),
            color = Ink,
            fontSize = if (isTv) 17.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The 0.5 alpha matches the name text, so a hidden row dims as a whole.
        Text(
            text = if (shown) "SHOWN" else "HIDDEN",
            modifier = Modifier
                .alpha(if (shown) 1f else 0.5f)
                .padding(end = 10.dp),
            color = cardSubInk(0.75f),
            fontSize = if (isTv) 11.sp else 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
        )
        VisorGlyph(shown = shown, size = if (isTv) 36.dp else 32.dp)
    }
}

@Preview
@Composable private fun ParentalScreenPreview() = PreviewFrame { ParentalScreen() }
