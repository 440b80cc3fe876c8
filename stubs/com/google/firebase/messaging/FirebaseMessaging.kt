/*
 * Stand-in for the FCM client (Firebase Cloud Messaging is a push service that cannot run here):
 * it issues this app instance's token for the sender id of the initialized FirebaseApp, and its
 * service takes the pushes a host hands it, as the real client's service delivers them.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** This app instance's registration token; the same until the process ends. */
    val token: Task<String>
        get() = Task.of {
            val senderId = FirebaseApp.getInstance().options.gcmSenderId
                ?: throw IllegalStateException("No sender id in the FirebaseApp options")
            synchronized(tokens) { tokens.getOrPut(senderId) { "$senderId:${UUID.randomUUID()}" } }
        }

    companion object {
        private val tokens = HashMap<String, String>()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** A push: its data, a map of strings. */
class RemoteMessage(val data: Map<String, String>)

/** The service through which the client delivers pushes. */
abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
