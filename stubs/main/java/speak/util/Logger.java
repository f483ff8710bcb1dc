package speak.util;

import android.os.Handler;

/**
 * Stand-in for the speech SDK's logger (see speak.control.MyRecognizer): it keeps the screen's
 * Handler; the recogniser's messages go through MessageStatusRecogListener.
 */
public class Logger {
    private static Handler handler;

    public static void setHandler(Handler handler) {
        Logger.handler = handler;
    }
}
