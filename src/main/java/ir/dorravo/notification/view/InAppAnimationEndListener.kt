/*
 * Reports that an in-app message has been seen once its display animation finishes. The message
 * comes from the view's event listener, and a controller supplies the set of already-reported ids
 * and the sender that queues a "View" tracking message. Preview messages and ids already in that
 * set are not reported.
 */
package ir.dorravo.notification.view

import android.view.animation.Animation
import androidx.cardview.widget.CardView
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.messaging.SendPriority
import ir.dorravo.notification.inapp.InAppInitializer
import ir.dorravo.notification.inapp.InAppMessageControllerFactory_Provider
import ir.dorravo.notification.messaging.TrackInApp

class InAppAnimationEndListener(val cardView: CardView, val owner: InAppMessageView) : Animation.AnimationListener {

    override fun onAnimationEnd(animation: Animation) {
        // Without an event listener there is no presenter to read the message from, so nothing is
        // logged or reported.
        owner.eventListener?.let { eventListener ->
            InAppInitializer.ensureInitialized()
            val controller = InAppMessageControllerFactory_Provider.get().create()
            val message = eventListener.presenter.message
            Mlog.trace("InAppMessageLifecycle", "IAM Did Display: " + message.messageId)
            // report the view only once per message
            if (!message.isPreview && !controller.impressionedMessageIds.contains(message.messageId)) {
                // The id is recorded before the tracking message is queued, so a later animation
                // end for the same message finds it and does not report again.
                controller.impressionedMessageIds.add(message.messageId)
                controller.messageSender.courier.newMessage(
                    TrackInApp("View", message.messageId),
                    SendPriority.WHENEVER
                )
            }
        }
    }

    /**
     * Only the end of the animation matters, so repeat and start do nothing.
     */
    override fun onAnimationRepeat(animation: Animation) {}
    override fun onAnimationStart(animation: Animation) {}
}
