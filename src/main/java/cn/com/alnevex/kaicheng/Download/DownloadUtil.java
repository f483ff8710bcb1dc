/*
 * Downloads a file over HTTP into a local file and reports to an OnDownloadListener. Both download
 * methods go through start(), which enqueues an OkHttp call. The response is streamed into
 * dir/fileName with a report at each whole-percent change, and every way the download can end
 * reaches one final report plus Reports.ended(). The Reports object decides, at each report, which
 * listener hears it. insertIntoAlbum() is a separate helper that registers a saved picture with
 * the media store.
 */
package cn.com.alnevex.kaicheng.Download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.com.alnevex.util.InCallLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Downloads files with OkHttp, reporting size, progress and the end; a cancelled call removes its part file. */
public class DownloadUtil {
    private static final String TAG = "DownloadUtil";
    /**
     * Created lazily under the class lock, so the one OkHttpClient below is shared by all
     * downloads.
     */
    private static DownloadUtil instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    /**
     * Downloads url to dir/fileName. Each report goes to the listener that OnDownloadListeners holds
     * for fileName at that moment, else to the one given; the entry is dropped when it ends.
     */
    public Call download(String url, String dir, final String fileName, final OnDownloadListener listener) {
        return start(url, dir, fileName, new Reports() {
            @Override
            OnDownloadListener target() {
                // The lookup is repeated at every report, so a listener stored under fileName
                // after the download starts receives the reports that come after it.
                OnDownloadListener registered = OnDownloadListeners.getMap().get(fileName);
                return registered != null ? registered : listener;
            }

            @Override
            void ended() {
                // Runs once at the end of every path, so the entry for fileName does not remain in
                // the map after the download is over.
                OnDownloadListeners.getMap().remove(fileName);
            }
        });
    }

    /** Downloads url to dir/fileName, reporting to the listener given only. */
    public Call download2(String url, String dir, String fileName, final OnDownloadListener listener) {
        return start(url, dir, fileName, new Reports() {
            @Override
            OnDownloadListener target() {
                return listener;
            }

            @Override
            void ended() {
            }
        });
    }

    /**
     * target() is asked anew at each report rather than once at the start. ended() is called
     * exactly once on each way a download can end: bad url, success, failure or cancel.
     */
    private abstract static class Reports {
        abstract OnDownloadListener target();

        abstract void ended();
    }

    private Call start(String url, String dir, String fileName, final Reports reports) {
        final File file = new File(dir, fileName);
        final Call call;
        try {
            // The request is built inside the try so that a bad url is reported as a failure right
            // away instead of escaping to the caller.
            call = client.newCall(new Request.Builder().url(url).build());
        } catch (RuntimeException e) {
            // OkHttp refuses a missing or malformed url before any request is made.
            InCallLog.e(TAG, "bad url " + url);
            reports.target().onDownloadFailed();
            reports.ended();
            // Callers get null in this case and must check for it before calling cancel() on the
            // result.
            return null;
        }
        // enqueue returns at once; the callbacks below run on OkHttp's worker threads, which is
        // why listeners are called off the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(call, file, reports, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx reply is turned into an IOException, so it goes through the
                        // same cleanup and failure report as a network error.
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength() is -1 when the server sends no length; progress then stays 0
                    // until success is reported.
                    long total = body.contentLength();
                    reports.target().onBeforeLoad(total);
                    File parent = file.getParentFile();
                    // Missing parent folders are created; if mkdirs fails, the download ends as a
                    // failure before any file is opened.
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("cannot make " + parent);
                    }
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int lastProgress = -1;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            // Checked between reads, so cancel() stops the copy within one buffer.
                            // A cancel that interrupts a read also throws, and finish() reports it
                            // as a cancel.
                            if (call.isCanceled()) {
                                throw new IOException("Canceled");
                            }
                            out.write(buffer, 0, n);
                            done += n;
                            // Whole percent, from long arithmetic so large files do not overflow
                            // int. For example, 8192 of 200000 bytes gives 819200 / 200000 = 4.
                            int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            // Reporting only when the percent changes caps progress reports at
                            // 101, however many buffers are read.
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                reports.target().onDownloading(progress, call);
                            }
                        }
                    } finally {
                        // The file is closed before success is reported, so the listener can open
                        // it right away.
                        out.close();
                    }
                    reports.target().onDownloadSuccess();
                    reports.ended();
                } catch (IOException e) {
                    finish(call, file, reports, e);
                } finally {
                    // Closing the body on every path releases the connection back to OkHttp.
                    body.close();
                }
            }
        });
        return call;
    }

    private static void finish(Call call, File file, Reports reports, IOException e) {
        InCallLog.e(TAG, "download " + file + " ended: " + e.getMessage());
        // Deletes whatever is at dir/fileName on failure or cancel, so a partly written file is
        // not left behind.
        file.delete();
        // call.isCanceled() is the only thing that separates a cancel from a failure; the
        // exception's type or message is not checked.
        if (call.isCanceled()) {
            reports.target().onDownloadCancel();
        } else {
            reports.target().onDownloadFailed();
        }
        reports.ended();
    }

    /**
     * Adds a downloaded picture to the phone's gallery, with its source url as description. The
     * file is looked for in the storage root and in the app's "Downloads" folder, where the
     * callers save it.
     */
    public static void insertIntoAlbum(String fileName, String url, Context context) {
        // Checked in this order, and the first file that exists is the one used. If neither
        // exists, nothing is inserted or broadcast.
        File[] places = {new File(Environment.getExternalStorageDirectory(), fileName),
                new File(context.getExternalFilesDir("Downloads"), fileName)};
        for (File file : places) {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.DESCRIPTION, url);
                // The MIME type is always image/jpeg, whatever the file's real format.
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                try {
                    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (RuntimeException e) {
                    // The file stays saved; the scan below still offers it to the gallery.
                    InCallLog.e(TAG, "insertIntoAlbum: " + e.getMessage());
                }
                // The scan broadcast is sent even when the insert failed, then the method returns
                // after the first match.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                return;
            }
        }
    }
}
