package cn.com.alnevex.changancv.tools;

import com.rendalia.common.GlobalConfig;

/**
 * The back end's two RSA public keys (Base64 X.509), shipped as settings in assets/config.json:
 * "passWordKey" encrypts account secrets (phone, password, Wi-Fi password), "pingKey" the car PIN.
 */
public class AllKey {
    private static AllKey sInstance;

    public static synchronized AllKey instance() {
        if (sInstance == null) {
            sInstance = new AllKey();
        }
        return sInstance;
    }

    public String getPassWordKey() {
        return GlobalConfig.instance().getString("passWordKey");
    }

    public String getPingKey() {
        return GlobalConfig.instance().getString("pingKey");
    }
}
