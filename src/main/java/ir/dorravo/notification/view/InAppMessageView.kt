/*
 * Shows an in-app message's web view in a rounded card laid over an activity, and slides the card
 * in and out. showView, on the UI executor, wraps the web view in a CardView and puts it in a
 * SwipeDismissLayout. InAppLayoutParams give that layout the resting top, the exit direction and
 * the dismiss threshold, and the layout is added to the window's decor view. dismiss slides the
 * card off and then calls dismissNow, which removes the views and runs a callback; a dismiss that
 * comes before any card exists is stored as pending. The swipe layout and card fields are set by
 * showView and cleared by removeViews.
 */
package ir.dorravo.notification.view

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import ir.dorravo.internal.uiExecutor
import ir.dorravo.notification.inapp.DismissCallback
import ir.dorravo.notification.inapp.InAppAlignment
import ir.dorravo.notification.inapp.InAppLifecycleCallback
import ir.dorravo.notification.inapp.InAppMessageContent
import ir.dorravo.notification.inapp.InAppMessagePresenter
import ir.dorravo.notification.utils.dpToPx
import ir.dorravo.notification.utils.getWindowHeight

/** The web view that shows an in-app message's page. */
class InAppViewContainer(context: Context) : WebView(context)

/** Where the message card rests in its swipe layout and how a drag dismisses it. */
class InAppLayoutParams(
    val left: Int,
    val top: Int,
    val height: Int,
    val margin: Int,
    /** 0 leaves upward (a top banner), 1 downward. */
    val direction: Int,
    val dismissThreshold: Int,
    val locked: Boolean
) {
    var releaseThreshold = 0
    var velocityThreshold = 0
    var dismissY = 0
}

interface DismissListener

/** Ties a swipe layout to the message view it belongs to. */
internal class MessageViewDismissListener(val messageView: InAppMessageView) : DismissListener

/** Applies a newly measured page height to the shown card. */
internal class HeightUpdateTask(private val view: InAppMessageView, private val height: Int) : () -> Unit {
    /**
     * Does nothing if no card is shown, because updateHeight returns early then.
     */
    override fun invoke() = view.updateHeight(height)
}

/**
 * Shows an in-app message's web view in a card on the activity's window, at the content's
 * alignment and the page's height, inside a layout that lets it be swiped away.
 */
