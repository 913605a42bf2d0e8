package com.quaberio.app.util

import android.view.Choreographer

/**
 * Frame-busy gate for key repeats: once a key press is accepted the gate is busy until the next
 * frame starts, so a repeat that arrives before then is dropped instead of queueing another focus
 * move. Main thread only.
 */
class FrameGate {
    private var busy = false
    private val clear = Choreographer.FrameCallback { busy = false }

    fun isBusy(): Boolean = busy

    fun onAccepted() {
        // One pending callback is enough; it clears the flag on the next frame.
        if (busy) return
        busy = true
        Choreographer.getInstance().postFrameCallback(clear)
    }
}
