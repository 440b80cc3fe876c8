/*
 * Checks the web view action. A W action for message m1 must start WebViewActivity, which loads
 * the action's url. The test then calls the page's JavaScript bridge directly, as a posted form
 * would. It expects the form fields to be queued as UserInputData for m1 and the activity to
 * finish.
 */
package ir.dorravo.notification.ui

import android.os.Looper
import ir.dorravo.TestSdk
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.notification.actions.NotificationAction
import ir.dorravo.notification.messaging.TrackNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @Test
    fun `the web view shows the url and a posted form is sent as UserInputData and closes it`() {
        val component = TestSdk.start()!!
        // The executed action is expected to start an activity, whose intent is read back from the
        // shadow application on the next line.
        component.moshi().adapter(NotificationAction::class.java).fromJson("""{"action_type":"W","url":"https://example.com/form"}""")!!
            .execute(component.actionContextFactory().createContext("m1"))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val webView = shadowOf(activity.webView)
        assertEquals("https://example.com/form", webView.lastLoadedUrl)

        (webView.getJavascriptInterface("MetrixWebView") as WebViewActivity.FormBridge).postForm("""{"name":"Ali"}""")
        // The main looper is idled before anything is checked, so any work postForm hands to the
        // main thread has run.
        shadowOf(Looper.getMainLooper()).idle()
        val queued = MetrixInternals.getComponent(CoreComponent::class.java)!!.courier().queue.single { it.type == "trackPushNotification" }
        val sent = component.moshi().adapter(TrackNotification::class.java).fromJson(queued.json)!!
        assertEquals("UserInputData m1 {name=Ali}", "${sent.action} ${sent.trackId} ${sent.data}")
        assertTrue(activity.isFinishing)
    }
}
