package com.quaberio.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.ui.theme.LocalLight
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.Ink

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
    // The test tag embeds the label, so tab labels must be unique to be found by tag. Clickable
    // comes before padding, so the padded area also takes clicks.
    Box(
        modifier = modifier
            .testTag("parentalTab:$label")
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
