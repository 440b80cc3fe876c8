// Stand-in for the AppLovin SDK's privacy settings, an ad service that no registry serves here: it keeps the consent
// and the context it was given.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static Boolean hasUserConsent;
    private static Context consentContext;

    private AppLovinPrivacySettings() {
    }

    public static synchronized void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
        consentContext = context;
    }

    public static synchronized Boolean hasUserConsent() {
        return hasUserConsent;
    }

    public static synchronized Context getConsentContext() {
        return consentContext;
    }
}
