package com.quaberio.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// The active palette of the current style.
val LocalIptvColors = staticCompositionLocalOf { ClearcutColors }

// Whether the app is currently in the light style.
// Queried by components to swap a few opacity layers (see glassy/cardSubInk).
// DarkSurface sets it back to false inside its subtree.
val LocalLight = staticCompositionLocalOf { false }

// Whether the Squad style is active.
val LocalSquad = staticCompositionLocalOf { false }

// Whether the Minimal style is active.
val LocalMinimal = staticCompositionLocalOf { false }

// Squad: Clearcut with near-black neutral surfaces and gray tones.
val SquadColors = ClearcutColors.copy(
    bg = Color(0xFF000000),              // base black
    bgElevated = Color(0xFF121212).copy(alpha = 0.74f),
    bgPanel = Color(0xFF161616).copy(alpha = 0.76f),
    bgHover = Color(0xFF2E2E2E).copy(alpha = 0.84f),
    border = Color(0xFF3C3C3C),
    textMuted = Color(0xFFB4ADA4),
    rail = Color(0xFF0B0B0B).copy(alpha = 0.7f),
)

// Minimal preset: keeps the layout of Clearcut but uses dark slate tones
// with an orange accent.
val MinimalColors = ClearcutColors.copy(
    bg = Color(0xFF0B0D12),
    bgElevated = Color(0xFF12161F),
    bgPanel = Color(0xFF161B27),
    bgHover = Color(0xFF1E2636),
    border = Color(0xFF2A3348),
    text = Color(0xFFE8EDF7),
    textMuted = Color(0xFF8B97B0),
    accent = Color(0xFFFF7A18),          // same as MinimalOrange
    accent2 = Color(0xFFE8A84A),
    accentContrast = Color(0xFF1A0A00),  // dark text on the accent
    rail = Color(0xFF0E121A),
)

// Minimal accent colors.
val MinimalOrange = Color(0xFFFF7A18)
val MinimalBlue = Color(0xFF64B5F6)
val MinimalNavyTop = Color(0xFF1A2D6B)
val MinimalNavyBottom = Color(0xFF0B1638)

// Light variant of the Clearcut palette.
val ClearcutLightColors = ClearcutColors.copy(
    bg = Color(0xFFAEA699),
    bgElevated = Color(0xFFBEB6AA).copy(alpha = 0.6f),
    bgPanel = Color(0xFFBEB6AA).copy(alpha = 0.6f),
    bgHover = Color(0xFFBFA198).copy(alpha = 0.6f),
    border = Color(0xFF8F867B),
    text = Color(0xFF1F1B1A),
    textMuted = Color(0xFF3A3331),
    accent = Color(0xFFC81E28),
    accent2 = Color(0xFF7A5A3C),
    danger = Color(0xFFB3161F),
    accentInk = Color(0xFF1E7A4F),
    rail = Color(0xFFB8B0A4).copy(alpha = 0.6f),
)

val LocalGlass = staticCompositionLocalOf { false }

// Clearcut + Glass: the background is transparent and the surfaces use lower
// opacity, so the wallpaper can be made out behind the UI panels.
val ClearcutGlassColors = ClearcutColors.copy(
    bg = Color.Transparent,
    bgElevated = ClearcutColors.bgElevated.copy(alpha = 0.60f),
    bgPanel = ClearcutColors.bgPanel.copy(alpha = 0.60f),
    bgHover = ClearcutColors.bgHover.copy(alpha = 0.78f),
    rail = ClearcutColors.rail.copy(alpha = 0.55f),
)

// Maps dark colors onto a neutral gray scale; bright and reddish colors are kept.
fun squadOf(c: Color): Color {
    // Rec. 709 luminance weights, applied directly to the stored components. Pure red (1, 0, 0)
    // gives 0.2126, so it passes only through the red test below.
    val lum = 0.2126f * c.red + 0.7152f * c.green + 0.0722f * c.blue
    // Keep the bright and reddish accents: muting them flattens the lists to
    // gray and breaks color cues.
    if (lum > 0.30f || c.red > 0.55f) return c
    // Since lum is at most 0.30 here, g stays at or below 0.33. For example, lum 0.2 becomes gray
    // 0.22 with the original alpha.
    val g = (lum * 1.1f).coerceIn(0f, 1f)   // very desaturated gray scale
    return Color(g, g, g, c.alpha)
}

