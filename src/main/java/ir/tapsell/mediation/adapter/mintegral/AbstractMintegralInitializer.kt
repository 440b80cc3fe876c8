package ir.tapsell.mediation.adapter.mintegral

import android.content.Context
import com.mbridge.msdk.out.MBridgeSDKFactory
import ir.tapsell.di.CoreComponent
import ir.tapsell.internal.cpuExecutor
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.adapter.AdapterRegistry
import ir.tapsell.mediation.adnetwork.adapter.init.AdNetworkInitializationListener
import ir.tapsell.mediation.adnetwork.adapter.init.AdapterInitializer
import ir.tapsell.mediation.adnetwork.config.AdNetworkConfig
import ir.tapsell.mediation.di.MediatorComponent

internal abstract class AbstractMintegralInitializer : AdapterInitializer<MintegralComponent>() {

    final override val componentType = MintegralComponent::class.java
    final override val adNetwork = AdNetwork.Name.Mintegral

    abstract fun createAdapterRegistry(): AdapterRegistry

    final override fun buildComponent(core: CoreComponent, mediator: MediatorComponent): MintegralComponent =
        MintegralComponent(core, mediator)

    final override fun initialize(context: Context, config: AdNetworkConfig, listener: AdNetworkInitializationListener) {
        // config.key is passed as the Mintegral app key; the listener hears nothing until the SDK calls back.
        MBridgeSDKFactory.getMBridgeSDK().init(config.key, context) { onSdkInitialized(listener) }
    }

    // The SDK callback is handed off to the CPU executor before notifying the listener
    private fun onSdkInitialized(listener: AdNetworkInitializationListener) = cpuExecutor {
        listener.onInitializationComplete(createAdapterRegistry())
    }
}
