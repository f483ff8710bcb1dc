/*
 * Shows one saved video record (size, date, thumbnail), plays it, and downloads it into the app's
 * external files area. Playback uses the local copy when the final file exists and otherwise
 * streams the remote path. A download is written to a ".tmp" name by DownloadUtil, and the visible
 * cancel text is what marks it as running. Listener callbacks are posted to the UI thread. On
 * success the temporary file is renamed, a frame is saved as the thumbnail, and the record is
 * inserted through InfoDao with local paths. Orientation toggling resizes the video frame between
 * a 200dp strip and full screen.
 */
package cn.com.alnevex.kaicheng.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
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
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.application.IMUserApplication;
import cn.com.alnevex.kaicheng.entity.Info;
import cn.com.alnevex.motorcade.SPreUtil;
import cn.com.alnevex.motorcade.TribePopWindow2;

import com.android.tedcoder.wkvideoplayer.dlna.engine.DLNAContainer;
import com.android.tedcoder.wkvideoplayer.dlna.service.DLNAService;
import com.android.tedcoder.wkvideoplayer.model.Video;
import com.android.tedcoder.wkvideoplayer.model.VideoUrl;
import com.android.tedcoder.wkvideoplayer.util.DensityUtil;
import com.android.tedcoder.wkvideoplayer.view.MediaController;
import com.android.tedcoder.wkvideoplayer.view.SuperVideoPlayer;
import com.tallalix.zxing.utils.getSchemeRegistrys;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import okhttp3.Call;

import org.apache.http.Header;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pano_video)
public class PanoVideoActivity extends BaseActivity implements OnDownloadListener {
    @ViewInject(R.id.btn_play)
    private View playBtn;
    @ViewInject(R.id.video_player_item_1)
    private SuperVideoPlayer videoPlayer;
    @ViewInject(R.id.down_img)
    private ImageView downIv;
    @ViewInject(R.id.horizontal_progress)
    private ProgressBar downProgressBar;
    @ViewInject(R.id.clear_tv)
    private TextView cancelTv;
    @ViewInject(R.id.tv_down_status)
    private TextView downStatusTv;
    @ViewInject(R.id.complete_or_underway_tv)
    private TextView downingTv;
    @ViewInject(R.id.flyt_video)
    private FrameLayout videoFlyt;
    @ViewInject(R.id.llyt_video)
    private LinearLayout downLlyt;
    @ViewInject(R.id.llyt_date)
    private LinearLayout dateLlyt;
    @ViewInject(R.id.rlyt_down_info)
    private RelativeLayout downInfoRlyt;
    @ViewInject(R.id.tv_file_size)
    private TextView fileSizeTv;
    @ViewInject(R.id.iv_bg)
    private ImageView bgIv;
    @ViewInject(R.id.iv_down2)
    private ImageView down2Iv;
    @ViewInject(R.id.tv_date)
    private TextView dateTv;
    /**
     * Remote path of the video; the download source, and the stream source when no local copy
     * exists.
     */
    private String downUrl;
    private String fileName;
    private Info info;
    private String localDownDir;
    /**
     * Created lazily on the first get() call and reused after that.
     */
    private AsyncHttpClient httpClient;
    /**
     * The file name with ".mp4" replaced by ".tmp", e.g. "a.mp4" gives "a.tmp". It names the
     * partial file on disk and is the key in the OnDownloadListeners map. A name without ".mp4"
     * stays unchanged, so the temporary and final names are then the same.
     */
    private String tmpFileName;
    private String thumbsName;
    private String thumbsDir;
    private InfoDao infoDao;

