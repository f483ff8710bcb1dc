package com.android.tedcoder.wkvideoplayer.dlna.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the player library's list of DLNA renderers found on the network (a device
 * service that is not served): it holds the names found, which nothing here adds to.
 */
public class DLNAContainer {
    private static final DLNAContainer sInstance = new DLNAContainer();
    private final List<String> mDevices = new ArrayList<String>();

    public static DLNAContainer getInstance() {
        return sInstance;
    }

    public synchronized void clear() {
        mDevices.clear();
    }
}
