package com.quaberio.app.ui.local

/**
 * Lazily filling read-ahead window over a byte source.
 */
class ReadAheadBuffer(private val readAheadBytes: Int) {

    private val ahead = ByteArray(readAheadBytes)
    private var pos = 0
    private var len = 0

    /** The source returned EOF; never ask it for bytes again until [reset]. */
    private var exhausted = false

    fun reset() {
        pos = 0
        len = 0
        exhausted = false
    }

    /**
     * Copies up to [length] bytes of the source into [dest] starting at [offset],
     * pulling from [fill] only when the window is spent. Returns the byte count,
     * 0 for a read of 0 length, or -1 once the source is exhausted.
     */
    fun read(dest: ByteArray, offset: Int, length: Int, fill: (ByteArray, Int, Int) -> Int): Int {
        if (length == 0) return 0
        if (!ensure(fill)) return -1
        // n is capped by both the request and the unread window: with len 100, pos 90 and length
        // 4096, n is 10.
        val n = minOf(length, len - pos)
        ahead.copyInto(dest, offset, pos, pos + n)
        pos += n
        return n
    }

    private fun ensure(fill: (ByteArray, Int, Int) -> Int): Boolean {
        if (pos < len) return true
        if (exhausted) return false
        var filled = 0
        try {
            // Keeps calling fill until the window is full, so many short upstream reads become one
            // window; a result of 0 or less marks the source exhausted.
            while (filled < ahead.size) {
                val n = fill(ahead, filled, ahead.size - filled)
                if (n <= 0) {
                    exhausted = true
                    break
                }
                filled += n
            }
        } finally {
            // commit whatever was fetched, even when fill throws
            pos = 0
            len = filled
        }
        // Bytes fetched before EOF are still served; false only when nothing came.
        return len > 0
    }
}
