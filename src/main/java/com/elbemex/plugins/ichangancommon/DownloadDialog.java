/*
 * Shows a horizontal progress dialog while OkHttp fetches the file in the background, then opens
 * the package installer on it. start() must follow the constructor, because it shows the dialog
 * and creates the call that the cancel listener stops. The network thread writes the file and
 * posts progress, dismissal and the install intent back through runOnUiThread. Any failure, HTTP
 * error or cancel deletes the partial file; only a failure that was not a cancel also closes the
 * dialog and shows a toast.
 */
package com.elbemex.plugins.ichangancommon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.kaicheng.R;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's self-update (elbeMexCommon "download"): downloads the update package at url into the
 * app's external Download folder, showing the progress, then hands it to the package installer.
 * downMode "1" is a forced update, whose dialog can't be cancelled; in any other mode cancelling
 * the dialog stops the download.
 */
public class DownloadDialog extends ProgressDialog {
    private static final String FORCED = "1";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final Activity activity;
    private final String url;
    private Call call;

    public DownloadDialog(Activity activity, String url, String downMode) {
        super(activity);
        this.activity = activity;
        this.url = url;
        setTitle(R.string.update_downloading);
        setProgressStyle(STYLE_HORIZONTAL);
        // save reports progress as a percentage, so the maximum is 100.
        setMax(100);
        setCanceledOnTouchOutside(false);
        boolean forced = FORCED.equals(downMode);
        setCancelable(!forced);
        if (!forced) {
            setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel() fires the cancel listener below, which also stops the download.
                    cancel();
                }
            });
        }
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // call stays null until start() runs, so a cancel before that only closes the
                // dialog.
                if (call != null) {
                    call.cancel();
                }
            }
        });
    }

    public void start() {
        show();
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // URLUtil takes the name from the URL's last path part, e.g. .../app-release.apk gives
        // app-release.apk.
        final File apk = new File(dir, URLUtil.guessFileName(url, null, APK_TYPE));
        call = new OkHttpClient().newCall(new Request.Builder().url(url).build());
        // The callbacks run on OkHttp's thread, so every dialog or activity call is posted to the
        // UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(call, apk);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                try {
                    // A non-2xx status becomes an IOException so it takes the same path as a read
                    // error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    save(body, apk);
                } catch (IOException e) {
                    failed(call, apk);
                    // Returning skips the install; the finally block still closes the body.
                    return;
                } finally {
                    body.close();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        install(apk);
                    }
                });
            }
        });
    }

    private void save(ResponseBody body, File apk) throws IOException {
        // contentLength is -1 when the size is unknown; the total > 0 check then skips every
        // progress update.
        final long total = body.contentLength();
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(apk);
        try {
            byte[] chunk = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
                done += n;
                if (total > 0) {
                    // With total 2,000,000 and done 500,000 this gives 25; the product is computed
                    // in long, so it does not overflow for large files.
                    final int percent = (int) (done * 100 / total);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setProgress(percent);
                        }
                    });
                }
            }
        } finally {
            out.close();
        }
    }

    private void failed(Call call, File apk) {
        apk.delete();
        // A cancel from the dialog also arrives here through onFailure; the dialog is already
        // gone, so nothing is shown.
        if (call.isCanceled()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
                ToastUtil.show(activity, activity.getString(R.string.update_failed));
            }
        });
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk)
                : Uri.fromFile(apk);
        intent.setDataAndType(uri, APK_TYPE);
        // The read grant lets the installer open the content URI; the installer starts in a new
        // task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