/**
 * The red test runs before the brightness test, so even bright reds turn orange. For example, (1,
 * 0.3, 0.3) has lum about 0.45 but still matches the red test.
 */
fun minimalOf(c: Color): Color {
    val lum = 0.2126f * c.red + 0.7152f * c.green + 0.0722f * c.blue

    // Reddish colors become the Minimal orange.
    if (c.red > 0.55f && c.green < 0.35f && c.blue < 0.40f) {
        // The caller's alpha is kept, so translucent reds stay translucent.
        return MinimalOrange.copy(alpha = c.alpha)
    }

    // Do not flatten bright text/accents.
    if (lum > 0.30f) return c

    // Dark neutrals are tinted into the Minimal blue family, slightly brighter.
    val g = lum * 1.05f
        // Blue is weighted most to tint toward navy. For example, lum 0.1 gives g 0.105 and about
        // (0.086, 0.100, 0.139).
        return Color(
            (g * 0.82f).coerceIn(0f, 1f),
            (g * 0.95f).coerceIn(0f, 1f),
            (g * 1.32f).coerceIn(0f, 1f),
            c.alpha,
        )
}

// Force the DARK palette inside subtrees (the player, mini-player, the multiview -
// the video does not follow the light theme), regardless of the active ones.
@Composable
fun DarkSurface(content: @Composable () -> Unit) {
    // Only the palette and LocalLight are overridden. Squad and glass flags come from the parent,
    // so glassy and surf inside still apply them.
    CompositionLocalProvider(
        LocalIptvColors provides (if (LocalMinimal.current) MinimalColors else ClearcutColors),
        LocalLight provides false, // the player / multiview is always DARK
        content = content,
    )
}

// Color of a secondary line on a card: dark ink in light mode, otherwise
// `Ink` with `darkAlpha` (which only applies in dark mode).
@Composable
fun cardSubInk(darkAlpha: Float): Color =
    if (LocalLight.current) Color(0xFF1F1B1A) else Ink.copy(alpha = darkAlpha)

// Light mode: a soft light halo (blurred shadow without offset) behind the
// secondary text line. In dark mode the base text style is returned unchanged.
val CardSubHalo: TextStyle
    @Composable get() {
        val base = androidx.compose.material3.LocalTextStyle.current
        if (!LocalLight.current) return base
        // Shadow sizes are in pixels, so dp-like values are scaled by density. At density 2, the 4
        // blur becomes 8 px.
        val d = androidx.compose.ui.platform.LocalDensity.current.density
        return base.merge(TextStyle(shadow =
            androidx.compose.ui.graphics.Shadow(
                color = Color(0xFFF1ECE3),
                offset = androidx.compose.ui.geometry.Offset.Zero,
                blurRadius = 4f * d,
            )
        ))
    }

// Accent red: the Minimal orange in Minimal, otherwise a light or dark mode red.
val Crimson: Color
    @Composable get() = if (LocalMinimal.current) MinimalOrange else Color(if (LocalLight.current) 0xFFC81E28 else 0xFFE0313A)

// Red for error / warning texts, depending on light or dark mode.
val DangerInk: Color
    @Composable get() = Color(if (LocalLight.current) 0xFFB3261E else 0xFFFF5C7A)

// The highest-contrast text color: white in dark mode, dark ink in light mode.
val Ink: Color
    @Composable get() = if (LocalLight.current) Color(0xFF1F1B1A) else Color.White

// Text color on wallpaper art: a light tone when light mode and glass are both
// on, otherwise `Ink`.
val OnArtInk: Color
    @Composable get() {
        // Both flags are required; light without glass keeps Ink.
        val on = LocalLight.current && LocalGlass.current
        return if (on) Color(0xFFD9D1C5) else Ink
    }

