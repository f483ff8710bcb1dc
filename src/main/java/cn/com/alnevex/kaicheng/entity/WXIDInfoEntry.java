package cn.com.alnevex.kaicheng.entity;

import com.rendalia.common.GlobalConfig;

/**
 * The sign-in settings, from assets/config.json: "sso" holds the production values, "ssoTest"
 * those of the test set-up that differ (getInfo(false), chosen with the demo back end).
 */
public class WXIDInfoEntry {
    /** The sign-in ("cac") server, ending with "/". */
    public static String server;
    public static String CAC_APP_ID;
    /** The sign-in server's RSA public key (Base64 X.509). */
    public static String PUB_KEY;
    public static String QQ_APP_ID;
    public static String redirect_uri;
    public static String WX_APP_ID;
    public static String WX_APP_SECRET;
    /** WeChat's API address (https://api.weixin.qq.com). */
    public static String WX_API;
    public static String client_secret;
    public static String grant_type;

    static {
        getInfo(true);
    }

    public static void getInfo(boolean production) {
        server = setting(production, "server");
        CAC_APP_ID = setting(production, "appId");
        PUB_KEY = setting(production, "pubKey");
        QQ_APP_ID = setting(production, "qqAppId");
        redirect_uri = setting(production, "redirectUri");
        WX_APP_ID = setting(production, "wxAppId");
        WX_APP_SECRET = setting(production, "wxAppSecret");
        WX_API = setting(production, "wxApi");
        client_secret = setting(production, "clientSecret");
        grant_type = setting(production, "grantType");
    }

    private static String setting(boolean production, String key) {
        String value = production ? null : GlobalConfig.instance().getString("ssoTest." + key);
        return value != null ? value : GlobalConfig.instance().getString("sso." + key);
    }
}
