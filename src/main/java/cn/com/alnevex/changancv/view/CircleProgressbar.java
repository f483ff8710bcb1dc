/*
 * Runs a countdown of 100 steps on the view's own message queue. start schedules mTick, and each
 * tick raises mProgress, redraws, reports to the listener and schedules the next tick until the
 * last step. onDraw turns mProgress into the ring's sweep, so the ring shrinks from full to empty.
 */
package cn.com.alnevex.changancv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The splash banner's "skip" button: a text inside a ring that empties as the countdown runs.
 * start() runs the countdown, reporting each step to onProgress and its end to onProgressFinish;
 * a tap stops it and reports onProgressClick.
 */
public class CircleProgressbar extends TextView {
    public interface OnProgressListener {
        void onProgressFinish();

        void onProgress(int progress);

        void onProgressClick();
    }

    /** The countdown's length in ms, and the number of steps it is shown in. */
    private static final long DURATION = 3000;
    /**
     * Each step is 3000 / 100 = 30 ms apart.
     */
    private static final int STEPS = 100;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingRect = new RectF();
    private OnProgressListener mListener;
    private int mProgress = 0;
    private boolean mRunning = false;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // A tick already posted when stop ran ends here without counting.
            if (!mRunning) {
                return;
            }
            mProgress++;
            invalidate();
            if (mListener != null) {
                mListener.onProgress(mProgress);
            }
            if (mProgress >= STEPS) {
                mRunning = false;
                if (mListener != null) {
                    mListener.onProgressFinish();
                }
            } else {
                postDelayed(this, DURATION / STEPS);
            }
        }
    };

    public CircleProgressbar(Context context) {
        this(context, null);
    }

    public CircleProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        // The ring's stroke is 4 dp converted to pixels.
        mRingPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mRingPaint.setColor(Color.RED);
        // Set on super in the constructor, so every tap stops the countdown; a later call to
        // setOnClickListener would replace this.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
                if (mListener != null) {
                    mListener.onProgressClick();
                }
            }
        });
    }

    public void setProgressListener(OnProgressListener listener) {
        mListener = listener;
    }

    public void start() {
        // Stopping first keeps a restart from running two tick chains at once.
        stop();
        mProgress = 0;
        mRunning = true;
        postDelayed(mTick, DURATION / STEPS);
    }

    private void stop() {
        mRunning = false;
        removeCallbacks(mTick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke so the ring is drawn fully inside the view.
        float inset = mRingPaint.getStrokeWidth() / 2;
        mRingRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Starts at the top (-90°) and sweeps clockwise over what is left: at progress 25 the arc
        // is 360 × 75 / 100 = 270°.
        canvas.drawArc(mRingRect, -90, 360f * (STEPS - mProgress) / STEPS, false, mRingPaint);
    }
}
