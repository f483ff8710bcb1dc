package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng share (see com.umeng.socialize.ShareAction): the target platforms.
 */
public enum SHARE_MEDIA {
    QQ, WEIXIN, WEIXIN_CIRCLE
}
