/*
 * Drives in-app messages end to end under Robolectric. A message arrives through FcmService as an
 * "inAppMessage" data entry, is stored, is reported as delivered, and is loaded into a WebView.
 * The tests then call that WebView's JavaScript bridge directly, playing the page's side. The
 * current presenter is always InAppMessagePresenter.activeInstance, read fresh each time, so an
 * assertion sees whichever message holds the screen at that moment. Reports are checked in the
 * courier queue, and stored state in the "metrix_storage" shared preferences. Showing and
 * dismissing run through animations and background work, so most steps end with idle.
 */
package ir.dorravo.notification.inapp

import android.app.Activity
import android.app.ListActivity
import android.graphics.Rect
import android.os.Looper
import android.view.InsetsSource
import android.view.InsetsState
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.view.WindowInsets
import com.google.firebase.messaging.RemoteMessage
import ir.dorravo.TestSdk
import ir.dorravo.analytics.MetrixAnalytics
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.cpuExecutor
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.messages.downstream.InAppMessage
import ir.dorravo.notification.messaging.fcm.FcmService
import ir.dorravo.notification.view.SwipeDismissLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InAppMessageTest {
    private lateinit var component: NotificationComponent
    private lateinit var screen: ActivityController<Activity>
    private lateinit var activity: Activity
    /**
     * The factory's create() is called again on every read; the test keeps no controller of its
     * own.
     */
    private val controller get() = component.inAppMessageControllerFactory().create()
    /**
     * Because this is read at each use, it is null while no message is presented and changes when
     * another message takes over.
     */
    private val presenter get() = InAppMessagePresenter.activeInstance

    @Before
    fun start() {
        component = TestSdk.start()!!
        screen = Robolectric.buildActivity(Activity::class.java).setup()
        activity = screen.get()
        TestSdk.settle()
    }

    /**
     * The extra JSON is spliced in just before the closing brace, so it must begin with a comma.
     * The url is built from the id, and the first test checks it as lastLoadedUrl.
     */
    private fun receive(id: String, extra: String = "") {
        Robolectric.setupService(FcmService::class.java).onMessageReceived(RemoteMessage(mapOf(
            "inAppMessage" to """{"id":"$id","campaignId":"c1","url":"https://example.com/$id"$extra}""")))
        TestSdk.settle()
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TestSdk.settle()
    }

    /**
     * The bridge is looked up by its registered JavaScript name on the shadow WebView, so
     * postMessage here takes the same path as a call from page script.
     */
    private fun bridge(p: InAppMessagePresenter = presenter!!) =
        shadowOf(p.webView).getJavascriptInterface("MetrixInAppBridge") as InAppJsBridge

    /**
     * A rendering_complete message with a page height is what puts a loaded message on screen.
     * Until then the WebView is not in the window, as the first test asserts.
     */
    private fun render(p: InAppMessagePresenter) {
        bridge(p).postMessage("""{"type":"rendering_complete","pageMetaData":{"rect":{"height":200}}}""")
        idle()
    }

    /**
     * Close is only posted after rendering, so this helper renders the message first.
     */
    private fun close(p: InAppMessagePresenter) {
        render(p)
        bridge(p).postMessage("""{"type":"action_taken","body":{"close":true}}""")
        idle()
    }

    /**
     * Walks up from the view's parent until the chain ends. The result is true only if this
     * activity's decor view is an ancestor, so a view that is detached or attached to another
     * activity counts as off screen.
     */
    private fun onScreen(view: View?, on: Activity = activity) =
        generateSequence<ViewParent>(view?.parent) { it.parent }.any { it === on.window.decorView }

    /**
     * The queue is read as it stands, so counts include every inAppResponse with this action
     * queued since the SDK started in the current test.
     */
    private fun sent(action: String) = MetrixInternals.getComponent(CoreComponent::class.java)!!.courier().queue
        .filter { it.type == "inAppResponse" }.map { JSONObject(it.json) }.filter { it.getString("action") == action }

    /**
     * Returns the raw stored string, so tests match JSON fragments inside it instead of parsing
     * it.
     */
    private fun stored(key: String) =
        RuntimeEnvironment.getApplication().getSharedPreferences("metrix_storage", 0).getString(key, "")!!

    /** Reports the soft keyboard to the window as the system does, through its insets state. */
    private fun keyboard(visible: Boolean) {
        // Copies the current insets state and marks the IME source visible or hidden, with a frame
        // spanning y 300 to 470 over a 320 px width. It then hands the state to the insets
        // controller so listeners see an ordinary keyboard change.
        val insets = activity.window.decorView.viewRootImpl.insetsController
        val state = InsetsState(insets.state, true)
        state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setFrame(Rect(0, 300, 320, 470)).setVisible(visible)
        insets.onStateChanged(state)
        idle()
    }

    @Test
    fun arrivingMessageIsStoredReportedAndLoadedInABridgedWebView() {
        receive("m1")
        assertTrue(stored("iam_messages").contains("\"id\":\"m1\""))
        // single() requires exactly one Delivery report, and that report carries the message's
        // campaign.
        assertEquals("m1", sent("Delivery").single().getString("campaignId"))
        val webView = presenter!!.webView!!
        assertEquals("https://example.com/m1", shadowOf(webView).lastLoadedUrl)
        assertSame(presenter, bridge().session)
        // The message is loaded but not yet rendered, so it is not attached to the window.
        assertFalse(onScreen(webView))
    }

    @Test
    fun renderedMessageIsShownAndReportsViewOnceWhenItsAnimationEnds() {
        receive("m1")
        val p = presenter!!
        render(p)
        assertTrue(onScreen(p.webView))
        // The View report is queued once the message has been rendered and shown.
        assertEquals(1, sent("View").size)
        // On the next screen the message is shown and animated in again, but not reported again.
        val next = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        idle()
        assertTrue(onScreen(p.webView, next))
        assertEquals(1, sent("View").size)
    }

    @Test
    fun bridgeRecordsPagesAndSendsResponsesAndEvents() {
        receive("m1")
        // The same page is posted twice. The stored set holds "m1p1", the message id joined to the
        // page id, and single() shows that the repeat queued no second PageView.
        repeat(2) { bridge().postMessage("""{"type":"page_change","pageId":"p1","pageIndex":"0"}""") }
        assertEquals(setOf("m1p1"), controller.viewPageImpressionedIds.toSet())
        assertEquals("p1 0", sent("PageView").single().getJSONObject("data").let { "${it["pageId"]} ${it["pageIndex"]}" })
        // The attributes value is itself a JSON string. Its keys come out under "data" in the
        // report, and the response id is sent as campaignId.
        bridge().postMessage("""{"type":"send_response","id":"r1","attributes":"{\"k\":\"v\"}"}""")
        val report = sent("InAppStatusReport").single()
        assertEquals("r1", report.getString("campaignId"))
        assertEquals("v", report.getJSONObject("data").getString("k"))
        bridge().postMessage("""{"type":"send_response","id":"r2"}""") // attributes are optional
        assertEquals(listOf("r1", "r2"), sent("InAppStatusReport").map { it.getString("campaignId") })
        // The events list is shared static state, so it is cleared to let single() see only this
        // send_event.
        MetrixAnalytics.events.clear()
        bridge().postMessage("""{"type":"send_event","slug":"s1","attributes":"{\"k\":\"v\"}"}""")
        assertEquals("s1" to mapOf("k" to "v"), MetrixAnalytics.events.single())
    }

    @Test
    fun actionTakenRunsTheActionAndClosingDismisses() {
        receive("m1")
        val p = presenter!!
        render(p)
        // An action without close runs that action, here starting an activity with the URL as its
        // data, and leaves the message on screen.
        bridge(p).postMessage("""{"type":"action_taken","body":{"action":{"action_type":"U","url":"https://example.com/go"}}}""")
        assertEquals("https://example.com/go", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        assertTrue(onScreen(p.webView))
        bridge(p).postMessage("""{"type":"action_taken","body":{"close":true}}""")
        assertTrue(onScreen(p.webView)) // it slides out first
        idle()
        assertFalse(onScreen(p.webView))
        // Dismissal records the message id under iam_dismissed_messages_id.
        assertTrue(stored("iam_dismissed_messages_id").contains("m1"))
        assertFalse(activity.isFinishing) // closing the message leaves the app's screen open
    }

    @Test
    fun queuedMessageIsShownOnReturnWhenALinkClosedTheShownOne() {
        receive("m1")
        receive("m2")
        val p = presenter!!
        render(p)
        // Close and a URL action together: the link opens and the message is dismissed.
        bridge(p).postMessage("""{"type":"action_taken","body":{"close":true,"action":{"action_type":"U","url":"https://example.com/go"}}}""")
        screen.pause() // the browser covers the app: the message slides out with no activity current
        idle()
        screen.stop()
        // After the full pause, stop, restart and resume cycle, the queued m2 is now the presented
        // message.
        screen.restart().resume()
        idle()
        assertEquals("m2", presenter?.message?.messageId)
    }

    /** Drags the shown message down by 60 px a step, each step taking [stepMillis]. */
    private fun drag(p: InAppMessagePresenter, steps: Int, stepMillis: Long = 50) {
        // The WebView sits in a card whose parent is the SwipeDismissLayout. Events go straight to
        // onInterceptTouchEvent, starting 10 px inside the card's top-left corner so the gesture
        // begins on the card.
        val card = p.webView!!.parent as View
        val layout = card.parent as SwipeDismissLayout
        val x = card.left + 10f
        val y = card.top + 10f
        layout.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // Step i is at y + 60·i and time i·stepMillis. So 1 step moves 60 px, and 5 steps move 300
        // px in 250 ms by default, or in 25 ms with stepMillis = 5.
        for (i in 1..steps) layout.onInterceptTouchEvent(MotionEvent.obtain(0, i * stepMillis, MotionEvent.ACTION_MOVE, x, y + i * 60, 0))
        // The UP event is sent at the last MOVE position, so the release adds no extra distance.
        layout.onInterceptTouchEvent(MotionEvent.obtain(0, (steps + 1) * stepMillis, MotionEvent.ACTION_UP, x, y + steps * 60, 0))
        idle()
    }

    @Test
    fun swipePastTheThresholdDismisses() {
        // With should_vertical_drag_dismiss on, a 60 px drag leaves the message in place and a 300
        // px drag dismisses it, so the threshold lies between those two distances.
        receive("m1", ""","should_vertical_drag_dismiss":true""")
        val p = presenter!!
        render(p)
        drag(p, 1)
        assertTrue(onScreen(p.webView))
        drag(p, 5)
        assertFalse(onScreen(p.webView))
        assertTrue(stored("iam_dismissed_messages_id").contains("m1"))
    }

    @Test
    fun messageLockedInPlaceStaysOnAFastFling() {
        receive("m1")
        val p = presenter!!
        render(p)
        // Without the drag flag, even 300 px in 25 ms leaves the message where it is.
        drag(p, 5, stepMillis = 5)
        assertTrue(onScreen(p.webView))
    }

    @Test
    fun dismissedMessageReturnsOnlyAfterItsDelayAndWithinItsLimit() {
        // Limit and delay arrive as strings.
        val stats = ""","redisplayStats":{"limit":"2","delay":"60"}"""
        receive("m1", stats)
        val message = presenter!!.message
        fun arriveAgainAfterTheDelay(): InAppMessagePresenter? {
            receive("m1", stats)
            assertNull(presenter) // still within the delay
            // Moving the last display time back 61 takes it just past the delay of 60.
            // setEnabled(true) on the CPU executor then makes the controller look again, and
            // settle waits for that work.
            message.redisplayStats.lastDisplayTime -= 61
            cpuExecutor { controller.setEnabled(true) }
            TestSdk.settle()
            return presenter
        }
        close(presenter!!)
        close(arriveAgainAfterTheDelay()!!)
        // The message has now been shown twice, the first time and once after the delay, so a
        // third arrival reaches the limit of 2 and nothing is presented.
        assertNull(arriveAgainAfterTheDelay()) // shown twice: the limit
    }

    @Test
    fun previewMessageTakesThePlaceOfTheShownOneAndLeavesRedisplayStateAlone() {
        receive("m1")
        render(presenter!!)
        // The preview is built directly with isPreview = true.
        val preview = InAppMessage("pv", "c1", InAppMessageContent("https://example.com/pv"), isPreview = true)
        // The wire form carries no preview flag, so the preview goes to the shower as the controller hands it on.
        InAppMessageShower.showMessageContent(preview, preview.content)
        idle()
        assertSame(preview, presenter!!.message)
        close(presenter!!)
        // Only m1 appears in the dismissed list: the replaced message is recorded, the closed
        // preview is not.
        assertEquals("[\"m1\"]", stored("iam_dismissed_messages_id"))
        // The preview's stats keep -1 and 0, and no View report names it, so showing a preview
        // touches neither the redisplay counters nor the View reports.
        assertEquals(-1L, preview.redisplayStats.lastDisplayTime)
        assertEquals(0, preview.redisplayStats.displayQuantity)
        assertEquals(listOf("m1"), sent("View").map { it.getString("campaignId") })
    }

    @Test
    fun keyboardHoldsMessagesBackUntilTheLayoutChanges() {
        // While the IME is visible an arriving message is stored, but no presenter appears until
        // the keyboard hides.
        keyboard(true)
        receive("m1")
        assertNull(presenter)
        keyboard(false)
        assertEquals("m1", presenter?.message?.messageId)
    }
}
