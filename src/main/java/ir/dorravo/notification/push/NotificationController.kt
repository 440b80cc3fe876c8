package ir.dorravo.notification.push

import android.app.NotificationManager
import android.content.Context
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import ir.dorravo.internal.MetrixMoshi
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.actions.ActionContext
import ir.dorravo.notification.internal.NotificationSchedulers
import ir.dorravo.notification.messages.downstream.NotificationMessage
import ir.dorravo.notification.utils.FileDownloader
import ir.dorravo.notification.utils.createDefaultNotificationChannel
import ir.dorravo.notification.utils.getNotificationButtonIds
import ir.dorravo.notification.utils.notificationIdOf
import ir.dorravo.notification.utils.rx.justDo
import ir.dorravo.utils.common.nowMillis

/** A change of a notification's state: shown, or tapped (on its body or a button). */
internal class NotificationStatusUpdate(val messageId: String, val status: String)

internal class NotificationStatus {
    private val subject = PublishSubject.create<NotificationStatusUpdate>().toSerialized()
    val updates: Observable<NotificationStatusUpdate> = subject

    fun publish(messageId: String, status: String) = subject.onNext(NotificationStatusUpdate(messageId, status))
}

/**
 * Shows notification messages and runs their actions when tapped. An arriving update
 * notification is also stored with its time, and a delayed one is only stored, for the next app
 * start.
 */
internal class NotificationController(
    private val context: Context,
    private val storage: NotificationStorage,
    private val fileDownloader: FileDownloader,
    private val moshi: MetrixMoshi
) {
    val notificationStatus = NotificationStatus()

    fun handleMessage(message: NotificationMessage) {
        if (message.delayed) {
            Mlog.debug("Notification", "Keeping a delayed notification for the next app start", "Id" to message.messageId)
            storage.delayedNotification.set(message)
            return
        }
        if (message.updateToAppVersion != null) {
            storage.updateNotification.set(message)
            storage.updateNotificationTime.set(nowMillis())
        }
        showNotification(message).justDo("Notification")
    }

    fun showNotification(message: NotificationMessage): Completable =
        PushNotificationBuilder(context, message, fileDownloader, moshi).build()
            .doOnSuccess { builder ->
                createDefaultNotificationChannel(context)
                notificationManager().notify(notificationIdOf(message.messageId), builder.build())
                notificationStatus.publish(message.messageId, STATUS_SHOWN)
            }
            .ignoreElement()
            .subscribeOn(NotificationSchedulers.scheduler)

    /** Runs the tapped button's action, or the message's primary action for a tap on its body. */
    fun onNotificationClicked(message: NotificationMessage, buttonId: String?) {
        val action = if (buttonId == null) {
            message.primaryAction
        } else {
            message.buttons.getOrNull(getNotificationButtonIds(message.buttons).indexOf(buttonId))?.action
        }
        notificationManager().cancel(notificationIdOf(message.messageId))
        notificationStatus.publish(message.messageId, if (buttonId == null) STATUS_CLICKED else "$STATUS_CLICKED $buttonId")
        action?.execute(ActionContext(message, message.messageId, context, moshi))?.justDo("Notification")
    }

    private fun notificationManager() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        const val STATUS_SHOWN = "shown"
        const val STATUS_CLICKED = "clicked"
    }
}

/** Logs the notifications' state changes. */
internal class NotificationControllerObserver(private val controller: NotificationController) : (NotificationStatusUpdate) -> Unit {
    override fun invoke(update: NotificationStatusUpdate) {
        Mlog.debug("Notification", "Notification status changed", "Id" to update.messageId, "Status" to update.status)
    }
}
