package com.quaberio.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.surf

@Composable
private fun PinDots(filled: Int, count: Int) {
    // One circular dot per PIN digit; entered digits are shown in Crimson.
    val shape = CircleShape
    Row(
        modifier = Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A count of zero or less draws no dots.
        for (i in 0 until count) {
            // With filled greater than count, every dot is filled; with filled at zero or below,
            // none are.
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
    val isFocused = focused
    val shape = RoundedCornerShape(22.dp)
    val background = if (isFocused) glassy(getRowFocusBg(), 0.82f) else glassy(surf(Color(0xFF171415)))
    val border = if (isFocused) 2.dp else 0.dp
    val borderColor = if (isFocused) Crimson else Color.Transparent
    // The toggle state is set on the Row because the Switch no longer reports an action for
    // accessibility or tests.
    Row(
        modifier = Modifier
            .testTag("parentalReveal")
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
