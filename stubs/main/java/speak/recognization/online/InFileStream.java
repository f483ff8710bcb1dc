package speak.recognization.online;

import android.content.Context;

/**
 * Stand-in for the speech SDK's audio-file input (see speak.control.MyRecognizer): it keeps the
 * context it is given; Android's recogniser reads the microphone itself.
 */
public class InFileStream {
    private static Context context;

    public static void setContext(Context context) {
        InFileStream.context = context.getApplicationContext();
    }
}
