/*
 * Checks under Robolectric how a VideoPlayClickListener handles a click. The helper click builds a
 * video view for a given reward template mode, wraps it in MBridgeVideoView$12, sets the listener
 * on a view, performs the click and returns the video view. A TextView click gives trigger source
 * 1 and one video_play_click event. A plain View gives source 2; with mode 902 that click counts
 * one template click and no event, while mode 903 records the event instead.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayClickListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private MBridgeVideoView click(View view, MBridgeVideoView.RewardTemplateMode mode) {
        // A null mode, as the TextView case passes, builds a campaign without a template mode.
        MBridgeVideoView videoView = new MBridgeVideoView(new MBridgeVideoView.Campaign(mode));
        view.setOnClickListener(new VideoPlayClickListener(new MBridgeVideoView$12(videoView)));
        view.performClick();
        return videoView;
    }

    @Test
    public void textViewClickIsSourceOneAndReportsVideoPlayClick() {
        MBridgeVideoView videoView = click(new TextView(context), null);
        assertEquals(1, videoView.b_3.getTriggerClickSource());
        assertEquals(Collections.singletonList("video_play_click"), videoView.clickEvents);
        assertEquals(0, videoView.templateClicks);
    }

    @Test
    public void otherViewIsSourceTwoAndOnlyTemplate902TakesTheTemplatePath() {
        // 902 is the mode that is expected to take the template path.
        MBridgeVideoView template = click(new View(context), new MBridgeVideoView.RewardTemplateMode(902));
        assertEquals(2, template.b_3.getTriggerClickSource());
        assertEquals(1, template.templateClicks);
        assertTrue(template.clickEvents.isEmpty());

        // A plain View with a mode other than 902 falls back to the event path.
        MBridgeVideoView other = click(new View(context), new MBridgeVideoView.RewardTemplateMode(903));
        assertEquals(Collections.singletonList("video_play_click"), other.clickEvents);
        assertEquals(0, other.templateClicks);
    }
}
