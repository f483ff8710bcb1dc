/*
 * Field names match the answer's JSON keys exactly, so parsing fills them directly.
 */
package cn.com.alnevex.kaicheng.wxapi.entity;

/**
 * WeChat's sns/oauth2/access_token answer.
 */
public class WXTokenEntity {
    public String access_token;
    public String openid;
    public int expires_in;
    public String refresh_token;
}
