package com.quaberio.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.quaberio.app.util.LocalPerfMode

// Clearcut palette: warm near-black surfaces with a red accent.
val ClearcutColors = IptvColors(
    bg = Color(0xFF0A0909),
    bgElevated = Color(0xFF141213),
    bgPanel = Color(0xFF1A1718),
    bgHover = Color(0xFF2A2022),
    border = Color(0xFF3A3133),
    text = Color(0xFFEDE6DA),
    textMuted = Color(0xFFA89F96),
    accent = Color(0xFFE0313A),
    accent2 = Color(0xFFE9D8C4),
    accentContrast = Color(0xFFFFFFFF),
    danger = Color(0xFFFF5C7A),
    success = Color(0xFF3DDC97),
    rail = Color(0xFF0C0B0B)
)

// Per-channel tile fills for logo placeholders.
val CHANNEL_TILE_COLORS: List<Color> = listOf(
    Color(0xFF1B5E20), Color(0xFFE65100), Color(0xFF0D47A1), Color(0xFF4A148C),
    Color(0xFF006064), Color(0xFF880E4F), Color(0xFF33691E), Color(0xFFBF360C)
)

// Focus underglow red.
val FocusGlowRed: Color = Color(0xFFE0313A)

/**
 * Focus underglow — a coloured shadow around a focused card that follows its shape.
 * Skipped entirely when perf mode is on.
 */
fun Modifier.focusGlow(on: Boolean, shape: Shape): Modifier {
    // When off, the chain is returned unchanged, so no composed wrapper is added at all.
    if (!on) return this
    // composed is needed because the CompositionLocals read below are only available during
    // composition.
    return this.composed {
        // In minimal mode the glow becomes orange instead of red.
        val c = focusGlowColor
        if (LocalPerfMode.current) return@composed this  // perf: no heavy blur overdraw
        // clip = false leaves the card's content uncut by the shape; ambient and spot shadows
        // share one tint.
        this.shadow(elevation = 18.dp, shape = shape, clip = false, ambientColor = c, spotColor = c)
    }
}

/**
 * The getter is composable, so this colour can only be read inside composition.
 */
val focusGlowColor: Color
    @Composable get() = if (LocalMinimal.current) MinimalOrange else FocusGlowRed
