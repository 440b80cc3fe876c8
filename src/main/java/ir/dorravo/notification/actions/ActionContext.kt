package ir.dorravo.notification.actions

import android.content.Context
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.MetrixMoshi
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.messages.downstream.NotificationMessage

internal class ActionContext(
    val message: NotificationMessage?,
    val messageId: String,
    val context: Context,
    val moshi: MetrixMoshi
) {
    /**
     * The component lookup is deferred until it is first read and is cached after that. The
     * result can be null if no NotificationComponent is registered.
     */
    val notificationComponent = lazy {
        MetrixInternals.getComponent(NotificationComponent::class.java)
    }
}
