package com.quaberio.app.local

/**
 * Captures the scheme with "://", the authority up to the first /, ? or #, and the rest.
 */
private val HTTP_PARTS = Regex("^([A-Za-z][A-Za-z0-9+.-]*://)([^/?#]*)(.*)$")

/** Resume position to prompt on, or null when there is nothing to resume. */
fun resumePromptMs(item: LocalItem, resume: Resume?): Long? =
    resume?.takeIf { item.isVideo && it.inProgress }?.positionMs

/** Focus key for a folder level (path segments joined with NUL). */
fun folderFocusKey(path: List<String>): String = "folder:" + path.joinToString("\u0000")

/** Two [LocalSource] rows/entries point at the same place. SMB sources must also share user and domain; comparison ignores case. */
fun sameSource(a: LocalSource, b: LocalSource): Boolean {
    if (a.type != b.type) return false
    // The types already match, so a's type decides how both locations are normalized.
    val la = sameSourceNorm(a, a.location); val lb = sameSourceNorm(a, b.location)
    return when (a.type) {
        // HTTP paths and queries still compare case-sensitively.
        SourceType.HTTP -> normalizeHttp(la) == normalizeHttp(lb)
        SourceType.SMB ->
            la.equals(lb, true) && a.smbUser.trim().equals(b.smbUser.trim(), true) &&
                a.smbDomain.trim().equals(b.smbDomain.trim(), true)
        else -> la.equals(lb, true)
    }
}

private fun sameSourceNorm(a: LocalSource, l: String): String =
    if (a.type == SourceType.SMB) Smb.parseLocation(l).let { listOf(it.host, it.share, it.path).filter { p -> p.isNotEmpty() }.joinToString("/") }
    else l.trim().trimEnd('/')

/** Lowercases the scheme and host of a URL; user info, path and query are kept as-is. */
fun normalizeHttp(url: String): String {
    val m = HTTP_PARTS.find(url) ?: return url
    val (scheme, authority, rest) = m.destructured
    val at = authority.lastIndexOf('@')
    val auth = if (at >= 0) authority.substring(0, at + 1) + authority.substring(at + 1).lowercase()
               else authority.lowercase()
    return scheme.lowercase() + auth + rest
}