// Text style on wallpaper art: with light mode and glass both on, a dark drop
// shadow separates the text from the art. Otherwise the base text style.
val OnArtTextStyle: TextStyle
    @Composable get() {
        val base = androidx.compose.material3.LocalTextStyle.current
        val on = LocalLight.current && LocalGlass.current
        if (!on) return base
        // The offset is 1 dp down and the blur is 6 dp. At density 3, that gives 3 px and 18 px.
        val d = androidx.compose.ui.platform.LocalDensity.current.density
        return base.merge(TextStyle(shadow =
            androidx.compose.ui.graphics.Shadow(
                color = Color.Black.copy(alpha = 0.9f),
                offset = androidx.compose.ui.geometry.Offset(0f, 1f * d),
                blurRadius = 6f * d,
            )
        ))
    }

// Surface color for the active style. Minimal and Squad remap the color, light
// mode maps it onto the light palette. With glass on the alpha is capped:
// `alpha` in dark mode, 0.6 in light mode, at least 0.74 in Squad.
@Composable
fun glassy(c: Color, alpha: Float = 0.6f): Color {
    // Minimal wins over every other flag and ignores glass and `alpha` entirely.
    if (LocalMinimal.current) return minimalOf(c)
    // Squad: neutral gray, slightly translucent with glass on.
    if (LocalSquad.current) {
        val sq = squadOf(c)
        // The cap is never below 0.74 and never raises the color's own alpha. With the default 0.6
        // an opaque color gets 0.74; with 0.9 it gets 0.9.
        return if (LocalGlass.current) sq.copy(alpha = minOf(sq.alpha, kotlin.math.max(alpha, 0.74f))) else sq
    }
    if (!LocalLight.current) {
        if (!LocalGlass.current) return c
        // Dark glass caps at `alpha`. With the default, an opaque color gets 0.6.
        return c.copy(alpha = minOf(c.alpha, alpha))
    }
    // In light mode `alpha` is ignored. The cap is a fixed 0.60 with glass; otherwise the original
    // alpha is kept.
    val m = if (LocalGlass.current) 0.60f else 1f
    return lightOf(c).copy(alpha = minOf(c.alpha, m))
}

// Maps the color onto the Minimal palette while Minimal is active; otherwise unchanged.
@Composable
fun minRed(c: Color): Color = if (LocalMinimal.current) minimalOf(c) else c

// The screen background: transparent with glass on, so the wallpaper shows
// through; otherwise `c`.
@Composable
fun screenBg(c: Color): Color =
    if (LocalGlass.current /* dark and light Glass */) Color.Transparent else c

// Surface fill remapped onto the active palette (Minimal, light or Squad);
// unchanged in dark Clearcut.
@Composable
fun surf(c: Color): Color {
    // The order matters: Minimal beats light, and light beats Squad.
    if (LocalMinimal.current) return minimalOf(c)
    if (LocalLight.current) return lightOf(c)
    if (LocalSquad.current) return squadOf(c)
    return c
}

/**
 * Branches are tried in order. For example, (0.4, 0.2, 0.2) has lum about 0.24, fails the red test
 * and becomes the warm tone. A dark gray near 0.1 becomes the light surface.
 */
fun lightOf(c: Color): Color {
    val lum = 0.2126f * c.red + 0.7152f * c.green + 0.0722f * c.blue
    return when {
        lum > 0.45f -> c                                              // bright text stays
        c.red > 0.6f && c.green < 0.35f -> Color(0xFFC81E28).copy(alpha = c.alpha) // red stays red
        c.red > c.green * 1.4f && c.red > 0.12f -> Color(0xFFBFA198).copy(alpha = c.alpha) // reddish tones -> warm light tone
        lum > 0.15f -> Color(0xFFB0A89C).copy(alpha = c.alpha)         // lift mid-gray surfaces
        else -> Color(0xFFBEB6AA).copy(alpha = c.alpha)       // dark surfaces -> light surface
    }
}

