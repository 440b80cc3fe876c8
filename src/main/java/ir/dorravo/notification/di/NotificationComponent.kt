/*
 * Declares the accessors through which the notification module's services are reached.
 * NotificationComponentImpl overrides every one of them, and the module's provider objects call
 * them through ComponentHolder.notificationComponent, so a service is reached only after that
 * component has been built.
 */
package ir.dorravo.notification.di

import android.app.Application
import android.content.Context
import ir.dorravo.internal.MetrixMoshi
import ir.dorravo.lifecycle.AppLifecycleNotifier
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

/** The notification module's component; also the key it is registered under. */
internal interface NotificationComponent {
    fun context(): Context
    /**
     * Comes from the core component; the implementation returns the core's instance rather than
     * building its own.
     */
    fun moshi(): MetrixMoshi
    fun appManifest(): AppManifest
    fun notificationStorage(): NotificationStorage
    fun notificationController(): NotificationController
    fun notificationLifecycle(): NotificationLifecycle
    fun fileDownloader(): FileDownloader
    fun notificationAppInstaller(): NotificationAppInstaller
    fun messageRegistrar(): MessageRegistrar
    fun messageSender(): MessageSender
    fun fcmServiceManager(): FcmServiceManager
    fun fcmTokenManager(): FcmTokenManager
    fun fcmTokenStore(): FcmTokenStore
    /**
     * Not owned by this module: the implementation forwards to the Lifecycle component in
     * ComponentHolder, so that lateinit must be set before this is called.
     */
    fun appLifecycleNotifier(): AppLifecycleNotifier
    /**
     * In the implementation this returns the same object as inAppMessageLifecycle. Registering the
     * activity callbacks and reading currentActivity therefore touch one instance.
     */
    fun activityLifecycle(): Application.ActivityLifecycleCallbacks
    fun inAppMessageLifecycle(): InAppMessageLifecycle
    fun inAppMessageControllerFactory(): InAppMessageControllerFactory
    fun inAppMessageHandler(): InAppMessageHandler
    fun actionContextFactory(): ActionContextFactory
}
