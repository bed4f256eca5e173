package kr.co.callalin.mdev.android.view.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that swallows a click coming within MIN_CLICK_INTERVAL ms of the one before,
 * so a double tap acts once.
 */
public abstract class NXClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 600;
    /**
     * Starting one interval back lets the first click through even when elapsedRealtime is near
     * zero.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        // Only accepted clicks move the timer: taps every 400 ms act at 0, 800 and 1600 ms.
        lastClickTime = now;
        onSwallowClick(v);
    }

    protected abstract void onSwallowClick(View v);
}
