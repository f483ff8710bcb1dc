/*
 * Fires onCount at a fixed interval driven by GlobalRunner's tick delays, either repeatedly or
 * once. start registers the counter with GlobalRunner and stop unregisters it; a new counter stays
 * stopped until start is called.
 */
package com.rendalia.common;

public abstract class RunnerCounter extends RunnerListener {
    private float mInterval;
    private boolean mRepeat;
    private float mTime;
    private boolean mStop;

    public RunnerCounter(float interval) {
        this(interval, true);
    }

    public RunnerCounter(float interval, boolean repeat) {
        mInterval = interval;
        mRepeat = repeat;
        mTime = 0f;
        mStop = true;
    }

    public abstract void onCount();

    /**
     * Adds the delay to the accumulated time and fires once per whole interval, keeping the
     * remainder. With an interval of 100 and 16 ms ticks, the seventh tick brings the total to
     * 112, fires and leaves 12; a single 250 ms delay fires twice and leaves 50. A one-shot
     * counter fires once and then stops.
     */
    @Override
    public void onTick(long delay) {
    	if (isStoped()) {
    		return;
    	}
        mTime += delay;
        while (mTime >= mInterval) {
           onCount();
           if (!mRepeat) {
               stop();
               break;
           }
           mTime -= mInterval;
        }
    }

    /**
     * A repeating counter fires immediately on start and then once per interval. Accumulated time
     * is not reset, so time left over from before a stop carries into the next run.
     */
    public void start() {
    	if (mStop) {
            if (mRepeat) {
                onCount();
            }
    		mStop = false;
    		GlobalRunner.instance().addListener(this);
    	}
    }

    public void stop() {
    	if (!mStop) {
    		mStop = true;
    		GlobalRunner.instance().remListener(this);
    	}
    }

    public boolean isStoped() {
    	return mStop;
    }
}
