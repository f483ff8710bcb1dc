/*
 * Fragment with two tab images that switch the child fragment in content_layout. The number
 * fragment is placed with replace when the activity is created, and the QR fragment is created on
 * its first click. Fragments are cached in mFragmentMap under the clicked view's id, so later
 * clicks only hide the current one and show the cached one. onActivityResult passes request code
 * 200 on to the number fragment.
 */
package cn.com.alnevex.motorcade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.alnevex.kaicheng.R;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinTribeFragment extends Fragment implements View.OnClickListener {

	private ImageView number, erweima;

	private List<ImageView> mImagViewList;
	private JoinTribeNumberFragment mJoinTribeNumberFragment;

	/* 当前显示的fragment */
	private Fragment mCurrentFgm;
	/** 保存的fragment（包含初始化的fragment和跳转后的fragment） */
	private Map<Integer, Fragment> mFragmentMap = new HashMap<Integer, Fragment>();

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.join_tribe_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mView = getView();
		number = (ImageView) mView.findViewById(R.id.join_tribe_number_image);
		// Each tag is the list index of the other tab, and onClick uses it to decide which image
		// to deselect.
		number.setTag(1);
		number.setOnClickListener(this);
		erweima = (ImageView) mView
				.findViewById(R.id.join_tribe_erweima_image);
		erweima.setTag(0);
		erweima.setOnClickListener(this);
		ImageView mImageViewReturn = (ImageView) mView.findViewById(R.id.join_tribe_fragment_return);
		mImageViewReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				List<Object> list = new ArrayList<Object>();
				list.add(arg0);
				MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/JoinTribeFragment$1", "onClick",
						"onClick(Landroid/view/View;)V");
				getActivity().finish();
			}
		});
		mImagViewList = new ArrayList<ImageView>();
		mImagViewList.add(number);
		mImagViewList.add(erweima);

		number.setSelected(true);

		InitFragment();
	}

	private void InitFragment() {
		mJoinTribeNumberFragment = new JoinTribeNumberFragment();
		mCurrentFgm = mJoinTribeNumberFragment;
		// Keyed by the number image's id, so clicking that tab finds this fragment and only shows
		// it again.
		mFragmentMap.put(R.id.join_tribe_number_image, mCurrentFgm);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.content_layout, mCurrentFgm);
		ft.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 200 is forwarded, and only after InitFragment has created the number
		// fragment.
		if (requestCode == 200 && mJoinTribeNumberFragment != null) {
			mJoinTribeNumberFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View view) {
		List<Object> list = new ArrayList<Object>();
		list.add(view);
		MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/JoinTribeFragment", "onClick",
				"onClick(Landroid/view/View;)V");
		Fragment fgm = mFragmentMap.get(view.getId());
		// 如果之前没有添加过，添加该fragment
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// First click on a tab: the current fragment is hidden and the new one is added on top
		// instead of replacing it, so its state is kept.
		if (null == fgm) {
			switch (view.getId()) {
			case R.id.join_tribe_number_image:
				fgm = mJoinTribeNumberFragment;
				break;
			case R.id.join_tribe_erweima_image:
				fgm = new JoinTribeErWeiMaFragment();
				break;
			default:
				break;
			}
			mFragmentMap.put(view.getId(), fgm);
			if (null != mCurrentFgm) {
				ft.hide(mCurrentFgm);
			}
			ft.add(R.id.content_layout, fgm);
			ft.commit();
		} else {
			// 如果添加过，显示该fragment即可（把当前显示的hide掉）
			ft.hide(mCurrentFgm);
			ft.show(fgm);
			ft.commit();
		}
		// Later hide calls rely on this pointing at the visible fragment.
		mCurrentFgm = fgm;
		int positionTag = (Integer) view.getTag();
		// Clicking the number tab (tag 1) deselects index 1 (the QR image) and selects index 0
		// (the number image).
		for (int i = 0; i < mImagViewList.size(); i++) {
			if (i == positionTag) {
				mImagViewList.get(i).setSelected(false);
			} else {
				mImagViewList.get(i).setSelected(true);
			}
		}
	}
}
