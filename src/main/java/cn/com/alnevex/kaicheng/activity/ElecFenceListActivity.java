/*
 * Lists the car's fences, which arrive asynchronously. initViews registers the static instance,
 * binds the adapter to the fences list, shows the loading dialog and asks the page for the fences.
 * The page's answer reaches fenceList or fenceListIsEmpty through that instance; this replaces the
 * list's contents and refreshes the view. Because the adapter and the item click both read the
 * same list, a row's position always indexes the matching fence.
 */
package cn.com.alnevex.kaicheng.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import cn.com.alnevex.changancv.BaseActivity;
import cn.com.alnevex.changancv.ElecFenceEntity;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.R;

/**
 * The car's electronic fences, asked of the page (getFenceList()) when the screen opens; the page
 * answers through AppInfo "fenceList" (fenceList, or fenceListIsEmpty). Choosing a fence returns
 * 1001 with it as extra "ElecFenceEntity"; the add button returns 1002.
 */
@ContentView(R.layout.activity_elec_fence_list)
public class ElecFenceListActivity extends BaseActivity {
    /**
     * These result codes tell the caller whether a fence was chosen (with its extra) or the add
     * button was pressed.
     */
    public static final int RESULT_SELECT = 1001;
    public static final int RESULT_ADD = 1002;
    /**
     * The page's answer finds the open screen through this field. onDestroy clears it only if it
     * still points here, so a newer screen's registration is kept.
     */
    private static ElecFenceListActivity instance;

    @ViewInject(R.id.lv_fence)
    private ListView mFenceLv;
    @ViewInject(R.id.tv_fence_empty)
    private TextView mEmptyTv;
    @ViewInject(R.id.btn_fence_add)
    private View mAddBtn;

    /**
     * The adapter wraps this very list object, so fenceList must change it in place; assigning a
     * new list would leave the adapter showing the old one.
     */
    private final List<ElecFenceEntity> fences = new ArrayList<ElecFenceEntity>();
    private ArrayAdapter<ElecFenceEntity> adapter;

    public static ElecFenceListActivity instance() {
        return instance;
    }

    @Override
    public void initViews() {
        super.initViews();
        instance = this;
        getMiddleTv().setText("电子围栏");
        adapter = new ArrayAdapter<ElecFenceEntity>(this, R.layout.item_elec_fence, R.id.tv_fence_item_name, fences) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ElecFenceEntity fence = getItem(position);
                ((TextView) row.findViewById(R.id.tv_fence_item_name)).setText(fence.getFenceName());
                // A radius under 1000 is shown in metres; otherwise integer division gives whole
                // kilometres, so 2500 shows as 2公里. Any notifyType other than "outwarn" shows as
                // an entry warning, and any status other than "ACTIVE" shows as not enabled.
                int radius = fence.getDistance();
                ((TextView) row.findViewById(R.id.tv_fence_item_info)).setText(
                        "半径" + (radius < 1000 ? radius + "米" : radius / 1000 + "公里") + "  "
                                + ("outwarn".equals(fence.getNotifyType()) ? "出围预警" : "入围预警") + "  "
                                + ("ACTIVE".equals(fence.getStatus()) ? "已启用" : "未启用"));
                return row;
            }
        };
        mFenceLv.setAdapter(adapter);
        showLoadingDialog();
        MainActivity.instance().execScript("javascript:getFenceList()");
    }

    @Override
    public void initDatas() {
        // optiClickListener passes the click on to onOptiClick.
        mAddBtn.setOnClickListener(optiClickListener);
        mFenceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_SELECT, new Intent().putExtra("ElecFenceEntity", fences.get(position)));
                finish();
            }
        });
    }

    @Override
    public void onOptiClick(View v) {
        if (v.getId() == R.id.btn_fence_add) {
            setResult(RESULT_ADD);
            finish();
        }
    }

    /** The page's fences, each with ElecFenceEntity's field names. */
    public void fenceList(JSONArray list) {
        // The loading dialog closes even when the list comes back empty.
        closeLoadingDialog();
        fences.clear();
        Gson gson = new Gson();
        for (int i = 0; i < list.length(); i++) {
            try {
                // Each object is turned back into text for Gson. An entry that fails is logged and
                // skipped, and the rest are still shown.
                fences.add(gson.fromJson(list.getJSONObject(i).toString(), ElecFenceEntity.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
        // The empty message also appears when every entry failed to parse.
        mEmptyTv.setVisibility(fences.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The car has no fences. Safe from any thread. */
    public void fenceListIsEmpty() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty array takes the normal path: the dialog closes, the list clears and the
                // empty message shows.
                fenceList(new JSONArray());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
