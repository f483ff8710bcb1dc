package cn.com.alnevex.kaicheng.wxapi.entity;

/**
 * WeChat's sns/userinfo answer, the part the sign-in uses.
 */
public class WXUnionIDEntity {
    public String openid;
    public String unionid;
}
