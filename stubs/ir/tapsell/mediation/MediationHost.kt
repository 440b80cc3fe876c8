// Stand-in for the Tapsell mediator's start of its ad network adapters (the host part), part of an ad service not rebuilt here.
package ir.tapsell.mediation

import android.content.Context
import ir.tapsell.di.CoreComponent
import ir.tapsell.internal.TapsellInternals
import ir.tapsell.mediation.adnetwork.adapter.init.AdNetworkInitializationListener
import ir.tapsell.mediation.adnetwork.adapter.init.AdapterInitializer
import ir.tapsell.mediation.adnetwork.config.AdNetworkConfig
import ir.tapsell.mediation.di.MediatorComponent

object MediationHost {
    private val core = object : CoreComponent {}
    private val mediator = object : MediatorComponent {}

    /** Creates the adapter initializer named [className], builds and registers its component and starts it. */
    fun startAdapter(className: String, context: Context, config: AdNetworkConfig, listener: AdNetworkInitializationListener) {
        @Suppress("UNCHECKED_CAST")
        val initializer = Class.forName(className).getDeclaredConstructor().newInstance() as AdapterInitializer<Any>
        initializer.component = initializer.buildComponent(core, mediator)
        TapsellInternals.registerComponent(initializer.componentType, initializer.component)
        initializer.initialize(context, config, listener)
    }
}
