// Stand-in for the Mintegral SDK, an ad SDK that no registry serves here: it keeps the app key it was started with and
// calls back on the main thread.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MBridgeSDK {
    private volatile String appKey;

    MBridgeSDK() {
    }

    public void init(String appKey, Context context, SDKInitStatusListener listener) {
        this.appKey = appKey;
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }

    public String getAppKey() {
        return appKey;
    }
}
