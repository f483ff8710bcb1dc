package cn.com.alnevex.kaicheng;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import cn.com.alnevex.kaicheng.application.IMUserApplication;
import stubs.backend.Backend;
import stubs.collector.Collector;

/**
 * The start command (README): the manifest's Application, then its launcher activity, as Android
 * starts them, with the back end's stand-in started and the base URL pointing at it, and the
 * monitoring agent pointed at the collector stand-in; it prints what the screen shows and what the
 * agent sent. Surefire's default pattern does not pick it up.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Collector collector = new Collector().start();
        collector.settings.put("submitInterval", "1");
        collector.pointAgentHere();
        Backend backend = Backend.start();
        IMUserApplication.instance().setBaseUrl(backend.url());
        System.out.println("== back end:    " + backend.url());
        MainActivity activity = launch(null).get();
        Robolectric.flushForegroundThreadScheduler();
        Activity top = activity;
        System.out.println("== application: " + activity.getApplication().getClass().getName());
        System.out.println("== activity:    " + top.getClass().getName());
        System.out.println("== page:        " + lastUrl(activity));
        for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("== started:     " + (next.getComponent() != null ? next.getComponent().getClassName() : next.getAction()));
            if (next.getComponent() != null) {
                // Android brings the started screen up on top, as the first run's guide
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                System.out.println("== on top:      " + top.getClass().getName());
            }
        }
        printTexts(top.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog:      " + dialog.getClass().getName());
            printTexts(dialog.getWindow().getDecorView());
        }
        Thread.sleep(2500);
        System.out.println("== collector:   config asked by appKey="
                + collector.server.receivedOn(Collector.CONFIG).get(0).param("appKey") + ", batches " + collector.batches);
        collector.stop();
        backend.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("== text:        " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
