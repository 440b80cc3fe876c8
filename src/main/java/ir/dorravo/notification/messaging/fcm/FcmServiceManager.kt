/*
 * Connects arriving pushes to the module's handlers. FcmService receives each push, finds the
 * notification component in the MetrixInternals registry and passes the push's data to
 * handleMessage. handleMessage reads the data as a DownstreamParcel, matches each message's type
 * to a descriptor in the handler map and hands the parsed message to that descriptor's handler.
 * The handler map stays empty until initialize() runs. Until then, every message is logged as an
 * unknown type and dropped. initializeFirebaseApp is separate and only needs the AppManifest's FCM
 * values to be filled in.
 */
package ir.dorravo.notification.messaging.fcm

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.Observable
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.MetrixMoshi
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.AppManifest
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.internal.NotificationException
import ir.dorravo.notification.messages.downstream.InAppMessage
import ir.dorravo.notification.messages.downstream.NotificationMessage
import ir.dorravo.notification.messaging.DownstreamMessageParser
import ir.dorravo.notification.messaging.DownstreamParcel
import ir.dorravo.notification.messaging.MessageDescriptor
import ir.dorravo.notification.messaging.MoshiHolder
import ir.dorravo.notification.utils.rx.justDo

/**
 * Connects the module to FCM: initializes the FCM client with the app's FCM values and hands
 * each message of an arriving push to its handler.
 */
internal class FcmServiceManager(
    private val appManifest: AppManifest,
    private val moshi: MetrixMoshi,
    private val component: NotificationComponent
) {
    /**
     * Maps each downstream type to its parser descriptor and its handler; replaced as a whole by
     * initialize().
     */
    private var handlers: Map<MessageDescriptor, (Any) -> Unit> = emptyMap()

    fun initializeFirebaseApp() {
        // A missing api key or app id throws NotificationException before the FCM client is
        // touched; the sender id and project id are passed on even when null.
        val options = FirebaseOptions.Builder()
            .setApiKey(appManifest.fcmApiKey ?: throw NotificationException("FCM api key is missing"))
            .setGcmSenderId(appManifest.fcmSenderId)
            .setProjectId(appManifest.fcmProjectId)
            .setApplicationId(appManifest.fcmAppId ?: throw NotificationException("FCM app id is missing"))
            .build()
        FirebaseApp.initializeApp(appManifest.context, options)
    }

    /** Starts handling downstream messages. */
    fun initialize() {
        handlers = mapOf(
            MessageDescriptor(TYPE_IN_APP_MESSAGE) { it.adapter(InAppMessage::class.java) } to { message ->
                component.inAppMessageHandler().onMessageReceived(message as InAppMessage)
            },
            MessageDescriptor(TYPE_NOTIFICATION) { it.adapter(NotificationMessage::class.java) } to { message ->
                component.notificationController().handleMessage(message as NotificationMessage)
            }
        )
    }

    fun handleMessage(data: Map<String, String>) {
        // The data maps message types to JSON text. For example, "notification" holding an array
        // of two objects becomes two RawMessages of that type. A null parcel ends the call.
        val parcel = moshi.adapter(DownstreamParcel::class.java).fromJsonValue(data) ?: return
        val moshiHolder = MoshiHolder(moshi)
        Observable.fromIterable(parcel.messages).justDo("Messaging") { rawMessage ->
            val entry = handlers.entries.firstOrNull { it.key.type == rawMessage.type }
            // An unknown type is skipped without stopping the messages that follow it.
            if (entry == null) {
                Mlog.debug("Messaging", "Skipping a downstream message of unknown type", "Type" to rawMessage.type)
            } else {
                // The descriptor's adapter parses the content, and the handler casts the result to
                // the type that adapter produces.
                DownstreamMessageParser(entry.key, moshiHolder, null)(rawMessage).justDo("Messaging", entry.value)
            }
        }
    }

    companion object {
        const val TYPE_IN_APP_MESSAGE = "inAppMessage"
        const val TYPE_NOTIFICATION = "notification"
    }
}

/** Receives the app's pushes from the FCM client. */
class FcmService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // A push that arrives before the component is registered throws here.
        val component = MetrixInternals.getComponent(NotificationComponent::class.java)
            ?: throw NotificationException("Component not found")
        component.fcmServiceManager().handleMessage(message.data)
    }
}
