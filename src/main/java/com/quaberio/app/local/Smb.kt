package com.quaberio.app.local

import android.content.Context
import android.net.Uri
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.protocol.commons.EnumWithValue
import com.hierynomus.protocol.transport.TransportException
import com.hierynomus.security.bc.BCSecurityProvider
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.common.SMBRuntimeException
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.EnumSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object Smb {

    /** A parsed network path: host, share name and the folder path inside it. */
    data class Loc(val host: String, val share: String, val path: String)

    // Built lazily on first use.
    private val client: SMBClient by lazy {
        SMBClient(
            SmbConfig.builder()
                .withTimeout(20, TimeUnit.SECONDS)
                .withSoTimeout(30, TimeUnit.SECONDS)
                .withSecurityProvider(BCSecurityProvider())
                .build(),
        )
    }

    /** Shorter-timeout client used for quick reopens ([open] with quick = true). */
    private val reconnectClient: SMBClient by lazy {
        SMBClient(
            SmbConfig.builder()
                .withTimeout(SmbReconnect.TRY_TIMEOUT_S, TimeUnit.SECONDS)
                .withSoTimeout(SmbReconnect.TRY_TIMEOUT_S, TimeUnit.SECONDS)
                .withSecurityProvider(BCSecurityProvider())
                .build(),
        )
    }

    // Usernames we know are in play, so redact() can scrub them as a fallback
    // even if some path formats the username in a new shape.
    private val knownUsers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Fallback redaction patterns: "user: name", "user = name", "user name",
    // "account ...", "principal ... ", "for name@domain", "for 'name'".
    private val userField = Regex(
        "(?i)\\b(user(?:name)?|account|principal)(\\s*[=:]\\s*|\\s+)['\"]?[^\\s'\",;)\\]]+['\"]?",
    )
    private val authForQuoted = Regex("(?i)(\\bfor\\s+)'[^']*'")
    private val authForAt = Regex("(?i)(\\bfor\\s+)[^\\s'@]+@")

    /** Open handles keyed by source id, location and user, reused across reads. */
    private val pool = HashMap<String, Handle>()

    // One lock object per pool key, created on first use and never evicted.
    private val openLocks = ConcurrentHashMap<String, Any>()

    // Per-source generation, bumped by closeSource so opens that were already
    // running don't pool their handle for the closed source.
    private val generations = HashMap<String, Int>()

    /*
     * Sources whose pooled connection has failed. Their opens go straight to a
     * fresh one-shot connection through [retryOpener] until a read succeeds.
     */
    private val suspect = ConcurrentHashMap.newKeySet<String>()

    /** Replaceable so tests can observe teardown without real disconnects. */
    @Volatile
    internal var connectionCloser: (Connection) -> Unit = { it.close(true) }

    // Seams so tests can drive withPooledShare without a live SMB server.
    private val defaultOpener: (Context, LocalSource) -> Handle = { c, s -> open(c, s) }
    @Volatile internal var opener: (Context, LocalSource) -> Handle = defaultOpener
    // Opens for a retry or a suspect source go through this seam.
    @Volatile internal var retryOpener: (Context, LocalSource) -> Handle =
        { c, s -> open(c, s, quick = true) }
    // Default checks that the pooled share is still connected.
    @Volatile internal var isAlive: (Handle) -> Boolean =
        { p -> runCatching { p.share.isConnected }.getOrDefault(false) }
    @Volatile internal var probe: (DiskShare) -> Unit = { it.shareInformation }

    /** Resolves a source id to its [LocalSource]; settable. */
    @Volatile
    var sourceLookup: (String) -> LocalSource? = { null }

    /** Parse `smb://host/share/path` or a bare `\\host\share\path`. */
    fun parseLocation(location: String): Loc {
        var cleaned = location.trim()
        if (cleaned.startsWith("smb:", ignoreCase = true)) cleaned = cleaned.substring(4)
        // Splitting on '/' and dropping empty parts also removes the leading "//" and any doubled
        // separators.
        val parts = cleaned.replace('\\', '/').split('/').map { it.trim() }.filter { it.isNotEmpty() }
        // User info is dropped, so "user@nas" gives "nas".
        val rawHost = parts.getOrNull(0).orEmpty().substringAfterLast('@')
        // Bracketed IPv6 (smb://[::1]/share) keeps its colons; only a bracket-free host
        // cuts at the first colon so a legacy host:port still resolves.
        val host = when {
            // "[::1]" gives "::1", and "nas:445" gives "nas".
            rawHost.startsWith("[") -> rawHost.substringBefore(']').removePrefix("[")
            else -> rawHost.substringBefore(':') // drop any legacy embedded port
        }.trim()
        // Percent-escapes in share and path segments are decoded, except encoded
        // separators (%2F, %5C), which stay as written.
        val segments = parts.drop(1).map { it.pct() }
        // An empty share or path comes back as "" rather than failing.
        val share = segments.getOrNull(0).orEmpty()
        val subPath = segments.drop(1).joinToString("/")
        return Loc(host, share, subPath)
    }

    /** True when the host part of [location] carries a user or a port. */
    fun hadCredentialsOrPort(location: String): Boolean {
        val first = location.trim().replaceFirst(Regex("^smb:", RegexOption.IGNORE_CASE), "")
            .replace('\\', '/').trim('/').substringBefore('/')
        // '@' anywhere in the first segment counts. A colon counts only when the host is not
        // bracketed, because IPv6 hosts contain colons.
        return '@' in first || (!first.startsWith("[") && ':' in first)
    }

    /** Decode percent-escapes, leaving %2F and %5C encoded. */
    private fun String.pct(): String {
        if ('%' !in this) return this
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < length) {
            val c = this[i]
            // An escape needs two characters after '%'. Non-hex pairs such as "%zz", or a '%' too
            // near the end, are copied literally.
            val esc = if (c == '%' && i + 2 < length) substring(i + 1, i + 3).toIntOrNull(16) else null
            // "My%20Films" becomes "My Films", while "a%2Fb" stays "a%2Fb" so it can't split a
            // segment.
            if (esc != null && esc != 0x2F && esc != 0x5C) {
                // raw byte; multi-byte characters are reassembled when decoding as UTF-8
                out.write(substring(i + 1, i + 3).toInt(16))
                i += 3
            } else {
                // Literal characters go in as UTF-8 bytes, so they mix with raw escape bytes and
                // the whole string is decoded once.
                // A character outside the basic plane is taken whole, both halves of its pair.
                val n = Character.charCount(codePointAt(i))
                out.write(substring(i, i + n).toByteArray(Charsets.UTF_8))
                i += n
            }
        }
        // Byte sequences that aren't valid UTF-8 become replacement characters rather than
        // failing.
        return out.toString("UTF-8")
    }

    /**
     * Strip usernames from error text. Scrubs every username we attempted plus any
     * credential shapes we recognise.
     */
    fun redact(text: String?): String {
        if (text == null) return ""
        var out: String = text
        // Longest names go first, so a name that contains a shorter one is scrubbed whole.
        // One-letter names are skipped because they would replace that letter everywhere.
        for (u in knownUsers.sortedByDescending { it.length }) {
            if (u.length >= 2) out = out.replace(u, "<user>", ignoreCase = true)
        }
        // The "for ..." shapes run before userField, so their quotes and '@' are kept around the
        // placeholder.
        out = authForQuoted.replace(out) { "${it.groupValues[1]}'<user>'" }
        out = authForAt.replace(out) { "${it.groupValues[1]}<user>@" }
        out = userField.replace(out) { "${it.groupValues[1]}${it.groupValues[2]}<user>" }
        return out
    }

    /**
     * A technical description of a failure including up to six elements of its cause
     * chain. Every message is redacted.
     */
    fun describe(e: Throwable?): String {
        // At most six causes are shown, which bounds long or looping cause chains.
        val chain = generateSequence(e) { it.cause }.take(6).joinToString(" <- ") { ex ->
            val classStr = ex::class.java.simpleName
            val msg = ex.message
            if (msg == null) classStr else "$classStr: ${redact(msg)}"
        }
        return (statusOf(e) ?: "no SMB status") + " | " + chain
    }

    /**
     * Recover the percent-decoded, leading-slash-stripped share-relative path from a
     * pinned `smb://host/share/path` URI (its [android.net.Uri.getPath] is already
     * decoded, so a literal `%2F`-named file keeps its real name).
     */
    fun pathOf(uri: String): String = splitUri(uri).second

    /** The SMB status carried by the first exception in the chain, if any. */
    fun statusOf(e: Throwable?): String? {
        val api = generateSequence(e) { it.cause }
            .firstOrNull { it is SMBApiException } as? SMBApiException
            ?: return null
        // The name is followed by the code as eight zero-padded lowercase hex digits.
        return String.format("%s (0x%08x)", api.status.name, api.statusCode)
    }

    /**
     * Walk the cause chain and turn the technical failure into something a household
     * can act on. The raw status is still appended so the same screenshot remains
     * useful for a technical person. Nothing here ever contains a username.
     */
    fun errorMessage(e: Throwable?): String {
        val chain = generateSequence(e) { it.cause }.toList()
        val status = statusOf(e)
        // Matching uses plain substrings over the status and every message. NETWORK_ACCESS_DENIED
        // also contains ACCESS_DENIED, and both lead to the same text.
        val code = (status ?: "") + " " + chain.joinToString(" ") { it.message.orEmpty() }
        // SMB statuses are checked before exception types, because a server that replied was
        // reachable.
        val human = when {
            "LOGON_FAILURE" in code || "WRONG_PASSWORD" in code ||
                "ACCOUNT_RESTRICTION" in code || "ACCOUNT_DISABLED" in code ||
                "PASSWORD_EXPIRED" in code ->
                "Wrong username or password."
            "NETWORK_ACCESS_DENIED" in code || "ACCESS_DENIED" in code ->
                "That account can't open this share. Check its sharing permissions."
            "BAD_NETWORK_NAME" in code || "Not a disk share" in code ->
                "Share not found. Check the share name exactly as Windows shows it (spaces count)."
            "OBJECT_NAME_NOT_FOUND" in code || "OBJECT_PATH_NOT_FOUND" in code ->
                "That folder isn't inside the share."
            chain.any { it is UnknownHostException } ->
                "Can't find that PC on the network. Check the name or use its IP address (e.g. 192.168.1.20)."
            chain.any { it is NoRouteToHostException } ->
                "Can't reach that address from here. Check the IP and that both are on the same network."
            // Timeouts that aren't thrown as SocketTimeoutException are caught by their message
            // text.
            chain.any { it is SocketTimeoutException } ||
                chain.any { it.message.orEmpty().contains("timed out", ignoreCase = true) } ->
                "The PC didn't answer. Is it on, on the same Wi-Fi, and is file sharing turned on?"
            chain.any { it is ConnectException } ->
                "The PC refused the connection on port 445. Turn on file sharing (SMB) on it."
            else -> "Couldn't connect to that share. Check the address, share name and login."
        }
        // Without a status, the innermost exception's class name is shown.
        val detail = status ?: chain.lastOrNull()?.javaClass?.simpleName ?: "unknown"
        return "$human ($detail)"
    }

    /**
     * True for genuine connectivity failures (DNS/route/timeout/refused/socket)
     * and false for SMB auth/permission failures.
     */
    fun isNetworkError(e: Throwable?): Boolean {
        // A server that answered with an NT status was reached.
        if (statusOf(e) != null) return false
        return generateSequence(e) { it.cause }.any {
            it is SocketTimeoutException ||
                it is ConnectException ||
                it is UnknownHostException ||
                it is NoRouteToHostException ||
                it is SocketException ||
                it is TransportException ||
                (it.message ?: "").contains("timed out", ignoreCase = true)
        }
    }

    /** True when [e] carries an SMB status other than a missing file or path. */
    fun isShareStatusFailure(e: Throwable?): Boolean {
        val status = statusOf(e) ?: return false
        // The checks match substrings of the formatted status, e.g. a name containing
        // "OBJECT_NAME_NOT_FOUND".
        return "OBJECT_NAME_NOT_FOUND" !in status &&
            "OBJECT_PATH_NOT_FOUND" !in status &&
            "NO_SUCH_FILE" !in status
    }

    /** True when [e]'s SMB status is an access, sharing or logon refusal. */
    fun isReadDenied(e: Throwable?): Boolean {
        val status = statusOf(e) ?: return false
        return "ACCESS_DENIED" in status ||
            "LOGON_FAILURE" in status ||
            "SHARING_VIOLATION" in status ||
            "NETWORK_ACCESS_DENIED" in status ||
            "WRONG_PASSWORD" in status ||
            "ACCOUNT_RESTRICTION" in status
    }

    /**
     * Open an authenticated disk share for [source]. The caller must close the handle.
     * Never logs the username, password or full location.
     */
    fun open(context: Context, source: LocalSource, quick: Boolean = false): Handle {
        // Names are added trimmed and never removed, so redact keeps scrubbing them for the rest
        // of the process.
        if (source.smbUser.isNotBlank()) knownUsers.add(source.smbUser.trim())
        val loc = parseLocation(source.location)
        // quick selects the 6-second client.
        val conn = (if (quick) reconnectClient else client).connect(loc.host)
        val password = SecureStore.password(context, source.id)
        // A blank user means a guest login, and the stored password is unused.
        val auth = if (source.smbUser.isBlank()) {
            AuthenticationContext.guest()
        } else {
            AuthenticationContext(
                source.smbUser,
                password.toCharArray(),
                source.smbDomain.ifBlank { null },
            )
        }
        try {
            val session = conn.authenticate(auth)
            // A share that isn't a disk share is rejected. errorMessage maps that text to "Share
            // not found".
            val share = session.connectShare(loc.share) as? DiskShare
                ?: throw IOException("Not a disk share")
            return Handle(conn, session, share)
        } catch (e: Throwable) {
            // A refused login or share leaves no handle, so the connection is released here.
            runCatching { conn.close() }
            throw e
        }
    }

    class Handle(
        val connection: Connection,
        val session: Session,
        val share: DiskShare,
    ) : AutoCloseable {
        /**
         * Closed from tree to connection. Each step is guarded, so a failing share close still
         * closes the session and connection.
         */
        override fun close() {
            runCatching { share.close() }
            runCatching { session.close() }
            runCatching { connection.close() }
        }
    }

    /**
     * NUL separates the parts, so a different location or user always gets its own key and handle.
     */
    private fun keyFor(source: LocalSource) = "${source.id}\u0000${source.location}\u0000${source.smbUser}"

    /**
     * Run [block] against a pooled connected share for [source], opening one when no
     * alive handle is pooled. Opens for the same key are serialized by a per-key lock;
     * pool bookkeeping runs under the pool lock. A failed attempt drops the pooled
     * handle and retries once on a fresh one-shot connection; anything still failing
     * is thrown to the caller.
     */
    fun <T> withPooledShare(
        context: Context,
        source: LocalSource,
        block: (DiskShare) -> T,
    ): T {
        val key = keyFor(source)
        var last: Throwable? = null
        for (attempt in 0..1) {
            var pooled = true
            var reusedExisting = false
            var quickOpen = false
            var replaced: Handle? = null
            var generation = 0
            // The per-key lock serializes opens for one source, location and user, so concurrent
            // callers never open twice. The pool lock is only taken briefly inside it. The
            // generation is read before opening, so a closeSource that runs during the open can be
            // detected below.
            val handle = synchronized(openLocks.getOrPut(key) { Any() }) {
                synchronized(pool) { generation = generations[source.id] ?: 0 }
                val existing = synchronized(pool) { pool[key] }
                if (existing != null && isAlive(existing)) {
                    reusedExisting = true
                    existing
                } else {
                    // The second attempt and any suspect source use retryOpener. Those handles are
                    // never pooled and are closed after the block.
                    val fresh = (if (attempt <= 0 && source.id !in suspect) {
                        opener
                    } else {
                        quickOpen = true
                        retryOpener
                    })(context, source)
                    // Only a normal open is pooled, and only if the source wasn't closed meanwhile.
                    val old = synchronized(pool) {
                        // A changed generation means closeSource ran while this open was in
                        // flight. Pooling the handle then would revive a closed source, so it is
                        // handed back as one-shot instead.
                        if (!quickOpen && (generations[source.id] ?: 0) == generation) {
                            pool.put(key, fresh)
                        } else {
                            pooled = false
                            null
                        }
                    }
                    // The displaced handle is closed outside the pool lock but still under the
                    // per-key lock.
                    old?.close()
                    fresh
                }
            }
            try {
                if (reusedExisting) {
                    // A reused handle gets one round trip, bounded to 6 seconds, before the block
                    // runs. An SMB status reply is swallowed because it proves the server
                    // answered.
                    SmbReconnect.watch(SmbReconnect.TRY_TIMEOUT_MS) {
                        // A refused probe still means the server answered.
                        try { probe(handle.share) } catch (e: SMBApiException) { }
                    }
                }
                // A handle that isn't pooled is one-shot and closed after the read.
                val result = if (pooled) {
                    block(handle.share)
                } else {
                    try {
                        block(handle.share)
                    } finally {
                        handle.close()
                    }
                }
                // Any success clears the suspect mark, so later opens go back to the normal pooled
                // path.
                suspect.remove(source.id)
                return result
            } catch (e: SMBApiException) {
                // File-level statuses are thrown without a retry, and the pooled handle stays in
                // place.
                if (sessionStillGood(e)) throw e
                last = e
                // The handle is removed only if the pool still holds this exact handle. A newer
                // one pooled by another caller is left alone.
                synchronized(pool) { if (pool[key] === handle) replaced = pool.remove(key) }
                val dying = replaced
                if (dying != null) SmbReconnect.background { dying.close() }
            } catch (e: Throwable) {
                // Errors that aren't network faults are thrown at once with no retry. A one-shot
                // handle is still closed in the background, and a pooled one stays pooled.
                if (!isNetworkFault(e)) {
                    if (!pooled) SmbReconnect.background { handle.close() }
                    throw e
                }
                last = e
                synchronized(pool) { if (pool[key] === handle) pool.remove(key) }
                markDead(source, handle)
            }
        }
        // After both attempts fail, the last recorded failure is thrown.
        throw last ?: IOException("SMB failed")
    }

    internal fun pooledCount(sourceId: String): Int =
        synchronized(pool) { pool.keys.count { it.startsWith("$sourceId\u0000") } }

    // Statuses that concern a single file, not the session.
    internal fun sessionStillGood(e: SMBApiException): Boolean = when (e.status) {
        NtStatus.STATUS_OBJECT_NAME_NOT_FOUND,
        NtStatus.STATUS_OBJECT_PATH_NOT_FOUND,
        NtStatus.STATUS_NO_SUCH_FILE,
        NtStatus.STATUS_ACCESS_DENIED,
        -> true
        else -> false
    }

    /**
     * Drop a source's pooled sessions and bump its generation so opens already in
     * flight don't pool their handle. Handles are closed outside the pool lock.
     */
    fun closeSource(sourceId: String) {
        // The generation is bumped under the same lock that drains the pool, so an in-flight open
        // sees the change. The handles are closed afterwards, outside the lock.
        val drained = synchronized(pool) {
            val current = generations[sourceId] ?: 0
            generations[sourceId] = current + 1
            pool.keys.filter { it.startsWith("$sourceId\u0000") }.mapNotNull { pool.remove(it) }
        }
        drained.forEach { it.close() }
    }

    /** Remove the pooled handle for [source] if its share is no longer connected. */
    fun dropDeadPooled(source: LocalSource) {
        val key = keyFor(source)
        val dead = synchronized(pool) {
            val existing = pool[key]
            // If isConnected throws, the handle is treated as dead.
            if (existing != null && runCatching { existing.share.isConnected }.getOrDefault(false).not()) {
                pool.remove(key)
            } else {
                null
            }
        }
        if (dead != null) markDead(source, dead)
    }

    /** Network faults only: an interrupt or cancellation is not one. */
    fun isNetworkFault(e: Throwable): Boolean {
        // The chain is capped at 12 links. Interrupts and cancellations are checked first, so a
        // cancelled read never marks a source suspect. SocketTimeoutException is an
        // InterruptedIOException and is excluded here so it still counts as a fault.
        val chain = generateSequence(e) { it.cause }.take(12).toList()
        if (chain.any {
                it is InterruptedException || it is CancellationException ||
                    (it is InterruptedIOException && it !is SocketTimeoutException)
            }
        ) {
            return false
        }
        return chain.any {
            it is SocketTimeoutException ||
                it is TransportException ||
                it is SMBRuntimeException ||
                (it is IOException && it.stackTrace.any { frame ->
                    frame.className.startsWith("com.hierynomus.")
                })
        }
    }

    /** Mark [source] suspect and tear [h] down in the background. */
    internal fun markDead(source: LocalSource, h: Handle) {
        suspect.add(source.id)
        // The connection is closed first through the seam. Each close runs in its own runCatching,
        // so one failure doesn't skip the rest.
        SmbReconnect.background {
            // Connection, tree and session are each closed independently; failures stay quiet.
            runCatching { connectionCloser(h.connection) }
            runCatching { h.share.close() }
            runCatching { h.session.close() }
        }
    }

    internal fun resetForTest(source: LocalSource) {
        synchronized(pool) { pool.remove(keyFor(source)) }
        suspect.remove(source.id)
    }

    internal fun isSuspect(source: LocalSource): Boolean = source.id in suspect

    /** Remove the pooled handle for [source] (only if it is [only], when given) and tear it down. */
    fun dropPooled(source: LocalSource, only: Handle? = null) {
        val key = keyFor(source)
        val h = synchronized(pool) {
            val cur = pool[key]
            // Passing [only] stops this from tearing down a handle that has already replaced it.
            if (cur != null && (only == null || cur === only)) pool.remove(key) else null
        }
        if (h != null) markDead(source, h)
    }

    /** The pooled handle for [source], for tests. */
    internal fun pooledFor(source: LocalSource): Handle? = synchronized(pool) { pool[keyFor(source)] }

    /** Puts [h] in the pool directly, for tests. */
    internal fun poolForTest(source: LocalSource, h: Handle) {
        synchronized(pool) { pool[keyFor(source)] = h }
    }

    /** The pinned child URI for a share-relative path. */
    fun uriFor(sourceId: String, path: String): String =
        "smb://$sourceId/" + Uri.encode(path, "/")

    /** Split an `smb://source/path` pinned URI back into source id and path. */
    fun splitUri(uri: String): Pair<String, String> {
        val parsed = Uri.parse(uri)
        // Falls back to the authority when no host parses. The leading slash is stripped, so the
        // path is share-relative.
        return (parsed.host ?: parsed.authority).orEmpty() to parsed.path.orEmpty().trimStart('/')
    }

    /**
     * Every file under [source]'s folder, walked on one fresh connection that is closed
     * afterwards. Dirs are relative to that folder, as [listLocalTree] gives them.
     */
    fun listTree(context: Context, source: LocalSource): List<ListedLocal> {
        val loc = parseLocation(source.location)
        return open(context, source).use { h -> listShare(h.share, loc.path) }
    }

    /**
     * Walks [base] on [share]. [ListedLocal.absolutePath] is the share-relative path with '/'
     * (the form [uriFor] takes). Dot entries are skipped; the depth cap stops loops.
     */
    internal fun listShare(share: DiskShare, base: String): List<ListedLocal> {
        val out = mutableListOf<ListedLocal>()
        fun walk(dir: String, dirs: List<String>, depth: Int) {
            if (depth > 24) return
            val entries = try {
                share.list(dir.replace('/', '\\'))
            } catch (e: SMBApiException) {
                // A sub-folder this account can't open (e.g. "System Volume Information") is
                // skipped; the share itself failing is thrown.
                if (depth > 0 && e.status == NtStatus.STATUS_ACCESS_DENIED) return else throw e
            }
            for (e in entries) {
                val name = e.fileName
                if (name.isEmpty() || name.startsWith(".")) continue
                val path = if (dir.isEmpty()) name else "$dir/$name"
                if (EnumWithValue.EnumUtils.isSet(e.fileAttributes, FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                    // "$" folders ($RECYCLE.BIN) are hidden, as mediaPathVisible has it.
                    if (!name.startsWith("$")) walk(path, dirs + name, depth + 1)
                    continue
                }
                // Images drop art-only folders from their chain, as the device walk does.
                val d = if (MediaNames.ext(name) in MediaNames.PHOTO) imageDirs(dirs) else dirs
                out.add(ListedLocal(name, path, d, e.endOfFile, e.lastWriteTime.toEpochMillis()))
            }
        }
        walk(base.replace('\\', '/').trim('/'), emptyList(), 0)
        return out
    }

    /** Open a file for reading on [share]; caller closes it. */
    fun openFile(share: DiskShare, path: String): File = share.openFile(
        path.replace('/', '\\'),
        EnumSet.of(AccessMask.GENERIC_READ),
        null,
        SMB2ShareAccess.ALL,
        SMB2CreateDisposition.FILE_OPEN,
        null,
    )

}
