package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the QQ Connect SDK (see com.tencent.tauth.Tencent): the signed-in user's unionid,
 * the id one QQ user has across all apps of one developer. Here it is the name-based UUID of the
 * user's openid, and it is answered on the main thread as QQ's answer would be.
 */
public class UnionInfo {
    private final QQToken token;

    public UnionInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUnionId(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token.getAccessToken() == null || token.getOpenId() == null) {
                    listener.onError(new UiError(-1, "not signed in", null));
                    return;
                }
                try {
                    JSONObject answer = new JSONObject();
                    answer.put("openid", token.getOpenId());
                    answer.put("unionid", UUID.nameUUIDFromBytes(token.getOpenId().getBytes()).toString());
                    listener.onComplete(answer);
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
    }
}
