package org.xwalk.core;

import android.app.Application;

/**
 * Stand-in for Crosswalk's XWalkApplication (Crosswalk is not served by any registry): a plain
 * Application, which is all DotCApplication needs from it.
 */
public class XWalkApplication extends Application {
}
