// Stand-in for androidx.tv:tv-material, written for this project (it is not the library, which no
// registry here serves). It holds only what the app calls: a clickable, focusable Surface whose
// shape, colours, scale, border and glow follow its focused/pressed state, and the Border and Glow
// values it draws. Built on Compose foundation and material3.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** An outline drawn around a surface; [shape] null means the surface's own shape. */
class Border(val border: BorderStroke, val shape: Shape? = null) {
    companion object {
        /** No outline. */
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

/** A coloured shadow around a surface; an [elevation] of 0 draws nothing. */
class Glow(val elevationColor: Color, val elevation: Dp) {
    companion object {
        /** No glow. */
        val None = Glow(Color.Transparent, 0.dp)
    }
}

class ClickableSurfaceShape internal constructor(internal val shape: Shape)

class ClickableSurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
    internal val pressedContainerColor: Color,
    internal val pressedContentColor: Color,
)

class ClickableSurfaceScale internal constructor(
    internal val scale: Float,
    internal val focusedScale: Float,
    internal val pressedScale: Float,
)

class ClickableSurfaceBorder internal constructor(
    internal val border: Border,
    internal val focusedBorder: Border,
    internal val pressedBorder: Border,
)

class ClickableSurfaceGlow internal constructor(
    internal val glow: Glow,
    internal val focusedGlow: Glow,
    internal val pressedGlow: Glow,
)

/** Builders for the per-state values that [Surface] takes. Pressed values default to the focused ones. */
object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.inverseSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.inverseOnSurface,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = ClickableSurfaceColors(
        containerColor, contentColor,
        focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor,
    )

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = focusedScale) =
        ClickableSurfaceScale(scale, focusedScale, pressedScale)

    fun border(border: Border = Border.None, focusedBorder: Border = border, pressedBorder: Border = focusedBorder) =
        ClickableSurfaceBorder(border, focusedBorder, pressedBorder)

    fun glow(glow: Glow = Glow.None, focusedGlow: Glow = glow, pressedGlow: Glow = focusedGlow) =
        ClickableSurfaceGlow(glow, focusedGlow, pressedGlow)
}

/**
 * A surface that takes focus (always, as on a TV with no touch mode) and runs [onClick] on a tap,
 * on D-pad centre or Enter, or through its semantics. Pressed wins over focused when it picks
 * colours, scale, border and glow. A disabled surface still takes focus but does not click.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    glow: ClickableSurfaceGlow = ClickableSurfaceDefaults.glow(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    val click by rememberUpdatedState(onClick)

    // Pressed wins over focused, and focused over resting.
    fun <T> pick(resting: T, focusedValue: T, pressedValue: T): T = when {
        pressed -> pressedValue
        focused -> focusedValue
        else -> resting
    }
    // Disabled surfaces fall back on their resting, focused or pressed values here, because this
    // stub's colours, scale and border carry no disabled variants, unlike tv-material, whose
    // ClickableSurfaceColors, ClickableSurfaceScale and ClickableSurfaceBorder hold separate
    // disabled values.
    val container = pick(colors.containerColor, colors.focusedContainerColor, colors.pressedContainerColor)
    val contentColor = pick(colors.contentColor, colors.focusedContentColor, colors.pressedContentColor)
    val factor = pick(scale.scale, scale.focusedScale, scale.pressedScale)
    val outline = pick(border.border, border.focusedBorder, border.pressedBorder)
    val halo = pick(glow.glow, glow.focusedGlow, glow.pressedGlow)
    val surfaceShape = shape.shape

    // The press started by D-pad centre / Enter, released when the key comes up.
    val keyPress = remember { arrayOfNulls<PressInteraction.Press>(1) }

    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = factor
                scaleY = factor
            }
            .then(
                if (halo.elevation > 0.dp) {
                    Modifier.shadow(
                        elevation = halo.elevation,
                        shape = surfaceShape,
                        clip = false,
                        ambientColor = halo.elevationColor,
                        spotColor = halo.elevationColor,
                    )
                } else {
                    Modifier
                }
            )
            .background(container, surfaceShape)
            .then(
                if (outline.border.width > 0.dp) {
                    // The outline is drawn flush with the surface, because this stub's Border has
                    // no inset, unlike tv-material's Border, which takes one.
                    Modifier.border(outline.border, outline.shape ?: surfaceShape)
                } else {
                    Modifier
                }
            )
            .clip(surfaceShape)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick {
                    if (enabled) click()
                    enabled
                }
                if (!enabled) disabled()
            }
            .onKeyEvent { event ->
                val select = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
                if (!enabled || !select) return@onKeyEvent false
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        if (keyPress[0] == null) {
                            val press = PressInteraction.Press(Offset.Zero)
                            keyPress[0] = press
                            source.tryEmit(press)
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        keyPress[0]?.let { source.tryEmit(PressInteraction.Release(it)) }
                        keyPress[0] = null
                        click()
                        true
                    }
                    else -> false
                }
            }
            .focusable(interactionSource = source)
            .pointerInput(enabled, source) {
                if (!enabled) return@pointerInput
                detectTapGestures(
                    onPress = { offset ->
                        val press = PressInteraction.Press(offset)
                        source.emit(press)
                        val released = tryAwaitRelease()
                        source.emit(if (released) PressInteraction.Release(press) else PressInteraction.Cancel(press))
                    },
                    onTap = { click() },
                )
            },
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            content()
        }
    }
}
