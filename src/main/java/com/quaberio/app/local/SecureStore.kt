package com.quaberio.app.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted storage for per-source passwords.
 * Backed by androidx.security EncryptedSharedPreferences (AES‑GCM values, AES‑SIV keys with a
 * master key). A failure creating it is logged and falls back to plain SharedPreferences for
 * that call only; the next call tries encryption again.
 */
object SecureStore {
    @Volatile private var prefs: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        prefs?.let { return it }
        synchronized(this) {
            // Checked again under the lock so that racing first callers create only one store.
            prefs?.let { return it }
            val created = try {
                val key = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    context.applicationContext, "clones_secure_shares", key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            } catch (e: Throwable) {
                // The fallback is not kept, so later calls retry encryption.
                Log.w("SecureStore", "Encrypted store unavailable, using plain preferences", e)
                return context.applicationContext.getSharedPreferences("clones_secure_shares_fallback", Context.MODE_PRIVATE)
            }
            prefs = created
            return created
        }
    }

    fun setPassword(context: Context, sourceId: String, password: String) {
        prefs(context).edit().putString("pw_$sourceId", password).apply()
    }

    /**
     * An unset source yields an empty string, never null.
     */
    fun password(context: Context, sourceId: String): String =
        prefs(context).getString("pw_$sourceId", "") ?: ""

    fun remove(context: Context, sourceId: String) {
        prefs(context).edit().remove("pw_$sourceId").apply()
    }
}
