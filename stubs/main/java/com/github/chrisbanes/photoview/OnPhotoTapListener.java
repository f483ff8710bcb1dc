package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** Stand-in for PhotoView 2.x's OnPhotoTapListener (PhotoView 2.x is not on Maven Central). */
public interface OnPhotoTapListener {
    /** x and y are the tap's place as fractions of the view's width and height. */
    void onPhotoTap(ImageView view, float x, float y);
}
