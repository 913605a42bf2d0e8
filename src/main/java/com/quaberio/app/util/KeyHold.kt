package com.quaberio.app.util

import android.view.KeyEvent

/**
 * Process-wide "a D-pad key is being held" flag. The activity feeds it every key event; a key
 * counts as held from its first auto-repeat until its key-up (or the next press). [reset] clears
 * it when the key-up may never arrive here (pause, window focus loss).
 */
object KeyHold {
    @Volatile var held: Boolean = false
        private set

    fun onKey(keyCode: Int, action: Int, repeatCount: Int) {
        if (keyCode !in KeyRepeatThrottle.THROTTLED) return
        held = action == KeyEvent.ACTION_DOWN && repeatCount > 0
    }

    fun reset() {
        held = false
    }
}
