/*
 * Builds the Mintegral registry, registering the rewarded, interstitial and banner types, each
 * paired with a value from component. Unlike the AppLovin registry, it has no app-open entry.
 */
package ir.tapsell.mediation.adapter.mintegral

import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.adnetwork.adapter.AdapterRegistry

internal class MintegralInitializer : AbstractMintegralInitializer() {

    override fun createAdapterRegistry(): AdapterRegistry {
        return AdapterRegistry.for_(adNetwork)
            .withType(AdType.REWARDED, component.a())
            .withType(AdType.INTERSTITIAL, component.b())
            .withType(AdType.BANNER, component.c())
    }
}
