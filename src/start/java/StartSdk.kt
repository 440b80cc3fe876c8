import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import ir.dorravo.TestSdk
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.init.MetrixInitProvider
import ir.dorravo.notification.di.NotificationComponent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The SDK's start under Robolectric: creates the manifest's start provider as Android does at app
 * start, opens a plain Activity and prints what the SDK did once its FCM token registration work
 * has run.
 * Run: mvn -q test -Dtest=StartSdk
 */
@RunWith(RobolectricTestRunner::class)
class StartSdk {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The host's part: a device with a working network has a validated default network, which
        // the registration work waits for.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        Robolectric.setupContentProvider(MetrixInitProvider::class.java, "com.galsara.domino.metrixinitprovider")
        Robolectric.buildActivity(Activity::class.java).setup()
        // Runs the SDK's executor and the main looper until the registration is queued (10 s at most).
        val queue = MetrixInternals.getComponent(CoreComponent::class.java)?.courier()?.queue
        val notification = MetrixInternals.getComponent(NotificationComponent::class.java)
        for (i in 1..100) {
            TestSdk.flushCpu()
            shadowOf(Looper.getMainLooper()).idle()
            if (notification == null || queue.orEmpty().any { it.type == "fcmTokenRegistration" }) break
            Thread.sleep(100)
        }
        ShadowLog.getLogs().filter { it.tag.startsWith("Metrix/") }.forEach {
            println("${it.tag}: ${it.msg}" + (it.throwable?.let { t -> "  ($t)" } ?: ""))
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        println("Notification component registered: ${notification != null}")
        println("Notification channels: ${notificationManager.notificationChannels.map { it.id }}")
        println("Upstream messages queued: ${queue?.map { "${it.type} ${it.json}" }}")
    }
}
