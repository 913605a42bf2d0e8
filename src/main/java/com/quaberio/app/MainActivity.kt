package com.quaberio.app

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.quaberio.app.data.AppTheme
import com.quaberio.app.data.CloudSync
import com.quaberio.app.data.DeviceMode
import com.quaberio.app.data.RemoteTmdb
import com.quaberio.app.data.UsernameNames
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.ui.player.PlayerRegistry
import com.quaberio.app.update.UpdateCenter
import com.quaberio.app.util.ExternalPlayer
import com.quaberio.app.util.FrameGate
import com.quaberio.app.util.FrameStatsLogger
import com.quaberio.app.util.KeyHold
import com.quaberio.app.util.KeyRepeatThrottle
import com.quaberio.app.util.LocalPerfMode
import com.quaberio.app.util.PerfMode
import com.quaberio.app.util.isTelevision

class MainActivity : ComponentActivity() {

    private val viewModel: CatalogViewModel by viewModels()
    private val localViewModel: LocalMediaViewModel by viewModels()

    // Tracked so we only touch the window on a change.
    private var chromeHidden: Boolean? = null

    private var frameStats: FrameStatsLogger? = null

    private val frameGate = FrameGate()

    // Throttles held-key repeats; a repeat is dropped while the previous frame is still busy.
    private val keyThrottle = KeyRepeatThrottle(
        { PerfMode.repeatIntervalMs() },
        true,
        { frameGate.isBusy() },
        { frameGate.onAccepted() },
        { SystemClock.uptimeMillis() },
    )

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Hold tracking runs before the throttle so it sees every event, including repeats that
        // are then dropped.
        KeyHold.onKey(event.keyCode, event.action, event.repeatCount)
        // Returning true consumes a dropped repeat, so no view receives it.
        if (keyThrottle.shouldDrop(event)) return true
        // Only throttled keys get the exception guard; every other key is dispatched normally.
        if (event.keyCode !in KeyRepeatThrottle.THROTTLED) return super.dispatchKeyEvent(event)
        // A failing focus move on a throttled key is logged and the key treated as consumed.
        return try {
            super.dispatchKeyEvent(event)
        } catch (e: IllegalStateException) {
            Log.w("Clones", "D-pad focus move failed, ignored", e)
            true
        } catch (e: IndexOutOfBoundsException) {
            Log.w("Clones", "D-pad focus move failed, ignored", e)
            true
        } catch (e: IllegalArgumentException) {
            Log.w("Clones", "D-pad focus move failed, ignored", e)
            true
        }
    }

    /** Hides or shows the system bars; does nothing when the state is unchanged. */
    fun applySystemChrome(hide: Boolean) {
        // chromeHidden starts as null, so the first call always applies the window state.
        if (chromeHidden == hide) return
        chromeHidden = hide
        WindowCompat.setDecorFitsSystemWindows(window, !hide)
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        if (hide) {
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
            // With the bars hidden, a swipe brings them back only briefly.
            ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            ctrl.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-check for updates on every return to the foreground.
        UpdateCenter.onResume(this)
    }

    override fun onStop() {
        super.onStop()
        // Players are released as soon as the activity is no longer visible, not only when it is
        // destroyed.
        PlayerRegistry.releaseAll("activity stopped")
    }

    override fun onPause() {
        // Hold state is cleared before the activity pauses, for the same reason as on focus loss.
        KeyHold.reset()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Clearing hold state on focus loss keeps a key from staying marked as held when its
        // key-up goes to another window.
        if (!hasFocus) KeyHold.reset()
    }

    override fun onDestroy() {
        // Stopping and clearing the logger ensures it is only stopped once.
        frameStats?.stop()
        frameStats = null
        // Make sure no player is left holding resources once the activity is gone.
        PlayerRegistry.releaseAll("activity destroyed")
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Detect TV hardware once; the device-mode setting can override it below.
        val detectedTv = isTelevision(this)
        window.setSoftInputMode(softInputModeFor(detectedTv))

        // A saved bundle means the Activity is being re-created, not freshly launched.
        val coldLaunch = savedInstanceState == null
        if (coldLaunch) UpdateCenter.onLaunch(this)
        else UpdateCenter.onLaunch(this, false)
        // Warm the username → label cache; topped up below whenever the saved accounts change.
        UsernameNames.start(this, coldLaunch)
        CloudSync.start(this)
        RemoteTmdb.start(this)

        setContent {
            val ui by viewModel.uiState.collectAsState()
            // Keyed on the username list, so this re-runs only when accounts are added, removed or
            // renamed, not on every state update.
            LaunchedEffect(ui.settings.accounts.map { it.username }) { UsernameNames.sync(ui) }
            // The intro plays on a fresh launch (0); a re-created Activity starts it completed (2).
            val intro = rememberSaveable {
                mutableIntStateOf(if (coldLaunch) 0 else 2)
            }
            // Back dismisses the intro while it is playing.
            BackHandler(enabled = intro.intValue == 0) { intro.intValue = 1 }
            // Honor the manual phone/TV force-toggle; Auto defers to the detector.
            val isTv = when (ui.settings.deviceMode) {
                DeviceMode.AUTO -> detectedTv
                DeviceMode.PHONE -> false
                DeviceMode.TV -> true
            }
            // Re-resolved only when the performance setting changes.
            val perf = remember(ui.settings.performanceMode) { PerfMode.resolve(this, ui.settings.performanceMode) }
            // Publish and mirror the setting only once settings are loaded, so the
            // transient default is never applied or saved.
            if (ui.hydrated) {
                // This runs on every recomposition, while the saved copy is written only after the
                // composition commits.
                PerfMode.enabled = perf
                SideEffect { PerfMode.saveMirror(this, ui.settings.performanceMode) }
            }

            LaunchedEffect(Unit) {
                // Keyed on Unit, so events are collected once for the lifetime of this
                // composition.
                viewModel.events.collect { event ->
                    when (event) {
                        is UiEvent.LaunchExternal -> {
                            val launched = ExternalPlayer.launch(this@MainActivity, event.pkg, event.url, event.title)
                            // If no external app could be launched, the channel opens in the
                            // internal player instead.
                            if (!launched) viewModel.openInternalFallback(event.channelId, event.label)
                        }
                        is UiEvent.Toast -> Toast.makeText(this@MainActivity, event.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            LaunchedEffect(Unit) { UpdateCenter.collectUpdates(this@MainActivity) }

            val localUi by localViewModel.ui.collectAsState()
            val minimal = ui.settings.theme == AppTheme.MINIMALIST
            // Background art: on by setting or with the minimalist theme, never on the sign-in screen.
            val ambilight = (ui.settings.backgroundArt || minimal) && !ui.needsSignIn
            CompositionLocalProvider(LocalPerfMode provides perf) {
                MainContent(ambilight, minimal, ui, isTv, this@MainActivity, intro, localUi)
            }
        }
    }
}
