/*
 * Manages one in-app message shown in a JavaScript-enabled WebView container, keeping it on screen
 * as activities change. setupWebView creates the container, installs the JS bridge and loads the
 * URL once the decor view is ready. The listener callback available then picks one of three paths:
 * a first show with no height, a re-show at the remembered pageHeight after an activity switch, or
 * a re-measure through the page's getPageMetaData(). Every path ends in showWithHeight, which runs
 * under lock and does nothing but warn while messageView is null. stopped and dismiss handle
 * teardown.
 */
package ir.dorravo.notification.inapp

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.MetrixMoshi
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.uiExecutor
import ir.dorravo.notification.di.MetrixMoshi_Provider
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.inapp.InAppMessageShower.Companion.getNotificationComponent
import ir.dorravo.notification.internal.NotificationException
import ir.dorravo.notification.messages.downstream.InAppMessage
import ir.dorravo.notification.messaging.MessageSender
import ir.dorravo.notification.messaging.MessageSender_Provider
import ir.dorravo.notification.utils.decorViewReady
import ir.dorravo.notification.utils.dpToPx
import ir.dorravo.notification.utils.getCutoutAndStatusBarInsets
import ir.dorravo.notification.utils.getFullbleedWindowWidth
import ir.dorravo.notification.utils.getWindowHeight
import ir.dorravo.notification.utils.getWindowWidth
import ir.dorravo.notification.view.HeightUpdateTask
import ir.dorravo.notification.view.InAppMessageView
import ir.dorravo.notification.view.InAppViewContainer
import org.json.JSONException
import org.json.JSONObject

/**
 * This class handles all the channels around showing a single in app message view.
 */
