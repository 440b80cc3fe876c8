/*
 * Builds the notification module's object graph from the core component held in ComponentHolder
 * and exposes it through NotificationComponent's accessors. The context, manifest, notification
 * lifecycle, sender and registrar are made when the component is constructed. The rest are lazy
 * and are built on first access, pulling in their dependencies through the same accessors. For
 * example, the first call to inAppMessageHandler builds the in-app lifecycle, the action context
 * factory and the controller factory, in that order. ComponentHolder.coreComponent must be set
 * before construction.
 */
package ir.dorravo.notification.di

import ir.dorravo.notification.AppManifest
import ir.dorravo.notification.NotificationLifecycle
import ir.dorravo.notification.actions.ActionContextFactory
import ir.dorravo.notification.inapp.InAppMessageControllerFactory
import ir.dorravo.notification.inapp.InAppMessageHandler
import ir.dorravo.notification.inapp.InAppMessageLifecycle
import ir.dorravo.notification.messaging.MessageRegistrar
import ir.dorravo.notification.messaging.MessageSender
import ir.dorravo.notification.messaging.fcm.FcmServiceManager
import ir.dorravo.notification.messaging.fcm.FcmTokenManager
import ir.dorravo.notification.messaging.fcm.FcmTokenStore
import ir.dorravo.notification.push.NotificationAppInstaller
import ir.dorravo.notification.push.NotificationController
import ir.dorravo.notification.push.NotificationStorage
import ir.dorravo.notification.utils.FileDownloader
import ir.dorravo.notification.utils.HttpUtils
import ir.dorravo.utils.common.ApplicationInfoHelper

/**
 * Creates the module's singletons on first use, from the Core and Lifecycle components held in
 * [ComponentHolder]. Creating it makes it the component the providers serve from.
 */
internal class NotificationComponentImpl : NotificationComponent {
    /**
     * Read once during construction. If the lateinit is not yet set, Kotlin throws
     * UninitializedPropertyAccessException here and no component is created.
     */
    private val core = ComponentHolder.coreComponent
    private val context = core.context()
    private val appManifest = AppManifest(context)
    private val notificationStorage by lazy { NotificationStorage(core.storage(), ApplicationInfoHelper(context)) }
    private val fileDownloader by lazy { FileDownloader(context, HttpUtils()) }
    private val notificationController by lazy {
        // Calls the accessors rather than reading fields, which forces the lazy storage and
        // downloader to initialize before the controller is built.
        NotificationController(context, notificationStorage(), fileDownloader(), core.moshi())
    }
    /**
     * Built eagerly; the in-app lifecycle is given this same instance, so activity start and stop
     * reach it through those callbacks.
     */
    private val notificationLifecycle = NotificationLifecycle()
    private val notificationAppInstaller by lazy { NotificationAppInstaller(context) }
    /**
     * The sender and registrar share the core's courier. They are passed straight into the token
     * manager and the controller factory, not through the accessors.
     */
    private val messageSender = MessageSender(core.courier())
    private val messageRegistrar = MessageRegistrar(core.courier())
    private val fcmTokenStore by lazy { FcmTokenStore(core.storage()) }
    private val fcmTokenManager by lazy { FcmTokenManager(fcmTokenStore(), messageSender, messageRegistrar, core.taskScheduler()) }
    /**
     * Receives this component itself, so the service manager can reach any other accessor.
     */
    private val fcmServiceManager by lazy { FcmServiceManager(appManifest, core.moshi(), this) }
    private val inAppMessageLifecycle by lazy { InAppMessageLifecycle(notificationLifecycle) }
    private val actionContextFactory by lazy { ActionContextFactory(context, core.moshi()) }
    private val inAppMessageControllerFactory by lazy {
        InAppMessageControllerFactory(inAppMessageLifecycle(), actionContextFactory(), messageSender, core.storage())
    }
    private val inAppMessageHandler by lazy { InAppMessageHandler(core.lifecycle(), inAppMessageControllerFactory()) }

    /**
     * Runs after every property declared above, because initialization follows declaration order.
     * Eager fields are ready when the instance is published; lazy ones are not yet computed.
     */
    init {
        ComponentHolder.notificationComponent = this
    }

    override fun context() = context
    override fun moshi() = core.moshi()
    override fun appManifest() = appManifest
    override fun notificationStorage() = notificationStorage
    override fun notificationController() = notificationController
    override fun notificationLifecycle() = notificationLifecycle
    override fun fileDownloader() = fileDownloader
    override fun notificationAppInstaller() = notificationAppInstaller
    override fun messageRegistrar() = messageRegistrar
    override fun messageSender() = messageSender
    override fun fcmServiceManager() = fcmServiceManager
    override fun fcmTokenManager() = fcmTokenManager
    override fun fcmTokenStore() = fcmTokenStore
    /**
     * Not cached: each call reads ComponentHolder.lifecycleComponent, so it throws until that
     * lateinit is set.
     */
    override fun appLifecycleNotifier() = ComponentHolder.lifecycleComponent.appLifecycleNotifier()
    /**
     * Both accessors return the same lazy InAppMessageLifecycle, so the instance registered for
     * activity callbacks is the one whose currentActivity the in-app code reads.
     */
    override fun activityLifecycle() = inAppMessageLifecycle
    override fun inAppMessageLifecycle() = inAppMessageLifecycle
    override fun inAppMessageControllerFactory() = inAppMessageControllerFactory
    override fun inAppMessageHandler() = inAppMessageHandler
    override fun actionContextFactory() = actionContextFactory
}
