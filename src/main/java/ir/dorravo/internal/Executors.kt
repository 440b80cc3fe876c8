package ir.dorravo.internal

import android.os.Handler
import android.os.Looper
import ir.dorravo.internal.log.Mlog
import java.util.concurrent.Executors

internal const val CPU_THREAD_NAME = "metrix-cpu"

private val cpuThread = Executors.newSingleThreadExecutor { Thread(it, CPU_THREAD_NAME) }

/**
 * Runs the task on the SDK's single background thread. A failing task is logged and does not
 * stop the thread.
 */
fun cpuExecutor(task: () -> Unit) {
    cpuThread.execute {
        try {
            task()
        } catch (e: Throwable) {
            Mlog.wtf("Unhandled error occurred in $CPU_THREAD_NAME", e)
        }
    }
}

/**
 * Runs the task on the main thread: at once when called there, otherwise posted to it.
 */
fun uiExecutor(task: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        task()
    } else {
        Handler(Looper.getMainLooper()).post(task)
    }
}
