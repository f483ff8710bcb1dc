package cn.com.alnevex.sso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The answer of one SsoManager request, on OkHttp's thread.
 */
public interface SsoCallback {
    void onResponse(Call call, Response response);

    void onFailed(Call call, IOException e);
}
