/*
 * Base WorkManager worker for SDK tasks, whose startWork returns a future built with
 * CallbackToFutureAdapter. The future fails at once when the attempt limit is reached. Otherwise
 * the subclass's perform runs on the cpu executor and completes the future through TaskResult, or
 * the future fails when perform throws.
 */
package ir.dorravo.internal.task

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import ir.dorravo.internal.cpuExecutor
import ir.dorravo.internal.log.Mlog

/**
 * A WorkManager task of the SDK. Its perform runs on the cpu executor and reports through the
 * given [TaskResult]; a task that throws, or has used up its attempts, fails.
 */
abstract class MetrixTask(
    private val taskName: String,
    context: Context,
    workerParameters: WorkerParameters
) : ListenableWorker(context, workerParameters) {

    /**
     * Must end by calling success or retry on result, or by throwing; the future completes only
     * through one of those paths.
     */
    abstract fun perform(result: TaskResult)

    override fun startWork(): ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
        val maxAttempts = inputData.getInt(DATA_MAX_ATTEMPTS, -1)
        // With no limit in the input data, maxAttempts is -1 and never falls in the range, so the
        // task runs every time. With a limit of 3, attempts 0 to 2 run and attempt 3 fails. A
        // limit of 0 fails on the first attempt.
        if (maxAttempts in 0..runAttemptCount) {
            Mlog.warn("Task", "Task has reached its maximum attempts", "Task" to taskName)
            completer.set(Result.failure())
        } else {
            cpuExecutor {
                try {
                    perform(TaskResult(completer))
                } catch (e: Exception) {
                    Mlog.error("Task", "Task failed", e, "Task" to taskName)
                    completer.set(Result.failure())
                }
            }
        }
        // The value returned from the resolver only labels the future for debugging.
        taskName
    }

    companion object {
        const val DATA_MAX_ATTEMPTS = "metrix_max_attempts"
    }
}

/**
 * Wraps the completer so that perform can report only success or retry.
 */
class TaskResult(private val completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>) {
    fun success() = completer.set(ListenableWorker.Result.success())

    fun retry() = completer.set(ListenableWorker.Result.retry())
}
