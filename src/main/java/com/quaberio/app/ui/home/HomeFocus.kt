package com.quaberio.app.ui.home

import androidx.compose.ui.unit.dp

/** Focus scale factors and shadow elevations for home tiles and pills. */
object HomeFocus {
    /**
     * A focused tile grows by 7% and a focused pill by 8%.
     */
    const val TILE_SCALE = 1.07f
    const val PILL_SCALE = 1.08f

    /**
     * 18 dp for tiles, 12 dp for pills.
     */
    val TILE_SHADOW = 18.dp
    val PILL_SHADOW = 12.dp
}
