/*
 * Renders the parental-control screen, which first gates access behind a PIN and then lets the
 * user hide categories per content kind or change the PIN. The gate state from the view model
 * decides between a PIN pad that sends digits to submitParentalPin and, once open, tabs whose
 * panel is either a category list toggled through toggleCategoryHidden or a change-PIN form
 * calling changeParentalPin. Both PIN surfaces take on-screen key grid presses and hardware digit
 * keys mapped by digitOf. Lockout countdowns come from polling the view model in pinLockLeft, and
 * shared tag prefixes let tests find tabs, rows, keys and the reveal switch.
 */
package com.quaberio.app.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.ParentalGate
import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.HiddenCategories
import com.quaberio.app.data.ParentalKind
import com.quaberio.app.data.ParentalPin
import com.quaberio.app.data.PinLockout
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.DangerInk
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.LocalLight
import com.quaberio.app.ui.theme.cardSubInk
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.surf
import com.quaberio.app.ui.uniqueItems
import kotlinx.coroutines.delay

/**
 * Entry point of the screen: picks a PIN prompt or the open controls from the current gate and
 * passes the caller's modifier to whichever is shown.
 */
@Composable
fun ParentalControlScreen(state: CatalogUiState, vm: CatalogViewModel, isTv: Boolean, modifier: Modifier = Modifier) {
    val gate = state.parentalGate
    // A stored PIN hash without salt is a legacy PIN.
    val rehash = state.settings.hasPin && !ParentalPin.isSalted(state.settings.parentalPinHash)

    // Create, Confirm and Enter all route the typed PIN to the same view-model call, and the view
    // model decides which gate comes next. On Create, the forced flag changes only the wording,
    // not the pad or its submit path.
    when (gate) {
        is ParentalGate.Create -> PinPad(
            title = if (gate.forced) "Choose a new 4-digit PIN" else "Create a Parental Control PIN",
            subtitle = if (gate.forced) "Your PIN is not 4 digits. Pick a new one to keep using Parental Control." else "Enter 4 digits. You will need this PIN to open Parental Control.",
            error = state.parentalError,
            isTv = isTv,
            onSubmit = vm::submitParentalPin,
            modifier = modifier
        )
        is ParentalGate.Confirm -> PinPad(
            title = "Confirm your PIN",
            subtitle = "Enter the same 4 digits again.",
            error = state.parentalError,
            isTv = isTv,
            onSubmit = vm::submitParentalPin,
            modifier = modifier
        )
        ParentalGate.Enter -> {
            // While locked out, the remaining lockout time replaces the error text.
            val remaining = pinLockLeft(vm, state.settings)
            // The lockout text is used only while more than zero milliseconds remain, so the view
            // model's own error shows again as soon as the countdown ends.
            val error = if (remaining > 0L) PinLockout.message(remaining) else state.parentalError
            // With a legacy PIN, maxLen 8 and autoAt null mean the user must press OK. For
            // example, a 6-digit legacy PIN fills six dots and is sent only on OK, while a salted
            // PIN is sent the moment its fourth digit is typed.
            PinPad(
                title = "Enter your Parental Control PIN",
                subtitle = null,
                error = error,
                isTv = isTv,
                onSubmit = vm::submitParentalPin,
                modifier = modifier,
                // A legacy PIN may have up to 8 digits and is not auto-submitted.
                maxLen = if (rehash) 8 else 4,
                autoAt = if (rehash) null else 4
            )
        }
        // The tabbed controls are composed only while the gate is Open.
        ParentalGate.Open -> ParentalTabs(state, vm, isTv, modifier)
    }
}

/** Background of a focused parental row. */
internal val rowFocusBg: Color @Composable get() = surf(Color(0xFF3D1518))

/**
 * Returns the milliseconds left in the PIN lockout as composable state, so the caller recomposes
 * on each tick as it counts down.
 */
