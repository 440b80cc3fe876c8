package ir.dorravo.notification.view

import android.view.View
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.inapp.InAppInitializer
import ir.dorravo.notification.inapp.InAppMessageControllerFactory_Provider

/**
 * ViewDragHelper callback for swipe dismiss motion on the in-app message view.
 * Keeps the horizontal position fixed and lets vertical swipes move the message off the screen.
 */
class SwipeDismissCallback(private val owner: SwipeDismissLayout) : ViewDragHelper.Callback() {
    // last vertical position, compared with the release threshold when the view is released
    private var lastTop = 0
    /**
     * Always capturing lets a drag start on any child; the locked state is enforced in clamping and
     * release instead.
     */
    override fun tryCaptureView(child: View, pointerId: Int): Boolean {
        // any child may be dragged
        return true
    }

    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
        // keep the horizontal position fixed
        return owner.params!!.left
    }

    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
        // don't allow movement if locked in position
        if (owner.params!!.locked) {
            return owner.params!!.top
        }
        // Recorded before clamping, so a release is judged on where the finger took the view, even
        // past its resting top.
        lastTop = top
        // Direction 1 dismisses downward. Any other value dismisses upward, which matches the
        // negative velocity threshold that setParams sets for direction 0.
        if (owner.params!!.direction == 1) {
            // bottom view: block intercepting once dragged past the threshold
            if (top >= owner.params!!.dismissThreshold) {
                owner.listener?.let {
                    (it as MessageViewDismissListener).messageView.isInterceptBlocked = true
                }
            }
            // don't allow the messageView to be raised above its position
            if (top < owner.params!!.top) {
                return owner.params!!.top
            }
        } else {
            // top view: block intercepting once dragged past the threshold
            if (top <= owner.params!!.dismissThreshold) {
                owner.listener?.let {
                    (it as MessageViewDismissListener).messageView.isInterceptBlocked = true
                }
            }
            // don't allow the messageView to be lowered below its position
            if (top > owner.params!!.top) {
                return owner.params!!.top
            }
        }
        return top
    }

    private fun notifyWillDismiss() {
        owner.listener?.let {
            val messageView = (it as MessageViewDismissListener).messageView
            messageView.eventListener?.let { eventListener ->
                InAppInitializer.ensureInitialized()
                InAppMessageControllerFactory_Provider.get().create()
                val message = eventListener.presenter.message
                Mlog.trace("InAppMessageLifecycle", "IAM Will Dismiss: " + message.messageId)
            }
            // The content is cleared even when no event listener is set.
            messageView.updateContent(null)
        }
    }


    override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
        var finalTop = owner.params!!.top
        // Once dismissing, later releases only settle to the resting top and never notify twice. A
        // message locked in position is never dismissed by a release, however fast the fling.
        if (!owner.isDismissing && !owner.params!!.locked) {
            when {
                owner.params!!.direction == 1 && (lastTop > owner.params!!.releaseThreshold || yvel > owner.params!!.velocityThreshold) -> {
                    finalTop = owner.params!!.dismissY
                    owner.isDismissing = true
                    notifyWillDismiss()
                }
                // velocityThreshold is negative for this direction, so this matches a fast upward
                // fling.
                owner.params!!.direction != 1 && (lastTop < owner.params!!.releaseThreshold || yvel < owner.params!!.velocityThreshold) -> {
                    finalTop = owner.params!!.dismissY
                    owner.isDismissing = true
                    notifyWillDismiss()
                }
            }
        }
        // True means the settle animation still has frames to run, and computeScroll keeps it
        // going. If no threshold was crossed, finalTop is the resting top and the view springs
        // back.
        if (owner.dragHelper.settleCapturedViewAt(owner.params!!.left, finalTop)) {
            ViewCompat.postInvalidateOnAnimation(owner)
        }
    }
}
