package speak.recognization.online;

import android.app.Activity;

import speak.recognization.CommonRecogParams;

/**
 * Stand-in for the speech SDK's online recognition settings (see CommonRecogParams).
 */
public class OnlineRecogParams extends CommonRecogParams {
    public OnlineRecogParams(Activity context) {
        super(context);
    }
}