@Composable
private fun pinLockLeft(vm: CatalogViewModel, settings: AppSettings): Long {
    // Seeded with the current remaining time, so the first frame already shows a running lockout
    // before the effect has started.
    val leftMs = remember { mutableLongStateOf(vm.pinLockRemaining()) }
    // The effect is keyed on the stored fail count and lock time. A new failure that starts a
    // lockout therefore restarts polling, which a loop that had already stopped at zero would not
    // do on its own.
    val fails = settings.pinFails
    val storedLockLeft = settings.pinLockLeft
    // Polls the remaining lockout time every 250 ms until the lock has expired.
    LaunchedEffect(fails, storedLockLeft) {
        // Each tick writes the state, so the caller recomposes with a smaller value every 250 ms.
        // Once the value is zero or less the loop ends and that last value stays in place.
        while (true) {
            leftMs.longValue = vm.pinLockRemaining()
            if (leftMs.longValue <= 0) break
            delay(250)
        }
    }
    // Callers treat any value above zero as an active lock.
    return leftMs.longValue
}

// Lays out the row of tabs and, below it, either the PIN panel or the
// category list for the selected tab.
@Composable
private fun ParentalTabs(
    state: CatalogUiState,
    vm: CatalogViewModel,
    isTv: Boolean,
    modifier: Modifier,
) {
    // rememberSaveable keeps the chosen tab across configuration changes. It starts on the LIVE
    // tab.
    var tab by rememberSaveable { mutableStateOf(PcTab.LIVE) }

    val firstFr = remember { FocusRequester() }
    // Focus goes to the LIVE tab once, on first composition. runCatching swallows a failure of
    // requestFocus, so the screen still appears even if focus cannot be moved.
    LaunchedEffect(Unit) { runCatching { firstFr.requestFocus() } }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    glassy(surf(Color(0xFF0E0C0D)), 0.72f),
                    RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp),
                )
                .border(1.dp, Ink.copy(0.14f), RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab gets an equal share of the row width through weight(1f). Only the LIVE tab
            // carries firstFr, which matches the initial focus request above.
            PcTab.entries.forEach { t ->
                val sel = t == tab
                TabCell(
                    label = t.label,
                    selected = sel,
                    isTv = isTv,
                    modifier = Modifier
                        .weight(1f)
                        .then(if (t == PcTab.LIVE) Modifier.focusRequester(firstFr) else Modifier),
                    onClick = { tab = t },
                )
            }
        }

        // A tab with no kind is the PIN tab, and every other tab lists the categories of its kind.
        val k = tab.kind
        if (k == null) {
            UpdatePinPanel(state = state, vm = vm, isTv = isTv)
        } else {
            CategoryList(state = state, vm = vm, kind = k, isTv = isTv)
        }
    }
}

// A selectable tab with focus tracking, a highlight background
// and a bottom indicator when selected.
@Composable
private fun TabCell(
    label: String,
    selected: Boolean,
    isTv: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Focus is tracked only to draw the border and is independent of selected. A focused but
    // unselected tab still gets the 2dp Crimson outline, and a selected unfocused one gets none.
    var focused by remember { mutableStateOf(false) }
    val light = LocalLight.current
    // The test tag is the tab prefix plus the visible label, so tests find a tab by its text.
    Box(
        modifier = modifier
            .testTag(PARENTAL_TAB_TAG + label)
            .semantics { this.selected = selected }
            .onFocusChanged { focused = it.isFocused }
            .background(
                when {
                    // The selected fill is solid Crimson in light theme and a translucent glass
                    // tint otherwise.
                    selected -> if (light) Crimson else glassy(Color(0xFF3D1518), 0.78f)
                    else -> Color.Transparent
                }
            )
            .border(
                if (focused) 2.dp else 0.dp,
                if (focused) Crimson else Color.Transparent,
            )
            .clickable(onClick = onClick)
            .heightIn(min = if (isTv) 52.dp else 50.dp)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Color.White else Ink.copy(alpha = 0.8f),
            fontSize = if (isTv) 14.sp else 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = if (isTv) 1.sp else 0.4.sp,
            textAlign = TextAlign.Center,
            lineHeight = if (isTv) 16.sp else 13.sp,
        )
        if (selected) {
            // Drawn after the label so it sits on top at the bottom edge. In light theme it uses a
            // colour other than the Crimson fill, or the bar would vanish against it.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(if (light) Color(0xFF8E141B) else Crimson)
            )
        }
    }
}

/**
 * Header with the category and hidden counts plus the reveal switch, then one toggleable row per
 * category of the given kind.
 */
