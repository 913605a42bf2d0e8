package com.quaberio.app.data

/** Resume progress of one item: position, duration, timestamp, watched flag and file size
 *  (0 = none recorded). */
data class ProgEntry(val pos: Long, val dur: Long, val at: Long, val w: Boolean, val size: Long = 0)
