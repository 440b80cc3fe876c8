/*
 * Starts the AppLovin SDK for mediation and reports a registry of ad types back to the mediator
 * once it is ready. initialize builds an init configuration from the network key, marks the
 * mediation provider as "max", and starts the SDK instance tied to the context. When the SDK
 * signals completion, the listener receives whatever the subclass returns from
 * createAdapterRegistry. buildComponent assigns the core and mediator components to f before
 * returning j(). The component type and ad network are fixed here, so subclasses only supply the
 * registry.
 */
package ir.tapsell.mediation.adapter.applovin

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import ir.tapsell.di.CoreComponent
import ir.tapsell.internal.cpuExecutor
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.adapter.AdapterRegistry
import ir.tapsell.mediation.adnetwork.adapter.init.AdNetworkInitializationListener
import ir.tapsell.mediation.adnetwork.adapter.init.AdapterInitializer
import ir.tapsell.mediation.adnetwork.config.AdNetworkConfig
import ir.tapsell.mediation.di.MediatorComponent

internal abstract class AbstractApplovinInitializer : AdapterInitializer<e>() {

    final override val componentType = e::class.java
    final override val adNetwork = AdNetwork.Name.Applovin

    abstract fun createAdapterRegistry(): AdapterRegistry

    final override fun buildComponent(core: CoreComponent, mediator: MediatorComponent): e {
        f.a = core
        f.b = mediator
        return j()
    }

    final override fun initialize(context: Context, config: AdNetworkConfig, listener: AdNetworkInitializationListener) {
        val initConfig = AppLovinSdkInitializationConfiguration.builder(config.key, context)
        initConfig.setMediationProvider("max")
        val sdk = AppLovinSdk.getInstance(context)
        sdk.initialize(initConfig.build()) { onSdkInitialized(listener, it) }
    }

    // The SDK callback is handed off to the CPU executor before notifying the listener
    private fun onSdkInitialized(listener: AdNetworkInitializationListener, configuration: AppLovinSdkConfiguration) = cpuExecutor {
        listener.onInitializationComplete(createAdapterRegistry())
    }
}
