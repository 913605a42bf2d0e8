package com.quaberio.app.ui.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.HiddenCategories
import com.quaberio.app.data.ParentalKind

/**
 * Toggles whether hidden categories are revealed.
 */
@Composable
private fun RevealSwitch(
    on: Boolean,
    isTv: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val c = LocalTvColors.current
    var focused by remember { mutableStateOf(false) }
    val border = remember { Animatable(0f) }
    // Each focus change restarts this effect and cancels the running animation; the next one
    // continues from the current border value, so quick focus changes do not jump.
    LaunchedEffect(focused) {
        border.animateTo(
            if (focused) 1f else 0f,
            animationSpec = tween(ThemeDuration, easing = FastOutSlowInEasing),
        )
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .then(if (focused) Modifier.background(c.surface) else Modifier)
            .then(focusRingOutline(border.value, RoundedCornerShape(16.dp), focused))
            .semantics {
                stateDescription = if (on) "Showing hidden categories"
                else "Hidden categories stay hidden"
            }
            .onFocusChanged { focused = it.isFocused }
            .clickable { onChange(!on) }
            .padding(horizontal = 4.dp, vertical = if (isTv) 10.dp else 6.dp),
    ) {
        TvSwitch(checked = on)
        Spacer(Modifier.size(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Show hidden categories",
                style = MaterialTheme.typography.labelLarge,
                color = c.onBg,
            )
            Text(
                text = if (on) {
                    "Visible and streaming — everywhere, until you turn this off"
                } else {
                    "Hidden instances never appear on any screen"
                },
                style = MaterialTheme.typography.bodySmall,
                color = c.onSurfaceMuted,
            )
        }
    }
}

@Composable
private fun CategoryList(
    state: CatalogUiState,
    vm: CatalogViewModel,
    kind: ParentalKind,
    isTv: Boolean,
) {
    RevealSwitch(on = state.revealHidden, isTv = isTv, onChange = { vm.setRevealHidden(it) })
    val categories = state.categoryNames(kind)
    if (categories.isEmpty()) {
        Text(
            text = "No categories yet — load this content source first.",
            style = MaterialTheme.typography.bodySmall,
            color = LocalTvColors.current.onSurfaceMuted,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        )
        // The reveal switch above stays usable even when there is nothing to list.
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Keys come from the kind plus the name, so names must be unique within a kind; LazyColumn
        // rejects duplicate keys.
        items(categories, key = { HiddenCategories.key(kind, it) }) { category ->
            val shown = HiddenCategories.key(kind, category) !in state.hiddenCategories
            CategoryRow(
                name = category,
                shown = shown,
                isTv = isTv,
                onToggle = { vm.setCategoryHidden(kind, category, shown) },
            )
        }
    }
}

@Composable
fun CategoryRow(
    name: String,
    shown: Boolean,
    isTv: Boolean,
    onToggle: () -> Unit,
) {
    val c = LocalTvColors.current
    var focused by remember { mutableStateOf(false) }
    val border = remember { Animatable(0f) }
    LaunchedEffect(focused) {
        border.animateTo(
            if (focused) 1f else 0f,
            animationSpec = tween(ThemeDuration, easing = FastOutSlowInEasing),
        )
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .then(if (focused) Modifier.background(c.surface) else Modifier)
            .then(focusRingOutline(border.value, RoundedCornerShape(14.dp), focused))
            .semantics { stateDescription = if (shown) "Shown" else "Hidden" }
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onToggle)
            .padding(horizontal = 4.dp, vertical = if (isTv) 9.dp else 6.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                style = MaterialTheme.typography.labelLarge,
                color = c.onBg,
                maxLines = 1,
            )
            Text(
                text = if (shown) "Shown" else "Hidden",
                style = MaterialTheme.typography.bodySmall,
                color = c.onSurfaceMuted,
                maxLines = 1,
            )
        }
        Spacer(Modifier.size(10.dp))
        VisorGlyph(shown = shown, size = 22.dp)
    }
}

/**
 * The visor glyph: a helmet shell over a slit visor. Shown mode lights the
 * slit up with a glow; hidden mode leaves it a flat, outlined bar.
 */
@Composable
private fun VisorGlyph(shown: Boolean, size: Dp, modifier: Modifier = Modifier) {
    val c = LocalTvColors.current
    val shell = c.onBg
    val shellFill = c.onSurface
    val slit = c.onBg
    val slitEdge = c.onSurfaceMuted
    // The scale uses only the width, which holds because size() makes the canvas square.
    Canvas(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = if (shown) "Shown" else "Hidden" },
    ) {
        // The glyph is drawn in a 32×32 viewBox, scaled to the canvas.
        scale(this.size.width / 32f, pivot = Offset.Zero) {
            drawVisor(shown, shell, shellFill, slit, slitEdge)
        }
    }
}