class InAppMessageView(
    webView: InAppViewContainer,
    private val dragDisabled: Boolean,
    private val content: InAppMessageContent
) {
    val alignment: InAppAlignment get() = content.alignment
    var webView: InAppViewContainer? = webView
    /**
     * Starts at the content's page height; zero or less makes showView size the card to fill its
     * parent.
     */
    var height: Int = content.pageHeight
    /**
     * Set by dismiss when no card exists yet, along with the stored callback.
     */
    var pendingDismiss = false
    var isInterceptBlocked = false
    /**
     * Set by dismissNow and by updateContent(null), and never set back to false in this class.
     */
    var dismissed = false
        private set
    internal var eventListener: InAppLifecycleCallback? = null

    private var swipeLayout: SwipeDismissLayout? = null
    private var cardView: CardView? = null
    private var pendingDismissCallback: DismissCallback? = null

    /**
     * Starts by asking removeViews to drop any earlier swipe layout and card.
     */
    fun showView(activity: Activity) = uiExecutor {
        removeViews()
        // A web view already set to null ends the call with nothing shown.
        val webView = webView ?: return@uiExecutor
        val margin = if (content.hasMargin()) InAppMessagePresenter.defaultMarginPx else 0
        // Full screen, or a height not yet known, fills the parent; otherwise the card takes the
        // page height.
        val cardHeight = if (alignment == InAppAlignment.FULL_SCREEN || height <= 0) ViewGroup.LayoutParams.MATCH_PARENT else height
        val windowHeight = getWindowHeight(activity)
        // With a window height of 2000, a height of 400 and a margin of 16: a top banner or full
        // screen gets 16, a bottom banner 2000 - 400 - 16 = 1584, and a centered modal (2000 -
        // 400) / 2 = 800, which ignores the margin.
        val top = when (alignment) {
            InAppAlignment.TOP_BANNER, InAppAlignment.FULL_SCREEN -> margin
            InAppAlignment.BOTTOM_BANNER -> windowHeight - height - margin
            InAppAlignment.CENTER_MODAL -> (windowHeight - height) / 2
        }
        // Only a top banner enters and leaves upward; bottom banners, modals and full screen use
        // the downward direction 1.
        val direction = if (alignment == InAppAlignment.TOP_BANNER) 0 else 1
        val card = CardView(activity).apply {
            // Corners are rounded by 8 dp only when the content has a margin.
            radius = if (content.hasMargin()) 8.dpToPx().toFloat() else 0f
            (webView.parent as? ViewGroup)?.removeView(webView)
            addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        val layout = SwipeDismissLayout(activity)
        layout.listener = MessageViewDismissListener(this)
        layout.setParams(
            InAppLayoutParams(
                left = margin, top = top, height = height, margin = margin, direction = direction,
                dismissThreshold = if (direction == 0) top - 24.dpToPx() else top + 24.dpToPx(),
                locked = dragDisabled
            )
        )
        layout.addView(card, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardHeight).apply {
            // The same margin is applied on all four sides, matching the left and top passed to
            // the swipe layout.
            setMargins(margin, margin, margin, margin)
            addRule(
                when (alignment) {
                    // Full screen and centered modal both fall to CENTER_IN_PARENT.
                    InAppAlignment.TOP_BANNER -> RelativeLayout.ALIGN_PARENT_TOP
                    InAppAlignment.BOTTOM_BANNER -> RelativeLayout.ALIGN_PARENT_BOTTOM
                    else -> RelativeLayout.CENTER_IN_PARENT
                }
            )
        })
        (activity.window.decorView as ViewGroup).addView(
            layout,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        )
        // These fields are set only once the layout is attached, so a dismiss before this point is
        // stored as pending.
        swipeLayout = layout
        cardView = card
        // The card starts one parent height above the screen (top banner) or below it, and ends at
        // its own resting place; x does not move.
        val slideIn = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_PARENT, if (direction == 0) -1f else 1f, Animation.RELATIVE_TO_SELF, 0f
        ).apply {
            duration = ANIMATION_DURATION
            setAnimationListener(InAppAnimationEndListener(card, this@InAppMessageView))
        }
        card.startAnimation(slideIn)
    }

    /**
     * Only the card's layout height changes; the swipe layout keeps the height it was given in
     * showView.
     */
    internal fun updateHeight(height: Int) {
        val card = cardView ?: return
        card.layoutParams = card.layoutParams.apply { this.height = height }
    }

    /** Slides the message out, then removes it and runs the callback. */
    fun dismiss(callback: DismissCallback) = uiExecutor {
        val card = cardView
        // Without a card there is nothing to animate, so the callback is kept for a later
        // dismissNow(null).
        if (card == null) {
            pendingDismiss = true
            pendingDismissCallback = callback
            return@uiExecutor
        }
        swipeLayout?.isDismissing = true
        // Moving the card by its parent's full height takes it completely off screen before it is
        // removed.
        val distance = (card.parent as ViewGroup).height.toFloat()
        card.animate()
            .translationY(if (alignment == InAppAlignment.TOP_BANNER) -distance else distance)
            .setDuration(ANIMATION_DURATION)
            .withEndAction { dismissNow(callback) }
    }

    /** Removes the message at once and runs the callback, or the one of a pending dismiss. */
    fun dismissNow(callback: DismissCallback?) = uiExecutor {
        dismissed = true
        removeViews()
        (callback ?: pendingDismissCallback)?.onComplete()
        pendingDismissCallback = null
    }

    /** A null content means the message was swiped away: it is removed once it has slid out. */
    fun updateContent(content: InAppMessageContent?) {
        // Non-null content is ignored; only null leads to removal.
        if (content != null) return
        dismissed = true
        // If no swipe layout exists, nothing is posted, so the views stay and the lifecycle
        // callback is not told.
        swipeLayout?.postDelayed({
            removeViews()
            eventListener?.messageViewDismissed()
        }, ANIMATION_DURATION)
    }

    fun removeViews() = uiExecutor {
        swipeLayout?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // Emptying the card leaves the web view without a parent, so a later showView can add it
        // again.
        cardView?.removeAllViews()
        swipeLayout = null
        cardView = null
    }

    private companion object {
        /**
         * Used for the slide-in, for the slide-out and for the removal delay after a swipe.
         */
        const val ANIMATION_DURATION = 300L
    }
}
