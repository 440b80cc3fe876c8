package ir.dorravo.notification.push

import android.app.Activity
import android.os.Bundle
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.messages.downstream.NotificationMessageJsonAdapter

/** Receives a tap on a notification or one of its buttons, runs its action and closes. */
internal class NotificationActionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val component = MetrixInternals.getComponent(NotificationComponent::class.java)
        val json = intent.getStringExtra(EXTRA_NOTIFICATION)
        if (component == null || json == null) {
            Mlog.warn("Notification", "Notification tap could not be handled")
        } else {
            NotificationMessageJsonAdapter(component.moshi().moshi).fromJson(json)?.let { message ->
                component.notificationController().onNotificationClicked(message, intent.getStringExtra(EXTRA_BUTTON_ID))
            }
        }
        finish()
    }

    companion object {
        const val EXTRA_NOTIFICATION = "data_notification"
        const val EXTRA_BUTTON_ID = "button_id"
    }
}
