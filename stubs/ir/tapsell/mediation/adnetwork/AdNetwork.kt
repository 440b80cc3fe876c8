// Stand-in for the Tapsell mediation ad network names, part of an ad service not rebuilt here.
package ir.tapsell.mediation.adnetwork

object AdNetwork {
    enum class Name { Applovin, Mintegral }
}
