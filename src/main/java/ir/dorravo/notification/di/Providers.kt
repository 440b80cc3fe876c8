package ir.dorravo.notification.di

import ir.dorravo.di.CoreComponent
import ir.dorravo.lifecycle.di.LifecycleComponent

/** The components the module is built from, filled by the initializer. */
internal object ComponentHolder {
    lateinit var coreComponent: CoreComponent
    lateinit var lifecycleComponent: LifecycleComponent
    lateinit var notificationComponent: NotificationComponentImpl
}

internal object Context_Provider {
    fun get() = ComponentHolder.coreComponent.context()
}

internal object MetrixMoshi_Provider {
    fun get() = ComponentHolder.coreComponent.moshi()
}
