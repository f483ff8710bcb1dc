package cn.com.alnevex.kaicheng;

public final class BuildConfig {
  public final static String APPLICATION_ID = "cn.com.alnevex.kaicheng";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "armv7";
  public final static int VERSION_CODE = 69;
  public final static String VERSION_NAME = "3.2.6";
  public final static boolean DEBUG = false;
}
