package com.quaberio.app.data

/** Process-wide default stream format. */
object ServerInfo {
    /**
     * Volatile makes a write from one thread visible to reads on any other thread.
     */
    @Volatile var defaultFormat: StreamFormat = StreamFormat.HLS
}
