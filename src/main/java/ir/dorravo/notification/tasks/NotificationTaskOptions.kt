package ir.dorravo.notification.tasks

import ir.dorravo.internal.MetrixStorage
import ir.dorravo.internal.task.OneTimeTaskOptions
import ir.dorravo.internal.task.PeriodicTaskOptions
import ir.dorravo.notification.di.ComponentHolder

/** Options of the module's one-time tasks; [notificationConfig] holds their stored settings. */
abstract class NotificationOneTimeTaskOption : OneTimeTaskOptions() {
    val notificationConfig: MetrixStorage get() = ComponentHolder.coreComponent.storage()
}

/** Options of the module's periodic tasks; [notificationConfig] holds their stored settings. */
abstract class NotificationPeriodicTaskOptions : PeriodicTaskOptions() {
    val notificationConfig: MetrixStorage get() = ComponentHolder.coreComponent.storage()
}

internal object FcmTokenRegistrationTask_FieldsInjector {
    fun injectFields(task: FcmTokenRegistrationTask) {
        val component = ComponentHolder.notificationComponent
        task.fcmTokenManager = component.fcmTokenManager()
        task.fcmTokenStore = component.fcmTokenStore()
    }
}
