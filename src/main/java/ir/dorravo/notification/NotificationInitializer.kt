/*
 * Sets up the notification module in two phases. preInitialize resolves the Core and Lifecycle
 * components and builds the notification component. It copies the four FCM values from
 * google-services.json into the app manifest object, registers the tracked server events and
 * publishes the component. postInitialize then starts FCM and network monitoring, the optional
 * permission prompt, the reactive chains for stored update and delayed notifications, and the
 * lifecycle and status observers. postInitialize uses notificationComponent, which only
 * preInitialize assigns, so preInitialize must complete first.
 */
package ir.dorravo.notification

import android.content.Context
import android.content.IntentFilter
import android.util.Log
import ir.dorravo.di.CoreComponent
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.cpuExecutor
import ir.dorravo.internal.init.ComponentNotAvailableException
import ir.dorravo.internal.init.MetrixComponentInitializer
import ir.dorravo.internal.uiExecutor
import ir.dorravo.lifecycle.di.LifecycleComponent
import ir.dorravo.notification.di.ComponentHolder
import ir.dorravo.notification.di.Context_Provider
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.di.NotificationComponentImpl
import ir.dorravo.notification.inapp.InAppMessageHandlerStarter
import ir.dorravo.notification.inapp.InAppMessageLifecycle
import ir.dorravo.notification.inapp.InAppMessageLifecycle_Provider
import ir.dorravo.notification.messaging.TrackInApp
import ir.dorravo.notification.messaging.TrackNotification
import ir.dorravo.notification.network.NetworkStateMonitor
import ir.dorravo.notification.prompt.MetrixPermissionsActivity
import ir.dorravo.notification.prompt.PermissionActivityListener
import ir.dorravo.notification.prompt.PermissionPromptState
import ir.dorravo.notification.push.NotificationAppInstaller.DownloadCompleteReceiver
import ir.dorravo.notification.push.NotificationControllerObserver
import ir.dorravo.notification.utils.areNotificationsEnabled
import ir.dorravo.notification.utils.createDefaultNotificationChannel
import ir.dorravo.notification.utils.rx.justDo
import ir.dorravo.utils.common.ApplicationInfoHelper
import ir.dorravo.utils.common.ContextCompat
import ir.dorravo.utils.common.ManifestReader
import java.util.concurrent.TimeUnit

internal class NotificationInitializer : MetrixComponentInitializer() {
    /**
     * Lateinit: reading it before preInitialize assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var notificationComponent: NotificationComponent

    private fun autoLoadInAppMessages(context: Context): Boolean {
        // When the manifest key is absent the default true applies, so in-app messages auto-load
        // unless the app sets the key to false.
        return ManifestReader(ApplicationInfoHelper(context))
            .readBoolean(MANIFEST_KEY_AUTO_LOAD_IN_APP_MESSAGES, true)
    }

    /**
     * Same lookup for the permission prompt; an absent key also means enabled.
     */
    private fun autoNotificationPermission(context: Context): Boolean {
        return ManifestReader(ApplicationInfoHelper(context))
            .readBoolean(MANIFEST_KEY_AUTO_NOTIFICATION_PERMISSION, true)
    }

    private fun checkForConfigurationChange(context: Context) {
        // The callbacks object receives this initializer and is registered on the given context,
        // so configuration changes reach it for as long as that context lives.
        val configCallbacks = ConfigurationChangeCallbacks(this)
        context.registerComponentCallbacks(configCallbacks)
    }

