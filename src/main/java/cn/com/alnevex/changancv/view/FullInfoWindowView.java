/*
 * Shows a small info window with a rounded thumbnail photo, a full-screen zoomable photo overlay,
 * and a one-off overlay with a single button. initInfoWindoView must run first, because it sets
 * the WindowManager and the view fields that every later method uses. Callers pass URLs to
 * loadThumbImageFromHttp and loadFullImageFromHttp, which skip a repeated URL and hand loading to
 * ImageLoaderUtil. The loading title's text also serves as the state that tells loading apart from
 * retry. Overlays are added to and removed from the WindowManager, and the two show flags keep
 * each add paired with one remove.
 */
package cn.com.alnevex.changancv.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.RotateDrawable;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.kaicheng.Download.DownloadUtil;
import cn.com.alnevex.kaicheng.Download.OnDownloadListener;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.com.alnevex.motorcade.utils.ImageLoaderUtil;
import cn.com.alnevex.util.InCallLog;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

public class FullInfoWindowView implements View.OnClickListener {

    private static final String TAG = "FullInfoWindowView";
    private Activity mContext;
    private View mInfoWindowView, mFullWindowView;
    private PhotoView mFullImageView;
    private RelativeLayout mFullBackImage;
    private ImageView mThumbnailImg;

    /**
     * Last accepted URLs and photo time; they start empty so the equals checks in the load methods
     * never run on null.
     */
    private String mFullImageUrl = "";
    private String mThumbnailUrl = "";
    private String mDvrTime="";

    private WindowManager mWindowManager;
    private boolean bIsFullWindowShow;
    private ProgressBar mProgressBar;
    private TextView mInfoTitleTv;
    private View mEmptyWindowView;
    private LinearLayout mLoadingLayout;
    private TextView mFullTitle;
    private ImageView mFullDownImage;
    /**
     * Posts the delayed failure display; it is bound to the thread that constructs this object.
     */
    private Handler mHandler = new Handler();
    /**
     * Set on the first blank thumbnail so that case schedules the delayed failure only once;
     * nothing here resets it.
     */
    private boolean bHashShowFail = false;
    private Runnable mShowLoadFailedRunnable = new Runnable() {
        @Override
        public void run() {
            MobileDispatcher.IxnodorThreadStart();
            showLoadFailed();
            MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
        }
    };
    private View mSlashView;
    private boolean bIsSlashWindowShow;
    private SlashButtonClickListener mSlashButtonClickListener;
    /**
     * Blocks a second download while one is running; every download callback, whether success,
     * failure or cancel, clears it.
     */
    private boolean bIsDownLoading;
    /**
     * Preference key set to true once the overlay button has been tapped.
     */
    public static final String FOUND_WIND_SLASH_KEY = "found_window_slash";


    /**
     * Only stores the activity; no view exists until initInfoWindoView runs.
     */
    public FullInfoWindowView(Activity context) {
        this.mContext = context;
    }

