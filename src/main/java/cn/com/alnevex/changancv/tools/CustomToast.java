/*
 * Shows a long toast and cancels it on the main thread after durationMs, so it can end sooner than
 * LENGTH_LONG but never lasts longer than it.
 */
package cn.com.alnevex.changancv.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** A toast shown for a chosen time. */
public class CustomToast {
    public static void showToast(Context context, String text, int durationMs) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, durationMs);
    }
}
