/*
 * Robolectric tests for three map screens: the trip pager for one day (DrivingTrajectory), nearby
 * search around the phone (SurServiceActivity) and destination suggestions (DestinationActivity).
 * The trajectory test checks the script each page sends to the page host, then feeds trip data
 * back through initRouteDatas and reads the text and overlays drawn. The search tests click the
 * category and search buttons, idle the looper so results arrive, and read the titles of the
 * markers. The suggestion test types words, then calls the suggestion listener directly with a
 * reply that has no places.
 */
package cn.com.alnevex.changancv;

import android.Manifest;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.motorcade.DestinationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One day's trips, searching near the phone and the destination suggestions. */
public class TrajectoryAndSearchTest extends MapTestBase {
    /**
     * Two trips; the second id holds an apostrophe, so the script that asks for it has to escape
     * it.
     */
    private static final String DAY = "[{\"drivingHistoryId\":\"a1\",\"startTime\":\"2024-05-01 08:05:00\",\"endTime\":\"2024-05-01 08:50:00\","
            + "\"startAddressName\":\"南坪\",\"endAddressName\":\"解放碑\"},{\"drivingHistoryId\":\"b'2\",\"startTime\":\"2024-05-01 18:00:00\","
            + "\"endTime\":\"2024-05-01 19:05:00\",\"startAddressName\":\"解放碑\",\"endAddressName\":\"观音桥\"}]";

    /**
     * addressPoints has three rows of nine values. The counts shown later (2 1 1) equal the sums
     * of each row's seventh, eighth and ninth values, with null counted as zero.
     */
    private static JSONObject trip(int minutes) throws Exception {
        return new JSONObject().put("spendTime", minutes).put("mileage", 12.5).put("avrgSpeed", 35.0).put("oil", 1.2)
                .put("addressPoints", "[[106.57,29.56,0,0,0,0,1,0,0],[106.58,29.565,0,0,0,0,1,1,null],[106.59,29.57,0,0,0,0,0,0,1]]");
    }

