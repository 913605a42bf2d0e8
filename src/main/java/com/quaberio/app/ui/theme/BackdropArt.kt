package com.quaberio.app.ui.theme

import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment

import com.quaberio.app.R

/**
 * Backdrop images with their alignment. scrim / vignette / lightWash /
 * lightVignette tune backdrop legibility per image.
 */
enum class BackdropArt(
    val res: Int,
    val alignment: Alignment,
    val scrim: Float = 0.5f,
    val vignette: Float = 0.75f,
    val lightWash: Float = 0.12f,
    val lightVignette: Float = 0.3f
) {
    /** The default backdrop. */
    ARMY(R.drawable.app_backdrop, Alignment.Center),

    /** Same image as [ARMY] with a lighter scrim and vignette. */
    ARMY_HOME(R.drawable.app_backdrop, Alignment.Center, scrim = 0.25f, vignette = 0.45f, lightWash = 0.1f, lightVignette = 0.3f),

    /**
     * The positional values match ARMY_HOME. The bias moves the focus slightly left of centre and
     * upward (-1 is the left or top edge).
     */
    MORGUE(R.drawable.settings_bg_morgue, BiasAlignment(-0.07f, -0.3f), 0.25f, 0.45f, 0.1f, 0.3f),

    /** Bottom-aligned, without scrim or vignette. */
    SQUAD(R.drawable.squad_backdrop, Alignment.BottomCenter, scrim = 0.0f, vignette = 0.0f)
}
