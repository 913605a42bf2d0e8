package com.quaberio.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.ParentalPin
import com.quaberio.app.data.PinLockout
import com.quaberio.app.ui.theme.LocalLight
import com.quaberio.app.ui.theme.getCrimson
import com.quaberio.app.ui.theme.getDangerInk
import com.quaberio.app.ui.theme.getInk
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.surf

@Composable
private fun UpdatePinPanel(state: CatalogUiState, vm: CatalogViewModel, isTv: Boolean) {
    // One entry per label: 0 is the old PIN, 1 the new one, 2 the confirmation.
    val values = remember { mutableStateOf(listOf("", "", "")) }
    val active = remember { mutableIntStateOf(0) }
    // Pair of success flag and text: true is shown in green, false in danger ink.
    val message = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Whether the stored hash is unsalted; passed to every onPinKey call.
    val legacy = !ParentalPin.isSalted(state.settings.parentalPinHash)
    val labels = listOf("OLD PIN", "NEW PIN", "CONFIRM NEW PIN")

    // PIN rows, status line and update button; shown beside the key grid on TV, above it otherwise.
    val fields: @Composable () -> Unit = {
        Column(modifier = Modifier.widthIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            labels.forEachIndexed { i, label ->
                val focused = remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("pinField:$i")
                        .onFocusChanged { focused.value = it.isFocused }
                        .background(
                            if (focused.value) glassy(getRowFocusBg(), 0.82f) else glassy(surf(Color(0xFF171415))),
                            RoundedCornerShape(6.dp),
                        )
                        .border(
                            if (i == active.intValue || focused.value) 2.dp else 0.dp,
                            when {
                                // Focus outranks the active state; an unfocused, inactive row gets
                                // a transparent 0.dp border.
                                focused.value -> getCrimson()
                                i != active.intValue -> Color.Transparent
                                else -> getCrimson().copy(alpha = 0.55f)
                            },
                            RoundedCornerShape(6.dp),
                        )
                        // Selecting a row makes it the active one and clears its entry.
                        .clickable { active.intValue = i; setPinValue(values, i, ""); message.value = null }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, modifier = Modifier.weight(1f), color = getInk(),
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                    // At least four dots are drawn, growing with the entry, so a 6-digit entry
                    // shows 6 dots.
                    PinDots(values.value[i].length, maxOf(4, values.value[i].length))
                }
            }
            // A positive value means a lockout is still running.
            val lockLeft = pinLockLeft(vm, state.settings)
            // A running lockout replaces any message; a stale lockout message is hidden.
            val shown = if (lockLeft > 0L) {
                false to PinLockout.message(lockLeft)
            } else {
                // Once the lockout has ended, a leftover "Too many wrong PINs" message is dropped
                // so it doesn't linger; any other message still shows.
                message.value?.takeIf { !it.second.startsWith("Too many wrong PINs") }
            }
            // A single space keeps the status line's height reserved, so the button below doesn't
            // shift when a message appears.
            Text(
                shown?.second ?: " ",
                color = if (shown?.first == true) {
                    if (LocalLight.current) Color(0xFF2F7A46) else Color(0xFF6FD08C)
                } else {
                    getDangerInk()
                },
                fontSize = 13.sp,
            )
            ActionButton("UPDATE PIN") { savePin(values, vm, message, active) }
        }
    }

    // Hardware digit keys feed the active PIN row whichever control has focus.
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp).onPreviewKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Non-digit keys return false so they pass through, leaving D-pad focus movement and
            // other keys working.
            val d = digitOf(e.key) ?: return@onPreviewKeyEvent false
            // Returning true consumes the digit so the focused control doesn't also act on it.
            onPinKey(values, legacy, message, active, vm, d); true
        },
        contentAlignment = Alignment.TopCenter,
    ) {
        if (isTv) {
            Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.Top) {
                fields()
                // The on-screen grid and hardware keys both go through onPinKey, so they behave
                // identically.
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
