package com.quaberio.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.ui.theme.cardSubInk
import com.quaberio.app.ui.theme.DangerInk
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.surf

// PIN entry card: digit dots, on-screen key grid and hardware keyboard handling.
@Composable
private fun PinPad(
    title: String, subtitle: String?, error: String?, isTv: Boolean,
    onSubmit: (String) -> Unit, modifier: Modifier = Modifier, maxLen: Int = 4, autoAt: Int? = 4,
) {
    // The entered PIN is reset whenever the title or the error message changes.
    var pin by remember(title, error) { mutableStateOf("") }
    val firstKey = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a key, so failure is swallowed.
    // Keying on title moves focus back to the first key each time the prompt changes.
    LaunchedEffect(title) { runCatching { firstKey.requestFocus() } }

    // Appends a digit up to maxLen and submits once the PIN reaches autoAt digits.
    fun put(d: String) {
        if (pin.length >= maxLen) return
        pin += d
        // Auto-submit needs the length to equal autoAt exactly. With the defaults the fourth digit
        // submits, and if autoAt exceeds maxLen it never fires, leaving only OK.
        if (autoAt != null && pin.length == autoAt) onSubmit(pin)
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.padding(top = if (isTv) 4.dp else 12.dp)
                .widthIn(max = 440.dp)
                .background(glassy(surf(Color(0xFF0E0C0D)), 0.72f), RoundedCornerShape(10.dp))
                .border(1.dp, Ink.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down reaches here, so one press adds one digit and the key is
                    // consumed.
                    digitOf(e.key)?.let { put(it); return@onPreviewKeyEvent true }
                    when (e.key) {
                        // Dropping from an empty PIN leaves it empty.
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
            // At least four dots are drawn even when empty; longer PINs add dots, e.g. 6 digits
            // gives 6.
            PinDots(pin.length, maxOf(4, pin.length))
            // A blank space keeps the error line's height, so the card does not jump when a
            // message appears.
            Text(error ?: " ", color = DangerInk, fontSize = 13.sp)
            // OK submits whatever is entered, including an empty or short PIN.
            KeyGrid(isTv, firstKey) { k ->
                when (k) {
                    "⌫" -> pin = pin.dropLast(1)
                    "OK" -> onSubmit(pin)
                    else -> put(k)
                }
            }
        }
    }
}
