/*
 * Shows a network picture in an ImageView through Universal Image Loader's shared instance, with
 * one options object for every call.
 */
package cn.com.alnevex.motorcade.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/** Loads pictures from the network into views with Universal Image Loader, cached in memory and on disk. */
public class ImageLoaderUtil {
    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    public static void loadImage(String url, ImageView view, ImageLoadingListener listener) {
        ImageLoader loader = ImageLoader.getInstance();
        // The shared loader must be initialised before displayImage, so the first call here does
        // it with the default configuration from the view's application context.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(view.getContext().getApplicationContext()));
        }
        loader.displayImage(url, view, OPTIONS, listener);
    }
}
