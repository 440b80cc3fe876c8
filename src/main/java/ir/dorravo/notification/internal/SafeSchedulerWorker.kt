/*
 * Wraps another RxJava Scheduler.Worker so that each scheduled task runs inside a try/catch, which
 * logs any Throwable with the worker's name instead of letting it escape. Disposal and state are
 * delegated to the wrapped worker.
 */
package ir.dorravo.notification.internal

import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.utils.MetrixNotificationUnhandledException
import java.util.concurrent.TimeUnit

/*Custom implementation of Scheduler.Worker to catch all exceptions thrown by the scheduled tasks*/
internal class SafeSchedulerWorker(val name: String, val worker: Scheduler.Worker) : Scheduler.Worker() {

    override fun dispose() {
        worker.dispose()
    }

    override fun isDisposed() = worker.isDisposed

    override fun schedule(
            run: Runnable,
            delay: Long,
            unit: TimeUnit
    ): Disposable {
        // The returned Disposable belongs to the wrapped worker, so disposing it cancels the
        // wrapped task.
        return worker.schedule(Runnable {
            try {
                run.run()
            } catch (e: Throwable) {
                Mlog.wtf("Unhandled error occurred in $name", MetrixNotificationUnhandledException(e))
            }
        }, delay, unit)
    }

}
