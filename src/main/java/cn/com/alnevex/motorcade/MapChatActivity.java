/*
 * Activity whose only behaviour is to pass each click to MobileDispatcher.monitorListener, with
 * the class path, method name and JVM signature of onClick; initDatas and onOptiClick do nothing.
 */
package cn.com.alnevex.motorcade;

import android.view.View;

import cn.com.alnevex.changancv.BaseActivity;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class MapChatActivity extends BaseActivity implements View.OnClickListener{

    @Override
    public void initDatas() {
    }

    @Override
    public void onOptiClick(View v) {
    }

    @Override
    public void onClick(View v) {
        List<Object> list = new ArrayList<>();
        list.add(v);
        MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/MapChatActivity", "onClick",
                "onClick(Landroid/view/View;)V");
    }

}
