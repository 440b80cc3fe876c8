/*
 * Starts the Applovin and Mintegral adapter initializers through MediationHost and checks what
 * each hands back. The start helper checks the order of events: the SDKs post their init callback
 * to the main looper, so no registry may arrive before the looper is idled, and one must arrive
 * after. Each test then compares the registry's network and its ad type to adapter map with the
 * instances from the component the initializer registered in TapsellInternals. Finally it reads
 * the key back from the SDK to confirm it was passed through.
 */
package ir.tapsell.mediation.adapter

import android.content.Context
import android.os.Looper
import com.applovin.sdk.AppLovinSdk
import com.mbridge.msdk.out.MBridgeSDKFactory
import ir.tapsell.internal.TapsellInternals
import ir.tapsell.mediation.MediationHost
import ir.tapsell.mediation.ad.AdType
import ir.tapsell.mediation.adapter.applovin.e
import ir.tapsell.mediation.adapter.mintegral.MintegralComponent
import ir.tapsell.mediation.adnetwork.AdNetwork
import ir.tapsell.mediation.adnetwork.adapter.AdapterRegistry
import ir.tapsell.mediation.adnetwork.config.AdNetworkConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdapterInitializersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Starts the initializer as the host does; the registry must arrive only after the SDK's callback has run. */
    private fun start(className: String, key: String): AdapterRegistry {
        // A blocking queue lets the listener deliver from any thread while the test waits with a
        // timeout.
        val registries = LinkedBlockingQueue<AdapterRegistry>()
        MediationHost.startAdapter(className, context, AdNetworkConfig(key)) { registries.add(it) }
        // The main looper has not been idled yet, so the posted SDK callback cannot have run; a
        // registry here would mean it was reported too early.
        assertNull(registries.poll(200, TimeUnit.MILLISECONDS))
        shadowOf(Looper.getMainLooper()).idle()
        // poll with a timeout rather than take, so a missing registry fails on the null instead of
        // hanging.
        return registries.poll(5, TimeUnit.SECONDS)!!
    }

    @Test
    fun applovinHandsItsRegistryOnAfterTheSdkCallsBack() {
        val registry = start("ir.tapsell.mediation.adapter.applovin.ApplovinInitializer", "applovin-key")
        // This is the component MediationHost registered under the initializer's componentType, so
        // the registry's adapters must be equal to what its getters return.
        val component = TapsellInternals.getComponent(e::class.java)!!
        assertEquals(AdNetwork.Name.Applovin, registry.network)
        // Applovin covers four ad types, APP_OPEN among them, and each getter is paired with the
        // ad type it must serve.
        assertEquals(
            mapOf(
                AdType.REWARDED to component.a(),
                AdType.INTERSTITIAL to component.c(),
                AdType.APP_OPEN to component.e(),
                AdType.BANNER to component.d()
            ),
            registry.adapters
        )
        val sdkConfig = AppLovinSdk.getInstance(context).initializationConfiguration
        assertEquals("applovin-key", sdkConfig.sdkKey)
        // The configuration built by the initializer is kept as given, so the key and the max
        // provider read back exactly as they were set.
        assertEquals("max", sdkConfig.mediationProvider)
    }

    @Test
    fun mintegralHandsItsRegistryOnAfterTheSdkCallsBack() {
        val registry = start("ir.tapsell.mediation.adapter.mintegral.MintegralInitializer", "mintegral-key")
        val component = TapsellInternals.getComponent(MintegralComponent::class.java)!!
        assertEquals(AdNetwork.Name.Mintegral, registry.network)
        // Mintegral covers three ad types and has no APP_OPEN entry.
        assertEquals(
            mapOf(AdType.REWARDED to component.a(), AdType.INTERSTITIAL to component.b(), AdType.BANNER to component.c()),
            registry.adapters
        )
        // The factory always returns the same SDK object, so this is the key the initializer
        // passed to init.
        assertEquals("mintegral-key", MBridgeSDKFactory.getMBridgeSDK().appKey)
    }
}
