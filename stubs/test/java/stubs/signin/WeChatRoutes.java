package stubs.signin;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.StubServer;

/**
 * Stand-in for WeChat's API (the WeChat sign-in service, "sso.wxApi" in assets/config.json): the
 * sns/oauth2/access_token and sns/userinfo calls of the WeChat sign-in. It plays the one WeChat
 * user signed in on this phone, named at install: each authorization code is taken once, the
 * user's openid is per app and its unionid the same for all apps.
 */
public class WeChatRoutes {
    private final String user;
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    private WeChatRoutes(String user) {
        this.user = user;
    }

    public static WeChatRoutes install(StubServer server, String user) {
        final WeChatRoutes w = new WeChatRoutes(user);
        server.route("/sns/oauth2/access_token", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                if (r.param("code") == null || !w.usedCodes.add(r.param("code"))) {
                    return new JSONObject().put("errcode", 40163).put("errmsg", "code been used").toString();
                }
                String openid = UUID.nameUUIDFromBytes((r.param("appid") + "/" + w.user).getBytes()).toString();
                String token = UUID.randomUUID().toString();
                w.tokens.put(token, openid);
                return new JSONObject().put("access_token", token).put("expires_in", 7200).put("openid", openid)
                        .put("refresh_token", UUID.randomUUID().toString()).put("scope", "snsapi_userinfo").toString();
            }
        });
        server.route("/sns/userinfo", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                String openid = w.tokens.get(String.valueOf(r.param("access_token")));
                if (openid == null || !openid.equals(r.param("openid"))) {
                    return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential").toString();
                }
                return new JSONObject().put("openid", openid).put("nickname", w.user)
                        .put("unionid", UUID.nameUUIDFromBytes(w.user.getBytes()).toString()).toString();
            }
        });
        return w;
    }
}