private fun DrawScope.drawVisor(
    shown: Boolean,
    shell: Color,
    shellFill: Color,
    slit: Color,
    slitEdge: Color,
) {
    // Dome shell: wide rounded-top crest narrowing to a notched bottom edge.
    val helmet = Path().apply {
        moveTo(5f, 16.5f)
        cubicTo(5f, 9.6f, 9.9f, 4.5f, 16f, 4.5f)
        cubicTo(22.1f, 4.5f, 27f, 9.6f, 27f, 16.5f)
        lineTo(27f, 22.5f)
        quadraticTo(27f, 25.5f, 24f, 25.5f)
        lineTo(20f, 25.5f)
        lineTo(18.4f, 23.4f)
        lineTo(13.6f, 23.4f)
        lineTo(12f, 25.5f)
        lineTo(8f, 25.5f)
        quadraticTo(5f, 25.5f, 5f, 22.5f)
        close()
    }
    drawPath(helmet, shellFill)
    // The fill is drawn first so the outline stays on top of it.
    drawPath(helmet, shell, style = Stroke(width = 1.6f, join = StrokeJoin.Round))
    // Brow shelf + chin lines shading the slit.
    val faint = shell.copy(alpha = shell.alpha * 0.7f)
    val brow = Path().apply {
        moveTo(8.6f, 12.2f)
        quadraticTo(16f, 8.6f, 23.4f, 12.2f)
    }
    drawPath(brow, faint, style = Stroke(width = 1.3f, cap = StrokeCap.Round))
    drawLine(faint, Offset(9.6f, 20.4f), Offset(12.2f, 20.4f), 1.3f, StrokeCap.Round)
    drawLine(faint, Offset(19.8f, 20.4f), Offset(22.4f, 20.4f), 1.3f, StrokeCap.Round)

    // The slit sits in the 32-unit viewBox from 7.6 to 24.4 across and 14.2 to 17.8 down, so it is
    // centred on (16, 16).
    val x = 7.6f
    val y = 14.2f
    val w = 16.8f
    val h = 3.6f
    if (shown) {
        // Open slit: a light bar + a bright edge, with a soft bloom.
        // Bloom layers: (spread, alpha).
        for ((g, a) in listOf(3.2f to 0.1f, 2.0f to 0.18f, 1.0f to 0.32f)) {
            drawRoundRect(
                color = slit.copy(alpha = a),
                topLeft = Offset(x - g, y - g),
                size = Size(2 * g + w, h + 2 * g),
                cornerRadius = CornerRadius(h / 2 + g),
            )
        }
        drawRoundRect(
            color = slit,
            topLeft = Offset(x, y),
            size = Size(w, h),
            cornerRadius = CornerRadius(h / 2),
        )
        // The highlight is inset 2.4 on each side, giving 16.8 − 4.8 = 12.0 wide, and it sits 1.2
        // below the top of the slit.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.55f),
            topLeft = Offset(x + 2.4f, y + 1.2f),
            size = Size(w - 4.8f, 1.1f),
            cornerRadius = CornerRadius(0.55f),
        )
    } else {
        // Closed slit: a flat bar with a thin edge.
        drawRoundRect(
            color = slit,
            topLeft = Offset(x, y),
            size = Size(w, h),
            cornerRadius = CornerRadius(h / 2),
        )
        // The edge stroke is drawn over the fill on the same rectangle. The stroke is centred on
        // the outline, so half of its 0.8 width falls outside the bar.
        drawRoundRect(
            color = slitEdge,
            topLeft = Offset(x, y),
            size = Size(w, h),
            cornerRadius = CornerRadius(h / 2),
            style = Stroke(width = 0.8f),
        )
    }
}

/**
 * Maps both the number-row and the numeric-pad digit keys to their digit;
 * any other key gives null.
 */
private fun digitOf(key: Key): String? = when (key) {
    Key.Zero, Key.NumPad0 -> "0"
    Key.One, Key.NumPad1 -> "1"
    Key.Two, Key.NumPad2 -> "2"
    Key.Three, Key.NumPad3 -> "3"
    Key.Four, Key.NumPad4 -> "4"
    Key.Five, Key.NumPad5 -> "5"
    Key.Six, Key.NumPad6 -> "6"
    Key.Seven, Key.NumPad7 -> "7"
    Key.Eight, Key.NumPad8 -> "8"
    Key.Nine, Key.NumPad9 -> "9"
    else -> null
}

/**
 * A PIN entry pad: digits up to [maxLen], "OK" submits once at least four are
 * in, and with [autoAt] set the PIN submits by itself at that length.
 */
