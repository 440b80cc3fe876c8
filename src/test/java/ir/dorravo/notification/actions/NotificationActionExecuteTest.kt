/*
 * Parses notification-action JSON with the SDK's own Moshi adapter and executes each action in a
 * context built for message m1, then checks what Robolectric recorded. Started activities are
 * compared as their action plus the intent's URI form, so extras, flags, component and categories
 * all count. The tests cover: every action type, where a web action with an invalid URL starts
 * nothing; dismiss cancelling the notification whose id is m1's hash; and a downloaded app offered
 * for install either at once or through a notification.
 */
package ir.dorravo.notification.actions

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import ir.dorravo.TestSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationActionExecuteTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so each test starts the SDK afresh.
     */
    private val component = TestSdk.start()!!
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java)!!)
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    /**
     * fromJson chooses the action subtype from action_type; m1 later appears as original_msg_id
     * and, through its hashCode, as the notification id.
     */
    private fun run(json: String) = component.moshi().adapter(NotificationAction::class.java).fromJson(json)!!
        .execute(component.actionContextFactory().createContext("m1"))

    /**
     * An unset action is printed as null, as the T case expects.
     */
    private fun Intent.text() = "$action ${toUri(0)}"

    @Test
    fun `actions start their intent with its extras, an invalid web url nothing`() {
        // The A action is expected to start the package's launcher activity with
        // FLAG_ACTIVITY_NEW_TASK (0x10000000).
        val launcher = "action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10000000;" +
            "package=com.galsara.domino;component=com.galsara.domino/android.app.Activity"
        val view = "android.intent.action.VIEW"
        mapOf(
            """{"action_type":"A"}""" to "android.intent.action.MAIN #Intent;$launcher;end",
            """{"action_type":"U","url":"https://example.com"}""" to "$view https://example.com#Intent;launchFlags=0x10000000;end",
            """{"action_type":"I","uri":"geo:0,0","action":"$view","category":["android.intent.category.BROWSABLE"]}"""
                to "$view geo:0,0#Intent;category=android.intent.category.BROWSABLE;launchFlags=0x10000000;end",
            """{"action_type":"I","action":"a.NONE","market_package_name":"a.b"}""" to "$view market://details?id=a.b#Intent;launchFlags=0x10000000;end",
            """{"action_type":"O","url":"https://example.com","dl_url":"https://example.com/a.apk","package_name":"a.b"}"""
                to "ir.dorravo.SHOW_WEBVIEW #Intent;action=ir.dorravo.SHOW_WEBVIEW;launchFlags=0x50000000;component=com.galsara.domino/" +
                "ir.dorravo.notification.ui.WebViewActivity;S.webview_url=https%3A%2F%2Fexample.com;S.original_msg_id=m1;end",
            """{"action_type":"T","activity":"a.B"}""" to "null #Intent;launchFlags=0x10000000;component=com.galsara.domino/a.B;end",
            """{"action_type":"C"}""" to "android.intent.action.EDIT bazaar://details?id=com.galsara.domino#Intent;action=android.intent.action.EDIT;" +
                "launchFlags=0x10000000;package=com.farsitel.bazaar;end",
            """{"action_type":"W","url":"not a url"}""" to null
        ).forEach { (json, intent) ->
            run(json)
            // nextStartedActivity removes one intent each time it is read, so each case sees only
            // what its own action started; the W case expects null.
            assertEquals(json, intent, shadowOf(app).nextStartedActivity?.text())
        }
        // Exactly one download is requested across all the cases; the O case is the only one given
        // a dl_url.
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun `dismiss cancels the notification`() {
        // The id is m1's hashCode, the id the D action is expected to cancel.
        notifications.notify("m1".hashCode(), Notification.Builder(app, "c").setSmallIcon(android.R.drawable.star_on).build())
        run("""{"action_type":"D"}""")
        assertEquals(0, shadowOf(notifications).size())
    }

    @Test
    fun `a downloaded app is offered for install at once or by notification`() {
        val installs = listOf(true, false).map { immediate ->
            run("""{"action_type":"L","dl_url":"https://example.com/a.apk","package_name":"a.b","open_immediate":$immediate,"notif_title":"A"}""")
            // The newest request is read at requestCount - 1: id 0 after the first run and 1 after
            // the second.
            val id = downloads.requestCount - 1L
            val request = shadowOf(downloads.getRequest(id))
            assertEquals("https://example.com/a.apk A", "${request.uri} ${request.title}")
            // Marking the request successful before the completion broadcast lets the SDK's
            // receiver find a finished download; idling the main looper delivers the broadcast.
            request.status = DownloadManager.STATUS_SUCCESSFUL
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
            "android.intent.action.VIEW content://downloads/all_downloads/$id#Intent;type=application/vnd.android.package-archive;" +
                "launchFlags=0x10000001;end"
        }
        // The expected flags 0x10000001 are FLAG_ACTIVITY_NEW_TASK plus
        // FLAG_GRANT_READ_URI_PERMISSION; only the open_immediate run starts the installer, so the
        // next read is null.
        assertEquals(installs[0], shadowOf(app).nextStartedActivity.text())
        assertEquals(null, shadowOf(app).nextStartedActivity)
        val notification = shadowOf(notifications).getNotification("m1".hashCode())
        // The other run's install intent waits in a notification under m1's hash, titled by
        // notif_title, and its content PendingIntent holds the VIEW intent for the second
        // download.
        assertEquals("A " + installs[1], "${shadowOf(notification).contentTitle} ${shadowOf(notification.contentIntent).savedIntent.text()}")
    }
}
