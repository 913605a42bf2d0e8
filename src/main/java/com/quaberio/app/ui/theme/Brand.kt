/*
 * Composables that draw the app's brand images at a caller-given height, cropped to a rounded
 * shape with a rim. The theme icon's drawable comes from the LocalMinimal and LocalSquad
 * composition locals, so it follows the active theme.
 */
package com.quaberio.app.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.quaberio.app.R

/** Squad badge image with a rounded border. */
@Composable
fun SquadBadge(height: Dp, modifier: Modifier = Modifier) {
    // Corner radius is one fifth of the height, so a 40.dp badge gets 8.dp corners and, at aspect
    // ratio 2, is 80.dp wide.
    val shape = RoundedCornerShape(height / 5)
    // Clip and border use the same shape, so the red outline follows the cropped rounded corners.
    Image(
        painterResource(R.drawable.brand_squad), null,
        modifier.height(height).aspectRatio(2f).clip(shape).border(1.dp, Color(0xFFE0313A), shape),
        contentScale = ContentScale.Crop
    )
}

/** Square header logo with a rounded rim. */
@Composable
fun HelmetLogo(
    size: Dp,
    modifier: Modifier = Modifier,
    rim: Color = Color(0xFFE0313A),
    rimWidth: Dp = 1.5.dp
) {
    // The same one-fifth rule applies here: a 30.dp logo gets 6.dp corners.
    val shape = RoundedCornerShape(size / 5)
    Image(painterResource(R.drawable.header_logo), "Clones",
        modifier.height(size).aspectRatio(1f).clip(shape).border(rimWidth, rim, shape),
        contentScale = ContentScale.Crop)
}

/** Theme icon drawable for the active theme: minimal, squad or dark. */
@Composable
fun themeIconRes(): Int {
    // Minimal is checked first, so it wins even when LocalSquad is also true; dark is used when
    // neither is set.
    val minimal = LocalMinimal.current
    return if (minimal) R.drawable.theme_icon_minimal
        else if (LocalSquad.current) R.drawable.theme_icon_squad
        else R.drawable.theme_icon_dark
}

/** [themeIconRes] rendered as an image. */
@Composable
fun ThemeIcon(size: Dp, modifier: Modifier = Modifier) {
    // Fit rather than Crop keeps the whole icon visible inside the square.
    Image(painterResource(themeIconRes()), "Clones",
        modifier.height(size).aspectRatio(1f),
        contentScale = ContentScale.Fit)
}
