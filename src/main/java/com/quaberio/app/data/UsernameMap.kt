package com.quaberio.app.data

/**
 * Maps raw usernames to display labels. With an empty map everything passes
 * through: usernames are shown and accepted as typed (trimmed).
 */
class UsernameMap(
    private val map: Map<String, String>
) {
    /** Raw username -> label. */
    fun asMap(): Map<String, String> = map

    fun usernames(): Set<String> = map.keys

    /** Display form of a username; falls back to the trimmed username when it has no label. */
    fun label(username: String): String = map[username.trim()] ?: username.trim()

    /**
     * The raw username for a typed name. Accepts either the raw name or its
     * label; an exact-case label match wins over a case-insensitive one, and
     * anything unmatched is returned trimmed.
     */
    fun supplierUsername(typed: String): String {
        val name = typed.trim()
        // Blank input maps to an empty username rather than matching anything.
        if (name.isEmpty()) return ""
        // A raw username match takes priority over any label.
        if (map.containsKey(name)) return name          // typed the raw username
        val lower = name.lowercase()
        var exact: String? = null
        var caseFold: String? = null
        // If several labels match, the last one iterated wins within each kind. An exact-case
        // match still beats any case-insensitive one regardless of order.
        for ((user, label) in map) {
            if (label == name) {                        // exact-case label match
                exact = user
                continue
            }
            if (label.lowercase() == lower) caseFold = user
        }
        return exact ?: caseFold ?: name                // case-insensitive match
    }

    /**
     * Account list title: the display name when it is set and differs from
     * the username, otherwise the username's label.
     */
    fun accountTitle(displayName: String, username: String): String {
        val dn = displayName.trim()
        val un = username.trim()
        // Both values are trimmed before comparing. A display name equal to the username falls
        // through to the label.
        if (dn.isNotEmpty() && dn != un) return dn
        return label(un)
    }
}
