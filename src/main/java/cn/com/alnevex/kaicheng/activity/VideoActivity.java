/*
 * Shows one video record passed in the Intent as an Info, plays it from a local copy or from its
 * remote path, and downloads it on request. initDatas reads the Info and picks the screen state
 * from which of the .mp4 or .tmp files exist under the app's Downloads directory, while initViews
 * routes every click to onOptiClick. A download started in down() reports back through the
 * OnDownloadListener methods. Each of them switches to the UI thread and updates the progress
 * views. On success, onDownloadSuccess renames the .tmp file, writes a thumbnail, copies the video
 * to shared storage and inserts the Info into the database. The names and directories set in
 * initDatas are shared by every later click and callback, so those steps rely on it having run.
 */
package cn.com.alnevex.kaicheng.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alnevex.changancv.BaseActivity;
import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.greendao.InfoDao;
import cn.com.alnevex.kaicheng.Download.DownloadUtil;
import cn.com.alnevex.kaicheng.Download.OnDownloadListener;
import cn.com.alnevex.kaicheng.Download.OnDownloadListeners;
import cn.com.alnevex.kaicheng.MainActivity;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.kaicheng.entity.Info;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.com.alnevex.motorcade.TribePopWindow;

import com.android.tedcoder.wkvideoplayer.dlna.engine.DLNAContainer;
import com.android.tedcoder.wkvideoplayer.dlna.service.DLNAService;
import com.android.tedcoder.wkvideoplayer.dlna.util.NetUtil;
import com.android.tedcoder.wkvideoplayer.model.Video;
import com.android.tedcoder.wkvideoplayer.model.VideoUrl;
import com.android.tedcoder.wkvideoplayer.util.DensityUtil;
import com.android.tedcoder.wkvideoplayer.view.MediaController;
import com.android.tedcoder.wkvideoplayer.view.SuperVideoPlayer;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.tallalix.zxing.utils.getSchemeRegistrys;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import okhttp3.Call;

import org.apache.http.Header;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 视频预览播放
 */
@ContentView(R.layout.activity_video)
public class VideoActivity extends BaseActivity implements OnDownloadListener {
    /**
     * Remote path from info.getFilePath(). It is played when no local copy exists and is the
     * source handed to DownloadUtil.
     */
    private String downUrl;
    @ViewInject(R.id.video_player_item_1)
    private SuperVideoPlayer mSuperVideoPlayer;
    @ViewInject(R.id.play_btn)
    private View mPlayBtnView;
    @ViewInject(R.id.file_size_tv)
    private TextView fileSizeTv;
    @ViewInject(R.id.date_tv)
    private TextView dateTv;
    /**
     * Final name of the video under localDownDir, and the base from which the .tmp and .jpg names
     * are derived.
     */
    private String fileName;
    @ViewInject(R.id.video_fl)
    private FrameLayout videoFlyt;
    @ViewInject(R.id.llyt_down)
    private LinearLayout mDownload2IMG;

    @ViewInject(R.id.down_img)
    private ImageView downIv;
    @ViewInject(R.id.clear_tv)
    private TextView cancelTv;

    /**
     * Ends with "/", so file names are joined to it by plain string concatenation.
     */
    private String localDownDir;
    private String thumbsDir;

    @ViewInject(R.id.horizontal_progress)
    private ProgressBar downProgressBar;
    @ViewInject(R.id.download_ly)
    private RelativeLayout downLlyt;
    @ViewInject(R.id.pb_load)
    private ProgressBar downPb;
    /**
     * Besides naming the partial file, this is the key under which this activity is registered in
     * the OnDownloadListeners map.
     */
    private String tmpFileName;

    @ViewInject(R.id.tv_down_status)
    private TextView downStatusTv;

    @ViewInject(R.id.complete_or_underway_tv)
    private TextView downingTv;
    @ViewInject(R.id.down_info_ry)
    private RelativeLayout mDownInfoRY;
    @ViewInject(R.id.iv_bg)
    private ImageView bgIv;
    @ViewInject(R.id.date_lt)
    private LinearLayout mDateLT;

