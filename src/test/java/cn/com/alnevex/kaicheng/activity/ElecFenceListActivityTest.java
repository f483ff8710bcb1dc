/*
 * Opens the fence list, which first asks the page for its fences, then checks the empty state and
 * the rows built from a fence JSON array. It also checks the two results the list returns: 1001
 * with the tapped fence as a serializable ElecFenceEntity, and 1002 from the add button.
 */
package cn.com.alnevex.kaicheng.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;

import cn.com.alnevex.changancv.ElecFenceEntity;
import cn.com.alnevex.changancv.MapTestBase;
import cn.com.alnevex.kaicheng.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ElecFenceListActivityTest extends MapTestBase {
    @Test
    public void listsThePagesFencesAndReturnsTheChoice() throws Exception {
        ElecFenceListActivity list = start(ElecFenceListActivity.class, new Intent());
        assertEquals("javascript:getFenceList()", js());
        list.fenceListIsEmpty();
        idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_fence_empty).getVisibility());

        // The first fence gives distance as a number (800) and the second as a string ("5000").
        // Both are accepted, and 5000 shows as 5公里.
        list.fenceList(new JSONArray("[{\"fenceId\":\"7\",\"fenceName\":\"家\",\"distance\":800,\"point\":\"106.57,29.56\","
                + "\"notifyType\":\"inwarn\",\"status\":\"ACTIVE\"},{\"fenceId\":\"8\",\"fenceName\":\"公司\","
                + "\"distance\":\"5000\",\"notifyType\":\"outwarn\",\"status\":\"INACTIVE\"}]"));
        ListView rows = (ListView) list.findViewById(R.id.lv_fence);
        assertEquals(View.GONE, list.findViewById(R.id.tv_fence_empty).getVisibility());
        assertEquals(2, rows.getAdapter().getCount());
        View second = rows.getAdapter().getView(1, null, rows);
        // outwarn maps to 出围预警 and INACTIVE maps to 未启用.
        assertEquals("半径5公里  出围预警  未启用", ((TextView) second.findViewById(R.id.tv_fence_item_info)).getText().toString());

        // Tapping row 0 finishes the list with the first fence, whose point survives the trip
        // through the result intent.
        shadowOf(rows).performItemClick(0);
        assertEquals(1001, shadowOf(list).getResultCode());
        ElecFenceEntity chosen = (ElecFenceEntity) shadowOf(list).getResultIntent().getSerializableExtra("ElecFenceEntity");
        assertEquals("106.57,29.56", chosen.getPoint());
        assertTrue(list.isFinishing());

        // A fresh list is needed because the first one has already finished.
        ElecFenceListActivity again = start(ElecFenceListActivity.class, new Intent());
        again.findViewById(R.id.btn_fence_add).performClick();
        assertEquals(1002, shadowOf(again).getResultCode());
    }
}
