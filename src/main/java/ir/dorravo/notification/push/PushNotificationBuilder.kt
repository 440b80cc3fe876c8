package ir.dorravo.notification.push

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import io.reactivex.Completable
import io.reactivex.Single
import ir.dorravo.internal.MetrixMoshi
import ir.dorravo.notification.R
import ir.dorravo.notification.internal.NotificationException
import ir.dorravo.notification.messages.downstream.NotificationMessageJsonAdapter
import ir.dorravo.notification.messages.downstream.NotificationMessage
import ir.dorravo.notification.utils.DEFAULT_NOTIFICATION_CHANNEL_ID
import ir.dorravo.notification.utils.FileDownloader
import ir.dorravo.notification.utils.getNotificationButtonIds
import ir.dorravo.notification.utils.notificationFlag

/**
 * Builds the notification of a message: its text, a tap intent for the body and for each
 * button, in button order. The icons of its dialog actions are cached first; a failure there
 * fails the build.
 */
internal class PushNotificationBuilder(
    private val context: Context,
    val message: NotificationMessage,
    val imageDownloader: FileDownloader,
    private val moshi: MetrixMoshi
) {
    fun build(): Single<Notification.Builder> {
        val builder = Notification.Builder(context, DEFAULT_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.metrix_ic_notification)
            .setContentTitle(message.title)
            .setContentText(message.content)
            .setAutoCancel(true)
            .setContentIntent(tapIntent(null))
        val buttonIds = getNotificationButtonIds(message.buttons)
        message.buttons.withIndex().sortedBy { it.value.order }.forEach { (index, button) ->
            builder.addAction(Notification.Action.Builder(null as Icon?, button.content, tapIntent(buttonIds[index])).build())
        }
        val buildErrors = mutableListOf<Throwable>()
        return Completable.fromAction(DialogImagePrefetcher(this))
            .doOnError { buildErrors.add(it) }
            .onErrorComplete()
            .andThen(Single.fromCallable { buildErrors.toList() })
            .flatMap(NotificationBuildValidator(builder, this))
    }

    fun createError(errors: List<Throwable>): Throwable =
        NotificationException("Could not build notification ${message.messageId}").apply { errors.forEach(::addSuppressed) }

    private fun tapIntent(buttonId: String?): PendingIntent {
        val intent = Intent(context, NotificationActionActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(NotificationActionActivity.EXTRA_NOTIFICATION, NotificationMessageJsonAdapter(moshi.moshi).toJson(message))
            .putExtra(NotificationActionActivity.EXTRA_BUTTON_ID, buttonId)
        return PendingIntent.getActivity(context, (message.messageId + buttonId).hashCode(), intent, notificationFlag())
    }
}
