package ir.dorravo.notification.actions

import android.content.Intent
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.reactivex.Completable
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.di.NotificationComponentImpl
import ir.dorravo.notification.push.NotificationAppInstaller_Provider
import ir.dorravo.notification.ui.WebViewActivity
import ir.dorravo.notification.utils.isValidWebUrl
import ir.dorravo.utils.common.Time

/**
 *
 * This action downloads a file based on [downloadUrl] and while doing so,
 * shows an optional message to the user based on [webUrl].
 *
 * @property [webUrl] The url to the message aspect of the response to be displayed in `WebView`
 * @property [downloadUrl] A url to file
 * @property [packageName] The package name of the app
 * @property [openImmediate] If file needs to be immediately opened after download
 * @property [fileTitle] A title of file
 * @property [timeToInstall] Time to install file
 *
 */
@JsonClass(generateAdapter = true)
internal class DownloadAndWebViewAction(

    @Json(name = "url")
    val webUrl: String? = null,

    @Json(name = "dl_url")
    val downloadUrl: String,

    @Json(name = "package_name")
    val packageName: String,

    @Json(name = "open_immediate")
    val openImmediate: Boolean = false,

    @Json(name = "notif_title")
    val fileTitle: String? = null,

    @Json(name = "time_to_install")
    val timeToInstall: Time? = null,

    ) : NotificationAction {

    override fun execute(actionContext: ActionContext): Completable {
        return super.execute(actionContext)
    }

    override fun perform(actionContext: ActionContext) {
        Mlog.info("Notification", "Notification Action", "Executing Download And WebView Action")
        // Download and WebView are independent steps: either, both or neither may run, depending
        // on which url passes the check.
        if (downloadUrl.isValidWebUrl()) {
            // The component has to be resolved before its installer is used
            actionContext.notificationComponent.value as NotificationComponentImpl
            // The message id is passed so the install stays linked to the notification that
            // requested it.
            NotificationAppInstaller_Provider.get().install(
                actionContext.messageId, packageName, downloadUrl, openImmediate, fileTitle, timeToInstall
            )
        }

        // webUrl may be null and is passed to the check as is; the WebView opens only when the
        // check passes.
        if (webUrl.isValidWebUrl()) {
            val intent = Intent(actionContext.context, WebViewActivity::class.java).apply {
                // NEW_TASK is needed because the context may not be an Activity; NO_HISTORY keeps
                // the WebView out of the back stack.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                putExtra("webview_url", webUrl)
                // The message id is sent along with the url.
                putExtra("original_msg_id", actionContext.messageId)
                action = "ir.dorravo.SHOW_WEBVIEW"
            }
            actionContext.context.startActivity(intent)
        }
    }
}
