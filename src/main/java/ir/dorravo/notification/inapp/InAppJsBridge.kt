/*
 * Routes JSON messages that the in-app message web page posts through a JavaScript interface to
 * handlers that act on one shared InAppMessagePresenter session. postMessage parses each string,
 * reads its "type" and picks a handler. Rendering completion builds the InAppMessageView, stores
 * it under the session lock and registers the session as a lifecycle listener. "action_taken"
 * messages are handled only while that view is not dismissed. Page views and status reports are
 * queued as TrackInApp messages at WHENEVER priority, and custom events go to an analytics class
 * reached by reflection.
 */
package ir.dorravo.notification.inapp

import android.webkit.JavascriptInterface
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.messaging.SendPriority
import ir.dorravo.notification.di.MetrixMoshi_Provider
import ir.dorravo.notification.messaging.TrackInApp
import ir.dorravo.notification.view.InAppMessageView
import ir.dorravo.utils.common.Reflection
import ir.dorravo.utils.common.jsonToMap
import org.json.JSONException
import org.json.JSONObject

/* Receives the messages posted by the in-app message web page */
internal class InAppJsBridge(val session: InAppMessagePresenter) {

    /**
     * Decodes "body" with Moshi into InAppMessageAction; if decoding yields null, nothing happens.
     * The action runs before viewRemoved is updated, so an action that also closes the message
     * still executes first.
     */
    fun handleActionTaken(json: JSONObject) {
        val body = json.getJSONObject("body")
        InAppInitializer.ensureInitialized()
        val adapter = MetrixMoshi_Provider.get().adapter(InAppMessageAction::class.java)
        val action = adapter.fromJson(body.toString())
        action?.let {
            /* First, run the action */
            val notificationAction = it.action
            if (notificationAction != null) {
                InAppMessageControllerFactory_Provider.get().create()
                    .handleAction(session.message, notificationAction)
            }
            /* then, decide whether or not this action has dismissed the in app Message */
            session.viewRemoved = action.closing
            if (session.viewRemoved) {
                // Dismisses only when the decoded action has closing set.
                session.dismiss(null)
            }
        }
    }

    fun handlePageChange(json: JSONObject) {
        InAppInitializer.ensureInitialized()
        val controller = InAppMessageControllerFactory_Provider.get().create()
        val message = session.message
        // Missing keys give null here, and a null pageId becomes the text "null" inside the
        // impression key below.
        val pageId = json.optString("pageId", null)
        val pageIndex = json.optString("pageIndex", null)
        if (message.isPreview) {
            return
        }
        // The impression key is the message id followed by the page id, so each page is reported
        // once per message. Preview messages return before this and are never recorded.
        val viewedId = message.messageId + pageId
        if (controller.viewPageImpressionedIds.contains(viewedId)) {
            Mlog.trace("InAppMessageController", "Already sent page impression for id: $pageId")
            return
        }
        // The id is recorded before the send, so a repeated page_change with the same key is
        // dropped. For example, message "m1" with page "p2" is tracked once as "m1p2".
        controller.viewPageImpressionedIds.add(viewedId)
        controller.messageSender.courier.newMessage(
            TrackInApp("PageView", message.messageId, mapOf("pageId" to pageId, "pageIndex" to pageIndex)),
            SendPriority.WHENEVER
        )
    }

    fun handleRenderingComplete(json: JSONObject) {
        // Full-screen messages use -1 as their height. Other alignments measure from pageMetaData,
        // and a missing or malformed pageMetaData also falls back to -1.
        val pageHeight = if (session.content.alignment == InAppAlignment.FULL_SCREEN) {
            -1
        } else {
            try {
                val pageMetaData = json.getJSONObject("pageMetaData")
                session.getPageHeight(session.activity, pageMetaData)
            } catch (e: JSONException) {
                -1
            }
        }
        session.content.pageHeight = pageHeight
        session.pageHeight = pageHeight
        val messageView = InAppMessageView(
            session.webView!!,
            !session.content.shouldVerticalDragDismiss,
            session.content
        )
        // The view is published under session.lock.
        synchronized(session.lock) { session.messageView = messageView }
        messageView.eventListener = InAppLifecycleCallback(session)
        InAppInitializer.ensureInitialized()
        val lifecycle = InAppMessageLifecycle_Provider.get()
        // The listener key is LOG_TAG plus the message id, so each message has one entry and a
        // second render of the same message replaces it.
        val callbackName = InAppMessagePresenter.LOG_TAG + session.message.messageId
        InAppMessageLifecycle.listeners[callbackName] = session
        // Shows the session right away only if the lifecycle already knows a current activity.
        lifecycle.currentActivity?.let { session.available(it) }
    }

    fun handleSendEvent(json: JSONObject) {
        // "slug" is required, and a missing or non-string value throws here. "attributes" is
        // expected as a JSON string, not an object, and is parsed into a map; it stays null when
        // absent.
        val slug = json["slug"] as String
        var attributes: Map<*, *>? = null
        (json.opt("attributes") as String?)?.let {
            attributes = jsonToMap(session.moshi.moshi, it)
        }
        // newEvent(String, Map) is looked up by name at run time, and any failure, such as the
        // class not being present, is logged as a warning instead of thrown.
        runCatching {
            Reflection.invokeStaticMethod(
                "ir.dorravo.analytics.MetrixAnalytics",
                "newEvent",
                arrayOf(String::class.java, Map::class.java),
                slug,
                attributes
            )
        }.onSuccess {
            Mlog.info("FcmToken", "Analytics send new event with reflection done")
        }.onFailure {
            Mlog.warn("FcmToken", "Analytics send new event with reflection failed", it)
        }
    }

    fun handleSendResponse(json: JSONObject) {
        val id = json["id"] as String
        var attributesMap: Map<String, String>? = null
        (json.opt("attributes") as String?)?.let {
            attributesMap = jsonToMap(session.moshi.moshi, it)
        }
        // The report is keyed by the page-supplied "id", not by the session's message id.
        session.messageSender.courier.newMessage(TrackInApp("InAppStatusReport", id, attributesMap), SendPriority.WHENEVER)
    }

    /**
     * Annotated so that script in the WebView can call it. Types not listed, as well as "resize",
     * are ignored. Only JSONException is caught; cast errors from the handlers propagate to the
     * caller.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        Mlog.debug(InAppMessagePresenter.LOG_TAG, "JavaScriptInterface:postMessage: $message")
        try {
            val json = JSONObject(message)
            when (json.getString("type")) {
                "resize" -> {}
                "rendering_complete" -> handleRenderingComplete(json)
                "page_change" -> handlePageChange(json)
                "send_event" -> handleSendEvent(json)
                "send_response" -> handleSendResponse(json)
                "action_taken" -> if (!session.messageView!!.dismissed) {
                    handleActionTaken(json)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
