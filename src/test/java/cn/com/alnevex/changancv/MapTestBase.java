package cn.com.alnevex.changancv;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.amap.api.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import cn.com.alnevex.kaicheng.AppTestBase;
import cn.com.alnevex.kaicheng.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** The map screens' common ground: a phone fix in Chongqing, the page host running, and looks inside. */
public abstract class MapTestBase extends AppTestBase {
    protected static final double PHONE_LAT = 29.5600, PHONE_LNG = 106.5700;
    protected MainActivity main;

    @Before
    public void phoneAndPage() {
        // A spinner tells its listener of a new selection when it is laid out, as on a phone.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(PHONE_LAT);
        fix.setLongitude(PHONE_LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        main = launch(null).get();
    }

    @After
    public void defaultSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds (answers from servers come on other threads). */
    protected static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** The script last run in the page. */
    protected String js() {
        return lastUrl(main);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** What the map holds, in the order it was added. */
    protected static List<Object> overlays(MapView view) {
        return field(view.getMap(), "overlays");
    }
}
