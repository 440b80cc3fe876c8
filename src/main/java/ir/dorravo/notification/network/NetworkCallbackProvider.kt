package ir.dorravo.notification.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import ir.dorravo.notification.di.NotificationComponent

internal data class NetworkState(
    val isMonitoring: Boolean,
    val capabilities: NetworkCapabilities?,
    val isEnabled: Boolean,
    val isWorkScheduled: Boolean
)

/** Keeps the monitor's state up to date with the default network. */
internal class NetworkCallbackProvider(private val monitor: NetworkStateMonitor) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        monitor.state = monitor.state.copy(capabilities = networkCapabilities, isEnabled = true)
        monitor.checkAndTriggerWork()
    }

    override fun onLost(network: Network) {
        monitor.state = monitor.state.copy(capabilities = null, isEnabled = false)
    }
}

/** Runs when a validated connection is ready: the FCM token registration is scheduled again. */
internal class ComponentWorkTask(private val component: NotificationComponent) : () -> Unit {
    override fun invoke() {
        component.fcmTokenManager().scheduleRetry()
    }
}
