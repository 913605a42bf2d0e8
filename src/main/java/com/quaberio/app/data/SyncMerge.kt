package com.quaberio.app.data

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

/**
 * Sync documents, their merge and the keys they are stored under.
 *
 * A document holds favorites (`fav`: id → on/off + stamp) and watch progress (`prog`: uri →
 * position, duration, stamp, watched, size). Two documents merge entry by entry and the later
 * stamp wins, so a removed favorite (on = false) and cleared progress (a tombstone: position 0,
 * not watched) travel like any other change and are never lost to an older copy.
 */
object SyncMerge {

    /** PBKDF2 rounds for [dataKey]; derived once per login/password pair (CloudSync caches it). */
    private const val DATA_KEY_ROUNDS = 20_000

    /**
     * What a sync run starts from: [reset] drops the stored base, seeded flag and saved favorites
     * (another data key); [seeding] means the account's favorites join the document now; [base] is
     * the document the delta is computed against; [fav] the favorites document to push.
     */
    data class Plan(
        val reset: Boolean,
        val seeding: Boolean,
        val base: SyncDoc,
        val fav: Map<String, FavEntry>,
    )

    /** A document from its JSON text; null, blank or malformed text gives an empty document and
     *  entries that are not objects are skipped. */
    fun parse(text: String?): SyncDoc {
        if (text.isNullOrBlank()) return SyncDoc()
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return SyncDoc()
        val fav = LinkedHashMap<String, FavEntry>()
        root.optJSONObject("fav")?.let { o ->
            for (k in o.keys()) {
                val e = o.optJSONObject(k) ?: continue
                fav[k] = FavEntry(e.optBoolean("on", false), e.optLong("at", 0L))
            }
        }
        val prog = LinkedHashMap<String, ProgEntry>()
        root.optJSONObject("prog")?.let { o ->
            for (k in o.keys()) {
                val e = o.optJSONObject(k) ?: continue
                prog[k] = ProgEntry(
                    e.optLong("pos", 0L), e.optLong("dur", 0L), e.optLong("at", 0L),
                    e.optBoolean("w", false), e.optLong("size", 0L),
                )
            }
        }
        return SyncDoc(fav, prog)
    }

    fun toJson(doc: SyncDoc): JSONObject {
        val fav = JSONObject()
        doc.fav.forEach { (k, e) -> fav.put(k, JSONObject().put("on", e.on).put("at", e.at)) }
        val prog = JSONObject()
        doc.prog.forEach { (k, e) ->
            prog.put(k, JSONObject().put("pos", e.pos).put("dur", e.dur).put("at", e.at).put("w", e.w).put("size", e.size))
        }
        return JSONObject().put("fav", fav).put("prog", prog)
    }

    /** The worker's key for a login at a panel identity: SHA-256 hex, so the login is never sent. */
    fun accountKey(login: String, identity: String): String = sha256Hex("$identity\n$login")

    /** The document key: PBKDF2-HMAC-SHA256 of the password salted with [accountKey], 64 hex chars. */
    fun dataKey(accountKey: String, password: String): String {
        val spec = PBEKeySpec(password.toCharArray(), accountKey.toByteArray(Charsets.UTF_8), DATA_KEY_ROUNDS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded.hex()
        } finally {
            spec.clearPassword()
        }
    }

    /** Entry-wise merge of two documents; for each key the later stamp wins. */
    fun merge(a: SyncDoc, b: SyncDoc): SyncDoc =
        SyncDoc(mergeMaps(a.fav, b.fav, ::favWins), mergeMaps(a.prog, b.prog, ::progWins))