@Composable
private fun CategoryList(
    state: CatalogUiState,
    vm: CatalogViewModel,
    kind: ParentalKind,
    isTv: Boolean,
) {
    // The category list is rebuilt only when the channels or the kind change. Hidden state is read
    // fresh from settings on every composition, so toggling a row updates the count and the row
    // without rebuilding the list.
    val cats = remember(state.channels, kind) { state.parentalCategories(kind) }
    val s = state.settings
    val hiddenCount = cats.count { HiddenCategories.isHidden(s, kind, it) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            Text(
                "${cats.size} categories · $hiddenCount hidden",
                color = cardSubInk(0.85f),
                fontSize = if (isTv) 13.sp else 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .background(glassy(surf(Color(0xFF171415))), RoundedCornerShape(22.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        // The switch only reports the new value. The view model owns revealHidden, and the switch
        // reflects it on the next composition.
        RevealSwitch(state.revealHidden, isTv) { on -> vm.onRevealChanged(on) }
    }
    // The count header and reveal switch are already laid out above, so they stay visible next to
    // the empty message. Returning here skips the LazyColumn.
    if (cats.isEmpty()) {
        Text(
            "Sign in to see categories",
            color = Ink.copy(alpha = 0.7f),
            modifier = Modifier.padding(20.dp),
        )
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(if (isTv) 6.dp else 5.dp),
    ) {
        // Each row is keyed by kind plus category name, so a category with the same name under
        // another kind gets its own item rather than reusing this one.
        uniqueItems(cats, id = { cat -> "${kind.name}:$cat" }) { cat ->
            val shown = !HiddenCategories.isHidden(s, kind, cat)
            // Remembering the lambda keeps one instance across recompositions of the row, so
            // CategoryRow is not handed a new onToggle each time. It is rebuilt only when the view
            // model, kind or category changes.
            val onToggle = remember(vm, kind, cat) { { vm.toggleCategoryHidden(kind, cat) } }
            CategoryRow(
                name = cat,
                shown = shown,
                isTv = isTv,
                onToggle = onToggle,
            )
        }
    }
}

/**
 * The three tags ending in a colon are prefixes that callers join with a tab label, a category
 * name or a key label.
 */
const val PARENTAL_REVEAL_TAG = "parentalReveal"
const val PARENTAL_ROW_TAG = "parentalRow:"
const val PARENTAL_TAB_TAG = "parentalTab:"
const val PIN_KEY_TAG = "pinKey:"

/** Visor glyph: an open slit when [shown], a thin closed edge otherwise. */
@Composable
fun VisorGlyph(shown: Boolean, size: Dp, modifier: Modifier = Modifier) {
    // Colours follow the live light/dark theme.
    val light = LocalLight.current
    // Every colour below is chosen from the four combinations of shown and light, with the same
    // branch order in each when.
    val shell = when {
        shown && light -> Color(0xFF1F1B1A)
        shown          -> Color(0xFFEDE6DA)
        light          -> Color(0xFF514A44)
        else           -> Color(0xFF857C7A)
    }
    val shellFill = when {
        shown && light -> Color(0x0F1F1B1A)
        shown          -> Color(0x1AEDE6DA)
        light          -> Color(0x1F1F1B1A)
        else           -> Color(0x4D000000)
    }
    val slit = when {
        shown && light -> Color(0xFFE0222C)
        shown          -> Color(0xFFFF3B45)
        light          -> Color(0xFF3A3430)
        else           -> Color(0xFF262223)
    }
    val slitEdge = if (light) Color(0xFF514A44) else Color(0xFF4A4243)
    Canvas(
        modifier
            .size(size)
            // A11y: shown/hidden state for TalkBack.
            .semantics { contentDescription = if (shown) "Locked" else "Hidden" },
    ) {
        // All sizes scale with the canvas. For a 32dp glyph the shell is 2 × 0.46 × 32 ≈ 29.4dp
        // tall and centred vertically, which leaves about 1.3dp above and below it.
        val w = this.size.width
        val h = this.size.height
        val r = h * 0.46f
        val slitH = h * 0.224f
        val corner = CornerRadius(h * 0.21f)
        // The fill is drawn first and the outline over it, so the fill never hides the stroke. The
        // stroke is 3.5% of the width, about 1.1dp at 32dp.
        drawRoundRect(
            color = shellFill,
            topLeft = Offset(0f, h / 2f - r),
            size = Size(w, 2f * r),
            cornerRadius = corner,
        )
        drawRoundRect(
            color = shell,
            topLeft = Offset(0f, h / 2f - r),
            size = Size(w, 2f * r),
            cornerRadius = corner,
            style = Stroke(w * 0.035f),
        )
        // The open slit is centred horizontally: it starts at 8.5% of the width and spans 83%,
        // leaving 8.5% on each side. Its height is 22.4% of h, centred on the midline.
        if (shown) {
            drawRoundRect(
                color = slit,
                topLeft = Offset(w * 0.085f, h / 2f - slitH / 2f),
                size = Size(w * 0.83f, slitH),
                cornerRadius = CornerRadius(h * 0.14f),
            )
        } else {
            // The closed edge is a bar 3% of h tall whose top sits on the midline. Its corner
            // radius of h exceeds the bar's size, so both ends come out fully rounded.
            drawRoundRect(
                color = slitEdge,
                topLeft = Offset(w * 0.095f, h / 2f),
                size = Size(w * 0.81f, h * 0.03f),
                cornerRadius = CornerRadius(h),
            )
        }
    }
}

/**
 * One category with its visibility. The whole row is a single focus and click target that calls
 * onToggle.
 */
@Composable
private fun CategoryRow(name: String, shown: Boolean, isTv: Boolean, onToggle: () -> Unit) {
    // D-pad focus shows as a glassy row background plus a 2dp Crimson outline.
    var isFocused by remember { mutableStateOf(false) }
    // One shape is shared by the background and the border, so the focus outline follows the
    // rounded corners.
    val shape = RoundedCornerShape(6.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .testTag(PARENTAL_ROW_TAG + name)
            // A11y: one announcement per row, carrying the shown/hidden state.
            .semantics(mergeDescendants = true) {
                stateDescription = if (shown) "Shown" else "Hidden"
            }
            .onFocusChanged { isFocused = it.isFocused }
            .background(
                if (isFocused) glassy(rowFocusBg, 0.82f) else glassy(surf(Color(0xFF171415))),
                shape,
            )
            .border(
                if (isFocused) 2.dp else 0.dp,
                if (isFocused) Crimson else Color.Transparent,
                shape,
            )
            .clickable(onClick = onToggle)
            .heightIn(min = if (isTv) 56.dp else 52.dp)
            .padding(
                start = if (isTv) 22.dp else 14.dp,
                end = if (isTv) 16.dp else 10.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The name is uppercased only for display, while the test tag above uses it as given.
        // Hidden rows dim both texts to half alpha, and the glyph keeps full opacity and switches
        // to its closed form instead.
        Text(
            text = name.uppercase(),
            modifier = Modifier
                .weight(1f)
                .alpha(if (shown) 1f else 0.5f),
            color = Ink,
            fontSize = if (isTv) 17.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = if (shown) "SHOWN" else "HIDDEN",
            modifier = Modifier
                .alpha(if (shown) 1f else 0.5f)
                .padding(end = 10.dp),
            color = cardSubInk(0.75f),
            fontSize = if (isTv) 11.sp else 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
        )
        VisorGlyph(shown = shown, size = if (isTv) 36.dp else 32.dp)
    }
}

@Composable
private fun PinDots(filled: Int, count: Int) {
    // One circular dot per PIN digit; entered digits are shown in Crimson.
    val shape = CircleShape
    Row(
        modifier = Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Dots with an index below filled are Crimson. For example, filled 2 and count 4 draws two
        // Crimson dots and then two plain ones. Callers pass a count of at least 4, so extra dots
        // appear only for entries longer than four digits.
        for (i in 0 until count) {
            val filledDot = i < filled
            val background = if (filledDot) Crimson else surf(Color(0xFF3A3133))
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .background(background, shape)
            )
        }
    }
}

// A labelled Switch bound to `on`, using the shared Compose Switch (themed to Crimson via
// SwitchDefaults) and fed through a focusable Row so the whole control is a D-pad target.
@Composable
private fun RevealSwitch(on: Boolean, isTv: Boolean, onChange: (Boolean) -> Unit) {
    // D-pad focus: a Compose Row with a semantic clickable label and onFocusChanged tracking.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(22.dp)
    val background = if (focused) glassy(rowFocusBg, 0.82f) else glassy(surf(Color(0xFF171415)))
    val border = if (focused) 2.dp else 0.dp
    val borderColor = if (focused) Crimson else Color.Transparent
    // The whole row is the click target and carries the toggleable state. A click reports the
    // inverted value, and the switch changes only once the caller passes a new on.
    Row(
        modifier = Modifier
            .testTag(PARENTAL_REVEAL_TAG)
            .semantics { toggleableState = ToggleableState(on) }
            .onFocusChanged { focused = it.isFocused }
            .background(background, shape)
            .border(border, borderColor, shape)
            .clickable { onChange(!on) }
            .padding(start = 14.dp, top = 2.dp, end = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = if (isTv) "SHOW HIDDEN (THIS SESSION)" else "SHOW HIDDEN",
            color = Ink,
            fontSize = if (isTv) 13.sp else 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp,
        )
        Spacer(Modifier.width(8.dp))
        // With onCheckedChange null the Material Switch only displays the value, so clicks and
        // focus belong to the surrounding row.
        Switch(
            checked = on,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Crimson,
            ),
        )
    }
}

// PIN entry card: digit dots, on-screen key grid and hardware keyboard handling.
@Composable
private fun PinPad(
    title: String, subtitle: String?, error: String?, isTv: Boolean,
    onSubmit: (String) -> Unit, modifier: Modifier = Modifier, maxLen: Int = 4, autoAt: Int? = 4,
) {
    // The entered PIN is reset whenever the title or the error message changes.
    var pin by remember(title, error) { mutableStateOf("") }
    // Focus moves to the 1 key whenever the title changes, because the title is the effect's key.
    val firstKey = remember { FocusRequester() }
    LaunchedEffect(title) { runCatching { firstKey.requestFocus() } }

    // The pad is emptied as it submits, so a rejected PIN can be typed again even when the error
    // text stays the same (and the reset below does not run).
    fun submit() {
        val p = pin
        pin = ""
        onSubmit(p)
    }

    // Appends a digit up to maxLen and submits once the PIN reaches autoAt digits.
    fun put(d: String) {
        // Digits beyond maxLen are dropped. With the defaults, maxLen and autoAt are both 4, so
        // the fourth digit submits and this guard matters only without auto-submit; for a legacy
        // PIN, a ninth digit is ignored.
        if (pin.length >= maxLen) return
        pin += d
        if (autoAt != null && pin.length == autoAt) submit()
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.padding(top = if (isTv) 4.dp else 12.dp)
                .widthIn(max = 440.dp)
                .background(glassy(surf(Color(0xFF0E0C0D)), 0.72f), RoundedCornerShape(10.dp))
                .border(1.dp, Ink.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down events count, so each press is handled once. A digit is
                    // consumed here, and keys that are neither digits nor Backspace/Delete return
                    // false, so D-pad navigation still reaches the focused key.
                    digitOf(e.key)?.let { put(it); return@onPreviewKeyEvent true }
                    when (e.key) {
                        // Both keys remove the last digit. On an empty PIN, dropLast leaves it
                        // empty.
                        Key.Backspace, Key.Delete -> { pin = pin.dropLast(1); true }
                        else -> false
                    }
                }
                .padding(horizontal = 26.dp, vertical = if (isTv) 16.dp else 20.dp),
            verticalArrangement = Arrangement.spacedBy(if (isTv) 6.dp else 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            VisorGlyph(shown = true, size = if (isTv) 40.dp else 46.dp)
            Text(title, color = Ink, fontWeight = FontWeight.Bold,
                fontSize = (if (isTv) 19 else 18).sp, textAlign = TextAlign.Center)
            if (subtitle != null)
                Text(subtitle, color = cardSubInk(0.72f), fontSize = 13.sp, textAlign = TextAlign.Center)
            // At least four dots are drawn, and a six-digit legacy entry shows six filled dots.
            PinDots(pin.length, maxOf(4, pin.length))
            // A single space stands in when there is no error. It keeps the error line's height,
            // so the keypad does not shift when a message appears.
            Text(error ?: " ", color = DangerInk, fontSize = 13.sp)
            // On-screen keys share put and submit with the hardware path. OK submits whatever has
            // been typed so far, whatever its length.
            KeyGrid(isTv, firstKey) { k ->
                when (k) {
                    "⌫" -> pin = pin.dropLast(1)
                    "OK" -> submit()
                    else -> put(k)
                }
            }
        }
    }
}

/**
 * chunked(3) splits these into four rows: 1–3, 4–6, 7–9, and ⌫ 0 OK. The labels are also the
 * strings handed to onKey.
 */
private val KEYS = listOf("1","2","3","4","5","6","7","8","9","⌫","0","OK")

/** 3×4 PIN keypad. Keys show a visible focus ring and the first key (`1`) gets the
 *  [firstKey] requester, when one is given. */
@Composable
private fun KeyGrid(isTv: Boolean, firstKey: FocusRequester?, onKey: (String) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(if (isTv) 8.dp else 10.dp)
    ) {
        KEYS.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each key keeps its own focus flag, remembered by its position in the loop.
                row.forEach { k ->
                    var focused by remember { mutableStateOf(false) }
                    // OK is always filled Crimson, while other keys turn Crimson only while
                    // focused. Focus also adds an Ink outline, so a focused OK can still be told
                    // apart.
                    val ok = k == "OK"
                    Box(
                        Modifier
                            .size(72.dp, if (isTv) 44.dp else 50.dp)
                            .testTag(PIN_KEY_TAG + k)
                            .then(if (k == "1" && firstKey != null) Modifier.focusRequester(firstKey) else Modifier)
                            .onFocusChanged { focused = it.isFocused }
                            .background(if (ok || focused) Crimson else glassy(SettingsTileNavy), RoundedCornerShape(8.dp))
                            .border(
                                if (focused) 2.dp else 0.dp,
                                if (focused) Ink else Color.Transparent,
                                RoundedCornerShape(8.dp)
                            )
                            .clickable { onKey(k) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            k,
                            color = if (!ok && !focused) Ink else Color.White,
                            fontSize = if (ok) 16.sp else 20.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Change-PIN form with rows for old, new and confirm. Key grid presses and hardware digits feed
 * the active row one key at a time, and the result is saved through the view model.
 */
@Composable
private fun UpdatePinPanel(state: CatalogUiState, vm: CatalogViewModel, isTv: Boolean) {
    // The three entries follow the order of labels and of the destructuring in savePin: old, new,
    // confirm. They are plain remember state, so they are dropped when the panel leaves
    // composition.
    val values = remember { mutableStateOf(listOf("", "", "")) }
    // Index of the row that receives key input. It is separate from focus, which only affects the
    // outline.
    val active = remember { mutableIntStateOf(0) }
    // A message pairs a success flag with its text. True is shown in green and false in DangerInk.
    val message = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Legacy status comes from the stored hash alone, and it lets the old-PIN row take up to 8
    // digits.
    val legacy = !ParentalPin.isSalted(state.settings.parentalPinHash)
    val labels = listOf("OLD PIN", "NEW PIN", "CONFIRM NEW PIN")

    // PIN rows, status line and update button; shown beside the key grid on TV, above it otherwise.
    val fields: @Composable () -> Unit = {
        Column(modifier = Modifier.widthIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            labels.forEachIndexed { i, label ->
                val focused = remember { mutableStateOf(false) }
                // Focus gives a full Crimson outline, the active row without focus gets a faded
                // one, and any other row has none.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("pinField:$i")
                        .onFocusChanged { focused.value = it.isFocused }
                        .background(
                            if (focused.value) glassy(rowFocusBg, 0.82f) else glassy(surf(Color(0xFF171415))),
                            RoundedCornerShape(6.dp),
                        )
                        .border(
                            if (i == active.intValue || focused.value) 2.dp else 0.dp,
                            when {
                                focused.value -> Crimson
                                i != active.intValue -> Color.Transparent
                                else -> Crimson.copy(alpha = 0.55f)
                            },
                            RoundedCornerShape(6.dp),
                        )
                        // Selecting a row makes it the active one and clears its entry.
                        .clickable { active.intValue = i; setPinValue(values, i, ""); message.value = null }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, modifier = Modifier.weight(1f), color = Ink,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                    // Each row shows at least four dots, and more for a longer legacy old PIN.
                    PinDots(values.value[i].length, maxOf(4, values.value[i].length))
                }
            }
            // The countdown is polled inside the fields lambda, so it runs wherever the fields are
            // composed.
            val lockLeft = pinLockLeft(vm, state.settings)
            // A running lockout replaces any message; a stale lockout message is hidden.
            val shown = if (lockLeft > 0L) {
                false to PinLockout.message(lockLeft)
            } else {
                message.value?.takeIf { !it.second.startsWith(PinLockout.LOCKED_PREFIX) }
            }
            Text(
                shown?.second ?: " ",
                color = if (shown?.first == true) {
                    if (LocalLight.current) Color(0xFF2F7A46) else Color(0xFF6FD08C)
                } else {
                    DangerInk
                },
                fontSize = 13.sp,
            )
            // This button and OK on the last row both call savePin.
            ActionButton("UPDATE PIN") { savePin(values, vm, message, active) }
        }
    }

    // Hardware digit keys feed the active PIN row whichever control has focus.
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp).onPreviewKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only digits are consumed here, and other keys fall through to normal focus handling.
            // A digit goes to the active row, not the focused one.
            val d = digitOf(e.key) ?: return@onPreviewKeyEvent false
            onPinKey(values, legacy, message, active, vm, d); true
        },
        contentAlignment = Alignment.TopCenter,
    ) {
        // fields is invoked in only one branch, so its state and lockout polling exist once.
        if (isTv) {
            Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.Top) {
                fields()
                KeyGrid(true, null) { k -> onPinKey(values, legacy, message, active, vm, k) }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                fields()
                KeyGrid(false, null) { k -> onPinKey(values, legacy, message, active, vm, k) }
            }
        }
    }
}

/** Replaces the entry of PIN field [i]. */
private fun setPinValue(values: MutableState<List<String>>, i: Int, v: String) {
    // A fresh list is assigned because the state is only notified on assignment, so changing the
    // old list in place would not recompose. For example, ["12","",""] with i=1 and v="5" becomes
    // ["12","5",""].
    values.value = values.value.toMutableList().also { it[i] = v }
}

/** Changes the PIN to the entered values and shows the result. */
private fun savePin(
    values: MutableState<List<String>>,
    vm: CatalogViewModel,
    message: MutableState<Pair<Boolean, String>?>,
    active: MutableIntState,
) {
    // Destructuring takes the first three entries, matching the three rows.
    val (oldPin, newPin, confirmPin) = values.value
    // A null result means success, and any other value is the error text shown to the user.
    val err = vm.changeParentalPin(oldPin, newPin, confirmPin)
    message.value = if (err == null) {
        true to "PIN updated"
    } else {
        false to err
    }
    // On success every row is cleared and input returns to OLD PIN. A wrong old PIN or a lockout
    // clears only the old entry and makes it active again, while any other error keeps all entries
    // so the user can correct a single row.
    if (err == null) {
        values.value = listOf("", "", "")
        active.intValue = 0
    } else if (err.startsWith(ParentalPin.OLD_PIN_WRONG) || err.startsWith(PinLockout.LOCKED_PREFIX)) {
        setPinValue(values, 0, "")
        active.intValue = 0
    }
}

/** One key of the change-PIN pad: ⌫, OK (next field, then save) or a digit. */
private fun onPinKey(
    values: MutableState<List<String>>,
    legacy: Boolean,
    message: MutableState<Pair<Boolean, String>?>,
    active: MutableIntState,
    vm: CatalogViewModel,
    key: String,
) {
    // Any key clears the message first, so a result disappears on the next key press. savePin may
    // then set a new one.
    message.value = null
    val i = active.intValue
    val v = values.value[i]
    // A legacy old PIN may be up to 8 digits; every other field takes 4.
    val max = if (i == 0 && legacy) 8 else 4
    // OK walks rows 0 → 1 → 2 and saves only from the last row.
    when (key) {
        "⌫" -> setPinValue(values, i, v.dropLast(1))
        "OK" -> if (i < 2) active.intValue = i + 1 else savePin(values, vm, message, active)
        else -> if (v.length < max) {
            // The full-field check uses v.length + 1 because v was read before the digit was
            // appended. Digits beyond max are ignored.
            setPinValue(values, i, v + key)
            // A full 4-digit field moves on to the next one.
            if (v.length + 1 == 4 && (i != 0 || !legacy) && i < 2) {
                // Example: with row 1 holding "123", key "4" fills it and activates row 2. Typing
                // into row 2 never advances or saves by itself, and a legacy old PIN stays on row
                // 0 until OK because it may run to 8 digits.
                active.intValue = i + 1
            }
        }
    }
}

/**
 * Maps both the number-row and the numeric-pad digit keys to their digit;
 * any other key gives null.
 */
internal fun digitOf(key: Key): String? = when (key) {
    // The returned strings match the key grid labels, so hardware and on-screen digits reach put
    // and onPinKey as the same values.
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
