// Stand-in for the Tapsell mediation callback of an adapter's start, part of an ad service not rebuilt here.
package ir.tapsell.mediation.adnetwork.adapter.init

import ir.tapsell.mediation.adnetwork.adapter.AdapterRegistry

fun interface AdNetworkInitializationListener {
    fun onInitializationComplete(registry: AdapterRegistry)
}
