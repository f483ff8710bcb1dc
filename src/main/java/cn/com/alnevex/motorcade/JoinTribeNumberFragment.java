/*
 * Fragment with a code field and a join text that checks the entered team code. onCreateView
 * stores the field and the activity in static fields, so the static fuzhi, called from
 * JoinTribeActivity.tiaozhuan, can clear the field and fill in JoinTribeActivity.ID. These static
 * fields refer to the most recently created view.
 */
package cn.com.alnevex.motorcade;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.kaicheng.R;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过编码加入车队
 */

public class JoinTribeNumberFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Static so fuzhi can reach it without an instance; it is null until onCreateView has run
	 * once.
	 */
	private static EditText mJoinTribeEditText;
	private TextView mJoinTribeTextView;
	private long mTribeId;

	public static Context mContext;
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		mView = inflater.inflate(R.layout.join_tribe_number_fragment, null);
		initview();
		return mView;
	}

	private void initview() {
		mJoinTribeEditText = (EditText) mView
				.findViewById(R.id.join_tribe_editText);
		mJoinTribeTextView = (TextView) mView
				.findViewById(R.id.join_tribe_textview);
		mJoinTribeEditText.setOnClickListener(this);
		mJoinTribeTextView.setOnClickListener(this);
	}

	Bundle mBundle;

	@Override
	public void onResume() {
		super.onResume();
	}

	public static void fuzhi() {
		// The field is cleared first, so an empty ID leaves it blank.
		mJoinTribeEditText.setText("");
		if (JoinTribeActivity.ID != "") {
			mJoinTribeEditText.setText(JoinTribeActivity.ID);
		}
	}

	// 编码加入车队
	@Override
	public void onClick(View v) {
		List<Object> list = new ArrayList<Object>();
		list.add(v);
		MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/JoinTribeNumberFragment", "onClick",
				"onClick(Landroid/view/View;)V");
		if (v.getId() == R.id.join_tribe_textview) {
			try {
				// An empty field gives "请输入队伍编码！", a value rejected by isAllNum gives "队伍不存在", and
				// a value that parses stores mTribeId and then shows the not-found toast. A value
				// isAllNum accepts but Long.parseLong rejects, such as digits beyond the long
				// range, reaches the catch toast.
				if (mJoinTribeEditText.getText().toString().equals("")) {
					Notification.showToastMsg(getActivity(), "请输入队伍编码！");
				} else if (!JoinTribeErWeiMaFragment.isAllNum(mJoinTribeEditText.getText()
						.toString())) {
					Notification.showToastMsg(getActivity(), "队伍不存在");
				} else {
					mTribeId = Long.parseLong(mJoinTribeEditText
							.getText().toString());
					ToastUtil.show(getActivity(), "没有搜索到队伍，请确认id是否正确！");
				}
			} catch (Exception e) {
				Notification.showToastMsg(getActivity(), "加入队伍出错啦！");
			}

		}

	}

}
