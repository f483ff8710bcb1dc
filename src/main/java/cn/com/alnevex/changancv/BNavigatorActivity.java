/*
 * Bare Activity that sets no layout and holds no other state. Each of onCreate, onStart and onStop
 * calls MobileDispatcher.enterActivityLifeCycleMethod before its super call and
 * insertActivityLifeCycleMethod after it, passing the method's name.
 */
package cn.com.alnevex.changancv;

import android.app.Activity;
import android.os.Bundle;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

public class BNavigatorActivity extends Activity{
	
	private final String TAG = BNavigatorActivity.class.getName();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
		super.onCreate(savedInstanceState);
		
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
		// Same enter, super, insert bracket as onCreate, keyed by the string "onStop".
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
		super.onStop();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
	}
}