    /**
     * Keeps the info and empty views if they were already inflated, but finds their children again
     * and inflates the full-image layout fresh on every call.
     */
    public void initInfoWindoView() {

        if (mInfoWindowView == null)
            mInfoWindowView = LayoutInflater.from(mContext).inflate(R.layout.custom_info_window, null);

        mLoadingLayout = (LinearLayout) mInfoWindowView.findViewById(R.id.loading_layout);

        mInfoTitleTv = (TextView) mInfoWindowView.findViewById(R.id.tv_info_title);
        mProgressBar = (ProgressBar) mInfoWindowView.findViewById(R.id.progressBar);

        mThumbnailImg = (ImageView) mInfoWindowView.findViewById(R.id.thumbnail_img);
        mThumbnailImg.setOnClickListener(this);
        mLoadingLayout.setOnClickListener(this);

        if (mEmptyWindowView == null)
            mEmptyWindowView = LayoutInflater.from(mContext).inflate(R.layout.empty_info_window_layout, null);

        // Every show and hide method below calls this manager, so it must be set before any of
        // them.
        mWindowManager = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
        //使用inflater将xml视图转换为View对象
        mFullWindowView = LayoutInflater.from(mContext).inflate(R.layout.full_image_layout, null);
        mFullImageView = (PhotoView) mFullWindowView.findViewById(R.id.full_image);
        mFullBackImage = (RelativeLayout) mFullWindowView.findViewById(R.id.full_back_img);
        mFullBackImage.setOnClickListener(this);
        mFullTitle = (TextView) mFullWindowView.findViewById(R.id.full_title);
        mFullDownImage = (ImageView) mFullWindowView.findViewById(R.id.down_image);
        mFullDownImage.setOnClickListener(this);

        // A tap anywhere on the zoomable photo closes the overlay, just as the back area does.
        mFullImageView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                hideFullWindow();
            }
        });

    }


    /**
     * Puts the loading area into its retry state: the title moves off pic_loading, which lets
     * onClick accept taps, and a refresh icon takes the spinner's place. Copying the old bounds
     * keeps the new drawable the same size inside the bar.
     */
    private void showLoadFailed() {
        mInfoTitleTv.setText(mContext.getString(R.string.retry_loading));
        Rect originBounds = mProgressBar.getIndeterminateDrawable().getBounds();
        mProgressBar.setIndeterminateDrawable(mContext.getResources().getDrawable(R.mipmap.refresh_progressbar_icon));
        mProgressBar.getIndeterminateDrawable().setBounds(originBounds);
    }

    /**
     * Reverses showLoadFailed: the title returns to pic_loading, which makes onClick ignore taps,
     * and the rotating spinner comes back with the same bounds.
     */
    private void showLoading() {
        mInfoTitleTv.setText(mContext.getString(R.string.pic_loading));
        RotateDrawable rotateDrawable = (RotateDrawable) mContext.getResources().getDrawable(R.drawable.dialog_loading);
        Rect originBounds = mProgressBar.getIndeterminateDrawable().getBounds();
        mProgressBar.setIndeterminateDrawable(rotateDrawable);
        mProgressBar.getIndeterminateDrawable().setBounds(originBounds);
    }

    /**
     * Treats null and the literal "null" as empty. Only the first blank value shows the spinner
     * and then the retry state after 1.5 s. For example, "" sent twice: the first call schedules
     * the failure; the second passes the flag check, matches the empty mThumbnailUrl and returns.
     * A URL equal to the current one never triggers a reload.
     */
    public synchronized void loadThumbImageFromHttp(String thumbnail) {
        InCallLog.i(TAG, "loadThumbImageFromHttp thumbnail:" + thumbnail);
        if ((thumbnail==null) || thumbnail.equals("null")){
            thumbnail ="";
        }
        if (!bHashShowFail && TextUtils.isEmpty(thumbnail.trim())) {
            bHashShowFail = true;
            showFailDelay();
            return;
        }
        if (mThumbnailUrl.equals(thumbnail)) {
            return;
        }
        mThumbnailUrl = thumbnail;
        loadThumImage();
    }

    /**
     * Shows the spinner, then either swaps it for the rounded thumbnail on success or hides the
     * thumbnail and shows the retry state on failure.
     */
    private void loadThumImage() {
        InCallLog.i(TAG, "loadThumImage");
        showLoading();
        ImageLoaderUtil.loadImage(mThumbnailUrl, mThumbnailImg, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mLoadingLayout.setVisibility(View.INVISIBLE);
                mThumbnailImg.setVisibility(View.VISIBLE);
                // The bitmap is rounded only when one arrives; otherwise the loader's own result
                // stays in the view.
                if (loadedImage != null) {
                    mThumbnailImg.setImageBitmap(createRoundConerImage(loadedImage, loadedImage.getWidth(), loadedImage.getHeight()));
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                mThumbnailImg.setVisibility(View.GONE);
                InCallLog.i(TAG, "onLoadingFailed");
                showLoadFailed();
            }
        });
    }

    /**
     * The listener does nothing; the image loader puts the result straight into the PhotoView.
     */
    private void loadFullImage() {
        ImageLoaderUtil.loadImage(mFullImageUrl, mFullImageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }
        });
    }

    /**
     * Unlike the thumbnail path, a null or empty URL just returns, with no failure display.
     */
    public synchronized void loadFullImageFromHttp(String fullImageUrl) {
        InCallLog.i(TAG, "loadThumbImageFromHttp fullImageUrl:" + fullImageUrl);
        if ((fullImageUrl!=null) && fullImageUrl.equals("null")){
            fullImageUrl ="";
        }
        if (TextUtils.isEmpty(fullImageUrl)) {
            return;
        }
        if (mFullImageUrl.equals(fullImageUrl)) {
            return;
        }
        mFullImageUrl = fullImageUrl;
        loadFullImage();
    }

    /**
     * Removing any pending runnable first means repeated calls restart the 1.5 s wait instead of
     * showing the failure several times.
     */
    private void showFailDelay() {
        showLoading();
        mHandler.removeCallbacks(mShowLoadFailedRunnable);
        mHandler.postDelayed(mShowLoadFailedRunnable, 1500);
    }

    public View getEmptyWindowView() {
        return mEmptyWindowView;
    }

    public View getInfoWindowView() {
        return mInfoWindowView;
    }

    public boolean isFullWindowShow() {
        return bIsFullWindowShow;
    }

    public boolean isSlashlWindowShow() {
        return bIsSlashWindowShow;
    }

    /**
     * The flag check keeps removeView from running on a view that is not attached. The analytics
     * page end pairs with the start in showFullWindow.
     */
    public void hideFullWindow() {
        if (!bIsFullWindowShow) {
            return;
        }
        //页面结束时记录
        MobclickAgent.onPageEnd("stopCarPhoto");
        mWindowManager.removeView(mFullWindowView);
        bIsFullWindowShow = false;
    }

    /**
     * A full-screen application window. NOT_FOCUSABLE leaves key input with the activity, and
     * NOT_TOUCH_MODAL passes touches outside the window on to the windows behind it.
     */
    private void showFullWindow() {
        if (bIsFullWindowShow) {
            return;
        }
        //参数设置
        WindowManager.LayoutParams param = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.RGBA_8888);

        //页面开始时记录
        MobclickAgent.onPageStart("stopCarPhoto");
        //添加mFullWindowView
        mWindowManager.addView(mFullWindowView, param);
        bIsFullWindowShow = true;
    }

    /**
     * Every click listener set in this class is this object, so the view id picks the action.
     */
    @Override
    public void onClick(View v) {
        List<Object> list = new ArrayList<>();
        list.add(v);
        MobileDispatcher.monitorListener(list, "cn/com/alnevex/changancv/view/FullInfoWindowView", "onClick",
                "onClick(Landroid/view/View;)V");
        switch (v.getId()) {
            case R.id.thumbnail_img:
                MobclickAgent.onEvent(mContext,"stopCarPhotoClick");
                showFullWindow();
                break;
            case R.id.full_back_img:
                hideFullWindow();
                break;
            case R.id.loading_layout:
                // The title reads pic_loading while a load or delayed failure is pending, so taps
                // in that state are ignored.
                if (mInfoTitleTv.getText().equals(mContext.getString(R.string.pic_loading))) {
                    return;
                }
                // With no thumbnail URL there is nothing to fetch, so the spinner-then-retry
                // sequence simply plays again.
                if (TextUtils.isEmpty(mThumbnailUrl)) {
                    showFailDelay();
                } else {
                    MobclickAgent.onEvent(mContext,"refreshCarPhotoClick");
                    loadThumImage();
                    // The full image is reloaded as well, even though nothing here shows its
                    // result.
                    loadFullImage();
                }
                break;
            case R.id.down_image:
                InCallLog.i(TAG, "down_image bIsDownLoading:" + bIsDownLoading);
                if (!bIsDownLoading) {
                    bIsDownLoading = true;
                    MobclickAgent.onEvent(mContext,"downCarPhotoClick");
                    downImage();
                }
                break;
            // Closes the overlay, stores the key as true in preferences, then notifies the
            // registered listener, if there is one.
            case R.id.slash_button:
                hideSlashWindow();
                SPreUtil.setValue(mContext, FOUND_WIND_SLASH_KEY, true);
                if (mSlashButtonClickListener != null) {
                    mSlashButtonClickListener.onSlashButtonClick();
                }
                break;
        }
    }




    /**
     * Downloads the current full-image URL to the external storage root. The name comes from the
     * current time in the pattern yyyy-MM-dd HH:mm:ss, with spaces and colons turned into hyphens,
     * so the name reads yyyy-MM-dd-HH-mm-ss.jpg. Two downloads in the same second get the same
     * name.
     */
    private void downImage() {
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Captured once, so the callbacks use the URL as it was at tap time even if mFullImageUrl
        // changes later.
        final String thumbNaiUrl = mFullImageUrl;
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String downTime = simple.format(new Date());
        final String fileName = downTime.replaceAll(" ", "-").replaceAll(":", "-") + ".jpg";

        DownloadUtil.getInstance().download2(thumbNaiUrl, sdPath, fileName, new OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {

                InCallLog.i(TAG, "downImage onDownloadSuccess!!");

                // Registers the saved file with the album before the success toast is shown.
                DownloadUtil.insertIntoAlbum(fileName, thumbNaiUrl, mContext);

                // runOnUiThread shows the toast on the main thread, whichever thread calls the
                // download listener.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MobileDispatcher.IxnodorThreadStart();
                        ToastUtil.show(mContext, mContext.getResources().getString(R.string.down_success));
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }
                });
                bIsDownLoading = false;
            }

            @Override
            public void onBeforeLoad(long sumSize) {

            }

            @Override
            public void onDownloading(int progress, Call call) {
                InCallLog.i(TAG, "downImage onDownloading progress:" + progress);
            }

            @Override
            public void onDownloadFailed() {
                InCallLog.i(TAG, "downImage onDownloadFailed ");
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MobileDispatcher.IxnodorThreadStart();
                        ToastUtil.show(mContext, mContext.getResources().getString(R.string.down_fail));
                        MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
                    }
                });
                bIsDownLoading = false;
            }

            // A cancel clears the busy flag without any toast.
            @Override
            public void onDownloadCancel() {
                bIsDownLoading = false;
            }
        });
    }

    /**
     * 相机拍照时间更新
     * @param dvrTime
     */
    public void upDateTime(String dvrTime) {
        // Null, the literal "null" and empty values are ignored, so the title keeps the last valid
        // time. It needs mFullTitle, which initInfoWindoView sets.
        if (dvrTime != null && dvrTime.equals("null")){
            dvrTime = "";
        }
        if (!TextUtils.isEmpty(dvrTime)) {
            mDvrTime = dvrTime;
            mFullTitle.setText(mDvrTime);
        }

    }

    /**
     * Draws a rounded-rectangle mask, sized by the two dimension radii, onto a transparent ARGB
     * bitmap. It then draws the source with SRC_IN, so source pixels survive only inside the mask
     * and the corners stay transparent. The one caller passes the source's own width and height,
     * so the mask fills the target.
     */
    private Bitmap createRoundConerImage(Bitmap source, int baseWidth, int height) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        int xRadius = mContext.getResources().getDimensionPixelOffset(R.dimen.small_window_x_radius);
        int yRadius = mContext.getResources().getDimensionPixelOffset(R.dimen.small_window_y_radius);
        Bitmap target = Bitmap.createBitmap(baseWidth, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rect, xRadius, yRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return target;

    }


    /**
     * Inflates a fresh view on each show and uses the same full-screen parameters as the photo
     * overlay; the flag prevents adding it twice.
     */
    public void showSlashWindow() {
        if (bIsSlashWindowShow) {
            return;
        }
        mSlashView = LayoutInflater.from(mContext).inflate(R.layout.slash_window_layout, null);
        Button slashBtn = (Button) mSlashView.findViewById(R.id.slash_button);
        slashBtn.setOnClickListener(this);
        WindowManager.LayoutParams param = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.RGBA_8888);

        mWindowManager.addView(mSlashView, param);
        bIsSlashWindowShow = true;

    }

    /**
     * Removes the view most recently added by showSlashWindow and clears the flag, so it can be
     * shown again later.
     */
    public void hideSlashWindow() {
        if (!bIsSlashWindowShow) {
            return;
        }
        if (bIsSlashWindowShow) {
            mWindowManager.removeView(mSlashView);
            bIsSlashWindowShow = false;
        }
    }

    /**
     * Holds one listener; a later call replaces it, and null is allowed because onClick checks for
     * it.
     */
    public void registerSlashButtonClickListener(SlashButtonClickListener mSlashButtonClickListener) {
        this.mSlashButtonClickListener = mSlashButtonClickListener;
    }

    /**
     * Called after the overlay is removed and the preference is saved.
     */
    public interface SlashButtonClickListener {
        public void onSlashButtonClick();
    }
}
