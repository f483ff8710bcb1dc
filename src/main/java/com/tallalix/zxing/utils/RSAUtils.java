package com.tallalix.zxing.utils;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5 padding, named so that every platform pads alike) with an X.509 public key:
 * encrypts for the holder of the private key, and reads what that holder encrypted. Data longer
 * than one block goes block by block.
 */
public class RSAUtils {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /** The bytes PKCS#1 v1.5 padding takes from each block. */
    private static final int PADDING = 11;

    public static byte[] encryptByPublicKey(byte[] data, byte[] publicKey) throws Exception {
        return run(Cipher.ENCRYPT_MODE, data, publicKey);
    }

    public static byte[] decryptByPublicKey(byte[] data, byte[] publicKey) throws Exception {
        return run(Cipher.DECRYPT_MODE, data, publicKey);
    }

    private static byte[] run(int mode, byte[] data, byte[] publicKey) throws Exception {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        int keyBytes = (key.getModulus().bitLength() + 7) / 8;
        int block = mode == Cipher.ENCRYPT_MODE ? keyBytes - PADDING : keyBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return out.toByteArray();
    }
}
