/*
 * A notification action decoded from JSON with an optional "url" field. Performing it opens
 * WebViewActivity on that URL, passing the triggering message id along. If isValidWebUrl rejects
 * the URL, only the log line is written.
 */
package ir.dorravo.notification.actions

import android.content.Intent
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.ui.WebViewActivity
import ir.dorravo.notification.utils.isValidWebUrl

@JsonClass(generateAdapter = true)
internal class WebViewAction(
    @Json(name = "url")
    val webUrl: String? = null
) : NotificationAction {

    override fun perform(actionContext: ActionContext) {
        Mlog.info("Notification", "Notification Action", "Executing WebView Action")
        if (webUrl.isValidWebUrl()) {
            val webViewIntent = Intent(actionContext.context, WebViewActivity::class.java)
                .apply {
                    // NEW_TASK is required when starting an activity from a non-Activity context.
                    // NO_HISTORY keeps the web view out of the back stack once the user leaves it.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    putExtra("webview_url", webUrl)
                    putExtra("original_msg_id", actionContext.messageId)
                    action = "ir.dorravo.SHOW_WEBVIEW"
                }

            actionContext.context.startActivity(webViewIntent)
        }
    }
}
