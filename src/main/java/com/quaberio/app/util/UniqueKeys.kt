package com.quaberio.app.util

/**
 * One lazy-list key per element of [items], taken from [key]. A key that is already used gets a
 * "#n" suffix (the first free n from 1), so a list holding duplicates still yields distinct keys
 * and LazyColumn does not throw.
 */
fun <T> uniqueKeys(items: List<T>, key: (T) -> Any): List<Any> {
    val used = HashSet<Any>()
    return items.map { item ->
        val base = key(item)
        var k = base
        var n = 1
        while (!used.add(k)) k = "$base#${n++}"
        k
    }
}
