// Stand-in for the Tapsell mediation core's CPU executor (one background thread), part of an ad service not rebuilt here.
package ir.tapsell.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private val cpuThread: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "tapsell-cpu").apply { isDaemon = true }
}

fun cpuExecutor(task: () -> Unit) {
    cpuThread.execute(task)
}
