/*
 * Logs the user's consent choice and then forwards it to AppLovin's privacy settings. When no
 * activity is given, the context passed in at construction is used instead, so consent can still
 * be set without an activity.
 */
package ir.tapsell.mediation.adapter.applovin.gdpr

import android.app.Activity
import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import ir.tapsell.internal.log.Tlog
import ir.tapsell.mediation.adapter.applovin.e
import ir.tapsell.mediation.gdpr.AdapterGdprManager

internal class ApplovinGdprManager(private val context: Context) : AdapterGdprManager<e>() {

    override fun setUserConsent(activity: Activity?, consent: Boolean) {
        Tlog.trace("Applovin", "setUserConsent: $consent")
        AppLovinPrivacySettings.setHasUserConsent(consent, activity ?: context)
    }
}
