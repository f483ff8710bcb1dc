/*
 * Hosts a two-page MyViewPager, join by number on page 0 and join by QR code on page 1, with one
 * tab image per page. The flags in mImageViewIsChoseList, one per tab, mark which tab is selected.
 * Tab clicks update them through setCurrentView and swipes update them through onPageSelected. The
 * static ID, instance and mViewPager let tiaozhuan switch to page 0 and put a code into the number
 * field through JoinTribeNumberFragment.fuzhi. onDestroy resets these three fields.
 */
package cn.com.alnevex.motorcade;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.com.alnevex.kaicheng.R;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 加入车队
 */
public class JoinTribeActivity extends FragmentActivity implements
		View.OnClickListener {

	private ImageView mImageViewNumber, mImageViewErweima, mImageViewReturn;
	/**
	 * Index i in this list, index i in mImageViews and pager page i all refer to the same tab;
	 * after each update exactly one flag is true.
	 */
	private List<Boolean> mImageViewIsChoseList;

	private List<ImageView> mImageViews;
	/**
	 * Static so tiaozhuan can switch pages without an instance; it points at the pager of the last
	 * activity created, until that one is destroyed.
	 */
	private static MyViewPager mViewPager;
	private List<Fragment> mLists = new ArrayList<Fragment>();

	/**
	 * Holds an object created with new, not the activity the system starts; the running activity
	 * is stored in instance by onCreate.
	 */
	public static JoinTribeActivity instantiate = new JoinTribeActivity();

	public static JoinTribeActivity getInstantiate() {
		return instantiate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_tribe_activity);
		instance = this;
		initialControl();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	/**
	 * 控件的初始化
	 */
	public void initialControl() {
		mImageViewNumber = (ImageView) findViewById(R.id.join_tribe_activity_number_image);
		mImageViewErweima = (ImageView) findViewById(R.id.join_tribe_activity_erweima_image);
		// The number tab starts selected, which matches the initial flags [true, false] set later
		// and page 0 being shown first.
		mImageViewNumber.setSelected(true);
		mImageViewNumber.setOnClickListener(this);
		mImageViewErweima.setOnClickListener(this);

		mImageViews = new ArrayList<ImageView>();
		mImageViews.add(mImageViewNumber);
		mImageViews.add(mImageViewErweima);

		mViewPager = (MyViewPager) findViewById(R.id.join_tribe_activity_viewPager);
		JoinTribeNumberFragment joinTribeNumberFragment = new JoinTribeNumberFragment();

		JoinTribeErWeiMaFragment joinTribeErWeiMaFragment = new JoinTribeErWeiMaFragment();

		mLists.add(joinTribeNumberFragment);
		mLists.add(joinTribeErWeiMaFragment);

		/**
		 * 返回上一个界面
		 */
		mImageViewReturn = (ImageView) findViewById(R.id.join_tribe_activity_return);
		mImageViewReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Object> list = new ArrayList<Object>();
				list.add(v);
				MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/JoinTribeActivity$1", "onClick",
						"onClick(Landroid/view/View;)V");
				finish();
			}
		});
		mImageViewIsChoseList = new ArrayList<Boolean>();
		mImageViewIsChoseList.add(true);
		mImageViewIsChoseList.add(false);
		// The order of mLists sets the page order that the tab indexes rely on.
		SocietyPagerAdapter adapter = new SocietyPagerAdapter(
				getSupportFragmentManager(), mLists);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				// Any set flag is cleared before the new page's flag is set; swiping to page 1
				// turns [true, false] into [false, true] and moves the highlight to the QR tab.
				for (int i = 0; i < mImageViewIsChoseList.size(); i++) {
					if (mImageViewIsChoseList.get(i)) {
						mImageViews.get(i).setSelected(false);
						mImageViewIsChoseList.set(i, false);
					}
				}
				mImageViewIsChoseList.set(index, true);
				mImageViews.get(index).setSelected(true);
			}
		});

	}

	@Override
	public void onClick(View v) {
		List<Object> list = new ArrayList<Object>();
		list.add(v);
		MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/JoinTribeActivity", "onClick",
				"onClick(Landroid/view/View;)V");
		switch (v.getId()) {
		case R.id.join_tribe_activity_number_image:
			setCurrentView(0);
			break;
		case R.id.join_tribe_activity_erweima_image:
			setCurrentView(1);
			break;
		default:
			break;
		}
	}

	private void setCurrentView(int position) {
		// Returns early when the tab's page is already shown, so the selection is left as it is.
		if (mViewPager.getCurrentItem() == position) {
			return;
		}
		// Changing the page also fires onPageSelected, which makes the same selection change as
		// the loop below.
		mViewPager.setCurrentItem(position);
		for (int i = 0; i < mImageViewIsChoseList.size(); i++) {
			if (mImageViewIsChoseList.get(i)) {
				mImageViews.get(i).setSelected(false);
				mImageViewIsChoseList.set(i, false);
			}
		}
		mImageViewIsChoseList.set(position, true);
		mImageViews.get(position).setSelected(true);
	}

	public static String ID = "";
	public static JoinTribeActivity instance;

	/**
	 * Must run between onCreate and onDestroy, because it uses the static mViewPager, and after
	 * the number fragment's view exists, because fuzhi writes into that fragment's static field.
	 */
	public static void tiaozhuan(String Id, Activity activity) {
		ID = Id;
		if (mViewPager.getCurrentItem() != 0) {
			mViewPager.setCurrentItem(0);
		}
		JoinTribeNumberFragment.fuzhi();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the statics means a later tiaozhuan cannot reach a destroyed activity's pager.
		ID = "";
		instance = null;
		mViewPager = null;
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
