package ir.dorravo.utils.common

import ir.dorravo.internal.CPU_THREAD_NAME

/** Fails when called off the SDK's cpu executor. */
fun assertCpuExecutor() {
    check(Thread.currentThread().name == CPU_THREAD_NAME) {
        "Expected the cpu executor, running on ${Thread.currentThread().name}"
    }
}
