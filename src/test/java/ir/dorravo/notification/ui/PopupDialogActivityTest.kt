/*
 * Drives a dialog notification end to end under Robolectric. A parsed message is clicked through
 * the notification controller, which must start PopupDialogActivity. The activity is then built
 * from that same intent, so its views come from the message. One tap on a button is checked for
 * three effects: a URL is opened, the activity finishes, and the typed inputs are queued as a
 * trackPushNotification entry.
 */
package ir.dorravo.notification.ui

import android.view.ViewGroup
import android.widget.TextView
import ir.dorravo.TestSdk
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.notification.messages.downstream.NotificationMessage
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
class PopupDialogActivityTest {
    @Test
    fun `a tapped dialog notification shows the dialog, and a button sends the inputs, runs its action and closes`() {
        val component = TestSdk.start()!!
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The JSON lists Open before Later, but their btn_order values are 2 and 1. The later
        // assertion expects Later first, so the dialog must lay buttons out by btn_order, not by
        // JSON order.
        val message = component.moshi().adapter(NotificationMessage::class.java).fromJson(
            """{"message_id":"m1","action":{"action_type":"G","title":"Hi","content":"Text","inputs":["name"],"buttons":[""" +
                """{"btn_content":"Open","btn_order":2,"btn_action":{"action_type":"U","url":"https://example.com"}},""" +
                """{"btn_content":"Later","btn_order":1,"btn_action":{"action_type":"D"}}]}}"""
        )!!
        component.notificationController().onNotificationClicked(message, null)
        val intent = app.nextStartedActivity
        assertEquals(PopupDialogActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(PopupDialogActivity::class.java, intent).setup().get()
        // Every child of the dialog's root is cast to TextView, so the layout is taken to be flat:
        // title, content, one field per entry in inputs, then the buttons.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val views = (0 until layout.childCount).map { layout.getChildAt(it) as TextView }
        // The field is filled before the click, so the tap must send the typed value.
        views[2].text = "Ali"
        assertEquals(listOf("Hi", "Text", "Ali", "Later", "Open"), views.map { it.text.toString() })
        // Index 4 is Open, the button with btn_order 2 and the URL action.
        views[4].performClick()
        assertEquals("https://example.com", app.nextStartedActivity.dataString)
        assertTrue(activity.isFinishing)
        // single fails unless exactly one trackPushNotification entry was queued.
        val queued = MetrixInternals.getComponent(CoreComponent::class.java)!!.courier().queue.single { it.type == "trackPushNotification" }
        val sent = component.moshi().adapter(TrackNotification::class.java).fromJson(queued.json)!!
        // data {name=Ali} shows the input is keyed by its name from the inputs list.
        assertEquals("UserInputData m1 {name=Ali}", "${sent.action} ${sent.trackId} ${sent.data}")
    }
}
