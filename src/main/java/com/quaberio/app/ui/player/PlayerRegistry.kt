package com.quaberio.app.ui.player

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.media3.common.Player
import java.util.Collections
import java.util.WeakHashMap

/**
 * Single registry of every Player the app creates, so all of them can be
 * silenced and released together.
 *
 * - [register] : track a Player as soon as it is created.
 * - [release]  : silence then release one player and forget it.
 * - [releaseAll]: silence + release every tracked player.
 */
object PlayerRegistry {

    private const val TAG = "ClonesPlayer"

    /** All live Players (weak: a dropped player is not pinned just by our set). */
    private val live: MutableSet<Player> = Collections.newSetFromMap(WeakHashMap())

    /** Number of players freed by [release] in this process. */
    @Volatile
    var releasedCount: Int = 0
        private set

    /**
     * Every member locks this object, because a WeakHashMap is not thread-safe on its own.
     */
    @Synchronized
    fun register(p: Player) {
        live.add(p)
    }

    /** True while [p] is still registered (not yet released). */
    @Synchronized
    fun isLive(p: Player): Boolean = p in live

    @Synchronized
    fun liveCount(): Int = live.size

    /** Silence and release one player, then forget it. Safe on an already-released
     *  or never-registered player. */
    @Synchronized
    fun release(p: Player, reason: String) {
        // A false result means the player was already released or never registered, so a second
        // call does nothing and releasedCount is not counted twice.
        if (!live.remove(p)) return
        // Kept apart from release() so a failing stop still lets the player be released.
        runCatching { p.stop(); p.clearMediaItems() }
        runCatching { p.release() }
        releasedCount++
        runCatching { Log.i(TAG, "player released ($reason), still live: ${live.size}") }
    }

    /** Bumped by [stopAll] each time every player has been released. */
    val epoch: MutableIntState = mutableIntStateOf(0)

    /** Releases every registered player and bumps [epoch]. Returns how many
     *  were released. */
    @Synchronized
    fun stopAll(reason: String): Int {
        val n = releaseAll(reason)
        // Bumped only after the releases, so anything observing it sees the players already gone.
        epoch.intValue++
        return n
    }

    /** Silence and release EVERY registered player. Returns how many were
     *  released (0 if the app had none open). */
    @Synchronized
    fun releaseAll(reason: String): Int {
        // Copy first, because release() removes entries from live while this loop runs.
        val all = live.toList()
        all.forEach { release(it, reason) }
        return all.size
    }
}
