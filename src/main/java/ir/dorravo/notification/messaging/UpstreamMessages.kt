package ir.dorravo.notification.messaging

import com.squareup.moshi.JsonClass
import ir.dorravo.internal.messaging.Courier
import ir.dorravo.internal.messaging.MessageRegistry
import ir.dorravo.notification.di.ComponentHolder
import ir.dorravo.notification.utils.IdGenerator
import ir.dorravo.utils.common.Time
import ir.dorravo.utils.common.now

/** The fields every tracked event carries upstream. */
abstract class TrackedEvent(var event: String) {
    var id: String = IdGenerator.generateId(16)
    var signature: String? = null
    var time: Time = now()
    var type: String = "systemEvent"
}

/** An in-app message event reported upstream, e.g. its Delivery or View. */
@JsonClass(generateAdapter = true)
class TrackInApp(
    val action: String,
    val campaignId: String,
    val data: Map<String, String>? = null
) : TrackedEvent("inAppResponse")

/** A notification event reported upstream, e.g. the data a user entered. */
@JsonClass(generateAdapter = true)
class TrackNotification(
    val action: String,
    val trackId: String,
    val data: Map<String, String>? = null
) : TrackedEvent("trackPushNotification")

/** Sends the module's upstream messages through the core's courier. */
internal class MessageSender(val courier: Courier)

internal object MessageSender_Provider {
    fun get() = ComponentHolder.notificationComponent.messageSender()
}

/** Registers the module's upstream message types with the courier. */
internal class MessageRegistrar(courier: Courier) {
    val registry = MessageRegistry(courier)
}
