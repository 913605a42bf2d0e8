package com.quaberio.app.util

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Centralized performance gate.
 *
 * Resolves the tri-state [OFF]/[AUTO]/[ON] setting into a single decision.
 * In [AUTO] the device is judged by [decide] (Fire TV, ABI, low-RAM flag,
 * memory class, total RAM and core count). [ON] forces it on regardless;
 * [OFF] turns it fully off.
 */
object PerfMode {
    /**
     * These ints are persisted under KEY_MODE, so renumbering them changes the meaning of stored
     * settings.
     */
    const val AUTO = 0
    const val ON = 1
    const val OFF = 2

    private const val PREFS = "clones_perf"
    private const val KEY_MODE = "mode"

    @Volatile var enabled: Boolean = false

    fun isFireTv(ctx: Context): Boolean =
        ctx.packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
            Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    /** Pure decision. No Android dependency so it can be unit-tested. */
    fun decide(
        fireTv: Boolean,
        has64Bit: Boolean,
        lowRam: Boolean,
        memoryClassMb: Int,
        totalMemBytes: Long,
        cores: Int,
    ): Boolean {
        // Checks run in order and the first match enables the mode; any one weak signal is enough.
        if (fireTv) return true
        // Missing 64-bit and explicit low-RAM devices are weak-start profiles.
        if (!has64Bit) return true
        if (lowRam) return true
        // Memory class below 128MB, or total RAM below ~2.4GB.
        if (memoryClassMb in 1..127) return true
        if (totalMemBytes in 1L until 2_400_000_000L) return true
        // Up to 4 cores with total RAM below ~2.6GB.
        if (cores <= 4 && totalMemBytes in 1L until 2_600_000_000L) return true
        return false
    }

    fun autoDetect(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Stays 0 without an ActivityManager, which disables both RAM checks in decide.
        var total = 0L
        if (am != null) {
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            total = mi.totalMem
        }
        val fireTv = isFireTv(ctx)
        return decide(
            fireTv = fireTv,
            has64Bit = Build.SUPPORTED_64_BIT_ABIS.isNotEmpty(),
            lowRam = am?.isLowRamDevice == true,
            // 0 when it cannot be reported.
            memoryClassMb = am?.memoryClass ?: 0,
            totalMemBytes = total,
            cores = Runtime.getRuntime().availableProcessors(),
        )
    }

    /** Resolve a tri-state setting (0/1/2) + a device decision into enabled. */
    fun resolve(ctx: Context, setting: Int): Boolean = when (setting) {
        ON -> true
        OFF -> false
        else -> autoDetect(ctx)
    }

    /** Mirror the user's setting in a plain SharedPreferences so it can be
     *  read synchronously. */
    fun saveMirror(ctx: Context, setting: Int) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The -1 sentinel makes sure the first save writes even when the setting equals the AUTO
        // default.
        if (sp.getInt(KEY_MODE, -1) != setting) sp.edit().putInt(KEY_MODE, setting).apply()
    }

    /**
     * Returns AUTO if nothing has been mirrored yet.
     */
    fun storedSetting(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_MODE, AUTO)

    /** The stored setting resolved synchronously. */
    fun resolveStored(ctx: Context): Boolean = resolve(ctx, storedSetting(ctx))

    /** Repeat interval: 100ms when [enabled] is off, else 110ms (beta) or 160ms. */
    fun repeatIntervalMs(beta: Boolean = true): Long =
        if (!enabled) 100L else if (beta) 110L else 160L
}

/**
 * Composition local for perf mode; false unless provided.
 *
 * A static local recomposes the whole subtree below its provider when the value changes, so it
 * suits a rarely changing flag.
 */
val LocalPerfMode: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
