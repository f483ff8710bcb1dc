/*
 * Keeps banner images in two layers. downAndSavePic writes a URL's image to a file named by
 * encodeMd5 of the URL. get looks a key up in a small memory cache first, then decodes the file
 * and fills the cache. A download goes to a .part file that is renamed only after the whole body
 * is read, so get never decodes a half-written image. remove drops both layers for a key.
 */
package cn.com.alnevex.changancv.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import com.rendalia.common.DotCApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The splash banners' images, kept on disk (files/banner/&lt;key&gt;) and in memory, keyed by
 * CacheUtil.encodeMd5 of the download URL. downAndSavePic downloads on the calling thread, so the
 * image is there when the caller goes on to sort the banners.
 */
public class BannerCache {
    private static final String TAG = "BannerCache";
    private static BannerCache sInstance;
    /**
     * Holds at most 4 bitmaps, because LruCache counts each entry as size 1 by default.
     */
    private final LruCache<String, Bitmap> mMemory = new LruCache<String, Bitmap>(4);

    public static synchronized BannerCache getInstance() {
        if (sInstance == null) {
            sInstance = new BannerCache();
        }
        return sInstance;
    }

    private File dir() {
        File dir = new File(DotCApplication.getGlobalContext().getFilesDir(), "banner");
        // The folder is created on every call, so it exists even after it has been cleared.
        dir.mkdirs();
        return dir;
    }

    public void downAndSavePic(String url) {
        String key = CacheUtil.encodeMd5(url);
        File file = new File(dir(), key);
        File part = new File(dir(), key + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // A non-200 reply returns before any .part file is made, leaving any older image
                // for the key in place.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.i(TAG, "download failed: " + connection.getResponseCode());
                    return;
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            if (part.renameTo(file)) {
                // Drops the old bitmap so that the next get decodes the new file.
                mMemory.remove(key);
            }
        } catch (IOException e) {
            Log.i(TAG, "download failed: " + e.getMessage());
            // A failed read or write leaves no partial file behind.
            part.delete();
        }
    }

    /** The image saved under the key, or null when there is none (or it does not decode). */
    public Bitmap get(String key) {
        Bitmap bitmap = mMemory.get(key);
        if (bitmap == null) {
            File file = new File(dir(), key);
            if (file.isFile()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
                // A file that does not decode is not cached, so each get tries it again.
                if (bitmap != null) {
                    mMemory.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    public void remove(String key) {
        mMemory.remove(key);
        new File(dir(), key).delete();
    }
}
