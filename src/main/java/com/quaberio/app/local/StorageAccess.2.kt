package com.quaberio.app.local

/**
 * Whether a storage directory may be offered as a browsable root.
 * Returns false when [readable] is false.
 */
internal fun keepStorageRoot(path: String, readable: Boolean): Boolean {
    if (!readable) return false
    // Trimming trailing slashes lets "/storage/" match the literal checks below; "/" collapses to
    // empty.
    val p = path.trimEnd('/')
    if (p.isEmpty() || p == "/") return false
    // /storage itself and raw mount roots are not user-facing import targets.
    if (p == "/storage" || p == "/mnt" || p == "/mnt/media_rw") return false
    val leaf = p.substringAfterLast('/')
    // "self" and "emulated" are not navigable storage.
    if (leaf.equals("self", ignoreCase = true) || leaf.equals("emulated", ignoreCase = true)) return false
    return true
}

/**
 * Parent path for a "go up" step, or null if there is nowhere meaningful to climb.
 * The storage roots accepted by [keepStorageRoot] are the ceiling.
 */
internal fun storageBrowseParent(path: String): String? {
    val current = path.trim().trimEnd('/')
    if (current.isEmpty()) return null
    // No "self"/"emulated" special-casing here: the parent itself is checked by keepStorageRoot.
    val parent = current.substringBeforeLast('/', "")
    if (!keepStorageRoot(parent, true)) return null
    return parent
}
