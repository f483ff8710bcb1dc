/*
 * Builds an authorization string by HMAC-signing a query-style text of app id, secret id, expiry,
 * current time, a random number and user id. The signature bytes are joined with that text,
 * Base64-encoded and appended to a caller-supplied StringBuffer. An int return reports success or
 * the reason no signature was made.
 */
package cn.com.alnevex.changancv.tools;

import java.util.Random;

public class YoutuSign {
    /**
     * Returns 0 after appending to sign, -1 when secretId or secretKey counts as empty, and -2
     * when userId is longer than 64 characters; sign is left untouched on failure.
     */
    public static int appSign(String appid, String secretId, String secretKey, long expired, String userId, StringBuffer sign) {
        return appSignBase(appid, secretId, secretKey, expired, userId, null, sign);
    }


    private static int appSignBase(String appid, String secretId, String secretKey, long expired, String userId, String fileId, StringBuffer authStr) {
        if (!YoutuSign.empty(secretId) && !YoutuSign.empty(secretKey)) {
            // if user id
            String userIdstr;
            if (!empty(userId)) {
                if (userId.length() > 64) {
                    return -2;
                }
                userIdstr = userId;
            } else {
                userIdstr = "";
            }
            // The timestamp is in seconds, and an empty user id still adds a trailing "u=" field.
            long now = System.currentTimeMillis() / 1000;
            int rdm = Math.abs(new Random().nextInt());
            String plainText = "a=" + appid + "&k=" + secretId + "&e=" + expired + "&t=" + now +
                    "&r=" + rdm + "&u=" + userIdstr;
            byte[] bin = hashHmac(plainText, secretKey);

            // The HMAC bytes come first, followed by the plaintext bytes, so the signed fields
            // travel inside the encoded result.
            byte[] allBytes = new byte[bin.length + plainText.getBytes().length];
            System.arraycopy(bin, 0, allBytes, 0, bin.length);
            System.arraycopy(plainText.getBytes(), 0, allBytes, bin.length, plainText.getBytes().length);

            authStr.append(Base64Util.encode(allBytes));
            return 0;
        } else {
            return -1;
        }
    }

    private static byte[] hashHmac(String plainText, String key) {
        try {
            return HMACSHA1.getSignature(plainText, key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Besides null and blank strings, the literal "null" (after trimming) also counts as empty.
     */
    public static boolean empty(String str) {
        if (str == null || str.trim().equals("") || str.trim().equals("null")) {
            return true;
        }
        return false;
    }
}
