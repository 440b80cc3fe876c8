/*
 * Presents an in-app message's content on the activity that the lifecycle currently reports, and
 * retries after 200 ms on the main looper while there is none. For a preview, the active presenter
 * is asked to dismiss with a PresenterTask that carries the new content. Otherwise showOnActivity
 * creates a presenter, records it as the active instance and hands its UI setup to uiExecutor.
 */
package ir.dorravo.notification.inapp

import android.app.Activity
import android.os.Handler
import android.os.Looper
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.uiExecutor
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.internal.NotificationException
import ir.dorravo.notification.messages.downstream.InAppMessage
import java.io.UnsupportedEncodingException

internal abstract class InAppMessageShower {
    companion object {
        fun showMessageContent(message: InAppMessage, content: InAppMessageContent) {
            // The result is discarded; the call only ensures a NotificationException is thrown
            // before any lookup when the component is missing.
            getNotificationComponent()
            val inAppMessageLifecycleHandler = InAppMessageLifecycle_Provider.get()
            val currentActivity = inAppMessageLifecycleHandler.currentActivity
            Mlog.debug(InAppMessagePresenter.LOG_TAG, "in app message showMessageContent on currentActivity: $currentActivity")
            if (currentActivity != null) {
                if (message.isPreview) {
                    InAppMessagePresenter.activeInstance?.dismiss(
                        PresenterTask(currentActivity, message, content))
                    return
                }
                showOnActivity(currentActivity, message, content)
                return

            }
            // No activity yet: try again after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                showMessageContentDelayed(message, content)
            }, 200)
        }

        private fun showMessageContentDelayed(message: InAppMessage, content: InAppMessageContent) {
            showMessageContent(message, content)
        }

        fun getNotificationComponent(): NotificationComponent {
            val component = MetrixInternals.getComponent(NotificationComponent::class.java)
            if (component == null) {
                throw NotificationException("Notification Component not found")
            }
            return component
        }

        fun showOnActivity(activity: Activity, message: InAppMessage, content: InAppMessageContent) {
            try {
                val presenter = InAppMessagePresenter(message, activity, content)
                // Stored before UI setup so that a later preview can dismiss this presenter.
                InAppMessagePresenter.activeInstance = presenter
                uiExecutor(UiInitTask(presenter, activity, content))
            } catch (e: UnsupportedEncodingException) {
                Mlog.error(InAppMessagePresenter.LOG_TAG, "Catch on initInAppMessage: ", e)
                e.printStackTrace()
            }
        }
    }
}
