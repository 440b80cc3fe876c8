/*
 * Handles a click on the video player by recording where the click came from, then running one of
 * two actions on the enclosing video view, depending on the reward template mode.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.a_2;

final class VideoPlayClickListener extends a_2 {
    final MBridgeVideoView$12 parent;

    VideoPlayClickListener(MBridgeVideoView$12 parent) {
        this.parent = parent;
    }

    @Override // com.mbridge.msdk.widget.a_2
    protected final void onNoDoubleClick(View v) {
        // A click on a text view is recorded as source 1, and a click on any other view as source
        // 2.
        if (v instanceof TextView) {
            this.parent.videoView.b_3.setTriggerClickSource(1);
        } else {
            this.parent.videoView.b_3.setTriggerClickSource(2);
        }
        // The null check guards the f() call. Only a mode of 902 takes the first branch. Otherwise
        // the click is passed on with the "video_play_click" label.
        if (this.parent.videoView.b_3.getRewardTemplateMode() != null && this.parent.videoView.b_3.getRewardTemplateMode().f() == 902) {
            MBridgeVideoView.access$13800(this.parent.videoView);
        } else {
            MBridgeVideoView.access$13900(this.parent.videoView, "video_play_click");
        }
    }
}
