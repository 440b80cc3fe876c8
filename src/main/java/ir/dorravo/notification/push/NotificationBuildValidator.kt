/*
 * Turns the errors collected while building a notification into a Single that holds the builder
 * when there are none, or otherwise one combined error from the factory.
 */
package ir.dorravo.notification.push

import android.app.Notification

import io.reactivex.Single

internal class NotificationBuildValidator(
    private val builder: Notification.Builder,
    private val factory: PushNotificationBuilder
) : (List<Throwable>) -> Single<Notification.Builder> {
    override fun invoke(buildErrors: List<Throwable>): Single<Notification.Builder> =
        if (buildErrors.isEmpty()) Single.just(builder) else Single.error(
            factory.createError(buildErrors)
        )
}
