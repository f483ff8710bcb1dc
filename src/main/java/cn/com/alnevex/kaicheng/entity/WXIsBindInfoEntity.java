package cn.com.alnevex.kaicheng.entity;

/**
 * What the page is told after a third-party sign-in: isBind "bind" with the account's tokens, or
 * "unbind".
 */
public class WXIsBindInfoEntity {
    private String isBind;
    private String token;
    private String refreshToken;

    public WXIsBindInfoEntity(String isBind, String token, String refreshToken) {
        this.isBind = isBind;
        this.token = token;
        this.refreshToken = refreshToken;
    }
}
