/*
 * The setters only record values, keeping them in the order first set, and nothing is checked or
 * sent until show(). show() then either aims the send intent at one platform's package or wraps it
 * in a chooser. Only QZone and WechatMoments are known by name: any other name is used as both the
 * platform name and the package name, so hidden or direct names that are not known only match when
 * they are package names. The listener is told the outcome only when the context is an Activity,
 * on that activity's next resume. Each instance hears only its own chooser broadcast, because the
 * action includes its identity hash.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Stand-in for ShareSDK's OnekeyShare (ShareSDK is not served by any registry). show() hands the
 * content to Android's share chooser as ACTION_SEND: the title as subject, the text and link as
 * text, a local image (setImagePath) as a stream through the app's FileProvider, and every field
 * also as an extra under its own name ("title", "titleUrl", "text", "imageUrl", "imagePath", "url",
 * "site", "siteUrl"). The apps of hidden platforms are left out of the chooser; with setPlatform the
 * content goes straight to that platform's app. The PlatformActionListener hears onComplete when
 * an app took the share, onCancel when the user came back without picking one, and onError when no
 * app can take it.
 */
public class OnekeyShare {
    private static final Platform[] PLATFORMS = {new QZone(), new WechatMoments()};

    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private final List<String> hiddenPlatforms = new ArrayList<String>();
    private String platform;
    private PlatformActionListener callback;

    /** Sign-in through the platform's app is the platform app's business here: nothing to do. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        fields.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        fields.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        fields.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        fields.put("imageUrl", imageUrl);
    }

    public void setImagePath(String imagePath) {
        fields.put("imagePath", imagePath);
    }

    public void setUrl(String url) {
        fields.put("url", url);
    }

    public void setSite(String site) {
        fields.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        fields.put("siteUrl", siteUrl);
    }

    public void addHiddenPlatform(String name) {
        hiddenPlatforms.add(name);
    }

    public void setPlatform(String name) {
        platform = name;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            send.putExtra(field.getKey(), field.getValue());
        }
        if (fields.get("title") != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, fields.get("title"));
        }
        String text = fields.get("text") == null ? "" : fields.get("text");
        if (fields.get("url") != null) {
            text = text.isEmpty() ? fields.get("url") : text + "\n" + fields.get("url");
        }
        send.putExtra(Intent.EXTRA_TEXT, text);
        if (fields.get("imagePath") != null) {
            Uri image = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                    new File(fields.get("imagePath")));
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, image);
            send.setClipData(ClipData.newRawUri(null, image));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }

        Platform direct = null;
        Intent start;
        if (platform != null) {
            direct = named(platform);
            send.setPackage(direct.getPackageName());
            if (context.getPackageManager().resolveActivity(send, 0) == null) {
                if (callback != null) {
                    callback.onError(direct, Platform.SHARE, new ActivityNotFoundException(direct.getPackageName()));
                }
                return;
            }
            start = send;
        } else {
            start = chooser(context, send);
        }
        if (context instanceof Activity) {
            listen((Activity) context, direct);
        } else {
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(start);
    }

    private String chosenAction(Context context) {
        return context.getPackageName() + ".SHARE_CHOSEN." + System.identityHashCode(this);
    }

    private Intent chooser(Context context, Intent send) {
        List<ComponentName> excluded = new ArrayList<ComponentName>();
        for (ResolveInfo app : context.getPackageManager().queryIntentActivities(send, 0)) {
            for (String hidden : hiddenPlatforms) {
                if (named(hidden).getPackageName().equals(app.activityInfo.packageName)) {
                    excluded.add(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
                }
            }
        }
        Intent chooser;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent chosen = new Intent(chosenAction(context)).setPackage(context.getPackageName());
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, chosen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            chooser = Intent.createChooser(send, fields.get("title"), sender.getIntentSender());
        } else {
            chooser = Intent.createChooser(send, fields.get("title"));
        }
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded.toArray(new ComponentName[0]));
        return chooser;
    }

    /**
     * Waits for the app the share went to (the chooser tells which) and for the user to come back
     * to the activity that shared, then tells the listener.
     */
    private void listen(final Activity activity, Platform direct) {
        final Platform[] chosen = {direct};
        final Application application = activity.getApplication();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
                if (component != null) {
                    chosen[0] = ofPackage(component.getPackageName());
                }
            }
        };
        IntentFilter filter = new IntentFilter(chosenAction(activity));
        if (Build.VERSION.SDK_INT >= 33) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed != activity) {
                    return;
                }
                application.unregisterActivityLifecycleCallbacks(this);
                application.unregisterReceiver(receiver);
                if (callback == null) {
                    return;
                }
                if (chosen[0] != null) {
                    callback.onComplete(chosen[0], Platform.SHARE, new HashMap<String, Object>());
                } else {
                    callback.onCancel(null, Platform.SHARE);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    private static Platform named(String name) {
        for (Platform known : PLATFORMS) {
            if (known.getName().equals(name)) {
                return known;
            }
        }
        return new Platform(name, name);
    }

    private static Platform ofPackage(String packageName) {
        for (Platform known : PLATFORMS) {
            if (known.getPackageName().equals(packageName)) {
                return known;
            }
        }
        return new Platform(packageName, packageName);
    }
}
