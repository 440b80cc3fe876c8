// Stand-in for the Tapsell AppLovin adapter's component (e), its holder (f) and its factory (j), part of an ad service not rebuilt here.
package ir.tapsell.mediation.adapter.applovin

import ir.tapsell.di.CoreComponent
import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.adapter.NetworkAdapter
import ir.tapsell.mediation.di.MediatorComponent

class e(val core: CoreComponent, val mediator: MediatorComponent) {
    private val rewarded = NetworkAdapter(AdNetwork.Name.Applovin, AdType.REWARDED)
    private val interstitial = NetworkAdapter(AdNetwork.Name.Applovin, AdType.INTERSTITIAL)
    private val banner = NetworkAdapter(AdNetwork.Name.Applovin, AdType.BANNER)
    private val appOpen = NetworkAdapter(AdNetwork.Name.Applovin, AdType.APP_OPEN)

    fun a() = rewarded
    fun c() = interstitial
    fun d() = banner
    fun e() = appOpen
}

object f {
    lateinit var a: CoreComponent
    lateinit var b: MediatorComponent
}

fun j(): e = e(f.a, f.b)
