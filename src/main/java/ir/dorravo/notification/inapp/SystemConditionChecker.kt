package ir.dorravo.notification.inapp

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.internal.NotificationException
import ir.dorravo.notification.utils.isKeyboardUp
import java.lang.ref.WeakReference

/**
 * Queries the system conditions that keep an in-app message from showing:
 *  1) Keyboard currently showing
 *  2) Dialog fragment showing on the current activity
 */
internal class SystemConditionChecker(private val systemConditionObserver: SystemConditionObserver) {

    /**
     * Called to check whether an in-app message can be shown
     * Checks the activity conditions te ensure that it can display on the current activity
     * @return Boolean
     */
    fun canShowMessage(): Boolean {
        // A missing component throws instead of returning false.
        val componentNotFoundMsg = "Component not found"
        val logTag = SystemConditionLog.logTag
        val component = MetrixInternals.getComponent(NotificationComponent::class.java)
        if (component == null) {
            throw NotificationException(componentNotFoundMsg)
        }
        val lifecycle = InAppMessageLifecycle_Provider.get()
        val currentActivity = lifecycle.currentActivity

        // Without an activity, the observer is registered under logTag and false is returned. The
        // activity is read a second time, so the layout listener is attached only if one appeared
        // in the meantime.
        if (currentActivity == null) {
            Mlog.warn(logTag, "currentActivity is null")
            // Throws ClassCastException if the observer is not an InAppMessageController.
            systemConditionObserver as InAppMessageController
            val activity = lifecycle.currentActivity
            if (activity != null) {
                val viewTreeObserver = activity.window.decorView.viewTreeObserver
                val layoutListener = GlobalLayoutListener(lifecycle, systemConditionObserver, logTag)
                viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                // Both maps are keyed by logTag, so a later registration replaces the earlier
                // entry.
                InAppMessageLifecycle.layoutListeners[logTag] = layoutListener
            }
            InAppMessageLifecycle.observers[logTag] = systemConditionObserver
            return false
        }

        try {
            if (isDialogFragmentShowing(currentActivity)) {
                Mlog.warn(logTag, "dialog fragment detected")
                return false
            }

        } catch (e: NoClassDefFoundError) {
            // Thrown when AppCompat classes are absent. Only the dialog check is skipped, and the
            // keyboard check still runs.
            Mlog.info(logTag, "AppCompatActivity is not used in this app, skipping 'isDialogFragmentShowing' check: $e")
        }

        val keyboardUp = isKeyboardUp(WeakReference(currentActivity))

        // While the keyboard is up, a layout listener and the observer are registered so the
        // message can be tried again after the layout changes.
        if (keyboardUp) {
            val inAppMessageController = systemConditionObserver as InAppMessageController
            val activity = lifecycle.currentActivity
            if (activity != null) {
                val viewTreeObserver = activity.window.decorView.viewTreeObserver
                val layoutListener = GlobalLayoutListener(lifecycle, inAppMessageController, logTag)
                viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                InAppMessageLifecycle.layoutListeners[logTag] = layoutListener
            }
            InAppMessageLifecycle.observers[logTag] = inAppMessageController
            Mlog.warn(logTag, "keyboard up detected")
        }
        return !keyboardUp
    }

    /**
     * Check for whether or not a dialog fragment is showing
     */
    private fun isDialogFragmentShowing(context: Context): Boolean {
        if (context is AppCompatActivity) {
            val fragmentManager = context.supportFragmentManager
            // The true argument also covers the child fragment managers.
            fragmentManager.registerFragmentLifecycleCallbacks(DialogDetectionCallbacks(fragmentManager, this), true)

            val records = fragmentManager.fragments
            // Start at the last fragment in the list, we consider this to be the active fragment with the rest a back stack.
            if (records.size > 0) {
                val fragment = records[records.size - 1]

                if (fragment.isVisible && fragment is DialogFragment) {
                    return true
                }
            }
        }
        return false
    }
}
