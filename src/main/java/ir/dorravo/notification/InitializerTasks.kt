package ir.dorravo.notification

import android.content.ComponentCallbacks
import android.content.res.Configuration
import ir.dorravo.internal.cpuExecutor
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.uiExecutor
import ir.dorravo.notification.inapp.InAppMessagePresenter
import ir.dorravo.notification.utils.rx.justDo

/** Removes cached files that have expired. Runs on the cpu executor while the module starts. */
internal class CachePurgeTask(private val initializer: NotificationInitializer) : () -> Unit {
    override fun invoke() {
        initializer.notificationComponent.fileDownloader().purgeOutdatedCache().justDo("Notification")
    }
}

/** Initializes the FCM client from the app's FCM values, on the main thread. */
internal class FirebaseAppInitTask(private val initializer: NotificationInitializer) : () -> Unit {
    override fun invoke() {
        initializer.notificationComponent.fcmServiceManager().initializeFirebaseApp()
    }
}

/** Enables in-app messages while the app is in the foreground and stops them when it leaves. */
internal class LifecycleEventObserver(private val initializer: NotificationInitializer) : (Boolean) -> Unit {
    override fun invoke(foreground: Boolean) {
        Mlog.trace("Notification", "App visibility changed", "Foreground" to foreground)
        val controllerFactory = initializer.notificationComponent.inAppMessageControllerFactory()
        cpuExecutor { controllerFactory.create().setEnabled(foreground) }
    }
}

/**
 * Lays a shown in-app message out again when the configuration changes, for activities that
 * handle the change themselves and are not recreated.
 */
internal class ConfigurationChangeCallbacks(private val initializer: NotificationInitializer) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) {
        Mlog.trace("Notification", "Configuration changed", "Orientation" to newConfig.orientation)
        InAppMessagePresenter.activeInstance?.let { presenter -> uiExecutor { presenter.available(presenter.activity) } }
    }

    override fun onLowMemory() {}
}
