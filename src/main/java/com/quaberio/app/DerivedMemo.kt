package com.quaberio.app

import com.quaberio.app.data.Channel
import com.quaberio.app.data.EpgEntry

/**
 * Single-entry memos for derived state (byId / epgByChannel / tabKindList /
 * categoryCounts / filtered / categories), reused while their keys match.
 */
object DerivedMemo {

    /** Do two input-key sets match? Reference equality first; Strings
     *  also match by value. */
    internal fun sameKeys(a: Array<Any?>, b: Array<Any?>): Boolean {
        if (a.size != b.size) return false
        for (i in a.indices) {
            val av = a[i]
            val bv = b[i]
            // Non-String keys match only when they are the same instance, so an equal but rebuilt
            // list or map misses and triggers a recompute.
            if (av !== bv && !(av is String && av == bv)) return false
        }
        return true
    }

    /** One memoized value for a key set. @Volatile single slot: a race
     *  keeps either entry. */
    class Slot<T> {
        class Entry<T>(val keys: Array<Any?>, val value: T)
        @Volatile private var entry: Entry<T>? = null

        fun get(vararg keys: Any?, compute: () -> T): T {
            val e = entry
            if (e != null && sameKeys(e.keys, keys as Array<Any?>)) return e.value
            // compute runs with no lock, so two callers may both compute; the last write stays.
            return compute().also { entry = Entry(keys as Array<Any?>, it) }
        }

        fun clear() { entry = null }
    }

    val byId = Slot<Map<String, Channel>>()
    val epgByChannel = Slot<Map<String, List<EpgEntry>>>()
    val tabKindList = Slot<List<Channel>>()
    val categoryCounts = Slot<Map<String, Int>>()

    val filtered = Slot<List<Channel>>()
    val categories = Slot<List<String>>()

    /**
     * After this, the next get on every slot recomputes.
     */
    fun clearAll() {
        byId.clear()
        epgByChannel.clear()
        tabKindList.clear()
        categoryCounts.clear()
        filtered.clear()
        categories.clear()
    }
}
