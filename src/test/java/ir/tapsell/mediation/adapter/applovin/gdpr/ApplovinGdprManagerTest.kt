/*
 * Checks that ApplovinGdprManager passes the consent flag on with the activity it is given. When
 * the activity is null, it must fall back to the context it was built with.
 */
package ir.tapsell.mediation.adapter.applovin.gdpr

import android.app.Activity
import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApplovinGdprManagerTest {

    @Test
    fun passesConsentWithTheActivityOrElseTheStoredContext() {
        val stored: Context = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = ApplovinGdprManager(stored)

        manager.setUserConsent(activity, true)
        assertEquals(true, AppLovinPrivacySettings.hasUserConsent())
        // assertSame, not equals: the exact activity object must be handed on.
        assertSame(activity, AppLovinPrivacySettings.getConsentContext())

        // Consent flips to false here, so the check cannot pass on the value left by the first
        // call.
        manager.setUserConsent(null, false)
        assertEquals(false, AppLovinPrivacySettings.hasUserConsent())
        assertSame(stored, AppLovinPrivacySettings.getConsentContext())
    }
}
