package com.quaberio.app.ui.theme

import androidx.compose.ui.graphics.Color

// Clearcut design tokens.
data class IptvColors(
    val bg: Color,
    val bgElevated: Color,
    val bgPanel: Color,
    val bgHover: Color,
    val border: Color,
    val text: Color,
    val textMuted: Color,
    val accent: Color,
    val accent2: Color,
    val accentContrast: Color,
    val danger: Color,
    val success: Color,
    val rail: Color,
    // Ink for positive accents (e.g. a success line): the dark palettes use the success green.
    val accentInk: Color = Color(0xFF3DDC97),
)
