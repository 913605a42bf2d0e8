package com.quaberio.app.ui.home;

import androidx.compose.ui.unit.Dp;

/** Focus scale factors and shadow elevations for home tiles and pills. */
public final class HomeFocus {

    public static final int $stable = 0;
    /**
     * A focused tile grows by 7% and a focused pill by 8%.
     */
    public static final float TILE_SCALE = 1.07f;
    public static final float PILL_SCALE = 1.08f;
    public static final HomeFocus INSTANCE = new HomeFocus();

    private HomeFocus() {}

    /**
     * Returns a Dp value as a raw float: 18 dp for tiles, 12 dp for pills.
     */
    public final float getTILE_SHADOW_D9Ej5fM() { return TILE_SHADOW; }

    public final float getPILL_SHADOW_D9Ej5fM() { return PILL_SHADOW; }

    private static final float TILE_SHADOW;
    private static final float PILL_SHADOW;

    static {
        TILE_SHADOW = Dp.constructor_impl(18);
        PILL_SHADOW = Dp.constructor_impl(12);
    }
}
