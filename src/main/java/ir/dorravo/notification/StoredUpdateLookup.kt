/*
 * Finds a stored update notification that is still usable and removes stale ones from storage.
 * invoke wraps the lookup in Maybe.fromCallable, so storage is read only on subscription, a null
 * result becomes an empty Maybe, and a thrown exception becomes an error.
 */
package ir.dorravo.notification

import io.reactivex.Maybe
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.internal.NotificationException
import ir.dorravo.notification.messages.downstream.NotificationMessage
import ir.dorravo.notification.push.NotificationStorage
import ir.dorravo.utils.common.days
import ir.dorravo.utils.common.nowMillis

class StoredUpdateLookup(val notificationStorage: NotificationStorage) : (Boolean) -> Maybe<NotificationMessage> {
    /**
     * The trigger value is ignored; only the subscription matters.
     */
    override fun invoke(trigger: Boolean): Maybe<NotificationMessage> =
        Maybe.fromCallable { getStoredUpdateNotification(notificationStorage) }

    companion object {
        fun getStoredUpdateNotification(notificationStorage: NotificationStorage): NotificationMessage? {
            val storeTime: Long = notificationStorage.updateNotificationTime.get()
            // Example: a notification stored 8 days ago gives tooLate true, while one stored 6
            // days ago does not.
            val tooLate: Boolean = nowMillis() - storeTime >= 7L.days().toMillis()
            // A stored time of -1 skips both branches and yields null.
            if (storeTime != -1L && tooLate) {
                Mlog.trace("Notification", "Removing stored update notification")
                notificationStorage.updateNotification.delete()
                notificationStorage.updateNotificationTime.delete()
            }
            if (storeTime != -1L && !tooLate) {
                var notification: NotificationMessage?
                notification = notificationStorage.updateNotification.get()
                // The stored value equals the empty default, so there is no update notification
                if (notification.messageId == notificationStorage.defaultNotification.messageId &&
                    notification.title == null && notification.content == null
                ) {
                    notification = null
                }
                // A missing version code throws, which the Maybe surfaces as an error.
                val currentVersion: Long = notificationStorage.applicationInfoHelper.getApplicationVersionCode()
                                           ?: throw NotificationException("Could not obtain application version code")
                val remoteVersion: Long = notification?.updateToAppVersion ?: -1L
                // Example: with current version 118, an updateToAppVersion of 120 or 118 is
                // returned, while 110 is deleted. A null notification maps to -1 and is deleted
                // whenever the current version code is zero or more.
                if (remoteVersion >= currentVersion)
                    return notification
                Mlog.trace("Notification", "Removing stored update notification")
                notificationStorage.updateNotification.delete()
                notificationStorage.updateNotificationTime.delete()
            }
            return null
        }
    }
}
