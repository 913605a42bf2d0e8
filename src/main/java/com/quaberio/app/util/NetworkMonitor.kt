package com.quaberio.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Watches the default network and exposes a [StateFlow] of [NetState].
 *
 * Registered ONCE (guarded, idempotent) via
 * ConnectivityManager.registerDefaultNetworkCallback. The flow starts from
 * the active network's current caps, then follows callbacks:
 * onCapabilitiesChanged and onLost.
 *
 * If the service is unavailable the flow just stays at the optimistic
 * default (connected, not cellular) and nothing is thrown.
 */
object NetworkMonitor {

    /**
     * Defaults to connected and not cellular, and stays there if the service is missing or there
     * is no active network.
     */
    private val _state = MutableStateFlow(NetState())
    val state: StateFlow<NetState> = _state

    @Volatile private var started = false

    fun start(context: Context) {
        // Double-checked: the volatile read skips the lock once started, and the second check
        // inside the lock stops two racing callers from registering twice.
        if (started) return
        synchronized(this) {
            if (started) return
            // The application context is used so the long-lived callback holds no Activity.
            val cm = (context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?: return
            // started is set only after registration succeeds, so a failure here or a null service
            // leaves it false and a later start() tries again.
            runCatching {
                // Seed from the current default network so consumers see a
                // real value immediately.
                val now = cm.activeNetwork
                // With no active network the seed is skipped and the default remains until a
                // callback arrives.
                if (now != null) _state.value = snapshot(now, cm.getNetworkCapabilities(now))
                cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(
                        network: Network,
                        caps: NetworkCapabilities,
                    ) {
                        // Capabilities refined on the SAME link (e.g. a
                        // metered link becoming NOT_METERED).
                        val next = snapshot(network, caps)
                        if (next != _state.value) _state.value = next
                    }

                    // The id is cleared so the next onCapabilitiesChanged reads as a different
                    // link.
                    override fun onLost(network: Network) {
                        // Offline; the cellular flag is kept as it was.
                        _state.value = _state.value.copy(connected = false, id = "")
                    }
                })
                started = true
            }
        }
    }

    /**
     * Null caps give connected = true, cellular = false, because both metered and cellular then
     * come out false.
     */
    private fun snapshot(n: Network, caps: NetworkCapabilities?): NetState {
        val cellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        val wired = caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        // "!= false" treats unknown caps as connected; only an explicit missing INTERNET
        // capability reports offline.
        val connected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != false
        // Expensive = a cellular transport, or a metered link that isn't
        // ethernet.
        val metered =
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
        // For example, a metered Wi-Fi hotspot counts as cellular, but metered ethernet does not.
        return NetState(
            connected = connected,
            cellular = cellular || (metered && !wired),
            id = n.toString(),
        )
    }
}

/** Starts NetworkMonitor and exposes its state as Compose state. */
@Composable
fun rememberNetState(): State<NetState> {
    val context = LocalContext.current
    // Runs on every recomposition, not just the first, so start must tolerate repeated calls.
    NetworkMonitor.start(context)
    // Uses the StateFlow overload, so the first composition already sees the flow's current
    // value rather than a placeholder.
    return NetworkMonitor.state.collectAsState()
}