    @Override
    public void initDatas() {
        info = (Info) getIntent().getSerializableExtra("info");
        // The size arrives as kilobytes with a "KB" suffix and is shown in megabytes. For example,
        // "2048KB" becomes 2048 / 1024 = 2.0, shown as "2.00M". A value that is not a number after
        // the suffix is stripped throws NumberFormatException.
        float fileSize = Float.valueOf(info.getFileSize().replace("KB", "")) / 1024;
        DecimalFormat df = new DecimalFormat("0.00");
        String fileSizeStr = df.format(fileSize);
        fileSizeTv.setText("文件大小  " + fileSizeStr + "M");
        dateTv.setText(info.getCreateTime());
        downUrl = info.getFilePath();
        fileName = info.getFileName();
        tmpFileName = fileName.replace(".mp4", ".tmp");
        // Both directory paths end with "/" so file names can be appended directly.
        localDownDir = getExternalFilesDir("/Downloads/").getAbsolutePath() + "/";
        thumbsDir = getExternalFilesDir("/thumbs/").getAbsolutePath() + "/";
        thumbsName = fileName.replace(".mp4", ".jpg");

        new File(thumbsDir + thumbsName).exists();
        File file = new File(localDownDir + fileName);
        // The video frame always starts visible and the large download panel hidden; only the
        // small status row below depends on what is on disk.
        videoFlyt.setVisibility(View.VISIBLE);
        downLlyt.setVisibility(View.GONE);
        Picasso.with( this).load(info.getThumbnailPath()).into(bgIv);
        // Three cases. If the final file exists, show "downloaded". If only the temporary file
        // exists, show the in-progress row and register this activity under the temporary name. If
        // neither exists, keep the layout's default state with the download icon.
        if (file.exists()) {
            downStatusTv.setText("已下载");
            downStatusTv.setTextColor(getBaseContext().getResources().getColorStateList(R.color.right_sliding_ss_text_color));
            downingTv.setVisibility(View.INVISIBLE);
            downStatusTv.setVisibility(View.VISIBLE);
            downIv.setVisibility(View.INVISIBLE);
            downProgressBar.setVisibility(View.INVISIBLE);
        } else if ((new File(localDownDir + tmpFileName)).exists()) {
            downIv.setVisibility(View.INVISIBLE);
            downingTv.setText("下载中");
            downingTv.setVisibility(View.VISIBLE);
            cancelTv.setVisibility(View.VISIBLE);
            downProgressBar.setVisibility(View.VISIBLE);
            downStatusTv.setVisibility(View.VISIBLE);
            // This entry is removed in onDestroy, so it lives only as long as this screen.
            OnDownloadListeners.getMap().put(tmpFileName, this);
        }

    }

    /**
     * Compares the main looper's thread id with the current thread id.
     */
    public boolean isMainThread() {
        return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
    }

    @Override
    public void initViews() {
        super.initViews();
        // Sets the title to "video preview".
        getMiddleTv().setText("视屏预览");
        getSaveOrDelIv().setVisibility(View.INVISIBLE);
        getSaveOrDelIv().setOnClickListener(optiClickListener);
        playBtn.setOnClickListener(optiClickListener);
        down2Iv.setOnClickListener(optiClickListener);
        downIv.setOnClickListener(optiClickListener);
        cancelTv.setOnClickListener(optiClickListener);
        videoPlayer.setVideoPlayCallback(mVideoPlayCallback);
        // The DAO is needed later by deleteBykey and by onDownloadSuccess when the record is
        // inserted.
        infoDao = IMUserApplication.getDaoSession().getInfoDao();
        // Paired with stopDLNAService in onDestroy.
        startDLNAService();
    }

