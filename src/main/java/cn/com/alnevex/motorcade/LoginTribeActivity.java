/*
 * Signs a user in to the team chat service with credentials passed in the launching intent, then
 * closes itself. onCreate shows the loading dialog, reads a JSON string from the "datas" extra,
 * takes its imUserId and imPassword fields and hands them to loginIM. loginIM initialises
 * TeamChatService with APP_KEY before calling its login. The dialog is closed and the activity
 * finished only inside the login callback, so when parsing throws JSONException the dialog stays
 * up and the screen stays open.
 */
package cn.com.alnevex.motorcade;

import android.os.Bundle;
import android.view.View;

import cn.com.alnevex.changancv.BaseActivity;
import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.kaicheng.R;

import com.ixnodor.agent.app.mobile.g2.JSONObjectInjector;

import org.json.JSONException;
import org.json.JSONObject;

import teamchat.TeamChatService;

public class LoginTribeActivity extends BaseActivity {

    /**
     * Passed to TeamChatService.init each time loginIM runs.
     */
    private String APP_KEY = "YOUR_APP_KEY";

    public static String ADD_TRIBTE_USER_ID = "";

    static LoginTribeActivity mLoginTribeActivity = null;
    /**
     * Returns the object held in mLoginTribeActivity, creating it on the first call while the
     * field is null; nothing else in this class assigns the field.
     */
    public static LoginTribeActivity getInstance() {
        if (mLoginTribeActivity == null) {
            mLoginTribeActivity = new LoginTribeActivity();
            return mLoginTribeActivity;
        } else {
            return mLoginTribeActivity;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoadingDialog();
        setContentView(R.layout.activity_login_tribe);
        Bundle bundle = getIntent().getExtras();
        // The extra must hold a JSON object with string fields imUserId and imPassword; getString
        // throws JSONException when either key is missing, and the catch below only logs it.
        String datas = bundle.getString("datas");
        try {
            JSONObject jsonObject = JSONObjectInjector.JSONObjectInjector(datas,"cn/com/alnevex/motorcade/LoginTribeActivity","onCreate");
            String userId = jsonObject.getString("imUserId");
            String userPassword = jsonObject.getString("imPassword");
            // Both values are trimmed so surrounding whitespace in the payload never reaches the
            // login call.
            loginIM(userId.toString().trim(), userPassword.toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initDatas() {
    }

    @Override
    public void onOptiClick(View v) {

    }

    /**
     * init runs before login so the service has its key when the sign-in starts.
     */
    public void loginIM(String userId, String userPws) {
        init(APP_KEY, userId);
        // The team chat signs in; either way the dialog closes and the
        // screen returns to the page.
        TeamChatService.login(userId, userPws, new TeamChatService.LoginCallback() {
            @Override
            public void onSuccess() {
                closeLoadingDialog();
                finish();
            }

            @Override
            public void onError(String message) {
                closeLoadingDialog();
                ToastUtil.show(LoginTribeActivity.this, message);
                finish();
            }
        });
    }

    /**
     * Passes the application context, which outlives this activity, together with the key.
     */
    private void init(String appKey, String userId) {
        TeamChatService.init(getApplicationContext(), appKey);
    }
}
