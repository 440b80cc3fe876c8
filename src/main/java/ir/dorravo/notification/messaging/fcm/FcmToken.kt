/*
 * Keeps the app's FCM token registered upstream. FcmTokenStore persists the token and its sync
 * state in MetrixStorage. FcmTokenManager.initialize first registers the upstream message type. It
 * then fetches the token, stores it and resets the state when the token has changed, and schedules
 * WorkManager registration tasks. register queues the token message through the courier and marks
 * the state SYNCED. FcmTokenMessageJsonAdapter reads and writes that message as an object with
 * token and cause fields.
 */
package ir.dorravo.notification.messaging.fcm

import androidx.work.Data
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import io.reactivex.Observable
import ir.dorravo.internal.MetrixStorage
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.messaging.SendPriority
import ir.dorravo.internal.task.TaskScheduler
import ir.dorravo.notification.messaging.MessageRegistrar
import ir.dorravo.notification.messaging.MessageSender
import ir.dorravo.notification.tasks.FcmTokenRegistrationTask

enum class FcmTokenSyncState { UNSYNCED, SYNCED }

/** The FCM token and whether it has been registered upstream. */
class FcmTokenStore internal constructor(storage: MetrixStorage) {
    /**
     * Holds the default value until the first token is stored.
     */
    internal val token = storage.storedObject("fcm_token", "", String::class.java)
    internal val state = storage.storedObject("fcm_token_state", FcmTokenSyncState.UNSYNCED, FcmTokenSyncState::class.java)

    /** Emits the current state once. */
    val syncState: Observable<FcmTokenSyncState> get() = Observable.fromCallable { state.get() }
}

/**
 * Obtains the app's FCM token, stores it and registers it upstream, through WorkManager tasks
 * that run once on start (while the token is not synced) and then daily.
 */
class FcmTokenManager internal constructor(
    private val tokenStore: FcmTokenStore,
    private val messageSender: MessageSender,
    private val messageRegistrar: MessageRegistrar,
    private val taskScheduler: TaskScheduler
) {
    fun initialize() {
        // This must come before any register call, because Courier.newMessage throws
        // IllegalArgumentException for an unregistered class.
        messageRegistrar.registry.withSystemEvent("fcmTokenRegistration", FcmTokenMessage::class.java).register()
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                Mlog.debug("FCM", "FCM token obtained")
                // Only a changed token is stored and reset to UNSYNCED, so an unchanged, already
                // synced token is not sent again.
                if (token != tokenStore.token.get()) {
                    tokenStore.token.set(token)
                    tokenStore.state.set(FcmTokenSyncState.UNSYNCED)
                }
                // For example, on a first run the state is UNSYNCED, so a one-time task with cause
                // "initialize" is scheduled. A later run with the same synced token schedules only
                // the periodic task.
                if (tokenStore.state.get() != FcmTokenSyncState.SYNCED) scheduleRegistration("initialize")
                // This is requested on every successful fetch, whatever the sync state.
                taskScheduler.schedulePeriodicTask(FcmTokenRegistrationTask.PeriodicOptions(), causeData("periodic"))
            }
            .addOnFailureListener { Mlog.warn("FCM", "Could not obtain the FCM token", it) }
    }

    /** Sends the stored token upstream and marks it synced. */
    fun register(cause: String) {
        messageSender.courier.newMessage(FcmTokenMessage(tokenStore.token.get(), cause), SendPriority.WHENEVER)
        // The state becomes SYNCED once the message is queued, not once it has left the queue.
        tokenStore.state.set(FcmTokenSyncState.SYNCED)
        Mlog.info("FCM", "FCM token registered", "Cause" to cause)
    }

    fun scheduleRetry() = scheduleRegistration("retry")

    private fun scheduleRegistration(cause: String) =
        taskScheduler.scheduleTask(FcmTokenRegistrationTask.OneTimeOptions(), causeData(cause))

    /**
     * The cause reaches the task through its input Data under DATA_REGISTRATION_CAUSE.
     */
    private fun causeData(cause: String) = Data.Builder().putString(FcmTokenRegistrationTask.DATA_REGISTRATION_CAUSE, cause).build()
}

/** The upstream registration of an FCM token. */
@JsonClass(generateAdapter = true)
internal class FcmTokenMessage(val token: String, val cause: String)

internal class FcmTokenMessageJsonAdapter(moshi: Moshi) : JsonAdapter<FcmTokenMessage>() {
    override fun fromJson(reader: JsonReader): FcmTokenMessage {
        // If a field is missing or is not a string, the cast fails.
        val values = reader.readJsonValue() as Map<*, *>
        return FcmTokenMessage(values["token"] as String, values["cause"] as String)
    }

    override fun toJson(writer: JsonWriter, value: FcmTokenMessage?) {
        // Writes only the two fields, in the order token, cause.
        writer.beginObject().name("token").value(value!!.token).name("cause").value(value.cause).endObject()
    }
}
