package cn.com.alnevex.kaicheng.wxapi;

import cn.com.alnevex.sso.CacOauth2Activity;

/**
 * WeChat hands its answers to the activity named <package>.wxapi.WXEntryActivity; the app's
 * WeChat sign-in handles them.
 */
public class WXEntryActivity extends CacOauth2Activity {
}
