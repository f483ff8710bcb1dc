/*
 * Holds the access and refresh tokens as Gson fills them from JSON.
 */
package cn.com.alnevex.sso;

import com.google.gson.annotations.SerializedName;

/**
 * The sign-in server's token answer.
 */
public class AccessData {
    /**
     * refresh_token matches its JSON key by its field name; this field needs the annotation.
     */
    @SerializedName("access_token")
    private String accessToken;
    private String refresh_token;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
