/*
 * Holds the fixed wording shown for sign-in failures, plus three builders that fill in an expiry
 * time, connection counts or an HTTP status code.
 */
package com.quaberio.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SignInMessages {

    const val CREDENTIALS =
        "Wrong username or password. Check both and try again."
    const val DISABLED =
        "This account is disabled or banned."
    const val EMPTY =
        "Signed in, but this account has no channels."
    const val OFFLINE =
        "No internet connection. Check your network and try again."
    const val TIMEOUT =
        "The server took too long to respond. Try again in a moment."
    const val UNREACHABLE =
        "Can't reach the server right now. Try again in a moment."
    const val UNKNOWN =
        "Sign-in failed for an unknown reason. Try again later."

    /**
     * A null, zero or negative expMs gives the undated message; otherwise the time is shown as
     * month name, day and year, in US English and the device's default time zone.
     */
    fun expired(expMs: Long?): String =
        if (expMs != null && expMs > 0)
            "This account expired on ${
                SimpleDateFormat("MMMM d, yyyy", Locale.US).format(Date(expMs))
            }. Renew it to keep watching."
        else
            "This account has expired. Renew it to keep watching."

    /**
     * Only max picks singular or plural: max = 1, active = 1 gives "All 1 connection on this
     * account is in use (1 active)."
     */
    fun maxConnections(active: Int, max: Int): String =
        "All $max connection${if (max == 1) "" else "s"} on this account " +
            (if (max == 1) "is" else "are") +
            " in use ($active active). Stop playback on another device, then try again."

    fun server(code: Int): String =
        "The server is having problems (error $code). Try again later."
}
