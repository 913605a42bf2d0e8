/*
 * Shows a timed, full-screen intro splash and reports when it ends. A clock `t` holds the
 * milliseconds since the first frame, or a fixed `frozenAtMs`. Every animated value is derived
 * from `t` through the pure `ramp` and `easeOut` helpers and read during layout and drawing. The
 * root modifier ends the intro on a tap or a key release, and it requests focus so that key events
 * arrive. Once `t` reaches `INTRO_HOLD_MS`, `onFinished` is called by the clock loop. Over the
 * zoomed backdrop, a scrim, the logo and title lockup, an underline and a skip hint are stacked in
 * Box order.
 */
package com.quaberio.app.ui.intro

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.R
import com.quaberio.app.ui.theme.BackdropCache
import kotlin.math.sin

/** Total intro hold, ms. */
const val INTRO_HOLD_MS = 5000L

/**
 * The title's fade and scale run for this long, from `TITLE_IN_START` to 2300 ms. The underline
 * and the hint start 500 and 600 ms after `TITLE_IN_START`.
 */
private const val TITLE_IN_MS = 1100L
private const val TITLE_IN_START = 1200L

/** Bundled Black Ops One display font used for the intro title. */
val IntroTitleFont = FontFamily(Font(R.font.black_ops_one))

private val Bone = Color(0xFFEDE6DA)
private val Crimson = Color(0xFFE0313A)

/**
 * Gives the linear progress of `t` through the window from `start` to `start + dur`, clamped to
 * 0..1. For example, t=1750, start=1200 and dur=1100 give 0.5, and any `t` before `start` gives 0.
 */
private fun ramp(t: Long, start: Long, dur: Long): Float =
    ((t - start).toFloat() / dur).coerceIn(0f, 1f)

/**
 * Cubic ease-out: the value moves fast at first and settles gently. An input of 0.5 gives 1 -
 * 0.125 = 0.875, and the ends stay at 0 and 1.
 */
private fun easeOut(x: Float): Float = 1f - (1f - x) * (1f - x) * (1f - x)

/**
 * Full-screen intro splash: backdrop image + slow zoom, scrim, CLONES
 * lockup, and a skip hint. Calls [onFinished] after [INTRO_HOLD_MS], or on
 * a tap or key release. While [frozenAtMs] is non-null the timed
 * auto-finish does not run.
 */
