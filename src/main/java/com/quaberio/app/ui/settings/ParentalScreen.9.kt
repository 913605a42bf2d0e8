package com.quaberio.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.ParentalGate
import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.ParentalPin
import com.quaberio.app.data.PinLockout
import com.quaberio.app.ui.theme.surf
import kotlinx.coroutines.delay

@Composable
fun ParentalControlScreen(state: CatalogUiState, vm: CatalogViewModel, isTv: Boolean, modifier: Modifier = Modifier) {
    // Copied to a local so the `is` branches below can smart-cast it.
    val gate = state.parentalGate
    // A stored PIN hash without salt is a legacy PIN.
    val rehash = state.settings.hasPin && !ParentalPin.isSalted(state.settings.parentalPinHash)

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
            val error = if (remaining > 0L) PinLockout.message(remaining) else state.parentalError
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
        // The tabs are composed only after the gate reaches Open.
        ParentalGate.Open -> ParentalTabs(state, vm, isTv, modifier)
    }
}

private val RowFocusBg: Color @Composable get() = surf(Color(0xFF3D1518))

@Composable
private fun pinLockLeft(vm: CatalogViewModel, settings: AppSettings): Long {
    // Seeded synchronously so the first frame already shows an active lockout instead of waiting
    // for the effect to run.
    val leftMs = remember { mutableLongStateOf(vm.pinLockRemaining()) }
    val fails = settings.pinFails
    val lockUntil = settings.pinLockLeft
    // Polls the remaining lockout time every 250 ms until the lock has expired.
    LaunchedEffect(fails, lockUntil) {
        while (true) {
            leftMs.longValue = vm.pinLockRemaining()
            // Stops the coroutine once the lock expires; the last value read, zero or less, makes
            // the caller show the normal error again.
            if (leftMs.longValue <= 0) break
            delay(250)
        }
    }
    return leftMs.longValue
}
