/*
 * Decides when network-dependent work should start by watching the device's default network.
 * startMonitoring resets the shared NetworkState and registers a lazily built
 * NetworkCallbackProvider with ConnectivityManager. checkAndTriggerWork reads that state and
 * submits a ComponentWorkTask to cpuExecutor only when monitoring is on, work is enabled, none is
 * scheduled, and the stored capabilities show a validated internet connection over Wi-Fi, VPN,
 * cellular or Ethernet.
 */
package ir.dorravo.notification.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.cpuExecutor
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.internal.NotificationException

class NetworkStateMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Built on first use and then reused, so every startMonitoring call registers the same
     * instance.
     */
    private val networkCallbackProvider by lazy {
        NetworkCallbackProvider(this)
    }

    /**
     * Starts fully off, so checkAndTriggerWork returns at once until startMonitoring runs.
     */
    internal var state = NetworkState(
        isMonitoring = false,
        capabilities = null,
        isEnabled = false,
        isWorkScheduled = false
    )

    fun checkAndTriggerWork() {
        // Right after startMonitoring, isEnabled is false, so this still returns until the state
        // is replaced with isEnabled true.
        if (!state.isMonitoring || !state.isEnabled || state.isWorkScheduled) return
        // A null capabilities value schedules nothing.
        state.capabilities?.let { capability ->
            if (capability.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capability.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                && (capability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capability.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || capability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capability.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            ) {
                // Schedule work if network is ready
                // A missing NotificationComponent throws here instead of skipping the task.
                cpuExecutor(
                    ComponentWorkTask(
                        MetrixInternals.getComponent<NotificationComponent>()
                            ?: throw NotificationException("Component not found")
                    )
                )
            }
        }
    }

    fun startMonitoring() {
        // Keeps a second call from registering the callback twice.
        if (state.isMonitoring) return
        // Clears capabilities and both flags, so nothing from before monitoring started can
        // trigger work.
        state = NetworkState(
            isMonitoring = true,
            capabilities = null,
            isEnabled = false,
            isWorkScheduled = false
        )
        connectivityManager.registerDefaultNetworkCallback(networkCallbackProvider)
    }

}
