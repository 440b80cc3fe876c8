/*
 * Builds the JSON setup for the push service's types by adding adapters and factories to a
 * Moshi.Builder. Because the object is itself a function of Moshi.Builder, it can be passed
 * wherever such a configuring lambda is expected, and invoking it just forwards to configure.
 * Moshi asks the added factories in the order they were added and takes the first non-null
 * adapter. The two local factory functions, the backoff policy adapter and the runtime factory for
 * NotificationAction each answer only for their own types and decline the rest.
 */
package ir.dorravo.notification

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import ir.dorravo.notification.actions.AppAction
import ir.dorravo.notification.actions.AppActionKey
import ir.dorravo.notification.actions.CafeBazaarRateAction
import ir.dorravo.notification.actions.CafeBazaarRateActionKey
import ir.dorravo.notification.actions.DefaultActionKey
import ir.dorravo.notification.actions.DialogAction
import ir.dorravo.notification.actions.DialogActionKey
import ir.dorravo.notification.actions.DismissAction
import ir.dorravo.notification.actions.DismissActionKey
import ir.dorravo.notification.actions.DownloadAndWebViewAction
import ir.dorravo.notification.actions.DownloadAndWebViewActionKey
import ir.dorravo.notification.actions.DownloadAppAction
import ir.dorravo.notification.actions.DownloadAppActionKey
import ir.dorravo.notification.actions.FallbackAction
import ir.dorravo.notification.actions.IntentAction
import ir.dorravo.notification.actions.IntentActionKey
import ir.dorravo.notification.actions.NotificationAction
import ir.dorravo.notification.actions.UrlAction
import ir.dorravo.notification.actions.UrlActionKey
import ir.dorravo.notification.actions.UserActivityAction
import ir.dorravo.notification.actions.UserActivityActionKey
import ir.dorravo.notification.actions.WebViewAction
import ir.dorravo.notification.actions.WebViewActionKey
import ir.dorravo.notification.messages.downstream.InAppMessage
import ir.dorravo.notification.messages.downstream.NotificationButton
import ir.dorravo.notification.messages.downstream.NotificationButtonJsonAdapter
import ir.dorravo.notification.messages.downstream.NotificationMessage
import ir.dorravo.notification.messages.downstream.NotificationMessageJsonAdapter
import ir.dorravo.notification.messaging.DownstreamParcel
import ir.dorravo.notification.utils.moshi.RuntimeJsonAdapterFactory
import java.lang.reflect.Type

/**
 * Provides JSON de/serialization configuration for used types throughout push service.
 */
internal object NotificationMoshiConfig : (Moshi.Builder) -> Unit {

    override fun invoke(moshiBuilder: Moshi.Builder) {
        configure(moshiBuilder)
    }

    private fun configure(moshiBuilder: Moshi.Builder) {
        // The function references become JsonAdapter.Factory instances; each returns null for
        // types it does not own, so lookup falls through to the next entry.
        moshiBuilder
            .add(::createDownstreamAdapter)
            .add(BackoffPolicyAdapter())
            .add(
                RuntimeJsonAdapterFactory.of(NotificationAction::class.java, "action_type").apply {
                    // Each one-letter action_type value is tied to one NotificationAction subtype
                    // and its key; the ten letters are all distinct, so no value maps to two
                    // subtypes.
                    registerSubtype("D", DismissAction::class.java, DismissActionKey)
                    registerSubtype("A", AppAction::class.java, AppActionKey)
                    registerSubtype("U", UrlAction::class.java, UrlActionKey)
                    registerSubtype("I", IntentAction::class.java, IntentActionKey)
                    registerSubtype("C", CafeBazaarRateAction::class.java, CafeBazaarRateActionKey)
                    registerSubtype("G", DialogAction::class.java, DialogActionKey)
                    registerSubtype("L", DownloadAppAction::class.java, DownloadAppActionKey)
                    registerSubtype("W", WebViewAction::class.java, WebViewActionKey)
                    registerSubtype("O", DownloadAndWebViewAction::class.java, DownloadAndWebViewActionKey)
                    registerSubtype("T", UserActivityAction::class.java, UserActivityActionKey)
                    registerDefault(DefaultActionKey)
                    // FallbackAction() is evaluated once, when configure runs, so the factory is
                    // handed a single instance.
                    setFallbackValueOnError(FallbackAction())
                }
            )
            .add(::createNotificationAdapter)
    }

    private fun createNotificationAdapter(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Matching is by exact Type equality and the annotations are never looked at, so only the
        // plain classes match, and annotated requests for them get these same adapters.
        return when (type) {
            NotificationButton::class.java -> NotificationButtonJsonAdapter(moshi)
            NotificationMessage::class.java -> NotificationMessageJsonAdapter(moshi)
            else -> null
        }
    }

    private fun createDownstreamAdapter(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        return when (type) {
            // DownstreamParcel and InAppMessage each supply their own nested Adapter, built from
            // the Moshi instance that is asking.
            DownstreamParcel::class.java -> DownstreamParcel.Adapter(moshi)
            InAppMessage::class.java -> InAppMessage.Adapter(moshi)
            else -> null
        }
    }
}