    private fun checkUpdateAndDelayedNotifications() {
        val notificationStorage = notificationComponent.notificationStorage()
        val notificationController = notificationComponent.notificationController()
        val storedUpdate = StoredUpdateLookup(notificationStorage)
        val storedUpdateFilter = StoredUpdateFilter(notificationStorage)
        val controllerSubscriber = ControllerSubscriber(notificationController)
        val storedUpdateCallback = StoredUpdateCleanupCallback(notificationStorage)
        // take(1) limits this chain to the first appStarted emission. An empty lookup or a
        // rejected filter ends it without calling the controller, and StoredUpdateCleanupCallback
        // is passed as the completion handler.
        notificationComponent
            .notificationLifecycle()
            .appStarted
            .take(1)
            .flatMapMaybe(storedUpdate)
            .filter(storedUpdateFilter)
            .doOnNext(StoredUpdateObserver)
            .flatMapCompletable(controllerSubscriber)
            .justDo("Notification", onComplete = storedUpdateCallback)

        // delayed notifications
        val delayedNotificationFetcher = DelayedNotificationFetcher(notificationStorage)
        // Unit is seconds, applied through the delay operator below.
        val notificationsDelay = 15L
        val delayedNotificationController = DelayedNotificationCompleter(
            notificationStorage,
            notificationController
        )
        // Unlike the chain above, this one reacts to every appStarted emission. Each fetched batch
        // waits 15 seconds before the controller completes it, and an empty Maybe from the fetcher
        // emits nothing.
        notificationComponent
            .notificationLifecycle()
            .appStarted
            .flatMapMaybe(delayedNotificationFetcher)
            .doOnNext(DelayedNotificationObserver)
            .delay(notificationsDelay, TimeUnit.SECONDS)
            .doOnNext(DelayedNotificationHandler)
            .flatMapCompletable(delayedNotificationController)
            .justDo("Notification")
    }

    override fun preInitialize(context: Context) {
        // Prepare DI
        val coreComponent = MetrixInternals.getComponent(CoreComponent::class.java)
            ?: throw ComponentNotAvailableException("Core")
        // Either missing component throws ComponentNotAvailableException, so the module cannot
        // initialise without Core and Lifecycle.
        val lifecycleComponent = MetrixInternals.getComponent(LifecycleComponent::class.java)
            ?: throw ComponentNotAvailableException("Lifecycle")
        // The shared holder is filled before NotificationComponentImpl is constructed.
        ComponentHolder.lifecycleComponent = lifecycleComponent
        ComponentHolder.coreComponent = coreComponent
        notificationComponent = NotificationComponentImpl()

        // Check if manifest values and google-services.json injections are valid
        val appManifest = AppManifest_Provider.get()
        // getIdentifier returns 0 when no string resource with that name exists in the app
        // package. These four names are the ones the Google services Gradle plugin generates from
        // google-services.json.
        val apiKeyResId = appManifest.context.applicationContext.resources
            .getIdentifier("google_api_key", "string", appManifest.context.applicationContext.packageName)
        val senderIdResId = appManifest.context.applicationContext.resources
            .getIdentifier("gcm_defaultSenderId", "string", appManifest.context.applicationContext.packageName)
        val projectIdResId = appManifest.context.applicationContext.resources
            .getIdentifier("project_id", "string", appManifest.context.applicationContext.packageName)
        val appIdResId = appManifest.context.applicationContext.resources
            .getIdentifier("google_app_id", "string", appManifest.context.applicationContext.packageName)
        // One missing id is enough to log and throw NotificationManifestException. That aborts
        // preInitialize before the component is registered.
        if (apiKeyResId == 0 || senderIdResId == 0 || projectIdResId == 0 || appIdResId == 0) {
            Log.w(
                "MetrixNotification",
                "Unable to retrieve FCM initialization values. Make sure you have added the `google-services.json` file in your app. Check your Firebase console to find the file and more info."
            )
            throw NotificationManifestException("Unable to retrieve FCM initialization values. Make sure you have added the `google-services.json` file in your app. Check your Firebase console to find the file and more info.")
        }
        // The ids were looked up through the application context, but the strings are read through
        // appManifest.context's resources.
        appManifest.fcmSenderId = appManifest.context.resources.getString(senderIdResId)
        appManifest.fcmApiKey = appManifest.context.resources.getString(apiKeyResId)
        appManifest.fcmProjectId = appManifest.context.resources.getString(projectIdResId)
        appManifest.fcmAppId = appManifest.context.resources.getString(appIdResId)

        notificationComponent.moshi().enhance(NotificationMoshiConfig)

        // Register needed messages to execute receiving from server
        val messageRegistry = notificationComponent.messageRegistrar().registry
        // Each event name is paired with its message class. register() runs only after both are
        // added.
        messageRegistry.withSystemEvent("trackPushNotification", TrackNotification::class.java)
        messageRegistry.withSystemEvent("inAppResponse", TrackInApp::class.java)
        messageRegistry.register()

        // Cache purging runs on the CPU executor instead of the calling thread.
        cpuExecutor(CachePurgeTask(this))
        // Registration comes last, so later getComponent calls for NotificationComponent succeed
        // only if every step above finished without throwing.
        MetrixInternals.registerComponent(
            "Notification",
            NotificationComponent::class.java,
            notificationComponent
        )
    }

