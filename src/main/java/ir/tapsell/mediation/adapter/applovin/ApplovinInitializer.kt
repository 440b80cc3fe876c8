/*
 * Supplies the AppLovin registry that the base initializer passes to the listener once the SDK is
 * ready. It registers the rewarded, interstitial, app-open and banner types, each paired with a
 * value from component.
 */
package ir.tapsell.mediation.adapter.applovin

import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.adnetwork.adapter.AdapterRegistry

internal class ApplovinInitializer : AbstractApplovinInitializer() {

    override fun createAdapterRegistry(): AdapterRegistry {
        return AdapterRegistry.for_(adNetwork)
            .withType(AdType.REWARDED, component.a())
            .withType(AdType.INTERSTITIAL, component.c())
            .withType(AdType.APP_OPEN, component.e())
            .withType(AdType.BANNER, component.d())
    }

}