@Composable
fun IptvTheme(
    glass: Boolean = false, // Translucent glass setting (false = opaque)
    light: Boolean = false, // light palette
    squad: Boolean = false, // "Squad" style
    minimal: Boolean = false, // "Minimal" style
    content: @Composable () -> Unit,
) {
    // With glass on, the palette background is transparent so the wallpaper shows through.
    val colors = when {
        // Minimal beats Squad, and both beat light for the palette. The light flag still picks the
        // Material scheme and is still provided as LocalLight.
        minimal -> if (glass) MinimalColors.copy(bg = Color.Transparent) else MinimalColors
        squad -> if (glass) SquadColors.copy(bg = Color.Transparent) else SquadColors
        !light -> if (glass) ClearcutGlassColors else ClearcutColors
        // Light glass clears only the background; its surfaces already carry 0.6 alpha.
        glass -> ClearcutLightColors.copy(bg = Color.Transparent)
        else -> ClearcutLightColors
    }
    // The scheme depends on `light` alone. Its background comes from the light palette, so it
    // stays opaque even with glass.
    val scheme = if (light) {
        lightColorScheme(
            primary = colors.accent,
            onPrimary = Color.White,
            secondary = colors.accent2,
            background = ClearcutLightColors.bg,
            onBackground = colors.text,
            surface = Color(0xFFC4BCB0),
            onSurface = colors.text,
            surfaceVariant = Color(0xFFB8B0A4),
            onSurfaceVariant = colors.textMuted,
            error = Color(0xFFB3261E),
            outline = colors.border,
            // Distinct surface containers instead of one color everywhere.
            surfaceContainer = Color(0xFFC0B8AC),
            surfaceContainerHigh = Color(0xFFBCB4A8),
            surfaceContainerHighest = Color(0xFFB8B0A4),
            surfaceContainerLow = Color(0xFFC4BCB0),
        )
    } else {
        // Opaque scheme backgrounds, taken from the non-glass palettes.
        val bgRoot = when { minimal -> MinimalColors.bg; squad -> Color(0xFF000000); else -> ClearcutColors.bg }
        // Squad uses an opaque gray here instead of its translucent bgPanel, keeping the scheme
        // surfaces opaque.
        val bgCard = when { minimal -> MinimalColors.bgPanel; squad -> Color(0xFF141414); else -> ClearcutColors.bgPanel }
        // Squad has no branch here, so it uses the Clearcut elevated color.
        val bgDrawer = if (minimal) MinimalColors.bgElevated else ClearcutColors.bgElevated
        darkColorScheme(
            primary = colors.accent,
            onPrimary = colors.accentContrast,
            secondary = colors.accent2,
            background = bgRoot,
            onBackground = colors.text,
            surface = bgCard,
            onSurface = colors.text,
            surfaceVariant = bgDrawer,
            onSurfaceVariant = colors.textMuted,
            error = colors.danger,
            outline = colors.border,
        )
    }
    // The locals are provided outside MaterialTheme, so content sees both the palette flags and
    // the scheme.
    CompositionLocalProvider(
        LocalIptvColors provides colors,
        LocalGlass provides glass,
        LocalLight provides light,
        LocalSquad provides squad,
        LocalMinimal provides minimal,
    ) {
        // Only four text styles are replaced; the rest come from the enclosing typography. Text
        // colors are fixed per palette when the theme is built.
        MaterialTheme(
            colorScheme = scheme,
            typography = MaterialTheme.typography.copy(
                titleLarge = TextStyle(color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif),
                titleMedium = TextStyle(color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
                bodyMedium = TextStyle(color = colors.text, fontSize = 14.sp, fontFamily = FontFamily.SansSerif),
                labelSmall = TextStyle(color = colors.textMuted, fontSize = 11.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 1.sp),
            ),
            content = content,
        )
    }
}

// Readability scrim for the screen header sitting on the wallpaper art: a
// vertical black-to-transparent gradient, applied only when `enabled`.
fun Modifier.onArtHeaderScrim(enabled: Boolean): Modifier {
    // When disabled, the receiver is returned unchanged and nothing extra is drawn.
    if (!enabled) return this
    // The stops are evenly spaced over the element's height: 0.5 at the top, 0.3 at the middle and
    // clear at the bottom.
    val stops = listOf(Color.Black.copy(alpha = 0.50f), Color.Black.copy(alpha = 0.30f), Color.Transparent)
    return this.background(
        androidx.compose.ui.graphics.Brush.verticalGradient(stops)
    )
}
