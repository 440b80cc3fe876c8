// Stand-in for the Tapsell Mintegral adapter's component, part of an ad service not rebuilt here.
package ir.tapsell.mediation.adapter.mintegral

import ir.tapsell.di.CoreComponent
import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.adapter.NetworkAdapter
import ir.tapsell.mediation.di.MediatorComponent

class MintegralComponent(val core: CoreComponent, val mediator: MediatorComponent) {
    private val rewarded = NetworkAdapter(AdNetwork.Name.Mintegral, AdType.REWARDED)
    private val interstitial = NetworkAdapter(AdNetwork.Name.Mintegral, AdType.INTERSTITIAL)
    private val banner = NetworkAdapter(AdNetwork.Name.Mintegral, AdType.BANNER)

    fun a() = rewarded
    fun b() = interstitial
    fun c() = banner
}
