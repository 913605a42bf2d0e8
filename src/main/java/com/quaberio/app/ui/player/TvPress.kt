package com.quaberio.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Clickable, D-pad focusable box for the player dialogs and bars: grows by [pressScale] while
 * focused or pressed, fills with [bg] and, while focused, lights up with a white tint and a
 * [border]-wide outline (no outline at 0.dp).
 */
@Composable
fun TvPress(
    modifier: Modifier = Modifier,
    shape: Shape,
    pressScale: Float = 1.05f,
    bg: Color = Color.Transparent,
    border: Dp = 0.dp,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val pressed by interaction.collectIsPressedAsState()
    val lit = focused || pressed
    Box(
        modifier
            .scale(if (lit) pressScale else 1f)
            .clip(shape)
            .background(bg, shape)
            .background(if (lit) Color.White.copy(alpha = 0.14f) else Color.Transparent, shape)
            .then(if (focused && border > 0.dp) Modifier.border(border, Color.White, shape) else Modifier)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
    ) {
        content()
    }
}
