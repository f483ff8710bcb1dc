package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's Platform (ShareSDK is not served by any registry): a share target, named
 * as the app names it, with the package of the app that shares there. OnekeyShare hands one to
 * the PlatformActionListener.
 */
public class Platform {
    /** The action code of a share, reported to PlatformActionListener. */
    public static final int SHARE = 9;

    private final String name;
    private final String packageName;

    public Platform(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
