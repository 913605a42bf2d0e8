package com.quaberio.app.ui.settings;

import androidx.compose.foundation.gestures.BringIntoViewSpec;

/** Scroll spec that keeps a focused settings tile fully visible with a margin. */
public final class SettingsTileBringIntoView implements BringIntoViewSpec {
    /**
     * The margin is in pixels, not dp.
     */
    private final float marginPx;

    @Override
    public float calculateScrollDistance(float offset, float size, float containerSize) {
        // A positive result scrolls forward to reveal the bottom edge; a negative result scrolls
        // back to reveal the top.
        return SettingsTileFocusKt.settingsTileScrollDelta(offset, size, containerSize, this.marginPx);
    }

    public SettingsTileBringIntoView(float marginPx) {
        this.marginPx = marginPx;
    }
}
