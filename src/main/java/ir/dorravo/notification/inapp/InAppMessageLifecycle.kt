/*
 * Tracks activity state for in-app messages through Application.ActivityLifecycleCallbacks. Its
 * companion maps are process-wide and shared by every instance; entries are added and removed by
 * other in-app classes under string tags. Activity start and stop are also forwarded to
 * NotificationLifecycle, so the notification side learns of them through this one callback object.
 */
package ir.dorravo.notification.inapp

import android.app.Activity
import android.app.Application
import android.os.Bundle
import ir.dorravo.internal.cpuExecutor
import ir.dorravo.notification.NotificationLifecycle
import ir.dorravo.notification.di.ComponentHolder
import java.util.concurrent.ConcurrentHashMap

/** Hears that an activity of the app is shown or stopped. */
open class InAppActivityAvailableListener {
    /**
     * Both hooks default to doing nothing, so a subclass overrides only the one it needs.
     */
    open fun available(activity: Activity) {}

    open fun stopped(activity: Activity) {}
}

/**
 * Follows the app's activities: keeps the one currently shown, tells the registered listeners
 * when an activity is shown or stopped, and lets waiting controllers try their messages again
 * once an activity is shown.
 */
internal class InAppMessageLifecycle(private val notificationLifecycle: NotificationLifecycle) : Application.ActivityLifecycleCallbacks {
    /**
     * Set on resume and cleared only when that same activity pauses. A later pause of an earlier
     * activity therefore leaves the newer one in place. The value is null between a pause and the
     * next resume.
     */
    var currentActivity: Activity? = null

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        // Loops over a toList snapshot, so a listener that removes itself or another entry during
        // the call does not change what this loop visits.
        activityListeners.values.toList().forEach { it.available(activity) }
        listeners.values.toList().forEach { it.available(activity) }
        // Observers are snapshotted and then cleared, so each waiting controller is re-enabled
        // once, on the executor rather than the calling thread. A controller that must wait again
        // has to register itself again.
        observers.values.toList().also { observers.clear() }.forEach { controller -> cpuExecutor { controller.setEnabled(true) } }
    }

    override fun onActivityPaused(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityStarted(activity: Activity) = notificationLifecycle.activityStarted()

    override fun onActivityStopped(activity: Activity) {
        activityListeners.values.toList().forEach { it.stopped(activity) }
        listeners.values.toList().forEach { it.stopped(activity) }
        // Listeners hear the stop before NotificationLifecycle does.
        notificationLifecycle.activityStopped()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * Static and shared across all instances. Keys are tags, for example a presenter's log tag
         * plus the message id, so the same key replaces or removes an entry.
         */
        val layoutListeners = ConcurrentHashMap<String, GlobalLayoutListener>()
        val observers = ConcurrentHashMap<String, InAppMessageController>()
        val listeners = ConcurrentHashMap<String, InAppMessagePresenter>()
        val activityListeners = ConcurrentHashMap<String, InAppActivityAvailableListener>()
    }
}

/**
 * Returns the component's lazily built instance; ComponentHolder.notificationComponent must be set
 * first.
 */
internal object InAppMessageLifecycle_Provider {
    fun get() = ComponentHolder.notificationComponent.inAppMessageLifecycle()
}
