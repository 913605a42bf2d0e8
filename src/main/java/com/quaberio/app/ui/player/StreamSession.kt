package com.quaberio.app.ui.player

import java.util.concurrent.ConcurrentHashMap

/** Per-launch in-memory stream state: the working variant cached per key. */
object StreamSession {
    /**
     * A concurrent map, so threads can read and update it together; its entries last only for this
     * process.
     */
    val workingVariant = ConcurrentHashMap<String, StreamVariant>()

    /** The [trackKey] last picked per track type (C.TRACK_TYPE_*), matched onto each new stream. */
    val trackKeys = ConcurrentHashMap<Int, String>()
}
