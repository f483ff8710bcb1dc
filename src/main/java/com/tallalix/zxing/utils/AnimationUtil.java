/*
 * Static helpers that animate views: five build TranslateAnimation objects, sized in multiples of
 * the view's own height, for the caller to start, and the other five start ObjectAnimator runs on
 * a view's y property at once. The downward movers return the distance they used, so a caller can
 * pass it to one of the upward movers to bring the view back by the same amount. No state is kept
 * between calls.
 */
package com.tallalix.zxing.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
    private static final String TAG = "AnimationUtil";

    /**
     * 从控件所在位置移动到控件的底部
     */
    public static TranslateAnimation moveToViewBottom() {
        // Y goes from 0 to 1.0 of the view's own height, so the view slides down by exactly its
        // height over 500 ms; fillAfter is not set here, so the view is drawn back at its layout
        // position when the animation ends unless the caller sets it.
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        mHiddenAction.setDuration(500);

        // All three listener callbacks are empty and leave the view unchanged.
        mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return mHiddenAction;
    }

    /**
     * 从控件所在位置移动到控件的底部,刚开始时
     */
    public static TranslateAnimation moveToViewStartView() {
        // Same slide as moveToViewBottom, but lasting 1000 ms and with no listener.
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        mHiddenAction.setDuration(1000);
        return mHiddenAction;
    }

    /**
     * 从控件的底部移动到控件所在位置
     */
    public static TranslateAnimation moveToViewLocation() {
        // Starts one own height below and ends at the layout position, the reverse of
        // moveToViewBottom.
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    /**
     * 控件消失时移到控件所在位置的上面
     */
    public static TranslateAnimation clear() {
        // The negative end fraction moves the view up by its own height.
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    /**
     * 控件显示时由上方移动到原位置
     */
    public static TranslateAnimation show() {
        // Starts one own height above and ends in place, the reverse of clear.
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    /**
     * ivCar下移，距离为down的Y坐标加viewHeigt的2/5
     */
    public static float moveDownViewHeight(View ivCar, View down, int viewHeigt) {
        AnimatorSet animatorSet = new AnimatorSet();//组合动画
        float fromY = ivCar.getY();
        // viewHeigt / 2.5 is floating-point division; with down at y 100 and viewHeigt 500,
        // distance is 100 + 200 = 300, so the view moves from fromY to fromY + 300.
        float distance = (float) (down.getY() + viewHeigt / 2.5);
        int halfHeight = viewHeigt / 2;
        down.getY();
        // Animating the y property changes the view's real position, which stays after the 1000 ms
        // run, unlike the TranslateAnimation helpers.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(ivCar, "y", fromY, fromY + distance).setDuration(1000)
        );
        animatorSet.start();
        return distance;
    }

    public static float smoveDownViewHeight(View ivCar, View down, int viewHeigt) {
        AnimatorSet animatorSet = new AnimatorSet();//组合动画
        float fromY = ivCar.getY();
        // viewHeigt / 4 is integer division before the sum is widened, so viewHeigt 502 adds 125,
        // not 125.5.
        float distance = (float) (down.getY() + viewHeigt / 4);
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(ivCar, "y", fromY, fromY + distance).setDuration(500)
        );
        animatorSet.start();
        // The listener is added after start and only calls the adapter's default.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);

            }
        });
        return distance;
    }

    /**
     * ivCar上移
     */
    public static void moveUpViewHeight(final View ivCar, float viewLength) {
        AnimatorSet animatorSet = new AnimatorSet();//组合动画
        float fromY = ivCar.getY();
        // Moves up by viewLength from the current y, so a value returned by a downward helper
        // undoes that move once it has finished.
        float toY = fromY - viewLength;
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(ivCar, "y", fromY, toY).setDuration(500)
        );
        animatorSet.start();

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {

            }
        });

    }

    /**
     * ivCar上移
     */
    public static void firstUpViewHeight(View ivCar, float viewLength) {
        // Same 500 ms upward move as moveUpViewHeight, without a listener.
        AnimatorSet animatorSet = new AnimatorSet();//组合动画
        float fromY = ivCar.getY();
        float toY = fromY - viewLength;
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(ivCar, "y", fromY, toY).setDuration(500)
        );
        animatorSet.start();
    }

    /**
     * ivCar上移
     */
    public static void startMoveUpViewHeight(View ivCar, float viewLength) {
        // Same 500 ms upward move as firstUpViewHeight.
        AnimatorSet animatorSet = new AnimatorSet();//组合动画
        float fromY = ivCar.getY();
        float toY = fromY - viewLength;
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(ivCar, "y", fromY, toY).setDuration(500)
        );
        animatorSet.start();

    }

}
