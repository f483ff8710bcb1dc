/*
 * Shows a toast on the given activity when an unbind request ends: "解绑成功" on any response, "解绑失败"
 * when the call fails.
 */
package cn.com.alnevex.sso;

import cn.com.alnevex.changancv.tools.ToastUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

class UnbindCallback implements SsoCallback {

    final QqWebActivity activity;

    UnbindCallback(QqWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call call, Response response) {
        ToastUtil.show(activity, "解绑成功");
    }

    @Override
    public void onFailed(Call call, IOException e) {
        ToastUtil.show(activity, "解绑失败");
    }
}
