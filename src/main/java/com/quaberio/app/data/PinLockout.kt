package com.quaberio.app.data

/** Client-side wrong-PIN lockout: a few free tries, then an escalating lock duration. */
object PinLockout {
    const val FREE_TRIES = 5
    const val BASE_MS = 30_000L
    private const val MAX_MS = 24L * 60 * 60 * 1000 // daily cap

    /** Start of the message shown while locked. */
    const val LOCKED_PREFIX = "Too many wrong PINs"

    /** Lockout duration after `fails` total wrong PINs: free tries, then 30 s doubling to 24 h. */
    fun lockMs(fails: Int): Long = when {
        fails < FREE_TRIES -> 0L
        else -> minOf(BASE_MS shl minOf(fails - FREE_TRIES, 20), MAX_MS) // shift-capped: no overflow
    }

    /** Remaining lock in ms: the stored time left, clamped to the current policy's duration,
     *  minus the time already elapsed (negative values count as zero). */
    fun remaining(fails: Int, left: Long, ranMs: Long): Long {
        val wallClamped = left.coerceIn(0L, lockMs(fails))
        return (wallClamped - ranMs.coerceAtLeast(0L)).coerceAtLeast(0L)
    }

    /** Record one more wrong PIN; returns (fails, lock duration in ms). */
    fun afterWrong(fails: Int): Pair<Int, Long> {
        val n = fails + 1
        return n to lockMs(n)
    }

    fun message(ms: Long): String {
        val s = (ms + 999) / 1000
        val h = s / 3600; val m = s % 3600 / 60; val sec = s % 60
        val t = if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
        return "$LOCKED_PREFIX. Try again in $t."
    }

    /** Feedback after a wrong PIN, warning when the lockout is close. */
    fun wrongMessage(fails: Int, base: String = "Wrong PIN."): String {
        val left = FREE_TRIES - fails
        return if (left <= 2) "$base $left ${if (left == 1) "try" else "tries"} left before a short lockout."
        else "$base Try again."
    }
}
