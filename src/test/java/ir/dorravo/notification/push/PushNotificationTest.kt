/*
 * Covers system notifications built from "notification" payloads: buttons and their tap actions,
 * dialog icons fetched before posting, stored update notifications, and delayed notifications.
 * Payloads arrive either through FcmService or straight through the notification controller via
 * handle. Every check goes through shown(), which first drains the notification scheduler. Taps
 * are replayed by creating NotificationActionActivity with the PendingIntent's saved intent and
 * reading which activity it starts. RxJava hooks are reset after each test because one test swaps
 * in a TestScheduler.
 */
package ir.dorravo.notification.push

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import io.reactivex.Completable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import ir.dorravo.TestSdk
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.internal.NotificationSchedulers
import ir.dorravo.notification.messages.downstream.NotificationMessage
import ir.dorravo.notification.messaging.fcm.FcmService
import ir.dorravo.utils.common.nowMillis
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * Title and content are derived from the id. The extra JSON must begin with a comma.
     */
    private fun json(id: String, extra: String = "") =
        """{"message_id":"$id","title":"T $id","content":"C $id"$extra}"""

    /**
     * Parses the payload with the SDK's Moshi and hands it straight to the controller, bypassing
     * FcmService.
     */
    private fun NotificationComponent.handle(json: String) =
        notificationController().handleMessage(moshi().adapter(NotificationMessage::class.java).fromJson(json)!!)

    /** Waits until the notification thread has run what was handed to it, then lists what is shown. */
    private fun shown(): List<Notification> {
        // The empty Completable finishes only once the work queued before it on the notification
        // scheduler has had its turn. If 10 s pass first, blockingAwait returns false, which is
        // ignored, and the list is read anyway.
        Completable.complete().subscribeOn(NotificationSchedulers.scheduler).blockingAwait(10, TimeUnit.SECONDS)
        return shadowOf(nm).allNotifications
    }

    private fun tap(intent: PendingIntent): Intent? {
        // Only create() runs, so the action must start its activity during creation.
        Robolectric.buildActivity(NotificationActionActivity::class.java, shadowOf(intent).savedIntent).create()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun pushIsShownWithButtonsAndTapsRunTheirActions() {
        TestSdk.start()!!
        // The buttons are listed out of order, and only one has a btn_id. The displayed order
        // follows btn_order, giving One then Two.
        val buttons = ""","action":{"action_type":"U","url":"https://a.example/p"},"buttons":[""" +
            """{"btn_content":"Two","btn_order":2,"btn_action":{"action_type":"U","url":"https://a.example/2"}},""" +
            """{"btn_id":"b1","btn_content":"One","btn_order":1,"btn_action":{"action_type":"U","url":"https://a.example/1"}}]"""
        val service = Robolectric.setupService(FcmService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("notification" to json("m1", buttons))))

        val n = shown().single()
        assertEquals("T m1", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("C m1", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("One", "Two"), n.actions.map { it.title.toString() })
        // The content intent runs the top-level action, separate from any button's action.
        assertEquals("https://a.example/p", tap(n.contentIntent)!!.dataString)
        assertEquals("https://a.example/1", tap(n.actions[0].actionIntent)!!.dataString)
        assertEquals("https://a.example/2", tap(n.actions[1].actionIntent)!!.dataString)

        // The README's example push: a button without btn_order keeps its label.
        nm.cancelAll()
        service.onMessageReceived(RemoteMessage(mapOf("notification" to json("n1", ""","action":{"action_type":"A"},""" +
            """"buttons":[{"btn_id":"b1","btn_content":"Rate","btn_action":{"action_type":"C"}}]"""))))
        assertEquals(listOf("Rate"), shown().single().actions.map { it.title.toString() })
    }

    @Test
    fun dialogIconsAreCachedBeforeShowingAndAFailedFetchDropsTheNotification() {
        // A local server on a free port: /ok answers 200 with no body, and every other path
        // answers 404.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(if (it.requestURI.path == "/ok") 200 else 404, -1); it.close() }
        server.start()
        val component = TestSdk.start()!!
        val base = "http://127.0.0.1:${server.address.port}"
        for (path in listOf("ok", "missing")) {
            // Two dialog notifications whose icon URLs point at /ok and /missing.
            component.handle(json(path, ""","action":{"action_type":"G","title":"t","content":"c","icon":"$base/$path"}"""))
        }
        // Only the notification whose icon downloaded is posted; the 404 drops the other one.
        assertEquals(listOf("T ok"), shown().map { it.extras.getString(Notification.EXTRA_TITLE) })
        // The fetched icon is kept in the "images" cache under its URL.
        assertNotNull(component.fileDownloader().getCachedFile("$base/ok", "images"))
        server.stop(0)
    }

    /**
     * Set by startWithStoredUpdate, so a test can later pause and stop that activity.
     */
    private lateinit var activity: ActivityController<Activity>

    /** Stores an update notification for [target] as if it arrived [ageDays] ago, then starts the app. */
    private fun startWithStoredUpdate(target: Long, ageDays: Long): NotificationStorage {
        val component = TestSdk.start()!!
        // The update is posted once on arrival; that copy is cancelled so only a re-show at
        // activity start can count.
        component.handle(json("u1", ""","update_to_app_version":$target"""))
        assertEquals(1, shown().size)
        nm.cancelAll()
        val storage = component.notificationStorage()
        // Back-dating the stored time by ageDays makes the update appear that old when the
        // activity starts.
        storage.updateNotificationTime.set(nowMillis() - TimeUnit.DAYS.toMillis(ageDays))
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        return storage
    }

    @Test
    fun storedUpdateIsShownOnFirstStartWhileTheAppHasNotPassedItsTarget() {
        // Six days old with the higher target: shown on the first start and kept in storage.
        val storage = startWithStoredUpdate(4080305, 6)
        assertEquals("T u1", shown().single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("u1", storage.updateNotification.get().messageId)
        nm.cancelAll()
        activity.pause().stop()
        // A second start does not show it again.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(0, shown().size)
    }

    @Test
    fun storedUpdateIsDeletedWhenExpiredOrPassed() {
        // One row is 8 days old; the other is fresh but has a target one lower than above. Both
        // end deleted, with time -1 and an empty message id.
        for ((target, age) in listOf(4080305L to 8L, 4080304L to 0L)) {
            val storage = startWithStoredUpdate(target, age)
            assertEquals(0, shown().size)
            assertEquals(-1L, storage.updateNotificationTime.get())
            assertEquals("", storage.updateNotification.get().messageId)
        }
    }

    @Test
    fun delayedNotificationIsShown15SecondsAfterAppStart() {
        val time = TestScheduler()
        // The computation scheduler is replaced, so the delay moves forward only through
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler { time }
        val component = TestSdk.start()!!
        // A delayed notification is held rather than posted on arrival.
        component.handle(json("d1", ""","delayed":true"""))
        assertEquals(0, shown().size)

        Robolectric.buildActivity(Activity::class.java).setup()
        // 14 s after the activity starts nothing is shown; the 15th second posts it and clears the
        // stored copy.
        time.advanceTimeBy(14, TimeUnit.SECONDS)
        assertEquals(0, shown().size)
        time.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals("T d1", shown().single().extras.getString(Notification.EXTRA_TITLE))
        assertNull(component.notificationStorage().delayedNotification.get().title)
    }
}
