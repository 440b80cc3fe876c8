/*
 * Helpers for Android notification channels and notification ids. Every channel call does nothing
 * below API 26 (Android O). The ten-argument overload builds a NotificationChannel and hands it to
 * the overload that registers it with the NotificationManager. The default channel is created only
 * when its id is not yet registered. The file also gives PendingIntent flags, extracts a wrapper
 * id from a message id and makes fallback button ids.
 */
package ir.dorravo.notification.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.messages.downstream.NotificationButton

internal fun createNotificationChannel(context: Context, channelId: String?, channelName: String?, description: String?) {
    // Passing -1 falls outside the valid importance range, so the channel gets IMPORTANCE_DEFAULT.
    // Lights, vibration and badge are off and no vibration pattern is set.
    createNotificationChannel(
        context,
        channelId,
        channelName,
        description,
        -1,
        false,
        false,
        false,
        0,
        null
    )
}

internal fun createNotificationChannel(
    context: Context,
    channelId: String?,
    channelName: String?,
    description: String?,
    importance: Int,
    enableLight: Boolean,
    enableVibration: Boolean,
    showBadge: Boolean,
    ledColor: Int,
    vibrationPattern: LongArray?
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // An importance outside IMPORTANCE_NONE..IMPORTANCE_MAX, such as -1, is replaced by
        // IMPORTANCE_DEFAULT.
        val notificationChannel =
            NotificationChannel(
                channelId,
                channelName,
                if (importance in NotificationManager.IMPORTANCE_NONE..NotificationManager.IMPORTANCE_MAX)
                    importance else NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description?.let { this.description = it }
                enableLights(enableLight)
                lightColor = ledColor
                setShowBadge(showBadge)
                enableVibration(enableVibration)

                // A null or empty pattern leaves the channel's vibration pattern unset.
                if (vibrationPattern?.isNotEmpty() == true) {
                    setVibrationPattern(vibrationPattern)
                }
            }
        createNotificationChannel(context, notificationChannel)
    }
}

internal fun createNotificationChannel(context: Context, channel: NotificationChannel?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On API 26 and above a null channel throws here, while on older versions it is never
        // touched.
        notificationManager.createNotificationChannel(channel!!)
    }
}

internal fun removeNotificationChannel(context: Context, channelId: String?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.deleteNotificationChannel(channelId)
    }
}

internal const val DEFAULT_NOTIFICATION_CHANNEL_ID = "__metrix_notif_channel_id"

internal fun createDefaultNotificationChannel(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The check comes first, so the info log is written only when the channel is actually
        // created.
        if (nm.getNotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID) == null) {
            Mlog.info("Notification", "Creating default notification channel")
            val channel = NotificationChannel(
                DEFAULT_NOTIFICATION_CHANNEL_ID,
                "Default Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.enableLights(true)
            nm.createNotificationChannel(channel)
        }
    }
}

/**
 * Extras of an existing matching PendingIntent are replaced, and the intent cannot be modified by
 * whoever receives it.
 */
internal fun notificationFlag(): Int =
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

internal fun wrapperIdOfMessage(messageId: String): String {
    // The wrapper id is the part of the message id after its last '#'
    val wrapperIdStart = messageId.lastIndexOf('#').let { if (it != -1) it + 1 else it }

    // Falls back to the whole id when there is no '#' or fewer than two characters follow the last
    // one. For example, "a#bc" gives "bc", while "a#b" and "abc" are returned unchanged.
    return if ((wrapperIdStart == -1) || (wrapperIdStart >= messageId.length - 1)) {
        Mlog.warn(
            "Notification",
            "Failed to get WrapperId. " +
                "Passing messageId in case of Debugging"
        )
        messageId
    } else {
        messageId.substring(wrapperIdStart)
    }
}

internal fun getNotificationButtonIds(buttons: List<NotificationButton>): List<String> {
    // A button without an id gets "Button#" plus its zero-based position, so a third button with a
    // null id becomes "Button#2".
    return buttons.mapIndexed { index, button ->
        button.id ?: "Button#$index"
    }
}
