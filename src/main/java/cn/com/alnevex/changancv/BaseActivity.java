/*
 * Abstract FragmentActivity that gives its subclasses a shared title bar and dialog helpers.
 * onCreate runs a fixed sequence: it drops the window title, records this as the static instance,
 * and lets xUtils inject the layout. It then looks up the optional title-bar views and hands off
 * to the subclass's initDatas. Subclasses hide or read those views through the setters and
 * getters, route clicks through optiClickListener to their onOptiClick, and use the loading and
 * confirm dialogs.
 */
package cn.com.alnevex.changancv;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alnevex.customview.ConfirmDialog;
import cn.com.alnevex.customview.LoadingDialog;
import cn.com.alnevex.customview.OnOptiClickListener;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;
import cn.com.alnevex.kaicheng.R;

/**
 * Activity基类
 */
public abstract class BaseActivity extends FragmentActivity {

	protected Animation mShowAnim;
	protected Animation mHideAnim;

	public Bundle savedInstanceState;
	/**
	 * Holds the BaseActivity whose onCreate ran most recently; onDestroy of any instance sets it
	 * to null, so getInstance can return null.
	 */
	private static BaseActivity baseActivity;

	// activity左视图区域
	private View leftView;
	// activity右视图区域
	private View rightView;
	private TextView middleTv;
	private TextView rightTv;
	private RelativeLayout titleRlyt;

	private ImageView mSaveOrDelIv;

	private ImageView leftIv;
	private LoadingDialog loadingDialog;

	// 获取上下文
	public Context context;

	/**
	 * Subclasses can attach this to their views; each click is forwarded to this activity's
	 * abstract onOptiClick.
	 */
	public OnOptiClickListener optiClickListener = new OnOptiClickListener() {
		@Override
		public void onOptiClick(View v) {
			BaseActivity.this.onOptiClick(v);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		// requestWindowFeature must run before a content view is set, so it comes before the
		// xUtils injection that installs the layout.
		initWindowAttr();
		context = this;
		baseActivity = this;
		// xUtils injection sets the content view, and initViews depends on it because findViewById
		// returns null until a layout is in place.
		x.view().inject(this);
		initViews();
		// Runs last, so the subclass sees the title-bar views and animations already looked up.
		initDatas();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	public static BaseActivity getInstance() {
		return baseActivity;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		baseActivity = null;
	}

	/**
	 * 初始化窗口
	 */
	public void initWindowAttr() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
	}

	/**
	 * 初始化视图
	 */
	public void initViews() {
		// Each lookup returns null when the subclass layout lacks that id. The visibility setters
		// below check for null, while the getters pass null through.
		titleRlyt = (RelativeLayout) findViewById(R.id.title);
		leftView = findViewById(cn.com.alnevex.kaicheng.R.id.rlyt_left);
		if (leftView != null) {
			leftView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Object> list = new ArrayList<>();
					list.add(v);
					MobileDispatcher.monitorListener(list, "cn/com/alnevex/changancv/BaseActivity$2", "onClick",
							"onClick(Landroid/view/View;)V");
					// Tapping the left area reports the tap to MobileDispatcher and then closes
					// the activity.
					finish();
				}
			});
		}
		rightView = findViewById(cn.com.alnevex.kaicheng.R.id.llyt_right);
		leftIv = (ImageView) findViewById(cn.com.alnevex.kaicheng.R.id.iv_left);
		middleTv = (TextView) findViewById(cn.com.alnevex.kaicheng.R.id.tv_middle);
		rightTv = (TextView) findViewById(cn.com.alnevex.kaicheng.R.id.tv_right);
		mSaveOrDelIv = (ImageView) findViewById(cn.com.alnevex.kaicheng.R.id.save_or_del_img);
		mShowAnim = AnimationUtils.loadAnimation(this, cn.com.alnevex.kaicheng.R.anim.dealer_dialog_enter);
		mHideAnim = AnimationUtils.loadAnimation(this, cn.com.alnevex.kaicheng.R.anim.dealer_dialog_exit);
	}

	/**
	 * 设置左侧是否显示
	 */
	public void setLeftViewVisible(boolean flag) {
		if (leftView != null) {
			if (flag) {
				leftView.setVisibility(View.VISIBLE);
			} else {
				leftView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 右边可操作view
	 */
	public ImageView getSaveOrDelIv() {
		return mSaveOrDelIv;
	}

	/**
	 * 左边可操作view
	 */
	public View getLeftView() {
		return leftView;
	}

	/**
	 * 设置中间是否显示
	 */
	public void setMiddleViewVisible(boolean flag) {
		if (middleTv != null) {
			if (flag) {
				middleTv.setVisibility(View.VISIBLE);
			} else {
				middleTv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 中间view
	 */
	public View getMiddleView() {
		return middleTv;
	}

	/**
	 * 设置右侧是否显示
	 */
	public void setRightViewVisible(boolean flag) {
		if (rightView != null) {
			if (flag) {
				rightView.setVisibility(View.VISIBLE);
			} else {
				rightView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 右边可操作view
	 */
	public View getRightView() {
		return rightView;
	}

	public ImageView getLeftIv() {
		return leftIv;
	}

	public TextView getRightTv() {
		return rightTv;
	}

	public TextView getMiddleTv() {
		return middleTv;
	}

	/**
	 * 获取title布局
	 */
	public RelativeLayout getTitleRlyt() {
		return titleRlyt;
	}

	/** 带加载提示的弹出框 */
	public void showLoadingDialog() {
		showLoadingDialog("加载中...");
	}

	/** 带加载提示的弹出框 */
	public void showLoadingDialog(String content) {
		// Null or empty text shows nothing and leaves any current dialog in place; the no-argument
		// overload passes "加载中...", so it always shows.
		if (TextUtils.isEmpty(content)) {
			return;
		}
		// A dialog still showing is closed first, so closeLoadingDialog reaches the only one.
		closeLoadingDialog();
		loadingDialog = new LoadingDialog(context, content);
		// Not cancelable, so the dialog stays up until closeLoadingDialog dismisses it.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	public void closeLoadingDialog() {
		// A dialog that exists but is not showing keeps its reference; only a showing one is
		// dismissed and dropped.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * 弹出确认框
	 * 
	 * @param tips：提示语
	 * @param callback：点击回调
	 */
	public void showConfirmDialog(String tips, final ConfirmCallback callback) {
		// callback must be non-null, since both buttons call it without a check; each button calls
		// its callback method first and then dismisses the dialog.
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
		builder.setTitle("提示").setMessage(tips).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onConfirm();
				dialog.dismiss();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onCancle();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 确认框回调
	 */
	public interface ConfirmCallback {
		/**
		 * Called for the positive "确定" button, while onCancle is called for the negative "取消"
		 * button, each before the dialog is dismissed.
		 */
		public void onConfirm();

		public void onCancle();
	}

	/**
	 * 初始化页面数据
	 */
	public abstract void initDatas();

	/**
	 * 响应点击事件
	 * 
	 * @param v
	 *            被点击的视图
	 */
	public abstract void onOptiClick(View v);

	@Override
	public void onStart() {
		// onStart and onStop each bracket their super call with MobileDispatcher enter and insert
		// calls named after the method.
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
