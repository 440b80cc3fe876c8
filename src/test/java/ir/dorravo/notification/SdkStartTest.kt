/*
 * Starts the SDK in the Robolectric application and checks two outcomes. With the app's own
 * resources, the notification component is registered and the default notification channel exists.
 * When the four FCM resource names resolve to 0, the core component still starts, no notification
 * component is registered, and the last logged module failure carries a
 * NotificationManifestException.
 */
package ir.dorravo.notification

import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.res.Resources
import org.robolectric.RuntimeEnvironment
import ir.dorravo.TestSdk
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.notification.di.NotificationComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startRegistersComponentAndCreatesDefaultChannel() {
        assertNotNull(TestSdk.start())
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel("__metrix_notif_channel_id"))
    }

    @Test
    fun startWithoutFcmValuesSkipsModule() {
        // The resource names the SDK looks up for its FCM settings in this test; hiding all four
        // should make the notification module fail to start.
        val fcmNames = setOf("google_api_key", "gcm_defaultSenderId", "project_id", "google_app_id")
        @Suppress("DEPRECATION")
        val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            // getIdentifier returning 0 is Android's answer for a resource that does not exist.
            override fun getIdentifier(name: String, defType: String?, defPackage: String?) =
                if (name in fcmNames) 0 else super.getIdentifier(name, defType, defPackage)
        }
        val noFcm = object : ContextWrapper(app) {
            // Returning the wrapper itself means code that moves to the application context still
            // sees the overriding resources.
            override fun getApplicationContext() = this
            override fun getResources() = res
        }
        TestSdk.start(noFcm)
        assertNotNull(MetrixInternals.getComponent(CoreComponent::class.java))
        assertNull(MetrixInternals.getComponent(NotificationComponent::class.java))
        // last picks the newest matching log entry and throws if none matches, which also fails
        // the test.
        val failure = ShadowLog.getLogs().last { it.msg.startsWith("Initializing module failed") }
        assertEquals(NotificationManifestException::class.java, failure.throwable.javaClass)
    }
}
