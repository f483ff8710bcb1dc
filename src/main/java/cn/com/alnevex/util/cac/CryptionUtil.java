/*
 * Encrypts and decrypts short UTF-8 strings with RSA and PKCS#1 v1.5 padding, carrying ciphertext
 * as Base64 text through KeyUtil, and hashes passwords with MD5 in one of two salted schemes. The
 * four methods taking a Base64 key first turn it into a Key with KeyUtil and then run the same
 * cipher steps as encrypt and decrypt; each cipher method returns null instead of throwing when a
 * step inside its try fails.
 */
package cn.com.alnevex.util.cac;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;

public final class CryptionUtil {

    private CryptionUtil() {
    }

    private static final String ALGORITHM_MD5 = "MD5";
    private static final String UTF8 = "utf-8";

    /**
     * 加密
     *
     * @param publicKey
     * @return
     */
    public static String encrypt(String txt, Key publicKey) {
        // A fresh Cipher is created on each call, so no cipher state is shared. Padding in one RSA
        // block caps the input at the key length minus 11 bytes, e.g. 245 UTF-8 bytes for a
        // 2048-bit key; longer text makes doFinal throw and the method returns null.
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return KeyUtil.encryptBASE64(cipher.doFinal(txt.getBytes(UTF8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解密
     *
     * @param privateKey
     * @return
     */
    public static String decrypt(String txt, Key privateKey) {
        // Reverses encrypt: Base64-decodes through KeyUtil, decrypts, and reads the bytes as
        // UTF-8; a wrong key or damaged text ends in the catch and gives null.
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(KeyUtil.decryptBASE64(txt)), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 公钥加密
     *
     * @param txt
     * @param publicKeyBase64
     * @return
     */
    public static String publicKeyEncrypt(String txt, String publicKeyBase64) {
        // The key conversion runs before the try, so only the cipher steps below fall back to
        // null.
        Key publicKey = KeyUtil.publicKeyBase64ToKey(publicKeyBase64);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return KeyUtil.encryptBASE64(cipher.doFinal(txt.getBytes(UTF8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 公钥解密
     *
     * @param txt
     * @param publicKeyBase64
     * @return
     */
    public static String publicKeyDecrypt(String txt, String publicKeyBase64) {
        Key publicKey = KeyUtil.publicKeyBase64ToKey(publicKeyBase64);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return new String(cipher.doFinal(KeyUtil.decryptBASE64(txt)), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 私钥加密
     *
     * @param txt
     * @param privateKeyBase64
     * @return
     */
    public static String privateKeyEncrypt(String txt, String privateKeyBase64) {
        Key privateKey = KeyUtil.privateKeyBase64ToKey(privateKeyBase64);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            return KeyUtil.encryptBASE64(cipher.doFinal(txt.getBytes(UTF8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 私钥解密
     *
     * @param txt
     * @param privateKeyBase64
     * @return
     */
    public static String privateKeyDecrypt(String txt, String privateKeyBase64) {
        Key privateKey = KeyUtil.privateKeyBase64ToKey(privateKeyBase64);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(KeyUtil.decryptBASE64(txt)), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Renders the digest as lowercase hex, padding bytes below 0x10 with a leading zero: 0x05
     * gives "05" and 0xab gives "ab", so MD5's 16 bytes always become 32 characters. A failure
     * such as an unknown algorithm name returns null.
     */
    private static String digest(String str, String algorithm) {
        try {
            MessageDigest md5 = MessageDigest.getInstance(algorithm);
            md5.reset();
            md5.update(str.getBytes(UTF8));
            StringBuffer sb = new StringBuffer();
            byte[] bt = md5.digest();

            for (int i = 0; i < bt.length; i++) {
                if ((bt[i] & 0xff) < 0x10) {
                    sb.append("0");
                }
                sb.append(Long.toString(bt[i] & 0xff, 16));
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 对密码进行加密
     *
     * @param pwd
     * @param salt
     * @param loginVersion
     * @return
     */
    public static String encryptPassword(String pwd, String salt, int loginVersion) {
        // Starts empty, so any loginVersion other than 0 or 1 returns "". With pwd "abc" and salt
        // "xy", version 0 hashes "abcxy", while version 1 hashes the 32-character hex MD5 of "abc"
        // followed by "xy"; both results are 32 lowercase hex characters.
        String strPwd = "";
        switch (loginVersion) {
            case 0:// 登录兼容 密码明文+密钥的MD5值
                strPwd = pwd.concat(salt);
                strPwd = digest(strPwd, ALGORITHM_MD5);
                break;
            case 1:// 登录规范 密码明文的MD5值+密钥
                strPwd = pwd;
                String md5Pwd = digest(strPwd, ALGORITHM_MD5);
                strPwd = md5Pwd.concat(salt);
                strPwd = digest(strPwd, ALGORITHM_MD5);
                break;
            default:
                break;
        }

        return strPwd;
    }

}
