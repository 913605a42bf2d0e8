package com.quaberio.app.ui.settings

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

const val SETTINGS_TILE_SCALE = 1.10f

/** Margin around the settings tiles: pads the grid and is kept clear when a focused tile scrolls in. */
val SettingsTileInset: Dp = 18.dp

/**
 * Scroll delta that brings a tile (plus the inset, when both fit) fully into
 * view; 0 when it is already visible or overflows both edges.
 */
fun settingsTileScrollDelta(itemTopPx: Float, itemHeightPx: Float, containerHeightPx: Float, insetPx: Float): Float {
    // A zero or negative item or container size never scrolls.
    if (itemHeightPx <= 0f || containerHeightPx <= 0f) {
        return 0f
    }
    // The inset applies only when the tile and both insets fit; a negative inset counts as 0.
    val inset = if (itemHeightPx + insetPx * 2f <= containerHeightPx) insetPx.coerceAtLeast(0f) else 0f
    val topEdge = itemTopPx - inset
    val bottomEdge = itemTopPx + itemHeightPx + inset
    // No scroll when the tile is already inside, or when it overflows both edges.
    if ((topEdge >= 0f && bottomEdge <= containerHeightPx) ||
        (topEdge < 0f && bottomEdge > containerHeightPx)
    ) {
        return 0f
    }
    // Example: container 500, tile top 450, height 100, inset 18 gives bottom 568 and a delta
    // of 68.
    return if (topEdge >= 0f) bottomEdge - containerHeightPx else topEdge
}
