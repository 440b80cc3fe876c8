/*
 * Gives modules the notifier that registers activity callbacks with the application. The
 * implementation creates one notifier and returns that same instance on every call.
 */
package ir.dorravo.lifecycle.di

import android.content.Context
import ir.dorravo.lifecycle.AppLifecycleNotifier

/** What the core's lifecycle part gives the modules. */
interface LifecycleComponent {
    fun appLifecycleNotifier(): AppLifecycleNotifier
}

internal class LifecycleComponentImpl(context: Context) : LifecycleComponent {
    private val appLifecycleNotifier = AppLifecycleNotifier(context)

    override fun appLifecycleNotifier() = appLifecycleNotifier
}
