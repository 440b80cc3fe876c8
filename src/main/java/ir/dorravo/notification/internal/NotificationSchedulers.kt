package ir.dorravo.notification.internal

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

internal class NotificationException(message: String) : Exception(message)

/** The module's own background thread; an error in a task run there is logged, not thrown. */
internal object NotificationSchedulers {
    private const val THREAD_NAME = "metrix-notification"

    val scheduler: Scheduler = object : Scheduler() {
        private val executor = Schedulers.from(Executors.newSingleThreadExecutor { Thread(it, THREAD_NAME) })

        override fun createWorker(): Worker = SafeSchedulerWorker(THREAD_NAME, executor.createWorker())
    }
}
