/*
 * Tests the static Billboard entry points for clicks, impressions and failures. Before each test,
 * a fresh BillboardManager holds one ad, ad-1, whose only element has one button tagged cta with
 * action open_store. An l0 built from that manager is registered in TapsellInternals. The tests
 * read what reached the manager's c and b members and Billboard's error log. They cover lookups by
 * ad id and tag, once-only impressions, failure messages, a null id, and a missing component.
 */
package ir.tapsell.mediation.billboard.unity

import android.util.Log
import ir.tapsell.internal.TapsellException
import ir.tapsell.internal.TapsellInternals
import ir.tapsell.mediation.billboard.BillboardAd
import ir.tapsell.mediation.billboard.BillboardButton
import ir.tapsell.mediation.billboard.BillboardClick
import ir.tapsell.mediation.billboard.BillboardContent
import ir.tapsell.mediation.billboard.BillboardElement
import ir.tapsell.mediation.billboard.BillboardManager
import ir.tapsell.mediation.billboard.e2
import ir.tapsell.mediation.billboard.l0
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BillboardTest {
    /**
     * JUnit makes a new test instance for each test, so every test starts with its own manager and
     * empty record lists.
     */
    private val manager = BillboardManager(RuntimeEnvironment.getApplication())

    @Before
    fun registerBillboard() {
        val button = BillboardButton("cta", "open_store")
        // The ad is stored under the id ad-1, and a click report must carry the tag cta and the
        // action open_store.
        manager.d.a["ad-1"] = BillboardAd(BillboardContent(listOf(BillboardElement(listOf(button)))))
        TapsellInternals.registerComponent(l0::class.java, l0(manager))
    }

    @Test
    fun clickOnAKnownTagIsReported() {
        Billboard.onNativeAdClick("ad-1", "cta")
        // A click report joins the ad id and the tag with the button's action, looked up from the
        // stored content.
        assertEquals(listOf(BillboardClick("ad-1", "cta", "open_store")), manager.c.clicks)
    }

    @Test
    fun clickOnAnUnknownTagOrAdIsOnlyLogged() {
        // close is not a tag of ad-1, and ad-2 was never stored, so these two calls hit the two
        // different lookup failures.
        Billboard.onNativeAdClick("ad-1", "close")
        Billboard.onNativeAdClick("ad-2", "cta")
        assertTrue(manager.c.clicks.isEmpty())
        // Only ERROR entries under the Billboard tag count; they come in call order, and the first
        // names the missing tag as tag=close.
        val errors = ShadowLog.getLogsForTag("Billboard").filter { it.type == Log.ERROR }.map { it.msg }
        assertEquals(2, errors.size)
        assertTrue(errors[0], errors[0].contains("no element was found") && errors[0].contains("tag=close"))
        assertTrue(errors[1], errors[1].contains("no onBoard ad was found"))
    }

    @Test
    fun impressionIsReportedOnlyOnTheFirstCallPerAd() {
        // The second ad-1 call is dropped, yet ad-3, which has no stored ad, is still reported. So
        // the once-only rule is kept per id and does not require a stored ad.
        Billboard.onNativeAdImpression("ad-1")
        Billboard.onNativeAdImpression("ad-1")
        Billboard.onNativeAdImpression("ad-3")
        assertEquals(listOf("ad-1", "ad-3"), manager.b.c.received)
    }

    @Test
    fun failureIsReportedWithItsErrorAndANullErrorAsEmpty() {
        Billboard.onNativeAdImpressionFailure("ad-1", "video failed")
        Billboard.onNativeAdImpressionFailure("ad-1", null)
        // A null error is reported as an empty string, so each failure is recorded even without a
        // message.
        assertEquals(listOf(e2("ad-1", "video failed"), e2("ad-1", "")), manager.b.j.received)
    }

    @Test
    fun nullIdReturnsBeforeLookingForTheComponent() {
        // With the component removed, any lookup would throw, so this test passes only if each
        // call returns on the null id first.
        TapsellInternals.removeComponent(l0::class.java)
        Billboard.onNativeAdClick(null, null)
        Billboard.onNativeAdImpression(null)
        Billboard.onNativeAdImpressionFailure(null, "error")
    }

    @Test
    fun eachCallThrowsWithoutTheComponent() {
        TapsellInternals.removeComponent(l0::class.java)
        assertThrows(TapsellException::class.java) { Billboard.onNativeAdClick("ad-1", "cta") }
        assertThrows(TapsellException::class.java) { Billboard.onNativeAdImpression("ad-1") }
        assertThrows(TapsellException::class.java) { Billboard.onNativeAdImpressionFailure("ad-1", "error") }
        // None of the throwing calls left a record in the manager.
        assertTrue(manager.c.clicks.isEmpty() && manager.b.c.received.isEmpty() && manager.b.j.received.isEmpty())
    }
}
