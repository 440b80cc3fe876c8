package ir.dorravo.notification

import android.content.Context
import ir.dorravo.notification.di.ComponentHolder

/** The app's FCM values, read from its resources while the module initializes. */
internal class AppManifest(val context: Context) {
    var fcmSenderId: String? = null
    var fcmApiKey: String? = null
    var fcmProjectId: String? = null
    var fcmAppId: String? = null
}

internal object AppManifest_Provider {
    fun get() = ComponentHolder.notificationComponent.appManifest()
}

internal class NotificationManifestException(message: String) : Exception(message)