@Composable
private fun PinPad(
    title: String,
    subtitle: String,
    hint: String,
    isTv: Boolean,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
    maxLen: Int,
    autoAt: Int? = null,
) {
    val c = LocalTvColors.current
    var pin by remember { mutableStateOf("") }
    val firstKey = remember { FocusRequester() }

    fun put(d: String) {
        if (pin.length >= maxLen) return
        // The value is read and cleared before onSubmit runs, so the pad is already empty if the
        // callback shows an error or keeps the pad on screen. If autoAt is above maxLen, the
        // length never reaches it and auto-submit never fires.
        pin += d
        if (autoAt != null && pin.length == autoAt) {
            val p = pin
            pin = ""
            onSubmit(p)
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = modifier.onKeyEvent { event ->
            // Hardware digit keys type straight into the PIN.
            val digit = if (event.type == KeyEventType.KeyDown) digitOf(event.key) else null
            if (digit != null) {
                put(digit)
                true
            } else {
                false
            }
        },
    ) {
        Text(title, style = MaterialTheme.typography.labelLarge, color = c.onBg)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = c.onSurfaceMuted)
        // With auto-submit, the dots show the auto length rather than the maximum.
        PinDots(filled = pin.length, count = autoAt ?: maxLen)
        KeyGrid(
            isTv = isTv,
            firstKey = firstKey,
            onKey = { k ->
                when (k) {
                    "⌫" -> pin = pin.dropLast(1)
                    "OK" -> if (pin.length >= 4) {
                        val p = pin
                        pin = ""
                        onSubmit(p)
                    }
                    else -> put(k)
                }
            },
        )
        Text(hint, style = MaterialTheme.typography.bodySmall, color = c.onSurfaceMuted)
    }
}

@Composable
private fun KeyGrid(isTv: Boolean, firstKey: FocusRequester, onKey: (String) -> Unit) {
    val c = LocalTvColors.current
    val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "OK")
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The 12 keys make four rows of three, with backspace and OK either side of 0.
        keys.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { k ->
                    var focused by remember { mutableStateOf(false) }
                    TextButton(
                        onClick = { onKey(k) },
                        modifier = Modifier
                            .size(if (isTv) 64.dp else 56.dp)
                            .then(if (k == keys.first()) Modifier.focusRequester(firstKey) else Modifier)
                            .onFocusChanged { focused = it.isFocused }
                            .background(
                                if (focused) c.surface else Color.Transparent,
                                RoundedCornerShape(12.dp),
                            ),
                    ) { Text(k) }
                }
            }
        }
    }
}

/** Change PIN: old + new + confirm, validated by CatalogViewModel. */
@Composable
private fun UpdatePinPanel(state: CatalogUiState, vm: CatalogViewModel, isTv: Boolean) {
    val c = LocalTvColors.current
    val legacy = state.legacyParentalPin
    val values = remember { mutableStateOf(listOf("", "", "")) } // old, new, confirm
    var active by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<Pair<Boolean, String>?>(null) } // ok, text
    val firstKey = remember { FocusRequester() }

    // A legacy old PIN may be up to 8 digits; every other field takes 4.
    fun max(i: Int) = if (i == 0 && legacy) 8 else 4

    fun set(i: Int, v: String) {
        // The whole list is replaced with an edited copy so the state holder sees a new value and
        // recomposes.
        values.value = values.value.toMutableList().also { it[i] = v }
    }

    fun save() {
        // Inside save, c is the confirm entry and hides the colors value of the same name.
        val (o, n, c) = values.value
        val err = vm.changeParentalPin(o, n, c)
        message = if (err == null) {
            true to "PIN updated"
        } else {
            false to err
        }
        if (err == null) {
            values.value = listOf("", "", "")
            active = 0
        } else if (err.startsWith("Old PIN is wrong") || err.startsWith("Too many wrong PINs")) {
            set(0, "")
            active = 0
        }
    }

    fun key(k: String) {
        // Any key press clears the last result message.
        message = null
        val v = values.value[active]
        when (k) {
            "⌫" -> set(active, v.dropLast(1))
            "OK" -> if (active < 2) active += 1 else save()
            else -> if (v.length < max(active)) {
                set(active, v + k)
                // A full 4-digit field moves on to the next one.
                if (v.length + 1 == 4 && (active != 0 || !legacy) && active < 2) {
                    active += 1
                }
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Change PIN", style = MaterialTheme.typography.labelLarge, color = c.onBg)
        Text(
            text = if (legacy) {
                "The old PIN may have up to 8 digits. Enter the new PIN twice."
            } else {
                "Enter the old PIN, then the new PIN twice."
            },
            style = MaterialTheme.typography.bodySmall,
            color = c.onSurfaceMuted,
        )
        val labels = listOf("Old ", "New ", "Again")
        labels.forEachIndexed { i, label ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.padding(vertical = 4.dp),
            ) {
                Text(
                    label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (active == i) c.onBg else c.onSurfaceMuted,
                    modifier = Modifier.width(52.dp),
                )
                PinDots(filled = values.value[i].length, count = max(i))
            }
        }
        message?.let { (ok, text) ->
            Text(text, style = MaterialTheme.typography.bodySmall, color = if (ok) c.accent else c.liveRed)
        }
        KeyGrid(isTv = isTv, firstKey = firstKey, onKey = { key(it) })
    }
}
