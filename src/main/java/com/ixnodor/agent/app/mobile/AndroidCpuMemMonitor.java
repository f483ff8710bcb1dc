/*
 * Keeps cpuUsedPercent current from one daemon thread that compares the process's CPU time with
 * the elapsed real time every 5 s. start() is synchronized and returns early once a sampler
 * exists, so repeated calls keep a single thread.
 */
package com.ixnodor.agent.app.mobile;

import android.os.Process;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's CPU use in percent of the device's cores, sampled every 5 s by a daemon thread.
 */
public class AndroidCpuMemMonitor {
    public static final AtomicInteger cpuUsedPercent = new AtomicInteger(0);
    private static Thread sampler;

    public static synchronized void start() {
        if (sampler != null) {
            return;
        }
        sampler = new Thread(new Runnable() {
            @Override
            public void run() {
                long cpu = Process.getElapsedCpuTime();
                long wall = SystemClock.elapsedRealtime();
                while (true) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long nowCpu = Process.getElapsedCpuTime();
                    long nowWall = SystemClock.elapsedRealtime();
                    // Guards the division against a zero or negative interval.
                    if (nowWall > wall) {
                        int cores = Runtime.getRuntime().availableProcessors();
                        // For example, 2000 ms of CPU over 5000 ms on 4 cores gives 2000 * 100 /
                        // (5000 * 4) = 10.
                        cpuUsedPercent.set((int) ((nowCpu - cpu) * 100 / ((nowWall - wall) * cores)));
                    }
                    cpu = nowCpu;
                    wall = nowWall;
                }
            }
        }, "IxnodorCpuMonitor");
        sampler.setDaemon(true);
        sampler.start();
    }
}