    override fun postInitialize(context: Context) {
        // Init fcm stuff
        uiExecutor(FirebaseAppInitTask(this))
        notificationComponent.fcmServiceManager().initialize()
        notificationComponent.fcmTokenManager().initialize()
        val networkStateMonitorManager = NetworkStateMonitor(context)
        networkStateMonitorManager.startMonitoring()
        // Runs system permission dialog
        if (autoNotificationPermission(context)) {
            createDefaultNotificationChannel(context)
            // The returned component is not used; the call only throws if registration in
            // preInitialize did not happen.
            MetrixInternals.getComponent(NotificationComponent::class.java)
                ?: throw ComponentNotAvailableException("Notification")
            // Decision order: if notifications are already enabled, granted is reported. If
            // prompting is disabled, denied is reported. Otherwise, unless a permission activity
            // is already waiting, a fresh listener is installed.
            if (areNotificationsEnabled(Context_Provider.get())) {
                PermissionPromptState.onPermissionResult(true)
            } else if (!PermissionPromptState.promptEnabled) {
                PermissionPromptState.onPermissionResult(false)
            } else if (!MetrixPermissionsActivity.waiting) {
                MetrixPermissionsActivity.fallbackToSettings = false
                MetrixPermissionsActivity.activityAvailableListener = PermissionActivityListener()
                MetrixInternals.getComponent(NotificationComponent::class.java)
                    ?: throw ComponentNotAvailableException("Notification")
                val inAppMessageLifecycle = InAppMessageLifecycle_Provider.get()
                // Reads back the listener assigned a few lines above.
                val listener = MetrixPermissionsActivity.activityAvailableListener!!
                // Register the listener and notify it at once if an activity is already shown
                InAppMessageLifecycle.activityListeners[MetrixPermissionsActivity.TAG] = listener
                val activity = inAppMessageLifecycle.currentActivity
                // If an activity is already in the foreground, the listener fires immediately
                // instead of waiting for the next one to appear.
                if (activity != null) {
                    listener.available(activity)
                }
            }
        }

        checkUpdateAndDelayedNotifications()
        // Listens for download-complete broadcasts for the whole app run.
        ContextCompat.registerReceiver(
            context,
            DownloadCompleteReceiver(),
            IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"),
            false
        )
        // On lifecycle's events block
        notificationComponent.notificationLifecycle()
            .lifecycleEvents
            .justDo(
                "Notification",
                onEvent = LifecycleEventObserver(this)
            )

        val notificationController = notificationComponent.notificationController()
        val observer = NotificationControllerObserver(notificationController)
        // Every notification status update goes to the observer built around the same controller.
        notificationController.notificationStatus
            .updates
            .justDo("Notification", onEvent = observer)
        // Connects the notifier to the activity lifecycle callbacks provided by the component.
        notificationComponent.appLifecycleNotifier().registerCallback(notificationComponent.activityLifecycle())

        checkForConfigurationChange(context)

        // Run calls when preparations are needed for auto loading inAppMessages
        if (autoLoadInAppMessages(context)) {
            val inAppMessageHandler = notificationComponent.inAppMessageHandler()
            val handlerStarter = InAppMessageHandlerStarter(inAppMessageHandler)
            // The handler is not started here; the starter is queued until the lifecycle reports
            // post-initialisation.
            inAppMessageHandler.metrixLifecycle.waitForPostInit(handlerStarter)
        }
    }

    companion object {
        private const val MANIFEST_KEY_AUTO_NOTIFICATION_PERMISSION = "metrix_auto_notification_permission"
        private const val MANIFEST_KEY_AUTO_LOAD_IN_APP_MESSAGES = "metrix_auto_load_in_app_messages"
    }
}