    @Override
    public void onOptiClick(View v) {
        // Handles clicks for every view given optiClickListener in initViews.
        switch (v.getId()) {
            case R.id.save_or_del_img:
                TribePopWindow2 tribePopWindow = new TribePopWindow2(this);
                // File type 2, or a path under the device data directory, hides the save row and
                // its image in the popup, so only the other actions remain.
                if (info.getFileType() == 2 || info.getFilePath().contains(Environment.getDataDirectory().getAbsolutePath())) {
                    tribePopWindow.getmLayoutSave().setVisibility(View.GONE);
                    tribePopWindow.getmWhaitIMG().setVisibility(View.GONE);
                }
                tribePopWindow.showPopupWindow(v, info);
                break;
            case R.id.btn_play:
                playBtn.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);
                videoPlayer.setAutoHideController(false);
                Video video = new Video();
                VideoUrl videoUrl = new VideoUrl();
                File file = new File(localDownDir + fileName);
                // Checks the final name only; a ".tmp" file still being written is never played.
                if (file.exists()) {
                    videoUrl.setFormatUrl(localDownDir + fileName);
                } else {
                    videoUrl.setFormatUrl(downUrl);
                }
                ArrayList<VideoUrl> arrayList = new ArrayList<>();
                arrayList.add(videoUrl);
                video.setVideoUrl(arrayList);
                ArrayList<Video> list = new ArrayList<>();
                list.add(video);
                videoPlayer.loadMultipleVideo(list, 0, 0, 0);
                break;
            case R.id.clear_tv:
                // The call stays null until a download has been started or reported on this
                // screen. Without one, the temporary file is what a download that no longer runs
                // left, and it is dropped as a cancel would.
                if (call != null) {
                    call.cancel();
                } else {
                    onDownloadCancel();
                }

                break;
            // Both download icons lead to the same start path.
            case R.id.down_img:
                down();
                break;
            case R.id.iv_down2:
                down();
                break;
        }
    }

    private void down() {
        // The cancel text is visible only while a download runs, so it doubles as the "already
        // downloading" flag.
        if (cancelTv != null && cancelTv.getVisibility() == View.VISIBLE) {
            ToastUtil.show(context, "当前正在下载");
            return;
        }
        // The row switches to the downloading state before the request starts, which also sets the
        // flag checked above.
        downIv.setVisibility(View.INVISIBLE);
        downingTv.setText("下载中");
        downingTv.setVisibility(View.VISIBLE);
        cancelTv.setVisibility(View.VISIBLE);
        downProgressBar.setVisibility(View.VISIBLE);
        downStatusTv.setVisibility(View.VISIBLE);
        // The returned call is kept so that clear_tv can cancel it; onDownloading later replaces
        // it with the call it reports.
        call = DownloadUtil.getInstance().download(downUrl, localDownDir, tmpFileName, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDLNAService();
        // the listener was registered under the temporary file name
        if (tmpFileName != null) {
            OnDownloadListeners.getMap().remove(tmpFileName);
        }
    }

    private void startDLNAService() {
        // Empties the shared DLNA container before the service starts, so this screen begins with
        // an empty container.
        DLNAContainer.getInstance().clear();
        startService(new Intent(getApplicationContext(), DLNAService.class));
    }

    private void stopDLNAService() {
        stopService(new Intent(getApplicationContext(), DLNAService.class));
    }

    private SuperVideoPlayer.VideoPlayCallbackImpl mVideoPlayCallback = new SuperVideoPlayer.VideoPlayCallbackImpl() {
        @Override
        public void onCloseVideo() {
            videoPlayer.close();
            playBtn.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            resetPageToPortrait();
        }

        @Override
        public void onSwitchPageType() {
            // Decides by the requested orientation, not the current one. While nothing has been
            // requested yet, the first tap goes to landscape and expand.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                videoPlayer.setPageType(MediaController.PageType.SHRINK);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                videoPlayer.setPageType(MediaController.PageType.EXPAND);
            }
        }

        // Nothing happens when playback ends; the player stays as it is.
        @Override
        public void onPlayFinish() {

        }
    };

    @Override
    public void onBackPressed() {
        // In requested landscape, Back only returns to portrait and shrinks the player; a second
        // Back leaves the screen.
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            videoPlayer.setPageType(MediaController.PageType.SHRINK);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoPlayer == null) {
            return;
        }
        //切换为横屏
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getTitleRlyt().setVisibility(View.GONE);
            dateLlyt.setVisibility(View.GONE);
            downInfoRlyt.setVisibility(View.GONE);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().invalidate();
            DensityUtil.getWidthInPx(this);
            videoFlyt.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoPlayer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getTitleRlyt().setVisibility(View.VISIBLE);
            dateLlyt.setVisibility(View.VISIBLE);
            downInfoRlyt.setVisibility(View.VISIBLE);

            // Portrait removes the fullscreen flag from the window attributes and also clears the
            // no-limits layout flag.
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // The frame returns to 200dp, converted to pixels, with the player filling it.
            float height = DensityUtil.dip2px(this, 200.f);
            videoFlyt.getLayoutParams().height = (int) height;
            videoPlayer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoPlayer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Called when the video closes, so closing in landscape also returns the page to portrait.
     */
    private void resetPageToPortrait() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            videoPlayer.setPageType(MediaController.PageType.SHRINK);
        }
    }

    /**
     * Returns a frame taken from the video file, or null when the source cannot be opened or read.
     * The retriever is released in every case.
     */
    public static Bitmap createBitmapFromVideoPath(String filePath, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // release() is caught for IOException as well as RuntimeException because it can
                // declare IOException.
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to thumbsDir under the video name with ".jpg",
     * creating the directory first when it is missing. With a null bitmap the file is still
     * created but left empty.
     */
    public void saveImage(Bitmap bitmap) {
        File appDir = new File(thumbsDir);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        String fileName1 = fileName.replace(".mp4", ".jpg");
        File file = new File(appDir, fileName1);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs a GET request behind the loading dialog, which is closed on both success and failure.
     * The failure toast depends on whether message contains "保存" (save): it reports either "failed
     * to save emergency video" or "video delete failed". On success the given message is shown as
     * is.
     */
    public void get(String url, RequestParams params, final String message) {
        showLoadingDialog();
        if (httpClient == null) {
            httpClient = new AsyncHttpClient(getSchemeRegistrys.getSchemeRegistry());
        }
        httpClient.get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (message.contains("保存")) {
                    ToastUtil.show(context, "保存紧急视频失败");
                } else {
                    ToastUtil.show(context, "视频删除失败");
                }
                closeLoadingDialog();

            }

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                closeLoadingDialog();
            }
        });
    }

    public void deleteBykey(String id) {
        // Every row with this file name goes, whether there is none, one or more.
        infoDao.deleteInTx(infoDao.queryBuilder().where(InfoDao.Properties.FileName.eq(id)).list());
    }

    /**
     * The size passed in is not applied; onDownloading reports percentages, so the bar's maximum
     * is fixed at 100.
     */
    @Override
    public void onBeforeLoad(long max) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downProgressBar.setMax(100);
            }
        });
    }

    /**
     * Called by the download listener; all the work is posted to the UI thread.
     */
    @Override
    public void onDownloadSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downProgressBar.setVisibility(View.INVISIBLE);
                downStatusTv.setText("下载完成");
                downStatusTv.setTextColor(getBaseContext().getResources().getColorStateList(R.color.right_sliding_ss_text_color));
                downingTv.setVisibility(View.INVISIBLE);
                downLlyt.setVisibility(View.GONE);
                cancelTv.setVisibility(View.INVISIBLE);
                ToastUtil.show(PanoVideoActivity.this, fileName + "下载完成");
                // The rename must come before the frame is read, because the thumbnail is taken
                // from the final ".mp4" path.
                File file = new File(localDownDir + tmpFileName);
                if (file.exists()) {
                    file.renameTo(new File(localDownDir + fileName));
                }
                if (fileName.contains(".mp4")) {
                    Bitmap bitmap = createBitmapFromVideoPath(localDownDir + fileName, 96, 96);
                    saveImage(bitmap);
                }

                // The record is switched to local paths before insert, so stored rows point to the
                // downloaded file and the saved thumbnail. A name without ".mp4" gets no thumbnail
                // file, but the path is still set.
                info.setFilePath(localDownDir + info.getFileName());
                info.setThumbnailPath(thumbsDir + thumbsName);
                infoDao.insert(info);
                // Stores the creation time in shared preferences, keyed by the file name.
                SPreUtil.setValue(PanoVideoActivity.this,info.getFileName(), info.getCreateTime());

            }
        });
    }

    /**
     * The okhttp call of the running download, or null if none has been started or reported on
     * this screen.
     */
    private Call call;

    @Override
    public void onDownloading(final int progress, Call call) {
        // Stored on the calling thread before the UI work is posted, so a cancel tap can reach the
        // latest call.
        this.call = call;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downProgressBar.setProgress(progress);
                // progress is a percentage, matching the maximum of 100 set in onBeforeLoad.
                downStatusTv.setText(progress + "%");
            }
        });
    }

    @Override
    public void onDownloadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns the row to the download icon and shows the large download panel again.
                // The partial temporary file is deleted so that a later open of the screen does
                // not show the download as running.
                downProgressBar.setVisibility(View.INVISIBLE);
                downStatusTv.setVisibility(View.INVISIBLE);
                downingTv.setVisibility(View.INVISIBLE);
                downLlyt.setVisibility(View.VISIBLE);
                cancelTv.setVisibility(View.INVISIBLE);
                downIv.setVisibility(View.VISIBLE);
                downStatusTv.setText("下载失败");
                ToastUtil.show(context, "下载失败");

                File file = new File(localDownDir + tmpFileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }

    @Override
    public void onDownloadCancel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same reset as a failure but without showing the large panel. Deleting the
                // temporary file also clears the "in progress" state that initDatas would
                // otherwise restore.
                downProgressBar.setVisibility(View.INVISIBLE);
                downStatusTv.setVisibility(View.INVISIBLE);
                downingTv.setVisibility(View.INVISIBLE);
                cancelTv.setVisibility(View.INVISIBLE);
                downIv.setVisibility(View.VISIBLE);
                ToastUtil.show(context, "取消下载成功");

                File file = new File(localDownDir + tmpFileName);
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }
}
