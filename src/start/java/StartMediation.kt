/*
 * Runs under Robolectric. It starts two ad-network adapter initializers by class name through
 * MediationHost and waits for each to return its adapter registry. Then it makes Billboard's
 * click, impression and impression-failure calls on one ad and prints the counts they produced.
 * Before those calls, a BillboardManager holds an ad with one button under id billboard-ad-1, and
 * an l0 built on that manager is registered with registerComponent.
 */
import android.content.Context
import android.os.Looper
import ir.tapsell.internal.TapsellInternals
import ir.tapsell.mediation.MediationHost
import ir.tapsell.mediation.adnetwork.adapter.AdapterRegistry
import ir.tapsell.mediation.adnetwork.config.AdNetworkConfig
import ir.tapsell.mediation.billboard.BillboardAd
import ir.tapsell.mediation.billboard.BillboardButton
import ir.tapsell.mediation.billboard.BillboardContent
import ir.tapsell.mediation.billboard.BillboardElement
import ir.tapsell.mediation.billboard.BillboardManager
import ir.tapsell.mediation.billboard.l0
import ir.tapsell.mediation.billboard.unity.Billboard
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Start of the ad mediation part (`mvn -q test -Dtest=StartMediation`): the mediation stand-in starts each adapter as
 * its host does, then Unity's part calls Billboard on an ad that the billboard stand-in holds.
 */
@RunWith(RobolectricTestRunner::class)
class StartMediation {

    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        listOf(
            "ir.tapsell.mediation.adapter.applovin.ApplovinInitializer" to "applovin-sdk-key",
            "ir.tapsell.mediation.adapter.mintegral.MintegralInitializer" to "mintegral-app-key"
        ).forEach { (className, key) ->
            val registries = LinkedBlockingQueue<AdapterRegistry>()
            // The callback puts the registry in a queue so the test thread can wait for it with a
            // timeout.
            MediationHost.startAdapter(className, context, AdNetworkConfig(key)) { registries.add(it) }
            // Runs whatever the start posted to the main looper, so a callback delivered through
            // it can arrive.
            shadowOf(Looper.getMainLooper()).idle()
            // poll returns null if nothing arrives within 5 seconds, and checkNotNull then fails
            // the test.
            println("$className -> ${checkNotNull(registries.poll(5, TimeUnit.SECONDS))}")
        }

        val manager = BillboardManager(context)
        val button = BillboardButton("install_button", "open_store")
        // The ad's single element holds the button named install_button, the name the click call
        // passes below.
        manager.d.a["billboard-ad-1"] = BillboardAd(BillboardContent(listOf(BillboardElement(listOf(button)))))
        TapsellInternals.registerComponent(l0::class.java, l0(manager))
        Billboard.onNativeAdClick("billboard-ad-1", "install_button")
        Billboard.onNativeAdImpression("billboard-ad-1")
        // Impression is called twice on the same ad, so the printed impression count shows how
        // repeats are counted.
        Billboard.onNativeAdImpression("billboard-ad-1")
        Billboard.onNativeAdImpressionFailure("billboard-ad-1", "video could not be played")
        println("Billboard clicks: ${manager.c.clicks}")
        println("Billboard impressions: ${manager.b.c.received}")
        println("Billboard failures: ${manager.b.j.received}")
    }
}
