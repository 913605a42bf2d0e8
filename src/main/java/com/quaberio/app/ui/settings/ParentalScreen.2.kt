package com.quaberio.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.glassy

/**
 * Key order fixes the layout: chunked by three, it gives rows 1-2-3, 4-5-6, 7-8-9 and ⌫-0-OK. Each
 * string is passed to onKey unchanged and forms the "pinKey:" test tag.
 */
private val KEYS = listOf("1","2","3","4","5","6","7","8","9","⌫","0","OK")

/** 3×4 PIN keypad. Keys show a visible focus ring and the first key (`1`) gets the
 *  [firstKey] requester, when one is given. */
@Composable
private fun KeyGrid(isTv: Boolean, firstKey: FocusRequester?, onKey: (String) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(if (isTv) 8.dp else 10.dp)
    ) {
        // Twelve keys make four full rows; a count not divisible by three would leave a short last
        // row.
        KEYS.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { k ->
                    var focused by remember { mutableStateOf(false) }
                    // OK is always filled crimson, so its focus shows only through the Ink border.
                    val ok = k == "OK"
                    // focusRequester and onFocusChanged must come before clickable, whose focus
                    // target they attach to and observe.
                    Box(
                        Modifier
                            .size(72.dp, if (isTv) 44.dp else 50.dp)
                            .testTag("pinKey:$k")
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
                        // White text on crimson fills, Ink on the navy tile.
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
