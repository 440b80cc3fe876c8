// Stand-in for the AppLovin SDK's configuration handed to its start callback, an ad service that no registry serves here.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
