package ir.dorravo.lifecycle

import android.app.Application
import android.content.Context

/** Hands the modules' activity callbacks to the application. */
class AppLifecycleNotifier(private val context: Context) {
    fun registerCallback(callback: Application.ActivityLifecycleCallbacks) {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(callback)
    }
}
