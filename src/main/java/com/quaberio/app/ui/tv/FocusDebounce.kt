package com.quaberio.app.ui.tv

import android.os.SystemClock
import kotlinx.coroutines.Job

/**
 * Odak takibi: odak kısa aralıklarla (400ms altında) değişmeye devam ediyorsa
 * odak "kayıyor" demektir; bu durumda rahatlama süresi uzatılır.
 * Tek tek basışlarda (aralık ≥ 400ms) hep kısa süre kullanılır.
 */
class FocusDebounce {
    private var lastFocusMs = 0L
    var job: Job? = null

    /**
     * Her odak atlamasında çağır; dönen rahatlama süresi (ms).
     * Son atlamadan bu yana 400ms geçmediyse ve [beta] açıksa 450ms,
     * aksi halde 180ms döner.
     */
    fun settleMs(nowMs: Long = SystemClock.uptimeMillis(), beta: Boolean = true): Long {
        val gap = nowMs - lastFocusMs
        // Updated on every call, so a steady 300ms stream keeps returning 450.
        lastFocusMs = nowMs
        // A negative gap, from a nowMs earlier than the previous call, counts as a single press
        // and gets 180ms.
        val shifting = gap in 0 until 400
        return if (beta && shifting) 450L else 180L
    }
}
