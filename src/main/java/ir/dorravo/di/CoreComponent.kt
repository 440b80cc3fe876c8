/*
 * Defines the shared core services that modules get from the component registry, and the one
 * implementation that builds them from the application context. Each service is created once per
 * implementation and the same object is returned on every call. Only storage waits until it is
 * first asked for.
 */
package ir.dorravo.di

import android.content.Context
import ir.dorravo.internal.MetrixLifecycle
import ir.dorravo.internal.MetrixMoshi
import ir.dorravo.internal.MetrixStorage
import ir.dorravo.internal.messaging.Courier
import ir.dorravo.internal.task.TaskScheduler

/** What the core gives the modules. */
interface CoreComponent {
    fun context(): Context
    fun moshi(): MetrixMoshi
    fun storage(): MetrixStorage
    fun courier(): Courier
    fun lifecycle(): MetrixLifecycle
    fun taskScheduler(): TaskScheduler
}

internal class CoreComponentImpl(private val context: Context) : CoreComponent {
    private val moshi = MetrixMoshi()
    /**
     * Lazy, so SharedPreferences is opened only on first use. It shares the same MetrixMoshi, so
     * adapters added by later enhance calls are used too.
     */
    private val storage by lazy { MetrixStorage(context, moshi) }
    private val courier = Courier(moshi)
    private val lifecycle = MetrixLifecycle()
    private val taskScheduler = TaskScheduler(context)

    override fun context() = context
    override fun moshi() = moshi
    override fun storage() = storage
    override fun courier() = courier
    override fun lifecycle() = lifecycle
    override fun taskScheduler() = taskScheduler
}
