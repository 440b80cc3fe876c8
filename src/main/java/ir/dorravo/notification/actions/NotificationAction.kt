package ir.dorravo.notification.actions

import android.content.Context
import io.reactivex.Completable
import ir.dorravo.internal.MetrixMoshi

/**
 * An action of a notification, its buttons or an in-app message. Executing runs the action's
 * perform at once; a failure is thrown to the caller.
 */
internal interface NotificationAction {
    fun execute(actionContext: ActionContext): Completable {
        perform(actionContext)
        return Completable.complete()
    }

    fun perform(actionContext: ActionContext) {}
}

/* Keys that name the registered action types. */
internal object DismissActionKey
internal object AppActionKey
internal object UrlActionKey
internal object IntentActionKey
internal object CafeBazaarRateActionKey
internal object DialogActionKey
internal object DownloadAppActionKey
internal object WebViewActionKey
internal object DownloadAndWebViewActionKey
internal object UserActivityActionKey

/** An action without an action_type opens the app. */
internal val DefaultActionKey = AppActionKey

internal class ActionContextFactory(private val context: Context, private val moshi: MetrixMoshi) {
    fun createContext(messageId: String) = ActionContext(null, messageId, context, moshi)
}
