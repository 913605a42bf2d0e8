package com.quaberio.app.work

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quaberio.app.MainActivity

/**
 * Starts the app once the device finishes booting / quick-booting, if the
 * user turned on "Start on boot".
 *
 * The opt-in mirror lives in a plain SharedPreferences rather than DataStore
 * so this can read it synchronously.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Any other broadcast action is ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON"
        ) return

        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Defaults to false, so the app is not launched until mirror(..., true) has been written.
        if (!sp.getBoolean(KEY_AUTOSTART, false)) return

        // A failed launch from the receiver is swallowed so onReceive never throws.
        runCatching {
            // NEW_TASK is needed because a receiver context is not an Activity.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    companion object {
        const val PREFS = "clones_boot"
        const val KEY_AUTOSTART = "autostart"

        /** Mirror the user's "start on boot" setting where this receiver can
         *  read it synchronously. */
        fun mirror(context: Context, enabled: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_AUTOSTART, enabled).apply()
        }
    }
}
