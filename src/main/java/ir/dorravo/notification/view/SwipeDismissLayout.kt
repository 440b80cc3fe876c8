package ir.dorravo.notification.view

import android.content.Context
import android.content.res.Resources
import android.view.MotionEvent
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import ir.dorravo.notification.utils.dpToPx

/**
 * Layout that manages touch events used to dismiss the underlying messageView when swiped.
 */
class SwipeDismissLayout(context: Context) :
    RelativeLayout(context) {

    companion object {
        private val dismissMarginPx = 28.dpToPx() // extra distance when dismissing upwards
        private val extraOffsetPx = 64.dpToPx()
    }

    // views
    val dragHelper: ViewDragHelper

    // listener
    var listener: DismissListener? = null

    // layout params
    @JvmField
    var params: InAppLayoutParams? = null

    // state
    var isDismissing = false

    init {
        // disable clipping so the messageView can be animated outside the layout bounds
        clipChildren = false

        // create drag helper, which handles messageView touch events and animation
        dragHelper = ViewDragHelper.create(this, 1.0f, SwipeDismissCallback(this))
    }

    /**
     * Continues the settle animation started by the drag helper.
     */
    override fun computeScroll() {
        super.computeScroll()
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Passes events to the drag helper without consuming them, unless the view is being dismissed.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // While dismissing, every event is intercepted, so the message's children get no touches
        // and no new drag starts.
        if (isDismissing) {
            return true
        }
        val action = event.action
        // Each new gesture clears the block that the callback sets once the view passes the
        // dismiss threshold.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            listener?.let {
                (it as MessageViewDismissListener).messageView.isInterceptBlocked = false
            }
        }
        dragHelper.processTouchEvent(event)
        // Returning false keeps events flowing to the children while the drag helper processes
        // them too.
        return false
    }

    fun setParams(params: InAppLayoutParams) {
        this.params = params
        // The height and margin terms cancel, leaving screen height plus 64dp. A 2000 px screen at
        // density 2 gives 2128, past the bottom edge.
        params.dismissY =
            Resources.getSystem().displayMetrics.heightPixels - params.height - params.margin + params.height + params.margin + extraOffsetPx
        params.velocityThreshold = 3000.dpToPx()
        // Extra configs in case of being in the top of the screen
        if (params.direction == 0) {
            // Top messages leave upward by their height plus 28dp. At height 300 and density 2
            // this gives -356, and -356 / 3 gives a releaseThreshold of -118.
            params.dismissY = -params.height - dismissMarginPx
            params.velocityThreshold = -params.velocityThreshold
            params.releaseThreshold = params.dismissY / 3
        } else {
            params.releaseThreshold = params.height / 3 + params.top * 2
        }
    }
}
