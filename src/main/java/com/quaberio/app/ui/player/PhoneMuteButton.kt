/*
 * Draws a 40dp round mute icon, red when muted and translucent black otherwise; a tap reports the
 * flipped state, and the button keeps no state, so its look changes only once the caller passes
 * the new value back.
 */
package com.quaberio.app.ui.player

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Round mute toggle; calls [onToggle] with the new state and shows a toast when muting. */
@Composable
fun PhoneMuteButton(muted: Boolean, onToggle: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // Read during composition because the click lambda runs outside it and still needs a context
    // for the toast.
    val ctx = LocalContext.current
    // Padding comes after background and clickable, so the 8dp inset shrinks only the drawn glyph,
    // not the circle or its touch area.
    Icon(
        imageVector = if (muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
        contentDescription = if (muted) "Unmute" else "Mute",
        tint = Color.White,
        modifier = modifier.testTag(PhoneMute.TAG)
            .size(40.dp)
            .background(
                if (muted) Color(0xFFE0313A) else Color.Black.copy(alpha = 0.45f),
                CircleShape,
            )
            .clickable {
                // Uses the muted value from the last composition: muted=false gives next=true, so
                // onToggle(true) runs and the toast shows.
                val next = !muted
                onToggle(next)
                if (next) Toast.makeText(ctx, PhoneMute.TOAST, Toast.LENGTH_SHORT).show()
            }
            .padding(8.dp),
    )
}
