/*
 * Plain activity with no layout or state of its own. Its onCreate, onStart and onStop each call
 * MobileDispatcher.enterActivityLifeCycleMethod before the superclass method and
 * insertActivityLifeCycleMethod after it, so the two calls bracket the framework work. onClick
 * passes the clicked view to MobileDispatcher.monitorListener.
 */
package cn.com.alnevex.motorcade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class ModifyTribeInfoActivity extends Activity implements View.OnClickListener{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
        super.onCreate(savedInstanceState);
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
    }

    @Override
    public void onClick(View v) {
        // The list holds the listener's arguments in declaration order, here only the view.
        List<Object> list = new ArrayList<>();
        list.add(v);
        MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/ModifyTribeInfoActivity", "onClick",
                "onClick(Landroid/view/View;)V");
    }

    @Override
    public void onStart() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStart");
        super.onStart();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
    }

    @Override
    public void onStop() {
        MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
        super.onStop();
        MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
    }
}
