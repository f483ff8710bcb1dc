package teamchat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for the team-chat (IM) sign-in service that LoginTribeActivity signs in to (its SDK is
 * gone from the app: LoginSampleHelper, TribeSampleHelper and ALiMethod are named after it, and
 * the service is not available): a plain sign-in that accepts any user id with a password and
 * answers on the main thread.
 */
public class TeamChatService {
    public interface LoginCallback {
        void onSuccess();

        void onError(String message);
    }

    private static String appKey;
    private static String userId;

    public static void init(Context context, String key) {
        appKey = key;
    }

    public static void login(final String user, final String password, final LoginCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
                    callback.onError("登录失败");
                    return;
                }
                userId = user;
                callback.onSuccess();
            }
        });
    }
}
