// Stand-in for the Mintegral SDK's video view, an ad SDK that no registry serves here: b_3 is the shown campaign, and
// the two access$ entries record the template click and the reported click events.
package com.mbridge.msdk.video.module;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MBridgeVideoView {
    public Campaign b_3;
    public int templateClicks;
    public final List<String> clickEvents = new CopyOnWriteArrayList<>();

    public MBridgeVideoView(Campaign campaign) {
        this.b_3 = campaign;
    }

    public static void access$13800(MBridgeVideoView view) {
        view.templateClicks++;
    }

    public static void access$13900(MBridgeVideoView view, String event) {
        view.clickEvents.add(event);
    }

    public static final class Campaign {
        private int triggerClickSource;
        private final RewardTemplateMode rewardTemplateMode;

        public Campaign(RewardTemplateMode rewardTemplateMode) {
            this.rewardTemplateMode = rewardTemplateMode;
        }

        public void setTriggerClickSource(int source) {
            triggerClickSource = source;
        }

        public int getTriggerClickSource() {
            return triggerClickSource;
        }

        public RewardTemplateMode getRewardTemplateMode() {
            return rewardTemplateMode;
        }
    }

    public static final class RewardTemplateMode {
        private final int mode;

        public RewardTemplateMode(int mode) {
            this.mode = mode;
        }

        public int f() {
            return mode;
        }
    }
}
