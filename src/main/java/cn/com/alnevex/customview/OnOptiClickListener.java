package cn.com.alnevex.customview;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets one click through and drops the repeats that follow within half a
 * second (a double tap opens a screen once).
 */
public abstract class OnOptiClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 500;
    private long lastClick = -MIN_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClick >= MIN_INTERVAL) {
            lastClick = now;
            onOptiClick(v);
        }
    }

    public abstract void onOptiClick(View v);
}
