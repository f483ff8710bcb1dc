package cn.com.alnevex.util.cac;

import cn.com.alnevex.sso.BaseUtils;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA keys from their Base64 text (public: X.509, private: PKCS#8); a key that does not decode
 * gives null, so CryptionUtil's calls answer null as for any other failure.
 */
public final class KeyUtil {

    private KeyUtil() {
    }

    public static Key publicKeyBase64ToKey(String base64) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decryptBASE64(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    public static Key privateKeyBase64ToKey(String base64) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decryptBASE64(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    public static String encryptBASE64(byte[] data) {
        return BaseUtils.encode(data);
    }

    public static byte[] decryptBASE64(String text) {
        return BaseUtils.decode(text);
    }
}
