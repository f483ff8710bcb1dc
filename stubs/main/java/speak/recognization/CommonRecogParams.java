package speak.recognization;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the speech SDK's recognition settings (see speak.control.MyRecognizer): the
 * settings stored in the given preferences, as a map that the caller may add to.
 */
public class CommonRecogParams {
    public CommonRecogParams(Activity context) {
    }

    public Map<String, Object> fetch(SharedPreferences sp) {
        return new HashMap<String, Object>(sp.getAll());
    }
}
