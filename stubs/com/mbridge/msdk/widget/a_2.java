// Stand-in for the Mintegral SDK's no-double-click listener, an ad SDK that no registry serves here: a click that
// follows the last handled one within MIN_CLICK_INTERVAL_MS is dropped.
package com.mbridge.msdk.widget;

import android.os.SystemClock;
import android.view.View;

public abstract class a_2 implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL_MS = 500;
    private long lastClickTime = -MIN_CLICK_INTERVAL_MS;

    public a_2() {
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onNoDoubleClick(v);
    }

    protected abstract void onNoDoubleClick(View v);
}
