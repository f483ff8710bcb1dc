/*
 * App-wide frame clock: one CountDownTimer ticks every 16 ms and restarts itself when its 30-day
 * span ends, so it runs until release. Each tick measures the milliseconds since the previous tick
 * and hands that delay to every registered RunnerListener. Listeners added between ticks wait in a
 * pending list and join on the next tick. init must run before addListener, remListener or the
 * first tick because it creates both lists; release cancels the timer and drops them.
 */
package com.rendalia.common;

import android.os.CountDownTimer;

import java.util.LinkedList;
import java.util.ListIterator;

public class GlobalRunner extends CountDownTimer {
    /**
     * 30 days in milliseconds, 2,592,000,000; onFinish restarts the countdown, so this only bounds
     * one run.
     */
    private static final long MAX_TIME = 1000L * 60 * 60 * 24 * 30;
    /**
     * Requested tick period in milliseconds; listeners receive the measured gap rather than this
     * value.
     */
    private static final long INTERVAL = 16;

    /**
     * Wall-clock time of the last tick, used to compute each tick's delay.
     */
    private long mTime;
    private LinkedList<RunnerListener> mListeners;
    /**
     * Listeners registered since the last tick, with their registration times; kept apart from
     * mListeners until onTick merges them.
     */
    private LinkedList<AddedListener> mAddedListeners;
    private static GlobalRunner sInstance = null;

    /**
     * Package-private, so other code reaches the shared object through instance().
     */
    GlobalRunner() {
        super(MAX_TIME, INTERVAL);
    }

    /**
     * Starts timing from now, so the first tick's delay is the time since init.
     */
    public void init() {
        mTime = System.currentTimeMillis();
        mListeners = new LinkedList<RunnerListener>();
        mAddedListeners = new LinkedList<AddedListener>();
        start();
    }

    public void release() {
        cancel();
        mAddedListeners = null;
        mListeners = null;
    }

    @Override
    public void onFinish() {
        start();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        long now = System.currentTimeMillis();
        // Ticks at 1000 and 1017 ms give a delay of 17 to every listener.
        long delay = now - mTime;
        mTime = now;
        // 触发回调函数
        if (!mListeners.isEmpty()) {
            // A copy, so a listener may add or remove listeners from its onTick.
            for(ListIterator<RunnerListener> it = new LinkedList<RunnerListener>(mListeners).listIterator(); it.hasNext();) {
                it.next().onTick(delay);
            }
        }
        // 添加清理监听类列表
        if (!mAddedListeners.isEmpty()) {
            // New listeners first get the time since they were added, then join mListeners. Moving
            // them after the main loop keeps each from being called twice this tick. The first loop
            // runs over a copy, so their onTick may add or remove listeners.
            for(ListIterator<AddedListener> it = new LinkedList<AddedListener>(mAddedListeners).listIterator(); it.hasNext();) {
                AddedListener addedListener = it.next();
                // A listener added at 1010 ms and first run at 1017 ms gets 7, so the time it sees
                // starts at registration.
                long surplus = now - addedListener.getAddedTime();
                addedListener.getListener().onTick(surplus);
            }
            // Runs over the live list, so a listener queued by one of the callbacks just above is
            // moved in as well, without a first call, and starts with a normal delay on the next
            // tick.
            for(ListIterator<AddedListener> it = mAddedListeners.listIterator(); it.hasNext();) {
                mListeners.add(it.next().getListener());
            }
            mAddedListeners.clear();
        }
    }

    /**
     * Ignores a listener that is already active (matched by equals) or already pending (matched by
     * identity). Otherwise it queues the listener with the current time, so its first callback
     * comes on the next onTick rather than immediately.
     */
    public void addListener(RunnerListener l) {
        if (mListeners.contains(l)) {
            return;
        }
        // 监听新增列表检查是否有重复
        for(ListIterator<AddedListener> it = mAddedListeners.listIterator(); it.hasNext();) {
            if (it.next().getListener() == l) {
                return;
            }
        }
        // 添加到监听新增列表
        mAddedListeners.add(new AddedListener(l));
    }

    public void remListener(RunnerListener l) {
        // 如果已经被添加,直接移除
        if (mListeners.remove(l)) {
            return;
        }
        // 从监听新增列表中移除
        for(ListIterator<AddedListener> it = mAddedListeners.listIterator(); it.hasNext();) {
            if (it.next().getListener() == l) {
                it.remove();
                return;
            }
        }
    }

    /**
     * Created lazily on first call; the timer does not run until init is called.
     */
    public static GlobalRunner instance() {
        if (sInstance == null) {
            sInstance = new GlobalRunner();
        }
        return sInstance;
    }

    /**
     * Pairs a pending listener with the wall-clock time it was added.
     */
    private class AddedListener {
        private RunnerListener mListener;
        private long mAddedTime;

        public AddedListener(RunnerListener l) {
            mListener = l;
            mAddedTime = System.currentTimeMillis();
        }

        public RunnerListener getListener() {
            return mListener;
        }

        public long getAddedTime() {
            return mAddedTime;
        }
    }
}