    private InfoDao infoDao;
    /**
     * Record taken from the Intent. On a successful download its file and thumbnail paths are
     * rewritten to local ones before it is inserted into the database.
     */
    private Info info;
    /**
     * Handle of the running download. down() sets it, and each onDownloading call replaces it, so
     * the cancel button always acts on the latest one.
     */
    private Call call;
    private String thumbsName;
    /**
     * Becomes true after a successful save request in get(), and from then on the save option is
     * hidden in the popup.
     */
    private boolean isSave;
    private AsyncHttpClient httpClient;
    /**
     * Player callbacks. Closing the player brings back the play button and portrait mode, and
     * switching page type toggles the requested orientation together with the matching controller
     * layout.
     */
    private SuperVideoPlayer.VideoPlayCallbackImpl mVideoPlayCallback = new SuperVideoPlayer.VideoPlayCallbackImpl() {
        @Override
        public void onCloseVideo() {
            mSuperVideoPlayer.close();
            mPlayBtnView.setVisibility(View.VISIBLE);
            mSuperVideoPlayer.setVisibility(View.GONE);
            resetPageToPortrait();
        }

        @Override
        public void onSwitchPageType() {
            // The toggle depends on the requested orientation, not the actual one. Landscape goes
            // to portrait with SHRINK, and any other value, including unspecified, goes to
            // landscape with EXPAND.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mSuperVideoPlayer.setPageType(MediaController.PageType.SHRINK);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mSuperVideoPlayer.setPageType(MediaController.PageType.EXPAND);
            }
        }

