/*
 * Activity on BaseActivity whose initDatas and onOptiClick do nothing; a click only reports the
 * view to MobileDispatcher.
 */
package cn.com.alnevex.motorcade;

import android.view.View;

import cn.com.alnevex.changancv.BaseActivity;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class EditTribeInfoActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	public void initDatas() {

	}

	@Override
	public void onClick(View v) {
		// The view id is not checked, so every click does only this.
		List<Object> list = new ArrayList<Object>();
		list.add(v);
		MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/EditTribeInfoActivity", "onClick",
				"onClick(Landroid/view/View;)V");
	}

	@Override
	public void onOptiClick(View v) {

	}
}
