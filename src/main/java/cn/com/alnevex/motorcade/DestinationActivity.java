/*
 * Lets the user type a keyword, shows matching points of interest from an asynchronous AMap POI
 * search, and returns the row they tap. Each text change that leaves the field non-empty builds a
 * new query in requestSuggestion, stores it in query, and starts the search. The search listener
 * accepts a response only when its query equals the stored one, then passes the POIs to
 * PoiInfoInfoAdpter. A row tap copies the PoiItem into the static mSuggestionInfo and finishes the
 * activity. Lifecycle methods and clicks are reported to MobileDispatcher.
 */
package cn.com.alnevex.motorcade;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.kaicheng.R;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

public class DestinationActivity extends Activity implements View.OnClickListener {

	// 请求关键字组件
	private EditText mEditText;
	// 删除关键字
	private ImageView ivDelete;
	// 返回按钮
	private ImageView btnBack;
	// 提示列表
	private ListView mListView;
	/**
	 * Supplies the rows of mListView; the row click handler reads the chosen PoiItem back from it
	 * with getItem.
	 */
	private PoiInfoInfoAdpter mHintAdapter;

	/**
	 * The most recent query sent; the search listener drops any response whose query does not
	 * equal this one, so a late answer for an earlier keyword does not replace the rows.
	 */
	private PoiSearch.Query query;

	List<PoiItem> mSuggestionInfoList = new ArrayList<PoiItem>();
	/**
	 * Static, so the chosen item is still readable after finish(); it stays null until the first
	 * row tap and keeps the last choice after that.
	 */
	public static PoiItem mSuggestionInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_destination);
		initView();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	PoiSearch.OnPoiSearchListener mOnGetSuggestionResultListener = new PoiSearch.OnPoiSearchListener() {
		@Override
		public void onPoiSearched(PoiResult result, int rcode) {
			// A non-success code is shown to the user in the toast text and the rows are left
			// unchanged.
			if (rcode == AMapException.CODE_AMAP_SUCCESS) {
				if (result != null && result.getQuery() != null) {// 搜索poi的结果

					// Equality with the stored query filters out stale results, for example a
					// reply to "a" that arrives after "ab" has been sent.
					if (result.getQuery().equals(query)) {// 是否是同一条
						result.getSearchSuggestionCitys();
						if (mSuggestionInfoList != null) {
							mSuggestionInfoList.clear();
						}
						// The field now refers to the new result's list; when getPois returns
						// null, the adapter is not touched.
						mSuggestionInfoList = result.getPois();
						if (mSuggestionInfoList != null) {
							mHintAdapter.addData(mSuggestionInfoList);
						}

					}
				} else {
					ToastUtil.show(DestinationActivity.this, "对不起，没有搜索到相关数据！");
				}
			} else {
				ToastUtil.show(DestinationActivity.this, "搜索失败，错误码" + rcode);
			}
		}

		@Override
		public void onPoiItemSearched(PoiItem poiItem, int rcode) {

		}
	};

	private void initView() {
		// 请求关键字组件
		mEditText = (EditText) findViewById(R.id.search_et_input);
		// 删除关键字
		ivDelete = (ImageView) findViewById(R.id.search_iv_delete);
		// 返回按钮
		btnBack = (ImageView) findViewById(R.id.search_btn_back);
		// 提示列表
		mListView = (ListView) findViewById(R.id.search_lv_tips);
		// 此监听随后会被下方的监听替换
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int arg2, long arg3) {
				List<Object> list = new ArrayList<Object>();
				list.add(parent);
				list.add(view);
				list.add(Integer.valueOf(arg2));
				list.add(Long.valueOf(arg3));
				MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/DestinationActivity$3", "onItemClick",
						"onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
			}
		});
		// The adapter must exist before it is set on the list and before the click handler calls
		// getItem.
		mHintAdapter = new PoiInfoInfoAdpter();
		mListView.setAdapter(mHintAdapter);

		// 给关键字组件，添加监听事件
		mEditText.addTextChangedListener(mTextWatcher);

		btnBack.setOnClickListener(DestinationActivity.this);
		ivDelete.setOnClickListener(DestinationActivity.this);
		// Replaces the listener set above. The position indexes the rows the adapter shows.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int arg2, long arg3) {
				List<Object> list = new ArrayList<Object>();
				list.add(parent);
				list.add(view);
				list.add(Integer.valueOf(arg2));
				list.add(Long.valueOf(arg3));
				MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/DestinationActivity$4", "onItemClick",
						"onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
				// The value is kept in the static field because this activity finishes right after
				// the tap.
				mSuggestionInfo = (PoiItem) mHintAdapter.getItem(arg2);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		List<Object> list = new ArrayList<Object>();
		list.add(v);
		MobileDispatcher.monitorListener(list, "cn/com/alnevex/motorcade/DestinationActivity", "onClick",
				"onClick(Landroid/view/View;)V");
		switch (v.getId()) {
		case R.id.search_btn_back:
			this.finish();
			break;
		case R.id.search_iv_delete:
			// Clearing the text fires afterTextChanged with an empty string, which starts no
			// search, so the previous rows stay visible.
			mEditText.setText("");
			break;
		default:
			break;
		}
	}

	private void requestSuggestion(String keyword) {
		// Each call overwrites query, which makes this the only query whose results are accepted;
		// the search is limited to the fixed city string.
		query = new PoiSearch.Query(keyword, "", "重庆市");
		query.setPageSize(10);// 设置每页最多返回多少条poiItem
		query.setPageNum(0);// 设置查第一页
		PoiSearch poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(mOnGetSuggestionResultListener);
		poiSearch.searchPOIAsyn();
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Empty text sends no request.
			if (mEditText.getText().toString().length() > 0) {
				requestSuggestion(mEditText.getText().toString());
			}
		}
	};

	/**
	 * Builds each row from a PoiItem, inflating poilnfo_itme only when there is no view to reuse;
	 * otherwise it takes the holder stored in the view's tag.
	 */
	class PoiInfoInfoAdpter extends PoiInfoInfoBaseAdpter {

		private PoiItem mSuggestionInfo;
		private ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			mSuggestionInfo = (PoiItem) getItem(position);
			holder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(DestinationActivity.this)
						.inflate(R.layout.poilnfo_itme, null);
				holder.PoiInfoAddress = (TextView) convertView
						.findViewById(R.id.poi_info);
				holder.PoiInfoName = (TextView) convertView
						.findViewById(R.id.poiInfo_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The title goes into PoiInfoAddress, and the city and district joined by three
			// spaces, such as "A   B", go into PoiInfoName.
			holder.PoiInfoAddress.setText(mSuggestionInfo.getTitle());
			holder.PoiInfoName.setText(mSuggestionInfo.getCityName() + "   "
					+ mSuggestionInfo.getAdName());
			return convertView;
		}
	}

	class ViewHolder {
		public TextView PoiInfoAddress;
		public TextView PoiInfoName;
	}

	@Override
	public void onStart() {
		// Entry is reported before the superclass call and exit after it.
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
