/*
 * Checks SyncMerge, the pure logic that merges favourites and watch progress, and the keys and
 * request signature used with ConfigAuth. Each entry carries a stamp, and a merge keeps the later
 * stamp per key whatever the argument order. recordFavorites, planSync, delta, lostDoc and the
 * progress helpers turn local state into documents to send and turn merged documents into local
 * changes. The last test recomputes the expected HMAC-SHA256 headers with javax.crypto to pin down
 * the signed message format.
 */
package com.quaberio.app.data

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncMergeTest {
    /**
     * Builds a progress entry where only position, stamp and the boolean flag vary, with 1 000 and
     * 7 fixed in the other fields.
     */
    private fun p(pos: Long, at: Long, w: Boolean = false) = ProgEntry(pos, 1_000, at, w, 7)

    @Test fun laterStampWinsEitherWay() {
        // For x, stamp 20 beats 10, so the removal wins. For y, equal stamps of 5 keep true in
        // both argument orders. For progress, u keeps stamp 10 over 5, and v exists on one side
        // only.
        val a = SyncDoc(mapOf("x" to FavEntry(true, 10), "y" to FavEntry(true, 5)), mapOf("u" to p(100, 10)))
        val b = SyncDoc(mapOf("x" to FavEntry(false, 20), "y" to FavEntry(false, 5)), mapOf("u" to p(50, 5), "v" to p(9, 1, true)))
        val want = SyncDoc(mapOf("x" to FavEntry(false, 20), "y" to FavEntry(true, 5)), mapOf("u" to p(100, 10), "v" to p(9, 1, true)))
        assertEquals(want, SyncMerge.merge(a, b))
        assertEquals(want, SyncMerge.merge(b, a))
        // A document survives a JSON round trip, and unparsable text gives an empty document.
        assertEquals(want, SyncMerge.parse(SyncMerge.toJson(want).toString()))
        assertTrue(SyncMerge.parse("not json").isEmpty)
    }

    @Test fun favoritesRecordedInOrderWithRemovals() {
        // The newly listed c and b are stamped 100, while a keeps its older stamp 1 and comes
        // first.
        val added = SyncMerge.recordFavorites(mapOf("a" to FavEntry(true, 1)), listOf("a"), listOf("a", "c", "b"), now = 100)
        assertEquals(listOf("a", "b", "c"), SyncMerge.favoriteIds(added)) // same stamp: by id
        // Dropping a from the list writes a removal stamped with now, 50, and favoriteIds leaves
        // it out.
        val removed = SyncMerge.recordFavorites(added, listOf("a", "b", "c"), listOf("b", "c"), now = 50)
        assertEquals(FavEntry(false, 50), removed["a"])
        assertEquals(listOf("b", "c"), SyncMerge.favoriteIds(removed))
        // A change is always stamped after the entry it replaces, even with a clock behind it.
        assertEquals(FavEntry(false, 101), SyncMerge.recordFavorites(mapOf("c" to FavEntry(true, 100)), listOf("c"), emptyList(), now = 0)["c"])
    }

    @Test fun planResetsOnNewKeyAndSeedsFavorites() {
        val base = SyncDoc(mapOf("old" to FavEntry(true, 1)))
        val saved = mapOf("old" to FavEntry(true, 1))
        // The previous key aaaa:k2 differs from bbbb:k2, so the plan resets. It empties the base
        // and seeds the current favourites f2, f1 with now set to 1 000.
        val reset = SyncMerge.planSync("aaaa:k2", true, base, saved, "bbbb:k2", listOf("f2", "f1"), true, now = 1_000)
        assertTrue(reset.reset && reset.seeding)
        assertTrue(reset.base.isEmpty)
        assertEquals(listOf("f2", "f1"), SyncMerge.favoriteIds(reset.fav))
        // With the same key nothing resets, and base and favourites pass through unchanged; with
        // the boolean flags false, no seeding is planned.
        val same = SyncMerge.planSync("bbbb:k2", true, base, saved, "bbbb:k2", listOf("x"), true)
        assertEquals(SyncMerge.Plan(false, false, base, saved), same)
        assertFalse(SyncMerge.planSync("bbbb:k2", false, base, saved, "bbbb:k2", listOf("x"), false).seeding)
    }

    @Test fun deltaAndLostDocument() {
        val base = SyncDoc(mapOf("a" to FavEntry(true, 1)), mapOf("u" to p(1, 1)))
        val doc = SyncDoc(mapOf("a" to FavEntry(true, 1), "b" to FavEntry(true, 2)), mapOf("u" to p(5, 2)))
        // delta keeps only what differs from base: the new favourite b and the moved progress u,
        // but not the unchanged a.
        assertEquals(SyncDoc(mapOf("b" to FavEntry(true, 2)), mapOf("u" to p(5, 2))), SyncMerge.delta(base, doc))
        // lostDoc is true when fresh is set against a non-empty base, or when an empty document
        // meets a non-empty base. With an empty base it is false here.
        assertTrue(SyncMerge.lostDoc(base, doc, fresh = true))
        assertTrue(SyncMerge.lostDoc(base, SyncDoc(), fresh = false))
        assertFalse(SyncMerge.lostDoc(base, doc, fresh = false))
        assertFalse(SyncMerge.lostDoc(SyncDoc(), doc, fresh = true))
    }

    @Test fun progressTombstonesAndRemoteChanges() {
        val base = mapOf("u" to p(100, 10))
        // A tombstone stamped 20, later than the base entry at 10 and with no remote entry, resets
        // u to position 0 at stamp 20. A tombstone for a key missing from base adds nothing.
        assertEquals(mapOf("u" to ProgEntry(0, 1_000, 20, false, 7)), SyncMerge.withTombstones(base, emptyMap(), mapOf("u" to 20L, "never" to 30L)))
        // A remote entry stamped 40, later than the tombstone at 20, wins over it.
        assertEquals(mapOf("u" to p(200, 40)), SyncMerge.withTombstones(base, mapOf("u" to p(200, 40)), mapOf("u" to 20L)))

        val delta = mapOf("b" to p(5, 5))
        val merged = mapOf("a" to p(3, 30), "b" to p(5, 5), "c" to p(1, 1), "u" to p(100, 10))
        // Only merged entries that differ both from local state and from this device's own delta
        // come back: a changed and c is new, while b equals the delta and u equals local.
        assertEquals(mapOf("a" to p(3, 30), "c" to p(1, 1)), SyncMerge.remoteProgChanges(mapOf("a" to p(2, 2), "u" to p(100, 10)), delta, merged))
        assertEquals(mapOf("b" to p(6, 9)), SyncMerge.remoteProgChanges(emptyMap(), delta, mapOf("b" to p(6, 9))))
        // b keeps position 5 but its stamp moves from 5 to 8, so it is returned. c changed
        // position and is left out.
        assertEquals(mapOf("b" to p(5, 8)), SyncMerge.settledStamps(mapOf("b" to p(5, 5), "c" to p(2, 1)), mapOf("b" to p(5, 8), "c" to p(3, 2))))
    }

    @Test fun keysAndRequestSignature() {
        // Both keys are 64 lowercase hex characters. The account key changes with the panel
        // identity, and the data key repeats for the same account key and password but changes
        // with the password.
        val a = SyncMerge.accountKey("user1", SYNC_PANEL_IDENTITY)
        assertTrue(a.matches(Regex("[0-9a-f]{64}")))
        assertNotEquals(a, SyncMerge.accountKey("user1", "http://other.example:1863/"))
        val d = SyncMerge.dataKey(a, "pw")
        assertEquals(d, SyncMerge.dataKey(a, "pw"))
        assertTrue(d.matches(Regex("[0-9a-f]{64}")) && d != SyncMerge.dataKey(a, "pw2"))

        fun hmac(key: String, msg: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
            .doFinal(msg.toByteArray()).joinToString("") { "%02x".format(it) }
        // With only a path, the time header holds the whole seconds of nowMs and no account header
        // is sent. The signature is HMAC-SHA256 keyed by the package name over the path and the
        // time joined by a newline.
        val panel = ConfigAuth.sign(Request.Builder().url(RemotePanel.WORKER_URL), "/panel", nowMs = 1_700_000_000_999).build()
        assertEquals("1700000000", panel.header("X-Clones-Time"))
        assertNull(panel.header("X-Clones-Account"))
        assertEquals(hmac("com.quaberio.app", "/panel\n1700000000"), panel.header("X-Clones-Signature"))
        // Passing the data key and the account key adds the account header, keys the HMAC with the
        // data key and appends the account as a third line of the signed message.
        val tmdb = ConfigAuth.sign(Request.Builder().url("https://names.worker.example/tmdb"), "/tmdb", d, a, 1_700_000_000_000).build()
        assertEquals(a, tmdb.header("X-Clones-Account"))
        assertEquals(hmac(d, "/tmdb\n1700000000\n$a"), tmdb.header("X-Clones-Signature"))
    }
}
