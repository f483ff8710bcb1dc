/*
 * Tests MainActivity and its helpers through the AppTestBase launch and lastUrl helpers. One test
 * checks the application's base URL, the activity's static instance and the start page. One drives
 * GlobalRunner ticks by hand to show that a RunnerCounter can start another counter from inside
 * its own onCount. Others check that execScript loads a script from a worker thread as well as the
 * test thread, and that a simulated GPS fix reaches IMUserApplication.getLocation as strings.
 */
package cn.com.alnevex.kaicheng;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.rendalia.common.GlobalRunner;
import com.rendalia.common.RunnerCounter;

import org.apache.cordova.Config;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.com.alnevex.kaicheng.application.IMUserApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startsTheApplicationAndLoadsThePage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IMUserApplication);
        assertEquals("http://127.0.0.1:8980", IMUserApplication.instance().getBaseUrl());
        // launch(null) returns an ActivityController, and get() gives its activity;
        // MainActivity.instance() must return that same object, so the static instance is set
        // during the launch.
        MainActivity activity = launch(null).get();
        assertSame(activity, MainActivity.instance());
        assertEquals("file:///android_asset/www/index.html", lastUrl(activity));
        assertEquals("file:///android_asset/www/index.html", Config.getStartUrl());
    }

    /**
     * Builds a counter that logs its name when it counts and then starts the optional next
     * counter, so counters can be chained from inside a tick; nothing is started here.
     */
    private static RunnerCounter once(final List<String> log, final String name, float interval, final RunnerCounter next) {
        return new RunnerCounter(interval, false) {
            @Override
            public void onCount() {
                log.add(name);
                if (next != null) {
                    next.start();
                }
            }
        };
    }

    @Test
    public void frameClockCountersMayStopOrStartCountersFromTheirTicks() throws Exception {
        List<String> log = new ArrayList<String>();
        for (String name : new String[]{"x", "y", "z"}) {
            once(log, name, 150, null).start();
        }
        // c is built but not started: only a's onCount starts it, during the first tick, so c can
        // first count on the second tick.
        once(log, "a", 1, once(log, "c", 1, null)).start();
        once(log, "b", 1, null).start();
        // The 5 ms sleep makes the interval-1 counters (a, b) due on the first tick while the
        // interval-150 ones are not yet.
        Thread.sleep(5);
        GlobalRunner.instance().onTick(0); // first ticks: a and b count and stop, a starts c
        // After another 160 ms the interval-150 counters are due, and so is c, which was started
        // during the first tick.
        Thread.sleep(160);
        GlobalRunner.instance().onTick(0); // x, y, z and c count and stop
        // The log is sorted because the order of counters within one tick is not asserted.
        Collections.sort(log);
        assertEquals("[a, b, c, x, y, z]", log.toString());
    }

    @Test
    public void execScriptRunsBothFormsFromAnyThread() throws Exception {
        final MainActivity activity = launch(null).get();
        // A script that already begins with "javascript:" is loaded unchanged.
        activity.execScript("javascript:backFromNative()");
        assertEquals("javascript:backFromNative()", lastUrl(activity));
        // A script without the prefix is sent from another thread and comes back as "javascript:"
        // plus the script; join() makes the load finish before the assertion.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.execScript("window.refreshAuto()");
            }
        });
        worker.start();
        worker.join();
        assertEquals("javascript:window.refreshAuto()", lastUrl(activity));
    }

    @Test
    public void currentPositionComesFromTheLocationProvider() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        launch(null);
        // Right after launch no fix has arrived, so the location map is still empty.
        assertTrue(IMUserApplication.instance().getLocation().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(29.56);
        fix.setLongitude(106.55);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix goes to listeners on the GPS provider, which was enabled above;
        // latitude and longitude are then stored as the strings "29.56" and "106.55".
        shadowOf(manager).simulateLocation(fix);
        assertEquals("29.56", IMUserApplication.instance().getLocation().get("lat"));
        assertEquals("106.55", IMUserApplication.instance().getLocation().get("lng"));
    }
}
