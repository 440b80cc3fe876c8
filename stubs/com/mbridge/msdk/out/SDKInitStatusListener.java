// Stand-in for the Mintegral SDK's start callback, an ad SDK that no registry serves here.
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();
}
