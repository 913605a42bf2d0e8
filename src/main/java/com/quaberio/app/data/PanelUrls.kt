package com.quaberio.app.data

/**
 * Strict origin allowlist. Returns the canonical `scheme://host[:port]/` origin or null if `raw`
 * isn't a public http(s) origin. Requires a dotted host whose last label isn't a reserved/test zone
 * (.local, .internal, .localhost, .invalid, .test, .example).
 * IP-literal hosts must be public unicast: private/link-local/loopback/multicast/reserved
 * address space is rejected (only host-string checks, no DNS).
 * Accepts only a bare origin: whitespace / backslashes are rejected up front, and any path, query,
 * fragment or userinfo is rejected outright. Default ports (80 for http, 443 for https) are dropped.
 */
fun validatedPanelUrl(raw: String?): String? =
    raw?.takeIf { v ->
        v.length <= 512 &&
            !v.any { it.isWhitespace() || it == '\\' } &&
            runCatching {
                val u = java.net.URI(v)
                val scheme = u.scheme?.lowercase(java.util.Locale.ROOT) ?: return@runCatching false
                val host = u.host?.lowercase(java.util.Locale.ROOT) ?: return@runCatching false
                when {
                    // Bare origin only: no path beyond "/", no query/fragment/userinfo.
                    scheme !in setOf("http", "https") -> false
                    u.rawUserInfo != null || u.rawQuery != null || u.rawFragment != null -> false
                    u.rawPath !in listOf("", "/") -> false
                    // Port must be unset or in range, and never 0.
                    u.port !in -1..65535 || u.port == 0 -> false
                    // Total host name length is capped at 253 characters.
                    host.length > 253 -> false
                    '.' !in host -> false
                    // Every dot-separated label must match the label pattern.
                    !host.split('.').all { it.matches(Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")) } -> false
                    setOf(
                        "local", "internal", "localhost", "invalid", "test", "example",
                    ).contains(host.substringAfterLast('.')) -> false
                    // IP-literal host (digits/dots only): must be a public unicast address.
                    host.matches(Regex("[0-9.]+")) -> {
                        val ip = host.split('.').map { it.toIntOrNull() ?: return@runCatching false }
                        when {
                            ip.size != 4 -> false
                            ip.any { it !in 0..255 } -> false
                            ip[0] in setOf(0, 10, 127, 169) -> false      // reserved / private / loopback / link-local
                            ip[0] >= 224 -> false                         // multicast / reserved / broadcast
                            ip[0] == 172 && ip[1] in 16..31 -> false     // RFC 1918
                            ip[0] == 192 && ip[1] == 168 -> false        // RFC 1918
                            else -> true
                        }
                    }
                    else -> true
                }
            }.getOrDefault(false)
    }?.let { v ->
        runCatching {
            val u = java.net.URI(v)
            val scheme = u.scheme.lowercase(java.util.Locale.ROOT)
            val host = u.host.lowercase(java.util.Locale.ROOT)
            // Drop default ports (80/443), normalizing to origin-canonical form.
            val defaultPort = (scheme == "http" && u.port == 80) || (scheme == "https" && u.port == 443)
            val portPart = if (u.port == -1 || defaultPort) "" else ":${u.port}"
            "$scheme://$host$portPart/"
        }.getOrNull()
    }

/** Stream URLs of the form `http(s)://host/<kind>/user/pass/<streamId>[.ext]` are rebased onto
 *  the given panel origin, keeping their raw path and query. Other URLs, and every URL while no
 *  panel is known, pass through unchanged. */
fun rebasePanelStream(url: String, panel: String = RemotePanel.current): String {
    val u = runCatching { java.net.URI(url) }.getOrNull() ?: return url
    if (panel.isBlank() || u.scheme !in setOf("http", "https") ||
        u.rawPath?.matches(Regex("/(live|movie|series)/[^/]+/[^/]+/[^/]+")) != true
    ) {
        return url
    }
    val base = panel.trimEnd('/')
    return "$base${u.rawPath}${u.rawQuery?.let { "?$it" } ?: ""}"
}

/**
 * Minimal redaction for error strings shown to the user. Full URLs, bare `password=` params and
 * the configured panel host are replaced with neutral placeholders.
 */
fun sanitizePanelError(msg: String?, panel: String = RemotePanel.current): String {
    if (msg.isNullOrBlank()) return "Couldn't reach server"
    var safe = msg
        .replace(Regex("https?://[^\\s]+", RegexOption.IGNORE_CASE), "server")
        .replace(Regex("password=[^&\\s]+", RegexOption.IGNORE_CASE), "password=***")
    listOf(panel, DEFAULT_XTREAM_SERVER, SYNC_PANEL_IDENTITY)
        .mapNotNull { runCatching { java.net.URI(it).host }.getOrNull() }
        .forEach { safe = safe.replace(it, "server", ignoreCase = true) }
    safe = safe.replace(Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?\\b"), "server")
    // Connection/resolution errors may name the host; show the generic message instead.
    if (safe.contains(Regex("resolve|connect|timeout|timed out|unknownhost|couldn't reach|network", RegexOption.IGNORE_CASE))) {
        return "Couldn't reach server"
    }
    return safe
}
