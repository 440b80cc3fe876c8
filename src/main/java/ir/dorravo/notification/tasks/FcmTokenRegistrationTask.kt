/*
 * Runs as a background task that registers the FCM token unless the token store already reports it
 * synced, and reports the outcome through TaskResult. The notification component must exist and
 * the two lateinit fields must be injected before the store or manager is touched. OneTimeOptions
 * and PeriodicOptions describe how this task is scheduled: both read the same stored backoff delay
 * and policy, need a connected network and replace existing work with the same id, and the
 * periodic one repeats daily.
 */
package ir.dorravo.notification.tasks

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.WorkerParameters

import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.task.MetrixTask
import ir.dorravo.internal.task.TaskResult
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.internal.NotificationException
import ir.dorravo.notification.messaging.fcm.FcmTokenManager
import ir.dorravo.notification.messaging.fcm.FcmTokenStore
import ir.dorravo.notification.messaging.fcm.FcmTokenSyncState
import ir.dorravo.utils.common.assertCpuExecutor
import ir.dorravo.utils.common.days
import ir.dorravo.utils.common.hours
import ir.dorravo.utils.common.millis
import ir.dorravo.utils.common.seconds

class FcmTokenRegistrationTask(
    context: Context,
    workerParameters: WorkerParameters
) : MetrixTask(
    "FcmTokenRegistration",
    context,
    workerParameters
) {

    lateinit var fcmTokenManager: FcmTokenManager

    lateinit var fcmTokenStore: FcmTokenStore

    override fun perform(result: TaskResult) {
        assertCpuExecutor()

        // Aborts with NotificationException when the notification component is not registered; the
        // returned component itself is not kept.
        MetrixInternals.getComponent(NotificationComponent::class.java)
            ?: throw NotificationException("Component not found")
        // Must run before fcmTokenStore or fcmTokenManager is read, because reading an
        // uninitialised lateinit property throws.
        FcmTokenRegistrationTask_FieldsInjector.injectFields(this)

        // A missing cause is passed on as an empty string rather than null.
        val registrationCause = inputData.getString(DATA_REGISTRATION_CAUSE).orEmpty()
        fcmTokenStore.syncState
            .map { syncState ->
                runCatching {
                    // Already synced means there is nothing to register, so the work ends
                    // successfully.
                    if (syncState == FcmTokenSyncState.SYNCED) {
                        result.success()
                    } else {
                        // Even after a successful register call the run reports retry, not
                        // success; only a later run that sees SYNCED reports success.
                        fcmTokenManager.register(registrationCause)
                        fcmTokenManager.scheduleRetry()
                        result.retry()
                    }
                }.onFailure {
                    // An exception from register or scheduleRetry is logged and becomes a retry
                    // instead of propagating.
                    Mlog.warn("FCM", "The FCM token registration has been failed", it)
                    result.retry()
                }
            }.subscribe()
    }

    class OneTimeOptions : NotificationOneTimeTaskOption() {

        /**
         * A negative stored value, including the -1 default, falls back to 30 seconds; for
         * example, a stored 5000 gives 5000 ms.
         */
        override fun backoffDelay() = notificationConfig
            .storedLong("registration_backoff_delay", -1L)
            .get()
            .takeIf { it >= 0L }?.millis()
            ?: 30L.seconds()

        /**
         * Exponential backoff is used when no policy is stored under this key.
         */
        override fun backoffPolicy() = notificationConfig
            .storedObject(
                "registration_backoff_policy",
                BackoffPolicy.EXPONENTIAL,
                BackoffPolicy::class.java
            )
            .get()

        override fun existingWorkPolicy() = ExistingWorkPolicy.REPLACE

        override fun networkType() = NetworkType.CONNECTED

        override fun taskId() = "metrix_fcm_token_registration_one_time"

        override fun task() = FcmTokenRegistrationTask::class
    }

    class PeriodicOptions : NotificationPeriodicTaskOptions() {

        /**
         * Uses the same keys and fallbacks as OneTimeOptions, so one stored setting drives both.
         */
        override fun backoffDelay() = notificationConfig
            .storedLong("registration_backoff_delay", -1L)
            .get()
            .takeIf { it >= 0L }?.millis()
            ?: 30L.seconds()

        override fun backoffPolicy() = notificationConfig
            .storedObject(
                "registration_backoff_policy",
                BackoffPolicy.EXPONENTIAL,
                BackoffPolicy::class.java
            )
            .get()

        override fun existingWorkPolicy() = ExistingPeriodicWorkPolicy.REPLACE

        /**
         * Repeats every day with a one-hour flexibility window.
         */
        override fun flexibilityTime() = 1L.hours()

        override fun networkType() = NetworkType.CONNECTED

        override fun repeatInterval() = 1L.days()

        override fun taskId() = "metrix_fcm_token_registration_periodic"

        override fun maxAttemptsCount() = 10

        override fun task() = FcmTokenRegistrationTask::class
    }

    companion object {
        /**
         * Key under which callers put the registration cause that perform reads from the input
         * data.
         */
        const val DATA_REGISTRATION_CAUSE = "cause"
    }
}
