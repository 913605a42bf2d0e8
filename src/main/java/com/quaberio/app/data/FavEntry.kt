package com.quaberio.app.data

/**
 * A favorite: pinned-on/off plus the moment it was added (epoch-ms).
 */
data class FavEntry(val on: Boolean, val at: Long)
