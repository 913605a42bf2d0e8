package com.quaberio.app.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlin.math.max

/**
 * Composition-local flag set by [BackdropHost]. When true, an ancestor already
 * painted the backdrop, so [AppBackdrop] renders its content only (no own
 * backdrop and no background that would cover the ancestor's art).
 */
val LocalRootBackdrop = staticCompositionLocalOf { false }

/**
 * Full-size screen backdrop: a page background (the MinimalColors background in
 * minimal mode, black in squad mode, [fallback] otherwise) with the artwork
 * layers of [BackdropLayers] on top when [enabled] and not minimal.
 *
 * [art] is [BackdropArt.ARMY] by default and is replaced by [BackdropArt.SQUAD]
 * when squad mode is on.
 */
// Light-theme overlay colours: a wash over the artwork and an edge vignette tint.
private val LightWash = Color(0xFFC9C3BA)
private val LightEdge = Color(0xFF1F1B1A)

@Composable
fun AppBackdrop(
    enabled: Boolean,
    modifier: Modifier = Modifier,
    fallback: Color = Color(0xFF0A0909),
    art: BackdropArt = BackdropArt.ARMY,
    content: @Composable BoxScope.() -> Unit,
) {
    // An ancestor BackdropHost already painted the backdrop: render content only.
    val rootPainted = LocalRootBackdrop.current
    // The caller's modifier is still applied, but with no background, so the ancestor's art shows
    // through.
    if (rootPainted) {
        Box(modifier = modifier.fillMaxSize(), content = content)
        return
    }

    val minimal = LocalMinimal.current
    val squad = LocalSquad.current
    // Minimal mode draws no artwork, only the MinimalColors page background.
    val base = if (minimal) {
        // Only ARMY_HOME gets the navy gradient; every other art gets the flat background.
        modifier.fillMaxSize().minimalPageBg(art == BackdropArt.ARMY_HOME)
    } else {
        // Squad pins the page to black; otherwise the fallback colour.
        modifier.fillMaxSize().background(if (squad) Color.Black else fallback)
    }
    Box(modifier = base) {
        // Squad overrides the art argument. Layers come before content() so the content stays on
        // top.
        if (enabled && !minimal) BackdropLayers(if (squad) BackdropArt.SQUAD else art)
        content()
    }
}

/**
 * App-shell host: paints the backdrop once behind all of its content and
 * provides [LocalRootBackdrop] = [enabled], so nested [AppBackdrop]s render
 * their content only.
 *
 * Minimal mode draws only the MinimalColors page background (a navy gradient
 * for [BackdropArt.ARMY_HOME], the flat background otherwise). Squad mode uses
 * a black page and the [BackdropArt.SQUAD] artwork.
 */
@Composable
fun BackdropHost(
    enabled: Boolean,
    art: BackdropArt = BackdropArt.ARMY,
    content: @Composable BoxScope.() -> Unit,
) {
    val minimal = LocalMinimal.current
    val squad = LocalSquad.current
    // In the light theme the standard page background is a light colour
    // instead of the near-black one.
    val light = LocalLight.current
    val root = if (minimal) {
        Modifier.fillMaxSize().minimalPageBg(art == BackdropArt.ARMY_HOME)
    } else {
        // Unlike AppBackdrop, this branch reads the light theme; squad black still takes
        // precedence over it.
        Modifier
            .fillMaxSize()
            .background(
                if (squad) Color.Black else if (light) Color(0xFFAEA699) else Color(0xFF0A0909),
            )
    }
    Box(modifier = root) {
        if (enabled && !minimal) BackdropLayers(if (squad) BackdropArt.SQUAD else art)
        // Provided even when !enabled, so LocalRootBackdrop always mirrors `enabled`.
        CompositionLocalProvider(LocalRootBackdrop provides enabled) { content() }
    }
}

// Artwork stack shared by [AppBackdrop] (single screen) and [BackdropHost]
// (root). The bitmap is decoded through BackdropCache.
@Composable
private fun BackdropLayers(art: BackdropArt = BackdropArt.ARMY) {
    // Fetched once from BackdropCache, re-keyed only if the art changes.
    val ctx = LocalContext.current
    // Keyed on art alone; a new context does not refetch, and only the application context reaches
    // the cache.
    val backdrop = remember(art) { BackdropCache.get(ctx.applicationContext, art) }

    // Receives the already resolved art, so squad mode always takes this branch whatever art the
    // caller passed.
    if (art == BackdropArt.SQUAD) {
        // Squad cut-out: scaled with SquadScale, with no scrim or vignette.
        Image(
            bitmap = backdrop,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = art.alignment,
            contentScale = SquadScale,
        )
    } else {
        // Standard art: cropped to fill, then a scrim and a radial vignette on top.
        Image(
            bitmap = backdrop,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = art.alignment,
            contentScale = ContentScale.Crop,
        )
        // Light theme: a pale wash and edge vignette; dark theme: a near-black
        // scrim and vignette. Remembered per theme and art.
        val lightMode = LocalLight.current
        // Keyed on theme and art only; the lambda reads size and center when it draws, so a resize
        // needs no new lambda.
        val scrim: DrawScope.() -> Unit = remember(lightMode, art) {
            {
                if (lightMode) {
                    drawRect(LightWash.copy(alpha = art.lightWash))
                    // Same geometry as the dark vignette below, with the light edge tint.
                    drawRect(
                        brush = Brush.radialGradient(
                            0f to Color.Transparent,
                            0.55f to Color.Transparent,
                            1f to LightEdge.copy(alpha = art.lightVignette),
                            center = center,
                            radius = max(size.width, size.height) * 0.75f,
                        ),
                    )
                } else {
                    drawRect(Color(0xFF070606).copy(alpha = art.scrim))
                    // Clear out to 55% of the radius, then darkens towards the edge. The radius is
                    // 0.75 of the longer side: on 1920×1080 it is 1440, so the centre is clear to
                    // 792 px and the corners (about 1101 px out, 0.76 of the radius) get only part
                    // of the vignette alpha.
                    drawRect(
                        brush = Brush.radialGradient(
                            0f to Color.Transparent,
                            0.55f to Color.Transparent,
                            1f to Color(0xFF050404).copy(alpha = art.vignette),
                            center = center,
                            radius = max(size.width, size.height) * 0.75f,
                        ),
                    )
                }
            }
        }
        // Emitted after the Image into the caller's Box, so the scrim draws over the artwork but
        // under content(), which the caller adds last.
        Box(modifier = Modifier.fillMaxSize().drawBehind(scrim))
    }
}

// Minimal-mode page background: a vertical navy gradient on Home, the flat
// MinimalColors background on other screens.
fun Modifier.minimalPageBg(home: Boolean): Modifier =
    if (home) {
        // The three colours are spread evenly over the full height of the modified element.
        background(
            brush = Brush.verticalGradient(
                colors = listOf(
                    MinimalNavyTop,
                    Color(0xFF12235A),
                    MinimalNavyBottom,
                ),
            ),
        )
    } else {
        background(MinimalColors.bg)
    }