        @Override
        public void onPlayFinish() {

        }
    };

    @Override
    public void initDatas() {

        info = (Info) this.getIntent().getSerializableExtra("info");
        // getFileSize is expected to be a number followed by "KB". For example, "2048KB" gives
        // 2048 / 1024 = 2.0, shown as "文件大小  2.00M". A value that is not numeric once "KB" is
        // removed makes Float.valueOf throw NumberFormatException.
        float round = Float.valueOf(info.getFileSize().replace("KB", "")) / 1024;
        DecimalFormat df2 = new DecimalFormat("0.00");
        String fileSizeName = df2.format(round);
        fileSizeTv.setText("文件大小  " + fileSizeName + "M");
        dateTv.setText(info.getCreateTime());

        downUrl = info.getFilePath();
        fileName = info.getFileName();
        // A download is written under the .tmp name and renamed to the .mp4 name only on success,
        // so the two exists() checks below can tell an unfinished download from a finished one. A
        // fileName without ".mp4" keeps its whole name before ".tmp", so the two names always differ.
        tmpFileName = fileName.replace(".mp4", "") + ".tmp";
        localDownDir = getExternalFilesDir("/Downloads/").getAbsolutePath() + "/";
        thumbsDir = getExternalFilesDir("/thumbs/").getAbsolutePath() + "/";
        // Same ".mp4" to ".jpg" mapping as saveImage, so the cached thumbnail looked for here is
        // the one saveImage writes. For example, "a.mp4" becomes "a.jpg".
        thumbsName = fileName.replace(".mp4", ".jpg");
        // A locally saved thumbnail becomes the background of the video frame. Otherwise the
        // remote thumbnail is loaded into bgIv through Picasso.
        if (new File(thumbsDir + thumbsName).exists()) {
            videoFlyt.setBackground(Drawable.createFromPath(thumbsDir + thumbsName));
        } else {
            Picasso.with(this).load(info.getThumbnailPath()).fit().into(bgIv);

        }

        // A finished download exists. The screen shows the downloaded state and starts playback at
        // once through a simulated click on the play button, which then picks the local file.
        if (new File(localDownDir + fileName).exists()) {
            downStatusTv.setText("已下载");
            downStatusTv.setTextColor(getBaseContext().getResources().getColorStateList(R.color.right_sliding_ss_text_color));

            videoFlyt.setVisibility(View.VISIBLE);
            downLlyt.setVisibility(View.GONE);
            downStatusTv.setVisibility(View.VISIBLE);
            downIv.setVisibility(View.INVISIBLE);
            mPlayBtnView.performClick();
        }

        // A partial file exists. The screen shows the downloading state, and this activity is
        // registered under tmpFileName. If both files exist, this branch runs last and its
        // visibilities win.
        if (new File(localDownDir + tmpFileName).exists()) {
            downIv.setVisibility(View.INVISIBLE);
            downingTv.setText("下载中");
            downingTv.setVisibility(View.VISIBLE);

            cancelTv.setVisibility(View.VISIBLE);
            downProgressBar.setVisibility(View.VISIBLE);
            mDownload2IMG.setVisibility(View.INVISIBLE);
            downPb.setVisibility(View.VISIBLE);
            downStatusTv.setVisibility(View.VISIBLE);
            OnDownloadListeners.getMap().put(tmpFileName, this);

        }

    }

    /**
     * Compares the id of the main looper's thread with the id of the current thread.
     */
    public boolean isMainThread() {
        return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
    }

    @Override
    public void initViews() {
        super.initViews();

        getMiddleTv().setText("视屏预览");
        getSaveOrDelIv().setVisibility(View.VISIBLE);
        getSaveOrDelIv().setOnClickListener(optiClickListener);

        mPlayBtnView.setOnClickListener(optiClickListener);
        mDownload2IMG.setOnClickListener(optiClickListener);
        downIv.setOnClickListener(optiClickListener);
        cancelTv.setOnClickListener(optiClickListener);

        mSuperVideoPlayer.setVideoPlayCallback(mVideoPlayCallback);
        infoDao = IMUserApplication.getDaoSession().getInfoDao();

        startDLNAService();

    }

    @Override
    public void onOptiClick(View v) {
        switch (v.getId()) {
            // The download row and the download icon start the same download. down() refuses to
            // start if one is already running.
            case R.id.llyt_down:
                down();

                break;
            case R.id.down_img:
                down();

                break;
            case R.id.clear_tv:
                // call is null until down() or onDownloading sets it. Without one, the .tmp is
                // what a download that no longer runs left, and it is dropped as a cancel would.
                if (null != call) {
                    call.cancel();
                } else {
                    onDownloadCancel();
                }

                break;

            case R.id.play_btn:
                // Builds a list holding exactly one video. The local file is chosen over downUrl
                // whenever it exists at the moment of the click.
                mPlayBtnView.setVisibility(View.GONE);
                mSuperVideoPlayer.setVisibility(View.VISIBLE);
                mSuperVideoPlayer.setAutoHideController(false);
                Video video1 = new Video();
                VideoUrl videoUrl = new VideoUrl();
                if (new File(localDownDir + fileName).exists()) {
                    videoUrl.setFormatUrl(localDownDir + fileName);
                } else {
                    videoUrl.setFormatUrl(downUrl);
                }
                ArrayList<VideoUrl> videoUrlList = new ArrayList<VideoUrl>();
                videoUrlList.add(videoUrl);
                video1.setVideoUrl(videoUrlList);
                ArrayList<Video> videoList = new ArrayList<Video>();
                videoList.add(video1);
                mSuperVideoPlayer.loadMultipleVideo(videoList, 0, 0, 0);

                break;
            // The save option and its companion view are hidden when fileType is 2, when the path
            // lies under the device data directory, or after a successful save.
            case R.id.save_or_del_img:

                TribePopWindow popWindow = new TribePopWindow(VideoActivity.this);
                if (info.getFileType() == 2
                        || (info.getFilePath().contains(Environment.getDataDirectory().getAbsolutePath()))
                        || isSave) {
                    popWindow.getmLayoutSave().setVisibility(View.GONE);
                    popWindow.getmWhaitIMG().setVisibility(View.GONE);
                }
                popWindow.showPopupWindow(v, info);

                break;
        }

    }

    /**
     * Needs Wi-Fi. The visibility of cancelTv serves as the "download running" flag: it is shown
     * here and hidden again on success, failure and cancel. The downloading views are shown before
     * the call starts, so the first callback finds them visible. Data is written to tmpFileName,
     * never directly to fileName.
     */
    private void down() {
        if (!NetUtil.isWifiConnected(this)) {
            ToastUtil.show(context, "请先连接车机wifi");
            return;
        }
        if (cancelTv != null && cancelTv.getVisibility() == View.VISIBLE) {
            ToastUtil.show(context, "当前正在下载");
            return;
        }
        downIv.setVisibility(View.INVISIBLE);
        downingTv.setText("下载中");
        downingTv.setVisibility(View.VISIBLE);

        cancelTv.setVisibility(View.VISIBLE);
        downProgressBar.setVisibility(View.VISIBLE);
        downPb.setVisibility(View.VISIBLE);
        mDownload2IMG.setVisibility(View.INVISIBLE);
        downStatusTv.setVisibility(View.VISIBLE);

        call = DownloadUtil.getInstance().download(downUrl, localDownDir, tmpFileName, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDLNAService();
        // The two-argument remove drops the entry only while it still maps to this instance. A
        // later activity registered under the same name therefore keeps its entry.
        OnDownloadListeners.getMap().remove(tmpFileName, this);
        MainActivity.instance().execScript("javascript:backFromNative()");

    }

    /**
     * Empties the shared DLNAContainer before starting the service.
     */
    private void startDLNAService() {
        DLNAContainer.getInstance().clear();
        Intent intent = new Intent(getApplicationContext(), DLNAService.class);
        startService(intent);
    }

    private void stopDLNAService() {
        Intent intent = new Intent(getApplicationContext(), DLNAService.class);
        stopService(intent);
    }

    @Override
    public void onBackPressed() {
        // In landscape, Back returns to portrait instead of leaving the activity.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mSuperVideoPlayer.setPageType(MediaController.PageType.SHRINK);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 屏幕方向改变时回调此方法
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing is resized while the player view is not available.
        if (mSuperVideoPlayer == null) {
            return;
        }
        // Landscape hides the title bar, date row and download info and switches to fullscreen.
        // The video frame fills its parent, and the player width is set to the screen width in
        // pixels.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 切换为横屏
            getTitleRlyt().setVisibility(View.GONE);
            mDateLT.setVisibility(View.GONE);
            mDownInfoRY.setVisibility(View.GONE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().invalidate();
            float width = DensityUtil.getWidthInPx(this);
            videoFlyt.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoFlyt.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            mSuperVideoPlayer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            mSuperVideoPlayer.getLayoutParams().width = (int) width;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
            getTitleRlyt().setVisibility(View.VISIBLE);
            mDateLT.setVisibility(View.VISIBLE);
            mDownInfoRY.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            float height = DensityUtil.dip2px(this, 200.f);
            videoFlyt.getLayoutParams().height = (int) height;
            mSuperVideoPlayer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            mSuperVideoPlayer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        }

    }

    private void resetPageToPortrait() {
        // Does anything only if landscape was requested, so closing the player in portrait leaves
        // the orientation alone.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mSuperVideoPlayer.setPageType(MediaController.PageType.SHRINK);
        }
    }

    /**
     * Grabs one frame with MediaMetadataRetriever. Any RuntimeException from setDataSource or
     * getFrameAtTime results in null, and the retriever is released on every path.
     */
    public static Bitmap createBitmapFromVideoPath(String filePath, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            return retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into thumbsDir, creating the directory if needed.
     * With a null bitmap, the file is still created but left empty.
     */
    public void saveImage(Bitmap bitmap) {
        // 首先保存图片

        File appDir = new File(thumbsDir);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // This local variable hides the field. Its ".mp4" to ".jpg" mapping matches thumbsName.
        String fileName = this.fileName.replace(".mp4", ".jpg");
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            if (null != bitmap) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message text decides both the toasts and the outcome. If it contains "保存", the request
     * is treated as a save and sets or clears isSave. Otherwise it is a delete, and success calls
     * backFromNative and finishes the activity. The client is created once and reused.
     */
    public void get(String url, RequestParams params, final String message) {
        showLoadingDialog();
        if (null == httpClient) {
            httpClient = new AsyncHttpClient(getSchemeRegistrys.getSchemeRegistry());
        }
        httpClient.get(url, (params), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                if (message.contains("保存")) {
                    ToastUtil.show(context, "保存到紧急视频失败");
                    isSave = false;
                } else {
                    ToastUtil.show(context, "视频删除失败");

                }
                closeLoadingDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                closeLoadingDialog();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                if (message.contains("保存")) {
                    isSave = true;
                } else {
                    MainActivity.instance().execScript("javascript:backFromNative()");
                    finish();
                }
            }
        });
    }

    public void deleteBykey(String fileName) {
        // Every record of this file name goes, whether there is none, one or more.
        infoDao.deleteInTx(infoDao.queryBuilder().where(InfoDao.Properties.FileName.eq(fileName)).list());
    }

    @Override
    public void onBeforeLoad(long totalBytes) {
        runOnUiThread(new Runnable() {
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                downProgressBar.setMax(100);
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    @Override
    public void onDownloadSuccess() {
        runOnUiThread(new Runnable() {
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                downProgressBar.setVisibility(View.INVISIBLE);
                downPb.setVisibility(View.INVISIBLE);
                mDownload2IMG.setVisibility(View.INVISIBLE);
                downStatusTv.setText("下载完成");
                downStatusTv.setTextColor(getBaseContext().getResources().getColorStateList(R.color.right_sliding_ss_text_color));
                downingTv.setVisibility(View.INVISIBLE);
                downLlyt.setVisibility(View.GONE);
                cancelTv.setVisibility(View.INVISIBLE);
                ToastUtil.show(VideoActivity.this, fileName + "下载完成");
                videoFlyt.setVisibility(View.VISIBLE);

                File oldfile = new File(localDownDir + tmpFileName);
                if (oldfile.exists()) {
                    oldfile.renameTo(new File(localDownDir + fileName));
                }
                // Only names containing ".mp4" get a thumbnail, which is the case where thumbsName
                // really ends in ".jpg".
                if (fileName.contains(".mp4")) {
                    Bitmap bitmap = createBitmapFromVideoPath(localDownDir + fileName, 96, 96);
                    saveImage(bitmap);
                    videoFlyt.setBackground(Drawable.createFromPath(thumbsDir + thumbsName));
                }

                info.setFilePath(localDownDir + info.getFileName());
                // Started after the rename, so the background copy reads the finished file and not
                // the .tmp one.
                insertIntoAlbum(info.getFileName(), localDownDir);
                info.setThumbnailPath(thumbsDir + thumbsName);
                infoDao.insert(info);
                SPreUtil.setValue(VideoActivity.this, info.getFileName(), info.getCreateTime());
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });

    }

    //将下载的音频/视频存入媒体库
    private void insertIntoAlbum(final String fileName, String filePath) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                try {
                    String downDir = getExternalFilesDir("/Downloads/").getAbsolutePath();
                    File destDir = new File(downDir);
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }

                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "cvim";
                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File fromFile = new File(downDir, fileName);
                    File toFile = new File(file, fileName);
                    try (InputStream fosfrom = new FileInputStream(fromFile);
                         OutputStream fosto = new FileOutputStream(toFile)) {
                        byte bt[] = new byte[1024];
                        int c;
                        // read returns -1 at end of stream, which stops the loop. Each pass writes
                        // only the c bytes actually read.
                        while ((c = fosfrom.read(bt)) > 0) {
                            fosto.write(bt, 0, c);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Uri uri = Uri.parse("file://" + toFile.getAbsolutePath());
                    Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    scanIntent.setData(uri);
                    sendBroadcast(scanIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        }).start();

    }

    @Override
    public void onDownloading(final int progress, Call call) {
        this.call = call;
        runOnUiThread(new Runnable() {
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                downProgressBar.setProgress(progress);
                downStatusTv.setText(progress + "%");
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });
    }

    @Override
    public void onDownloadFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                downProgressBar.setVisibility(View.INVISIBLE);
                downPb.setVisibility(View.INVISIBLE);
                downStatusTv.setVisibility(View.INVISIBLE);
                downingTv.setVisibility(View.INVISIBLE);
                downLlyt.setVisibility(View.VISIBLE);
                mDownload2IMG.setVisibility(View.VISIBLE);
                cancelTv.setVisibility(View.INVISIBLE);
                downIv.setVisibility(View.VISIBLE);
                downStatusTv.setText("下载失败");
                ToastUtil.show(context, "下载失败");

                File oldfile = new File(localDownDir + tmpFileName);
                if (oldfile.exists()) {
                    oldfile.delete();
                }
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });

    }

    @Override
    public void onDownloadCancel() {
        runOnUiThread(new Runnable() {
            public void run() {
                MobileDispatcher.IxnodorThreadStart();
                downProgressBar.setVisibility(View.INVISIBLE);
                downPb.setVisibility(View.INVISIBLE);
                mDownload2IMG.setVisibility(View.VISIBLE);
                downStatusTv.setVisibility(View.INVISIBLE);
                downingTv.setVisibility(View.INVISIBLE);
                downLlyt.setVisibility(View.VISIBLE);
                cancelTv.setVisibility(View.INVISIBLE);
                downIv.setVisibility(View.VISIBLE);
                ToastUtil.show(context, "取消下载成功");

                File oldfile = new File(localDownDir + tmpFileName);
                if (oldfile.exists()) {
                    oldfile.delete();
                }
                MobileDispatcher.IxnodorThreadEnd("java.lang.Runnable", "run");
            }
        });

    }

    /**
     * isShown is true only while downPb and all of its ancestors are visible. down() and initDatas
     * make it visible, and success, failure and cancel hide it.
     */
    public boolean isDownload() {
        return downPb.isShown();
    }
}
