package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for JPush's TagAliasCallback (the served JPush SDK dropped this API): the answer to
 * setAlias/setTags, 0 meaning success.
 */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