internal class InAppMessagePresenter(
    val message: InAppMessage,
    var activity: Activity,
    val content: InAppMessageContent
) : InAppActivityAvailableListener() {
    /**
     * Set by setupWebView. The callback in show force-unwraps it, so setupWebView must run before
     * any show.
     */
    var webView: InAppViewContainer? = null
    var messageView: InAppMessageView? = null
    /**
     * The localClassName of the last activity passed to available. Null means the message has not
     * been shown yet.
     */
    private var currentActivityName: String? = null
    /**
     * Denotes the pixel height of the web view page after it's been measured.
     */
    var pageHeight: Int? = null
    /**
     * Set once a dismissal has started, so that later dismiss calls just run their callback.
     */
    private var dismissing = false
    /**
     * While false, switching to another activity moves the view to the new activity. While true,
     * the switch does not re-show it.
     */
    var viewRemoved = false
    /**
     * The monitor that serializes showWithHeight.
     */
    val lock = InAppPresenterLock()
    lateinit var messageSender: MessageSender
    lateinit var moshi: MetrixMoshi

    companion object {
        var activeInstance: InAppMessagePresenter? = null
        val LOG_TAG: String = InAppMessagePresenter::class.java.canonicalName!!
        val defaultMarginPx = 24.dpToPx()
    }

    /**
     * Construction fails with NotificationException when no NotificationComponent is registered;
     * messageSender and moshi are fetched only after that check passes.
     */
    init {
        MetrixInternals.getComponent(NotificationComponent::class.java)
            ?: throw NotificationException("Component not found")
        messageSender = MessageSender_Provider.get()
        moshi = MetrixMoshi_Provider.get()
    }

    /**
     * Turns the page's rect.height (in dp) into pixels, capped at the window height minus both
     * margins. Example: a 2000 px page, a 1920 px window and a 60 px margin give 1920 − 120 =
     * 1800. A missing key returns -1.
     */
    fun getPageHeight(activity: Activity, pageMetaData: JSONObject): Int {
        try {
            val pageRect = pageMetaData
                .getJSONObject("rect")
            val pxHeight = pageRect.getInt("height").dpToPx()
            Mlog.debug(LOG_TAG, "getPageHeightData:pxHeight: $pxHeight")
            val margin = if (content.hasMargin()) {
                defaultMarginPx * 2
            } else 0
            val maxSize = getWindowHeight(activity) - margin

            return if (pxHeight > maxSize) {
                Mlog.debug(LOG_TAG, "getPageHeightData:pxHeight is over screen max: $maxSize")
                maxSize
            } else pxHeight
        } catch (e: JSONException) {
            Mlog.error(LOG_TAG, "pageRectToViewHeight could not get page height", e)
        }
        return -1
    }

    override fun available(activity: Activity) {
        // The previous name is read before it is overwritten, so that a first show and an activity
        // switch can be told apart.
        val lastActivityName = currentActivityName
        this.activity = activity
        currentActivityName = activity.localClassName
        Mlog.debug(
            LOG_TAG, "In app message activity available currentActivityName: " + currentActivityName
                    + " lastActivityName: " + lastActivityName
        )
        if (lastActivityName == null) {
            // Path where an in-app message is first being displayed.
            showWithHeight(null)
            return
        }
        // The view is moved to another activity at the cached pageHeight without re-measuring. If
        // pageHeight is still null, no height is applied.
        if (lastActivityName != currentActivityName) {
            if (!viewRemoved) {
                messageView?.removeViews()
                showWithHeight(pageHeight)
            }
            return
        }
        // The same activity came back, so the page is measured again.
        show()
    }

    /**
     * Called on activity "onStop" to remove message view and
     * clear the active reference to this object.
     */
    override fun stopped(activity: Activity) {
        Mlog.debug(
            LOG_TAG, """
     In app message activity stopped, cleaning views, currentActivityName: $currentActivityName
     activity: ${this.activity} messageView: $messageView 
     """.trimIndent()
        )
        // Views are removed only when the stopped activity is the one hosting the message. This
        // keeps a late stop from the previous activity from removing the view from the new one.
        // activeInstance is cleared in every case.
        if (messageView != null && activity.localClassName == currentActivityName) {
            messageView?.removeViews()
        }
        activeInstance = null
    }

    /**
     * Measures the page for the current activity and shows the message at that height.
     */
    private fun show() {
        messageView?.let {
            // A full-screen message with margins skips measurement and is shown without a height.
            if (it.alignment == InAppAlignment.FULL_SCREEN && content.hasMargin()) {
                showWithHeight(null)
            } else {
                Mlog.debug(LOG_TAG, "In app message new activity, calculate height and show ")
                decorViewReady(activity) {
                    val webView = webView!!
                    val margin = if (content.hasMargin()) {

                        defaultMarginPx * 2

                    } else 0
                    val availableWidth = if (!content.hasMargin()) {
                        getFullbleedWindowWidth(activity)
                    } else {
                        getWindowWidth(activity) - margin
                    }
                    // The WebView is laid out at its final size first, so the page measures
                    // against the right width.
                    webView.layout(0, 0, availableWidth, getWindowHeight(activity) - margin)

                    if (!content.hasMargin()) {
                        uiExecutor {
                            val safeArea = getCutoutAndStatusBarInsets(activity)
                            val safeAreaValue =
                                String.format("{\n   top: %d,\n   bottom: %d,\n   right: %d,\n   left: %d,\n}", safeArea[0], safeArea[1], safeArea[2], safeArea[3])
                            val callSetSafeAreaInsetJs = String.format("setSafeAreaInsets(%s)", safeAreaValue)
                            this.webView!!.evaluateJavascript(callSetSafeAreaInsetJs, null)
                        }
                    }
                    // The result arrives as a JSON string. If it cannot be parsed, the stack trace
                    // is printed and nothing is shown.
                    this.webView!!.evaluateJavascript("getPageMetaData()") { pageMetaDataStr ->
                        try {
                            showWithHeight(
                                getPageHeight(activity, JSONObject(pageMetaDataStr))
                            )
                        } catch (exception: JSONException) {
                            exception.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    private fun showWithHeight(height: Int?) {
        synchronized(lock) {
            messageView?.let {
                Mlog.debug(LOG_TAG, "In app message, showing first one with height: $height")
                it.webView = webView
                webView?.setBackgroundColor(Color.TRANSPARENT)
                if (height != null) {
                    pageHeight = height

                    it.height = height
                    uiExecutor(HeightUpdateTask(it, height))
                }
                it.showView(activity)
                // A dismissal requested before the view appeared is carried out right after
                // showing.
                if (it.pendingDismiss) {
                    it.pendingDismiss = false
                    it.dismissNow(null)
                }
                // This returns from showWithHeight itself, so the warning after ?: runs only when
                // messageView is null.
                return
            } ?: Mlog.warn(LOG_TAG, "No messageView found to update a with a new height.")
        }
    }

    fun setupWebView(activity: Activity, url: String, fullScreen: Boolean) {
        val webView = InAppViewContainer(activity)
        this.webView = webView
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.settings.javaScriptEnabled = true
        // The bridge is exposed to page scripts under the name MetrixInAppBridge.
        webView.addJavascriptInterface(InAppJsBridge(this), "MetrixInAppBridge")
        if (fullScreen) {
            // A full-screen message hides the status and navigation bars in immersive mode. On API
            // 30 and later, fitsSystemWindows is also turned off.
            webView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                webView.fitsSystemWindows = false
            }
        }
        // The layout uses the same margin and width rules as show, so the page loads at the size
        // it will be shown.
        decorViewReady(activity) {
            // Lay the WebView out at the window size before the page is loaded.
            val margin = if (content.hasMargin()) {
                defaultMarginPx * 2
            } else 0
            val availableWidth = if (!content.hasMargin()) {
                getFullbleedWindowWidth(activity)
            } else {
                getWindowWidth(activity) - margin
            }
            this.webView!!.layout(0, 0, availableWidth, getWindowHeight(activity) - margin)
            this.webView!!.loadUrl(url)
        }
    }

    fun dismiss(callback: DismissCallback?) {
        // Only the first call on an existing view starts a dismissal. Any other call completes its
        // callback at once.
        if (messageView != null && !dismissing) {
            getNotificationComponent()
            InAppMessageControllerFactory_Provider.get().create()

            Mlog.trace("InAppMessageLifecycle", "IAM Will Dismiss: " + message.messageId)
            // The callback is wrapped together with this presenter before being handed to the
            // view's dismiss.
            messageView!!.dismiss(DismissCallbackWrapper(this, callback))
            getNotificationComponent()
            dismissing = true
        } else {
            callback?.onComplete()
        }
    }

}
