import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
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

/**
 * The SDK's start under Robolectric: creates the manifest's start provider as Android does at app
 * start, opens a plain Activity and prints what the SDK did.
 * Run: mvn -q test -Dtest=StartSdk
 */
@RunWith(RobolectricTestRunner::class)
class StartSdk {
    @Test
    fun start() {
        Robolectric.setupContentProvider(MetrixInitProvider::class.java, "com.galsara.domino.metrixinitprovider")
        Robolectric.buildActivity(Activity::class.java).setup()
        repeat(3) {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
        }
        ShadowLog.getLogs().filter { it.tag.startsWith("Metrix/") }.forEach {
            println("${it.tag}: ${it.msg}" + (it.throwable?.let { t -> "  ($t)" } ?: ""))
        }
        val context = RuntimeEnvironment.getApplication()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        println("Notification component registered: ${MetrixInternals.getComponent(NotificationComponent::class.java) != null}")
        println("Notification channels: ${notificationManager.notificationChannels.map { it.id }}")
        println("Upstream messages queued: ${MetrixInternals.getComponent(CoreComponent::class.java)?.courier()?.queue?.map { it.type }}")
    }
}
