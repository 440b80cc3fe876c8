/*
 * Checks that the connectivity callback schedules the FCM token registration only when a network
 * has internet and is validated. The test finds the single NetworkCallbackProvider registered with
 * the shadow ConnectivityManager. It then removes the registration that startup already queued,
 * feeds capability changes for one network, and reads WorkManager's unique work by name.
 */
package ir.dorravo.notification.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkManager
import ir.dorravo.TestSdk
import ir.dorravo.notification.messaging.fcm.FcmTokenSyncState
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkStateMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The unique work name the one-time registration is enqueued under.
     */
    private val registration = "metrix_fcm_token_registration_one_time"

    /**
     * Builds Wi-Fi capabilities carrying exactly the given capability constants.
     */
    private fun wifi(vararg capabilities: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        capabilities.forEach { shadowOf(caps).addCapability(it) }
    }

    @Test
    fun onlyAValidatedNetworkWithInternetRunsTheTask() {
        val component = TestSdk.start()!!
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .filterIsInstance<NetworkCallbackProvider>().single()
        // The start schedules the registration itself while the token is unsynced: clear that.
        component.fcmTokenStore().state.set(FcmTokenSyncState.SYNCED)
        // The state is set to SYNCED and the CPU queue flushed before the cancel, so that nothing
        // from startup can re-queue the work after it.
        TestSdk.flushCpu()
        val workManager = WorkManager.getInstance(app)
        workManager.cancelUniqueWork(registration).result.get()
        fun scheduled(): Boolean {
            TestSdk.flushCpu()
            // Work counts as scheduled if any entry under the name is not in a finished state;
            // cancelled work counts as finished.
            return workManager.getWorkInfosForUniqueWork(registration).get().any { !it.state.isFinished }
        }
        val network = ShadowNetwork.newInstance(1)

        // INTERNET without VALIDATED is not enough to schedule anything.
        callback.onCapabilitiesChanged(network, wifi(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        assertFalse(scheduled())
        callback.onCapabilitiesChanged(network, wifi(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        assertTrue(scheduled())
    }
}
