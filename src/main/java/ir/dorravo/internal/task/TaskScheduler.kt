/*
 * Turns option objects into WorkManager requests and enqueues them as unique work keyed by taskId.
 * One-time and periodic requests share one step that sets the network constraint and the backoff.
 * Periodic requests also carry, in their input data, the attempt limit that MetrixTask reads.
 */
package ir.dorravo.internal.task

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import ir.dorravo.utils.common.Time
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/**
 * Settings for a one-time task. existingWorkPolicy decides what WorkManager does when work with
 * the same taskId is already queued.
 */
abstract class OneTimeTaskOptions {
    abstract fun backoffDelay(): Time?
    abstract fun backoffPolicy(): BackoffPolicy?
    abstract fun existingWorkPolicy(): ExistingWorkPolicy
    abstract fun networkType(): NetworkType
    abstract fun taskId(): String
    abstract fun task(): KClass<out MetrixTask>
}

abstract class PeriodicTaskOptions {
    abstract fun backoffDelay(): Time?
    abstract fun backoffPolicy(): BackoffPolicy?
    abstract fun existingWorkPolicy(): ExistingPeriodicWorkPolicy
    /**
     * The window at the end of each repeat interval in which WorkManager may run the task.
     */
    abstract fun flexibilityTime(): Time
    abstract fun networkType(): NetworkType
    abstract fun repeatInterval(): Time
    abstract fun taskId(): String
    /**
     * Put into the input data under DATA_MAX_ATTEMPTS. A negative value leaves attempts unlimited
     * in MetrixTask.
     */
    abstract fun maxAttemptsCount(): Int
    abstract fun task(): KClass<out MetrixTask>
}

/**
 * Hands the SDK's tasks to WorkManager as unique work named by their task id.
 */
class TaskScheduler(private val context: Context) {

    /**
     * data is passed on unchanged, so a one-time task has no attempt limit unless data already
     * holds DATA_MAX_ATTEMPTS.
     */
    fun scheduleTask(options: OneTimeTaskOptions, data: Data = Data.EMPTY) {
        val request = OneTimeWorkRequest.Builder(options.task().java)
            .setInputData(data)
            .configure(options.networkType(), options.backoffDelay(), options.backoffPolicy())
        WorkManager.getInstance(context)
            .enqueueUniqueWork(options.taskId(), options.existingWorkPolicy(), request.build())
    }

    fun schedulePeriodicTask(options: PeriodicTaskOptions, data: Data = Data.EMPTY) {
        // Interval and flex time are converted from Time to milliseconds; WorkManager raises
        // values below its own minimums.
        val request = PeriodicWorkRequest.Builder(
            options.task().java,
            options.repeatInterval().toMillis(), TimeUnit.MILLISECONDS,
            options.flexibilityTime().toMillis(), TimeUnit.MILLISECONDS
        )
            .setInputData(Data.Builder().putAll(data).putInt(MetrixTask.DATA_MAX_ATTEMPTS, options.maxAttemptsCount()).build())
            .configure(options.networkType(), options.backoffDelay(), options.backoffPolicy())
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(options.taskId(), options.existingWorkPolicy(), request.build())
    }

    /** Sets the network the task needs and, when both are given, its backoff. */
    private fun <B : WorkRequest.Builder<B, *>> B.configure(networkType: NetworkType, backoffDelay: Time?, backoffPolicy: BackoffPolicy?): B {
        // Replaces any constraints on the builder with one that only requires the given network
        // type.
        setConstraints(Constraints.Builder().setRequiredNetworkType(networkType).build())
        // Backoff is set only when both delay and policy are given; with just one of them
        // WorkManager's default backoff applies.
        if (backoffDelay != null && backoffPolicy != null) {
            setBackoffCriteria(backoffPolicy, backoffDelay.toMillis(), TimeUnit.MILLISECONDS)
        }
        return this
    }
}
