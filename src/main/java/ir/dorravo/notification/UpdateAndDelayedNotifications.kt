/*
 * Function objects that serve as steps in Rx chains for two stored notifications. For the update
 * notification, a filter drops the storage default by id, an observer logs, a step shows it
 * through the controller, and a callback logs when it was stored. For the delayed notification, a
 * fetcher yields it as a Maybe, two observers log, and a completer deletes it from storage before
 * showing it.
 */
package ir.dorravo.notification

import io.reactivex.Completable
import io.reactivex.Maybe
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.messages.downstream.NotificationMessage
import ir.dorravo.notification.push.NotificationController
import ir.dorravo.notification.push.NotificationStorage

/* The steps of the two chains NotificationInitializer builds on appStarted. */

/** Lets through a stored update notification that is not the storage's empty default. */
internal class StoredUpdateFilter(private val storage: NotificationStorage) : (NotificationMessage) -> Boolean {
    /**
     * Compares by messageId, so a stored message with the same id as the default is dropped too.
     */
    override fun invoke(message: NotificationMessage) = message.messageId != storage.defaultNotification.messageId
}

internal object StoredUpdateObserver : (NotificationMessage) -> Unit {
    override fun invoke(message: NotificationMessage) {
        Mlog.debug("Notification", "Showing the stored update notification", "Id" to message.messageId)
    }
}

/**
 * Shows the message through the controller; the step finishes when the returned Completable does.
 */
internal class ControllerSubscriber(private val controller: NotificationController) : (NotificationMessage) -> Completable {
    override fun invoke(message: NotificationMessage) = controller.showNotification(message)
}

/**
 * Only logs the time read from updateNotificationTime; it changes nothing in storage.
 */
internal class StoredUpdateCleanupCallback(private val storage: NotificationStorage) : () -> Unit {
    override fun invoke() {
        Mlog.trace("Notification", "Stored update notification checked", "Stored at" to storage.updateNotificationTime.get())
    }
}

/** Gives the stored delayed notification, or nothing when none is stored. */
internal class DelayedNotificationFetcher(private val storage: NotificationStorage) : (Boolean) -> Maybe<NotificationMessage> {
    override fun invoke(trigger: Boolean): Maybe<NotificationMessage> = Maybe.fromCallable {
        // Compares by identity, unlike the id check in the filter: only the exact default instance
        // counts as nothing stored. A null from takeIf makes the Maybe complete empty, so the
        // later steps do not run.
        storage.delayedNotification.get().takeIf { it !== storage.defaultNotification }
    }
}

internal object DelayedNotificationObserver : (NotificationMessage) -> Unit {
    override fun invoke(message: NotificationMessage) {
        Mlog.debug("Notification", "Delayed notification found, showing it shortly", "Id" to message.messageId)
    }
}

internal object DelayedNotificationHandler : (NotificationMessage) -> Unit {
    override fun invoke(message: NotificationMessage) {
        Mlog.debug("Notification", "Handing the delayed notification to the controller", "Id" to message.messageId)
    }
}

/** Removes the delayed notification from storage and shows it. */
internal class DelayedNotificationCompleter(
    private val storage: NotificationStorage,
    private val controller: NotificationController
) : (NotificationMessage) -> Completable {
    override fun invoke(message: NotificationMessage): Completable {
        // Deleted before showNotification's Completable is even returned, so the same delayed
        // notification is not found again on the next start even if showing it fails.
        storage.delayedNotification.delete()
        return controller.showNotification(message)
    }
}
