package com.quaberio.app.ui.player

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.quaberio.app.data.SettingsRepository
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * A/V-sync delay model: shifts media-clock reads by delayMs, in
 * STEP_MS steps between MIN_MS and MAX_MS.
 */
object AvSync {
    const val MIN_MS = -500
    const val MAX_MS = 500
    const val STEP_MS = 50

    /**
     * Volatile, so a write on one thread is seen by readers on another.
     * Stores the value as given; it does not pass through clamp().
     */
    @Volatile
    var delayMs: Int = 0

    fun clamp(ms: Int): Int {
        // Rounds to the nearest 50 ms step, then clamps. For example, 74 gives 50, 75 gives 100
        // and 620 gives 500.
        return ((ms / STEP_MS.toFloat()).roundToInt() * STEP_MS).coerceIn(MIN_MS, MAX_MS)
    }

    fun step(current: Int, up: Boolean): Int {
        // At a bound the step is absorbed: stepping up from 500 stays at 500.
        return clamp(current + if (up) STEP_MS else -STEP_MS)
    }

    fun label(ms: Int): String = when {
        ms == 0 -> "0 ms (off)"
        ms > 0 -> "+$ms ms (audio later)"
        else -> "$ms ms (audio earlier)"
    }

    /**
     * The delayMs parameter shadows the property; only the argument is used here.
     */
    fun shiftPositionUs(rawPositionUs: Long, delayMs: Int): Long {
        // Long.MIN_VALUE passes through unchanged, so adding the offset cannot overflow it.
        if (delayMs == 0 || rawPositionUs == Long.MIN_VALUE) return rawPositionUs
        // Converts ms to µs and floors at 0. For example, 1,000,000 µs with +200 ms gives
        // 1,200,000, and 100,000 µs with -500 ms gives 0.
        return (rawPositionUs + delayMs.toLong() * 1000L).coerceAtLeast(0L)
    }

    // Declared last, so it is built once the object is set up, which the label() call needs. It
    // yields 21 options from -500 to 500.
    val options: List<Pair<Int, String>> = (MIN_MS..MAX_MS step STEP_MS).map { it to label(it) }
}

@Composable
fun AvSyncDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the live AvSync.delayMs rather than reading the stored setting.
    val delay = remember { mutableIntStateOf(AvSync.delayMs) }
    val focus = remember { FocusRequester() }

    // Clamps first so the UI, the live AvSync.delayMs and the stored setting always get the same
    // in-range value. The live value changes at once; saving runs in the background.
    fun apply(v: Int) {
        delay.intValue = AvSync.clamp(v)
        AvSync.delayMs = delay.intValue
        scope.launch {
            // The value is read when the coroutine runs, so after quick presses a write can save a
            // newer value than the press that launched it.
            SettingsRepository(context.applicationContext)
                .update { it.copy(audioDelayMs = delay.intValue) }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        // Run inside the dialog, so its button has attached the requester. requestFocus throws
        // if the requester is not attached to a node; the failure is ignored and focus stays where
        // Compose puts it.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        Box(
            modifier = Modifier
                .background(Color(0xEE15171C), RoundedCornerShape(14.dp))
                .padding(24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("Audio Sync", color = Color.White, fontSize = 20.sp)
                Text(AvSync.label(delay.intValue), color = Color.White, fontSize = 18.sp)
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Button(onClick = { apply(AvSync.step(delay.intValue, false)) }) {
                        Icon(Icons.Filled.Remove, contentDescription = "Earlier")
                    }
                    // Reset goes through apply so zero is also saved, not just shown.
                    Button(onClick = { apply(0) }) {
                        Text("Reset")
                    }
                    // This button gets the initial focus from the effect above.
                    Button(
                        onClick = { apply(AvSync.step(delay.intValue, true)) },
                        modifier = Modifier.focusRequester(focus),
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = "Later")
                    }
                }
                Text(
                    "+ if the sound comes before the picture, − if it comes after. Back closes.",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                )
                Button(onClick = onDismiss) { Text("Close") }
            }
        }
    }
}
