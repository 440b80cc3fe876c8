// Stand-in for the Tapsell mediation adapter initializer contract, part of an ad service not rebuilt here.
package ir.tapsell.mediation.adnetwork.adapter.init

import android.content.Context
import ir.tapsell.di.CoreComponent
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.config.AdNetworkConfig
import ir.tapsell.mediation.di.MediatorComponent

abstract class AdapterInitializer<T : Any> {
    /** Set by the host with what [buildComponent] returned, before [initialize]. */
    lateinit var component: T

    abstract val componentType: Class<T>
    abstract val adNetwork: AdNetwork.Name

    abstract fun buildComponent(core: CoreComponent, mediator: MediatorComponent): T

    abstract fun initialize(context: Context, config: AdNetworkConfig, listener: AdNetworkInitializationListener)
}