    /**
     * Plans one run. A stored tag other than [tag] (none stored, or another data key) resets the
     * base and the saved favorites. With favorite sync on, an account that was not seeded yet (or was
     * just reset) seeds: its current favorites [favIds] join the saved ones, stamped now in list order.
     */
    fun planSync(
        storedTag: String?,
        seeded: Boolean,
        base: SyncDoc,
        savedFav: Map<String, FavEntry>,
        tag: String,
        favIds: List<String>,
        syncFavorites: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Plan {
        val reset = storedTag != tag
        val saved = if (reset) emptyMap() else savedFav
        val seeding = syncFavorites && (reset || !seeded)
        val fav = if (!seeding) saved else mergeMaps(
            saved,
            favIds.withIndex().filter { saved[it.value]?.on != true }
                .associate { it.value to FavEntry(true, now + it.index) },
            ::favWins,
        )
        return Plan(reset, seeding, if (reset) SyncDoc() else base, fav)
    }

    /** The entries of [doc] that differ from [base]: what has to be pushed. */
    fun delta(base: SyncDoc, doc: SyncDoc): SyncDoc = SyncDoc(
        doc.fav.filter { (k, e) -> base.fav[k] != e },
        doc.prog.filter { (k, e) -> base.prog[k] != e },
    )

    /** The worker answered with a new (or empty) document although this device had a base, so
     *  the stored document was lost and the whole local state must be sent again. */
    fun lostDoc(base: SyncDoc, merged: SyncDoc, fresh: Boolean): Boolean =
        !base.isEmpty && (fresh || merged.isEmpty)

    /** Ids of the favorites that are on, in the order they were added. */
    fun favoriteIds(fav: Map<String, FavEntry>): List<String> =
        fav.entries.filter { it.value.on }
            .sortedWith(compareBy<Map.Entry<String, FavEntry>>({ it.value.at }, { it.key }))
            .map { it.key }

    /**
     * Local progress plus tombstones: a uri cleared at [tombs]`[uri]` (epoch-ms) becomes position 0,
     * not watched, unless it was played again after that. A uri unknown to both the local list and
     * the base has nothing to clear.
     */
    fun withTombstones(
        baseProg: Map<String, ProgEntry>,
        localProg: Map<String, ProgEntry>,
        tombs: Map<String, Long>,
    ): Map<String, ProgEntry> {
        val cleared = tombs.mapNotNull { (uri, at) ->
            val known = localProg[uri] ?: baseProg[uri] ?: return@mapNotNull null
            uri to ProgEntry(0L, known.dur, at, false, known.size)
        }.toMap()
        return mergeMaps(localProg, cleared, ::progWins)
    }

    /** Local entries the merged document holds with the same progress but another stamp: the local
     *  stamp is set to the merged one, so the entry is not pushed again. */
    fun settledStamps(local: Map<String, ProgEntry>, merged: Map<String, ProgEntry>): Map<String, ProgEntry> =
        merged.filter { (uri, m) -> local[uri]?.let { it.at != m.at && it.copy(at = m.at) == m } == true }

    /** Merged entries that came from elsewhere: an entry this device pushed counts only when the
     *  merge replaced it, any other entry when it differs from the base. */
    fun remoteProgChanges(
        base: Map<String, ProgEntry>,
        delta: Map<String, ProgEntry>,
        merged: Map<String, ProgEntry>,
    ): Map<String, ProgEntry> =
        merged.filter { (uri, m) -> (delta[uri] ?: base[uri]) != m }

    /** Records the user's favorite changes between two snapshots of ids: added ones on, removed
     *  ones off, each stamped after the entry it replaces. */
    fun recordFavorites(
        fav: Map<String, FavEntry>,
        prevIds: List<String>,
        ids: List<String>,
        now: Long = System.currentTimeMillis(),
    ): Map<String, FavEntry> {
        val out = LinkedHashMap(fav)
        val before = prevIds.toSet()
        val after = ids.toSet()
        fun stamp(id: String) = maxOf(now, (fav[id]?.at ?: 0L) + 1)
        ids.filter { it !in before }.forEach { out[it] = FavEntry(true, stamp(it)) }
        prevIds.filter { it !in after }.forEach { out[it] = FavEntry(false, stamp(it)) }
        return out
    }

    // Later stamp wins; on a tie the favorite that is on.
    private fun favWins(new: FavEntry, old: FavEntry) = new.at > old.at || new.at == old.at && new.on && !old.on

    // Later stamp wins; on a tie the watched one, then the further position.
    private fun progWins(new: ProgEntry, old: ProgEntry) =
        new.at > old.at || new.at == old.at && (new.w && !old.w || new.w == old.w && new.pos > old.pos)

    private fun <T> mergeMaps(a: Map<String, T>, b: Map<String, T>, wins: (T, T) -> Boolean): Map<String, T> {
        val out = LinkedHashMap(a)
        b.forEach { (k, e) -> val cur = out[k]; if (cur == null || wins(e, cur)) out[k] = e }
        return out
    }

    private fun sha256Hex(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).hex()

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
