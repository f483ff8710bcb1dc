/*
 * Encrypts with the public keys that AllKey ships and decrypts with the matching server-side keys
 * from BackendKeys, and for the password key also the reverse direction. A long text checks that
 * the app's ciphertext splits into blocks the server can decrypt one by one. An unparseable key
 * checks that CryptionUtil answers null instead of throwing.
 */
package cn.com.alnevex.packaging;

import cn.com.alnevex.changancv.tools.AllKey;
import cn.com.alnevex.kaicheng.AppTestBase;
import cn.com.alnevex.sso.BaseUtils;
import cn.com.alnevex.util.cac.CryptionUtil;
import cn.com.alnevex.util.cac.KeyUtil;

import com.tallalix.zxing.utils.RSAUtils;

import org.junit.Test;

import stubs.backend.BackendKeys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The public keys the app ships pair with the private keys its servers hold. */
public class ShippedKeysTest extends AppTestBase {
    @Test
    public void whatTheAppEncryptsItsServersRead() throws Exception {
        StringBuilder longText = new StringBuilder();
        // Forty repetitions of a short Chinese prefix and an index make the UTF-8 input longer
        // than one RSA block, so the ciphertext comes out as two blocks.
        for (int i = 0; i < 40; i++) {
            longText.append("密码-").append(i);
        }
        byte[] cipher = RSAUtils.encryptByPublicKey(longText.toString().getBytes("UTF-8"), BaseUtils.decode(AllKey.instance().getPassWordKey()));
        // 512 bytes is exactly two 256-byte ciphertext blocks.
        assertEquals(512, cipher.length);
        StringBuilder read = new StringBuilder();
        // Each 256-byte block is base64-encoded and decrypted on its own. Joining the plaintexts
        // in order must rebuild the original string.
        for (int offset = 0; offset < cipher.length; offset += 256) {
            byte[] block = java.util.Arrays.copyOfRange(cipher, offset, offset + 256);
            read.append(BackendKeys.decrypt(BaseUtils.encode(block), BackendKeys.PASSWORD));
        }
        assertEquals(longText.toString(), read.toString());

        String pin = BaseUtils.encode(RSAUtils.encryptByPublicKey("1234".getBytes(), BaseUtils.decode(AllKey.instance().getPingKey())));
        assertEquals("1234", BackendKeys.decrypt(pin, BackendKeys.PIN));

        // The password key pair also works the other way: the server encrypts with its private key
        // and the app decrypts with the shipped public key.
        String fromServer = BackendKeys.encrypt("车辆已锁", BackendKeys.PASSWORD);
        assertEquals("车辆已锁", new String(RSAUtils.decryptByPublicKey(BaseUtils.decode(fromServer),
                BaseUtils.decode(AllKey.instance().getPassWordKey())), "UTF-8"));

        assertNull(CryptionUtil.encrypt("x", KeyUtil.publicKeyBase64ToKey("not a key")));
    }
}
