package ir.dorravo.notification.push

import ir.dorravo.internal.MetrixStorage
import ir.dorravo.notification.messages.downstream.NotificationMessage
import ir.dorravo.utils.common.ApplicationInfoHelper

/** The notifications kept for a later app start. */
class NotificationStorage internal constructor(
    storage: MetrixStorage,
    val applicationInfoHelper: ApplicationInfoHelper
) {
    /** What the stored values give when nothing is stored. */
    val defaultNotification = NotificationMessage(messageId = "")

    val updateNotification = storage.storedObject("notif_update", defaultNotification, NotificationMessage::class.java)

    /** When the update notification was stored, in milliseconds; -1 when none is stored. */
    val updateNotificationTime = storage.storedLong("notif_update_time", -1L)

    val delayedNotification = storage.storedObject("notif_delayed", defaultNotification, NotificationMessage::class.java)
}
