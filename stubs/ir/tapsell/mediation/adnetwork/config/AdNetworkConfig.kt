// Stand-in for the Tapsell mediation per-network settings, part of an ad service not rebuilt here.
package ir.tapsell.mediation.adnetwork.config

data class AdNetworkConfig(val key: String)