    @Test
    public void trajectoryPagesAskForEachTripAndDrawIt() throws Exception {
        // index 1 opens the second trip first, and the screen at once asks the page for that trip
        // by index and id, with the apostrophe escaped as \'.
        DrivingTrajectory screen = start(DrivingTrajectory.class, new Intent().putExtra("index", 1).putExtra("dayRoutes", DAY));
        assertEquals("行车轨迹", screen.getMiddleTv().getText().toString());
        assertEquals("javascript:getOneTrajectoryData('1','b\\'2')", js());
        ViewPager pager = (ViewPager) screen.findViewById(R.id.driving_viewpager);
        assertEquals(1, pager.getCurrentItem());
        View[] pages = field(screen, "views");
        // Each page shows start time, start address, end time, end address and its position as
        // page/total.
        assertEquals("18:00 解放碑 19:05 观音桥 2/2", page(pages[1]));

        // 65 minutes are shown as 1 h 5 min. With source "tbox" the fuel row is hidden.
        screen.initRouteDatas(trip(65), 1, "tbox");
        assertEquals("里程：12.5km 时速：35.0km/h 耗时：1小时5分", text(screen, R.id.cost_money_view) + " "
                + text(screen, R.id.aver_speed_view) + " " + text(screen, R.id.cost_time_view));
        assertEquals(View.GONE, screen.findViewById(R.id.cost_oil_view).getVisibility());
        assertEquals("2 1 1", text(pages[1], R.id.speed_up) + " " + text(pages[1], R.id.speed_down) + " " + text(pages[1], R.id.sharp_turn));
        List<Object> drawn = overlays((MapView) field(screen, "mMapView"));
        assertEquals(1, count(drawn, Polyline.class));
        // Six markers, which is the four set flags counted above plus two, and one polyline for
        // the track.
        assertEquals(6, count(drawn, Marker.class));

        pager.setCurrentItem(0);
        // Turning to a page not yet loaded asks the page host for that trip.
        assertEquals("javascript:getOneTrajectoryData('0','a1')", js());
        // 45 minutes stay in minutes only, and source "obd" shows the fuel row.
        screen.initRouteDatas(trip(45), 0, "obd");
        assertEquals("耗时：45分钟", text(screen, R.id.cost_time_view));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cost_oil_view).getVisibility());
        // After a marker script, going back to page 1 sends nothing new and page 1's earlier
        // numbers come back, so loaded trips are not asked for again.
        main.execScript("javascript:noop()");
        pager.setCurrentItem(1);
        assertEquals("javascript:noop()", js());
        assertEquals("耗时：1小时5分", text(screen, R.id.cost_time_view));
    }

    /**
     * Joins a trip page's fields in the same order as the assert strings.
     */
    private static String page(View page) {
        return text(page, R.id.start_time) + " " + text(page, R.id.start_addr) + " " + text(page, R.id.end_time) + " "
                + text(page, R.id.end_addr) + " " + text(page, R.id.page_index_num) + "/" + text(page, R.id.page_total_num);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int count(List<Object> overlays, Class<?> type) {
        int n = 0;
        for (Object overlay : overlays) {
            n += type.isInstance(overlay) ? 1 : 0;
        }
        return n;
    }

    /**
     * Collects the titles of every marker on the map, in the order they were added.
     */
    private static List<String> titles(MapView map) {
        List<String> titles = new ArrayList<String>();
        for (Object overlay : overlays(map)) {
            if (overlay instanceof Marker) {
                titles.add(((Marker) overlay).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void nearbySearchMarksPlacesAroundThePhone() {
        SurServiceActivity screen = start(SurServiceActivity.class, new Intent());
        MapView map = field(screen, "mMapView");
        // With location allowed the map has a my-location point to search around.
        assertNotNull(field(map.getMap(), "myLocation"));
        // The gas station button searches one category; idle() lets the results be drawn.
        screen.findViewById(R.id.addOil_stroe).performClick();
        idle();
        assertEquals("[解放碑加油站, 较场口加油站]", titles(map).toString());

        ((EditText) screen.findViewById(R.id.find_info)).setText("停车");
        // A typed word searches near the phone and replaces the earlier markers.
        screen.findViewById(R.id.search_button).performClick();
        idle();
        assertEquals("[解放碑地下停车场, 洪崖洞停车场]", titles(map).toString());

        ((EditText) screen.findViewById(R.id.find_info)).setText("火星");
        // A word with no results shows the nothing-found toast.
        screen.findViewById(R.id.search_button).performClick();
        idle();
        assertEquals("对不起，没有搜索到相关数据！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nearbySearchWithoutAFixKeepsToTheCity() {
        // With location denied there is no fix, so the same word searches the whole city and finds
        // four places instead of two.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SurServiceActivity screen = start(SurServiceActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.find_info)).setText("停车");
        screen.findViewById(R.id.search_button).performClick();
        idle();
        assertEquals("[解放碑地下停车场, 洪崖洞停车场, 南坪万达停车场, 观音桥步行街停车场]",
                titles((MapView) field(screen, "mMapView")).toString());
    }

    @Test
    public void destinationSuggestionsFollowTheTypedWord() throws Exception {
        // Typing a word asks for suggestions, and idle() lets the list fill.
        DestinationActivity screen = start(DestinationActivity.class, new Intent());
        EditText input = (EditText) screen.findViewById(R.id.search_et_input);
        input.setText("洗车");
        idle();
        ListView rows = (ListView) screen.findViewById(R.id.search_lv_tips);
        // Five rows for the general word; the first row shows the name, then city and district.
        assertEquals(5, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("解放碑洗车店 重庆市   渝中区", text(first, R.id.poi_info) + " " + text(first, R.id.poiInfo_name));
        input.setText("观音桥洗车");
        idle();
        // A longer word narrows the list to one row.
        assertEquals(1, rows.getAdapter().getCount());
        // A reply without places keeps the rows shown, and they can still be picked.
        Constructor<PoiResult> reply = PoiResult.class.getDeclaredConstructor(PoiSearch.Query.class, ArrayList.class);
        // PoiResult has no public constructor, so reflection builds a reply with a null place
        // list, which is passed to the listener together with the screen's own query.
        reply.setAccessible(true);
        ((PoiSearch.OnPoiSearchListener) field(screen, "mOnGetSuggestionResultListener"))
                .onPoiSearched(reply.newInstance(field(screen, "query"), null), 1000);
        // Picking a row stores the place in the static mSuggestionInfo and finishes the screen.
        shadowOf(rows).performItemClick(0);
        assertEquals("观音桥洗车店", ((PoiItem) DestinationActivity.mSuggestionInfo).getTitle());
        assertTrue(screen.isFinishing());
    }
}
