package com.quaberio.app.ui.settings;

import androidx.compose.ui.unit.Dp;

import kotlin.ranges.RangesKt___RangesKt;

/**
 * Scroll delta that brings a tile (plus the inset, when both fit) fully into
 * view; 0 when it is already visible or overflows both edges.
 */
public final class SettingsTileFocusKt {

    public static final float SETTINGS_TILE_SCALE = 1.10f;

    private static final float SettingsTileInset;

    public static final float getSettingsTileInset() { return SettingsTileInset; }

    public static final float settingsTileScrollDelta(float itemTopPx, float itemHeightPx, float containerHeightPx, float insetPx) {
        // A zero or negative item or container size never scrolls.
        if (itemHeightPx <= 0.0f || containerHeightPx <= 0.0f) {
            return 0.0f;
        }
        // The inset applies only when the tile and both insets fit; a negative inset counts as 0.
        float inset = itemHeightPx + (insetPx * 2.0f) <= containerHeightPx
                ? RangesKt___RangesKt.coerceAtLeast(insetPx, 0.0f) : 0.0f;
        float topEdge = itemTopPx - inset;
        float bottomEdge = (itemTopPx + itemHeightPx) + inset;
        // No scroll when the tile is already inside, or when it overflows both edges.
        if ((topEdge >= 0.0f && bottomEdge <= containerHeightPx)
                || (topEdge < 0.0f && bottomEdge > containerHeightPx)) {
            return 0.0f;
        }
        // Example: container 500, tile top 450, height 100, inset 18 gives bottom 568 and a delta
        // of 68.
        return topEdge >= 0.0f ? bottomEdge - containerHeightPx : topEdge;
    }

    static {
        SettingsTileInset = Dp.constructor_impl(18);
    }
}