@Composable
fun IntroScreen(
    isTv: Boolean,
    onFinished: () -> Unit,
    /** Render at this fixed intro time ms (animations and the timed
     *  auto-finish frozen). */
    frozenAtMs: Long? = null,
) {
    // When `frozenAtMs` is set, `t` is seeded with it and the clock effect is never launched, so
    // the screen shows that instant. `remember` has no key, so only the value present at first
    // composition is used.
    var t by remember { mutableLongStateOf(frozenAtMs ?: 0L) }
    if (frozenAtMs == null) {
        // Drive the intro clock from frame time and finish once the hold is over.
        LaunchedEffect(Unit) {
            // The first frame's time becomes zero, so `t` counts from the moment the effect starts
            // rather than from any absolute time.
            val start = withFrameMillis { it }
            while (true) {
                // `withFrameMillis` suspends until the next frame, so `t` advances once per frame.
                // Each write to `t` recomposes everything that reads it.
                val now = withFrameMillis { it } - start
                t = now
                // The `break` ends the loop after the single timed call to `onFinished`.
                if (now >= INTRO_HOLD_MS) {
                    onFinished()
                    break
                }
            }
        }
    }
    val ctx = LocalContext.current
    // Kept with `remember` so the cache lookup runs once rather than on every per-frame
    // recomposition.
    val art = remember { BackdropCache.get(ctx.applicationContext) }
    val focus = remember { FocusRequester() }
    // If `requestFocus` fails, the failure is ignored and nothing crashes. Key presses would then
    // not skip, but taps still would.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // ── CLONES lockup ──
    val titleIn = easeOut(ramp(t, TITLE_IN_START, TITLE_IN_MS))
    // The underline grows from 1700 to 2600 ms with easing. The hint fades in linearly from 1800
    // to 2400 ms.
    val lineIn = easeOut(ramp(t, TITLE_IN_START + 500, 900))
    val hintIn = ramp(t, TITLE_IN_START + 600, 600)
    // A sine wave with a 1600 ms period, mapped to 0..1. At t=400 it gives 1, at t=1200 it gives
    // 0, and at t=0 or t=800 it gives 0.5.
    val pulse = (sin(t % 1600 * 2 * Math.PI / 1600.0).toFloat() * 0.5f + 0.5f)

    // Any tap, or the release of any key, calls `onFinished`. Key-down events are ignored, and
    // every key event is reported as handled by returning true.
    val skipModifier = Modifier
        .fillMaxSize()
        .background(Color.Black)
        .pointerInput(Unit) { detectTapGestures { onFinished() } }
        .onKeyEvent {
            if (it.type == KeyEventType.KeyUp) onFinished()
            true
        }
        .focusRequester(focus)
        .focusable()

    BoxWithConstraints(modifier = skipModifier) {
        // Portrait means taller than wide. This choice sets the backdrop alignment, where the
        // gradient starts, the title size and the bottom padding.
        val portrait = maxHeight > maxWidth
        // 1.00 → 1.05 over the hold
        val zoom = t.coerceAtMost(INTRO_HOLD_MS).toFloat() / INTRO_HOLD_MS * 0.05f + 1f

        // The backdrop is scaled by `zoom`, which is clamped at `INTRO_HOLD_MS`. For example,
        // t=2500 gives 1.025, and the scale stays at 1.05 after the hold. In portrait the crop is
        // biased slightly right of centre.
        Image(
            bitmap = art,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            alignment = if (portrait) BiasAlignment(0.06f, 0f) else Alignment.Center,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                scaleX = zoom
                scaleY = zoom
            },
        )

        Box(
            modifier = Modifier.fillMaxSize().drawBehind {
                // A 15% black wash covers the whole image. A gradient then stays clear down to 55%
                // of the height (50% in landscape) and darkens to 82% black at the bottom.
                drawRect(Color.Black.copy(alpha = 0.15f))
                // Artwork→black ramp toward the bottom so the lockup
                // stays readable.
                drawRect(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        (if (portrait) 0.55f else 0.5f) to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.82f),
                    )
                )
            },
        )

        // TV is checked first, so a TV in portrait still gets 72.sp.
        val titleSize = when {
            isTv -> 72.sp
            portrait -> 46.sp
            else -> 56.sp
        }
        val logoSize = if (isTv) 76.dp else 58.dp
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = if (portrait) 120.dp else if (isTv) 70.dp else 48.dp)
                .graphicsLayer {
                    // `alpha` follows `titleIn`, while the scale shrinks from 1.08 to 1.00. For
                    // example, `titleIn`=0.5 gives a scale of 1.04.
                    alpha = titleIn
                    val s = 1.08f - 0.08f * titleIn
                    scaleX = s
                    scaleY = s
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // App emblem (header_logo) with a pulsing glow behind it.
                val logoShape = RoundedCornerShape(logoSize / 5)
                Box(
                    modifier = Modifier
                        .size(logoSize)
                        .drawBehind {
                            // The glow alpha moves between 0.35 and 0.65 with `pulse`. Its radius
                            // is 0.9 of the logo's smaller side, so it spreads past the box edges.
                            val glow = 0.35f + 0.30f * pulse
                            drawCircle(
                                brush = Brush.radialGradient(
                                    listOf(Crimson.copy(alpha = glow), Color.Transparent),
                                ),
                                radius = size.minDimension * 0.9f,
                            )
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Image(
                        painter = painterResource(R.drawable.header_logo),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(logoShape)
                            .border(2.dp, Crimson, logoShape),
                    )
                }
                Spacer(Modifier.width(if (isTv) 22.dp else 16.dp))
                // Two identical `CLONES` texts are stacked with the same size, font and spacing so
                // their glyphs align. The crimson stroke is drawn first as an outline, and the
                // bone fill is drawn over it. That fill carries a crimson shadow whose alpha and
                // blur pulse.
                Box(contentAlignment = Alignment.TopStart) {
                    Text(
                        text = "CLONES",
                        style = TextStyle(
                            color = Crimson,
                            fontSize = titleSize,
                            fontFamily = IntroTitleFont,
                            letterSpacing = 4.sp,
                            drawStyle = Stroke(width = 6f),
                        ),
                    )
                    Text(
                        text = "CLONES",
                        style = TextStyle(
                            color = Bone,
                            fontSize = titleSize,
                            fontFamily = IntroTitleFont,
                            letterSpacing = 4.sp,
                            shadow = Shadow(
                                color = Crimson.copy(alpha = 0.55f + 0.35f * pulse),
                                offset = Offset.Zero,
                                blurRadius = 18f + 16f * pulse,
                            ),
                        ),
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            val lineW = if (isTv) 360.dp else 260.dp
            // The width scales with `lineIn`, from 0 up to `lineW`. The horizontal gradient fades
            // both ends to transparent.
            Box(
                modifier = Modifier
                    .width(lineW * lineIn)
                    .height(4.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color.Transparent, Crimson, Color.Transparent),
                        ),
                        RoundedCornerShape(2.dp),
                    ),
            )
        }

        // The hint reaches at most 55% opacity once `hintIn` is 1. The wording follows the TV or
        // touch input method.
        Text(
            text = if (isTv) "Press OK to skip" else "Tap to skip",
            color = Bone.copy(alpha = 0.55f * hintIn),
            fontSize = if (isTv) 15.sp else 12.sp,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(if (isTv) 32.dp else 18.dp),
        )
    }
}
