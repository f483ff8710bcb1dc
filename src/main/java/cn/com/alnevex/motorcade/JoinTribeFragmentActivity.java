/*
 * Activity that only sets activity_join_tribe as its content and reports onCreate, onStart and
 * onStop to MobileDispatcher around each superclass call.
 */
package cn.com.alnevex.motorcade;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.com.alnevex.kaicheng.R;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

public class JoinTribeFragmentActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Entry is reported before super.onCreate and exit after setContentView, so inflating the
		// layout falls between the two reports.
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_tribe);

		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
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
