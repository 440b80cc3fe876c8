/*
 * Runs a block and logs, rather than rethrows, any Throwable from it, wrapped and tagged with the
 * given thread name.
 */
package ir.dorravo.notification.utils

import ir.dorravo.internal.log.Mlog

internal object ExceptionCatcher {

    fun catchAllUnhandledErrors(threadName: String = "", f: () -> Unit) {
        try {
            f()
        } catch (unhandledException: Throwable) {
            Mlog.wtf(
                "Unhandled error occurred in $threadName",
                MetrixNotificationUnhandledException(unhandledException)
            )
        }
    }
}
