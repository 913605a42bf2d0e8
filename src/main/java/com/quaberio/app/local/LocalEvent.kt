package com.quaberio.app.local

/** One-shot events the screen consumes (toast + external player launch). */
sealed interface LocalEvent {
    /**
     * One-shot message for a toast; the screen consumes it once.
     */
    data class Toast(val message: String) : LocalEvent

    /** Launch [item] in an external player package; [pkg] may be null. */
    data class LaunchExternal(val item: LocalItem, val pkg: String?, val label: String) : LocalEvent
}
