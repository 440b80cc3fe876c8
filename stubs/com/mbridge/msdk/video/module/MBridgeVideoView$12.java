// Stand-in for the Mintegral SDK's inner listener holder of MBridgeVideoView, an ad SDK that no registry serves here.
package com.mbridge.msdk.video.module;

public final class MBridgeVideoView$12 {
    final MBridgeVideoView videoView;

    public MBridgeVideoView$12(MBridgeVideoView videoView) {
        this.videoView = videoView;
    }
}
