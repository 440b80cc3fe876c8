package ir.dorravo.internal

/**
 * Tracks the SDK's start. Tasks that wait for post-initialization run on the cpu executor once
 * every component has been post-initialized, or at once when that has already happened.
 */
class MetrixLifecycle {
    private val waiting = mutableListOf<() -> Unit>()
    private var postInitialized = false

    @Synchronized
    fun waitForPostInit(task: () -> Unit) {
        if (postInitialized) cpuExecutor(task) else waiting.add(task)
    }

    @Synchronized
    fun postInitComplete() {
        postInitialized = true
        waiting.forEach { cpuExecutor(it) }
        waiting.clear()
    }
}
