/*
 * Checks the downstream path from a push to its handlers. One RemoteMessage carrying both an
 * "inAppMessage" and a "notification" entry must give an in-app Delivery report and a posted
 * system notification. A payload that fails to parse must be logged, dropped, and handed to the
 * parser's error callback.
 */
package ir.dorravo.notification.messaging

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import ir.dorravo.TestSdk
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.notification.messages.downstream.NotificationMessage
import ir.dorravo.notification.messaging.fcm.FcmService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DownstreamMessagesTest {
    /**
     * Read on each use, because the component exists only after TestSdk.start has run inside the
     * test.
     */
    private val core get() = MetrixInternals.getComponent(CoreComponent::class.java)!!

    @Test
    fun pushDeliversEachMessageToItsHandler() {
        TestSdk.start()
        Robolectric.setupService(FcmService::class.java).onMessageReceived(RemoteMessage(mapOf(
            "inAppMessage" to """{"id":"m1","campaignId":"c1","url":"https://example.com/m1"}""",
            "notification" to """{"message_id":"n1","title":"Hello","content":"World"}"""
        )))
        TestSdk.settle()

        // single() requires exactly one inAppResponse, and it must name the Delivery action and
        // the message id.
        val delivery = core.courier().queue.single { it.type == "inAppResponse" }
        assertTrue(delivery.json, delivery.json.contains("\"Delivery\"") && delivery.json.contains("\"m1\""))
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification is posted asynchronously, so the loop polls every 20 ms for up to 10 s.
        // It looks the notification up under the hashCode of its message_id, the id it is posted
        // with.
        val deadline = System.currentTimeMillis() + 10_000
        while (manager.getNotification("n1".hashCode()) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("Hello", manager.getNotification("n1".hashCode())?.let { shadowOf(it).contentTitle })
    }

    @Test
    fun unparsableMessageIsLoggedDroppedAndHandedToOnParseError() {
        TestSdk.start()
        val content = mapOf("title" to "no id")
        val failed = mutableListOf<Map<String, Any?>>()
        // Builds a parser for the "notification" type by hand, with a callback that collects the
        // raw map of each payload that fails.
        val parser = DownstreamMessageParser(
            MessageDescriptor("notification") { it.adapter(NotificationMessage::class.java) },
            MoshiHolder(core.moshi())
        ) { failed.add(it) }

        // The payload has only a title. The stream completes with no value instead of signalling
        // an error, and the callback receives exactly the original map.
        parser(RawMessage("notification", content)).test().assertNoValues().assertComplete()
        assertEquals(listOf(content), failed)
        // The log line under this tag carries the raw content, so the dropped payload can be seen
        // in logs.
        assertTrue(ShadowLog.getLogsForTag("Metrix/Messaging").any { "Could not parse" in it.msg && "no id" in it.msg })
    }
}
