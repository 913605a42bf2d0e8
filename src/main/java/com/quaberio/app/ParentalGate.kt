package com.quaberio.app

/** Which parental-gate state is current. */
sealed interface ParentalGate {
    data object Open : ParentalGate
    /** Entering an existing PIN. */
    data object Enter : ParentalGate
    /** Setting a new PIN. */
    data class Create(val forced: Boolean = false) : ParentalGate
    /** Confirming a newly-set PIN; [first] is the held first entry. */
    data class Confirm(val first: String, val forced: Boolean = false) : ParentalGate
}
