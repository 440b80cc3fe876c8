// Stand-in for the Tapsell mediation adapter registry and its format adapters, part of an ad service not rebuilt here.
package ir.tapsell.mediation.adnetwork.adapter

import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.adnetwork.AdNetwork

class AdapterRegistry private constructor(val network: AdNetwork.Name) {
    val adapters: MutableMap<AdType, Any> = linkedMapOf()

    fun withType(type: AdType, adapter: Any): AdapterRegistry = apply { adapters[type] = adapter }

    override fun toString() = "AdapterRegistry($network: $adapters)"

    companion object {
        @JvmStatic
        fun for_(network: AdNetwork.Name) = AdapterRegistry(network)
    }
}

/** One ad format's adapter of a network, as the network components hand them out. */
class NetworkAdapter(val network: AdNetwork.Name, val type: AdType) {
    override fun toString() = "$network $type adapter"
}
