package cn.com.alnevex.sso;

/**
 * The same RSA helper as com.tallalix.zxing.utils.RSAUtils, under the name AppInfo imports.
 */
public class RSAUtils extends com.tallalix.zxing.utils.RSAUtils {
}
