package ir.dorravo.notification

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The app's visible state as the module sees it: [appStarted] emits each time the app comes to
 * the foreground, and [lifecycleEvents] emits true on coming to the foreground and false on
 * leaving it.
 */
internal class NotificationLifecycle {
    private val startedActivities = java.util.concurrent.atomic.AtomicInteger()
    private val started = PublishSubject.create<Boolean>().toSerialized()
    private val events = PublishSubject.create<Boolean>().toSerialized()

    val appStarted: Observable<Boolean> = started
    val lifecycleEvents: Observable<Boolean> = events

    fun activityStarted() {
        if (startedActivities.incrementAndGet() == 1) {
            started.onNext(true)
            events.onNext(true)
        }
    }

    fun activityStopped() {
        if (startedActivities.decrementAndGet() == 0) {
            events.onNext(false)
        }
    }
}
