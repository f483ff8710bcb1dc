/*
 * Registers every sign-in route on a shared StubServer and keeps all issued states, codes, tickets
 * and tokens in memory. Each QQ code, ticket, authorization code and refresh token is removed when
 * used, so it works only once; a bind token is removed only after a successful bind, and states
 * are never removed.
 */
package stubs.signin;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.StubServer;

/**
 * Stand-in for the sign-in ("cac") server at WXIDInfoEntry.server (a company OAuth2 service) and for
 * QQ's web authorization page it sends the browser to. It keeps accounts (phone and password),
 * which third-party users (type:unionid) are bound to which phone, and every state, code and token
 * it issued; it holds the private key of the "sso.pubKey" setting to read the app's seccode and
 * password. v3 answers are {statusCode, accessToken | bindToken, refreshToken, message}, v1 answers
 * {status_code, ...}.
 */
public class SignInRoutes {
    private static final PrivateKey KEY = stubs.backend.BackendKeys.key("MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCyBGtzPOvunvsPxmnj0n+Mn3jxBPkIEWby6eywh3Ieq8Ten2ckyM/82FhRI5Dsim7SB/nvhFqao8CeIZgPcrciqmEugZOiokjgv/EZJXiYQxT0utvoJfX9kPyj+ozJAxY7jkNj2fbwFyEbRJsXpH9nfICat47APAJ8In8g8vU28CsE79cJS8RAk4DPt9JEMuWTozIANFgjZjppSupfec7+FOoTx+JsBN9y/aYGowcVaY7iRPRXTnY1ZY+dksO1VHVLeBaSkG7vON/vxsIsOQNPf2qn7K1f5O7zqm+Y9w2Ja8uFdSbP3c/XFURGylNs1AAgCP1qhILRSWU3G0MYktJoXdRLYTSLklYNW5T4OHOWTMjv5KtS1VFDG2GlKH5MGFAds6J2UDeFyGHEYvNIU6XXqZsPuDeUUFVUcfupvvke4/+eXNduYRzCHvZdVVlo4tcrs4im0XP77AK0tEpefqGVimReHx4x/A5vRvIWSEpSOJeYtvDnAw1/5DIpCVcgqvjg8DsOQXInt/9gcRpaYDydO3ZcJmQPek0hano50WTAKmwNlcLFU/nNjxbG44xjkzfloIQUZ7lg14mC0NVF3eZBeMOq5Bz09c4TmhHGH8QXMLE15JdFseBr2eRN9McF2cA027UdkJ61Lf4skRT+t4Gv70pVgmhD66YYnBrfpIXE6+y5bHpjOzk3zUMFgUM4sTanUjjvQFFhiX9ieeeYNT5OdGgUCB3IRvp+XVF5OhL/61Bks7Xpwb+6+3dxV0jeP7yz/x1QEXH3xChD4vKJaLd6rPXGMLb9/dJNOfv3ImWJ8y7BC1oRFTjqJ0NW21Ne3W1p/SUiS38SlcbFEEsvFVV0sd553LW5OOyrlaKAJVIHeMS78Mqp7IiRUvSguiRHsP3KC0AfaHurUDo+COGdMsF07QyYtOZ2Ll8J/GPmzNAWXnJlyZHBFPcwj2n82XnoVHCapzbnL3l9gGHnYfm9M/BxAdJd7/j/JVx+THPVUxo83OdcTXZd6VDZu+x3rHzZZ8JsmNeyI2M093bcnX3xm/7nfZPUxPMT7d0K4M6RK8SBg44t1Q85ZQqlbNzIpBZcseDWulvr7516xddqjQJsIVFkuGiwt769Iusvur95gnz4LfG6nzRHzBRGB7+s1TqzplFeGOPAOWtUKFUM3nc2COgTLp7PIlHm/UgRRXjibPhtCLxRIzd7w/j9O/k1CY+0oaWnAuv0sUSKiYdyfLg1DIaEFialvtiNQ0cgYrEqGozwJpg+6zWrIP+kgzUQMVSYPUUn3y0aa5U1DcSAC2DLHPxMUs0C5ezy9tkhrvscp4x2G5OT6p2S0QSwEYcp1qI5X3LddbDwshrL9ae62h1g8nZ0g89rLr8RcHmyueQ9lHvuASaZPwXcVFgBOuQPBYwdpBPnioB4qy1ATGobZm88U+gf8V8BeOPcnV4DwzAWnrbQQBaZzbh7t2pm5FrO8cjJndZeOECwfn88V2xGU69B5pRqB8rY/pLib1ihg98ElYwKttJnXiQIndVl9R1bh32+XbJlHgF/nQnuysTDah+limCO5ljpOkrv4Bl/zRy=");

    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, String> bound = new ConcurrentHashMap<String, String>();
    private final Map<String, String> bindTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> sms = new ConcurrentHashMap<String, String>();
    private final Map<String, String> redirects = new ConcurrentHashMap<String, String>();
    private final Map<String, String> qqCodes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    private final Random random = new Random();
    private StubServer server;

    public static SignInRoutes install(StubServer server) {
        final SignInRoutes s = new SignInRoutes();
        s.server = server;
        StubServer.Route third = new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                JSONObject dto = new JSONObject(r.bodyText());
                if (!s.seccodeValid(dto)) {
                    return v3("1").put("message", "seccode无效").toString();
                }
                String user = r.path.substring(r.path.lastIndexOf('/') + 1) + ":" + dto.getString("thirdUid");
                String mobile = s.bound.get(user);
                if (mobile != null) {
                    return s.tokens(mobile, v3("0"), "accessToken", "refreshToken").toString();
                }
                String bindToken = UUID.randomUUID().toString();
                s.bindTokens.put(bindToken, user);
                return v3("0").put("bindToken", bindToken).put("refreshToken", "").toString();
            }
        };
        server.route("/cac/api/v3/oauth2login/token/qq", third);
        server.route("/cac/api/v3/oauth2login/token/wechat", third);
        server.route("/cac/api/v3/oauth2login/token/bind", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                JSONObject dto = new JSONObject(r.bodyText());
                String user = s.bindTokens.get(dto.optString("csrfToken"));
                String mobile = dto.optString("mobile");
                String password = decrypt(dto.optString("password"));
                if (!s.seccodeValid(dto) || user == null) {
                    return v3("1").put("message", "绑定已失效").toString();
                }
                if (!dto.optString("vercode").equals(s.sms.get(mobile))) {
                    return v3("1").put("message", "验证码错误").toString();
                }
                if (s.passwords.containsKey(mobile) && !s.passwords.get(mobile).equals(password)) {
                    return v3("1").put("message", "密码错误").toString();
                }
                s.passwords.put(mobile, password);
                s.bound.put(user, mobile);
                s.bindTokens.remove(dto.optString("csrfToken"));
                return s.tokens(mobile, v3("0"), "accessToken", "refreshToken").toString();
            }
        });
        server.route("/cac/api/v1/sms/send", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                String mobile = r.param("mobile");
                if (mobile == null || mobile.isEmpty()) {
                    return v1("1").put("message", "手机号不能为空").toString();
                }
                // No text message is sent here: the random six-digit code is only stored,
                // replacing any earlier one for that phone, and can be read back through lastSms.
                s.sms.put(mobile, String.format("%06d", s.random.nextInt(1000000)));
                return v1("0").put("message", "验证码已发送").toString();
            }
        });
        StubServer.Route start = new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                String state = UUID.randomUUID().toString();
                s.redirects.put(state, r.param("redirect_uri"));
                return v1("0").put("otherState", state)
                        .put("redirectUrl", s.server.url() + "/cac/qq/authorize?state=" + state).toString();
            }
        };
        server.route("/cac/api/v1/oauth2login/qq", start);
        server.route("/cac/api/v1/oauth2login/wechat", start);
        // Unlike QQ's real authorization page, which makes the user sign in with a QQ account,
        // this form grants whatever openid is typed in, with no password.
        server.route("/cac/qq/authorize", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                return "<html><body><form action=\"/cac/qq/authorize/allow\"><input type=\"hidden\" name=\"state\" value=\""
                        + r.param("state") + "\">QQ openid <input name=\"openid\"><input type=\"submit\"></form></body></html>";
            }
        });
        server.route("/cac/qq/authorize/allow", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                String code = UUID.randomUUID().toString();
                s.qqCodes.put(code, "qq:" + UUID.nameUUIDFromBytes(r.param("openid").getBytes()));
                String callback = s.server.url() + "/cac/api/v1/oauth2callback/qq?code=" + code + "&state=" + r.param("state");
                return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + callback + "\"></head></html>";
            }
        });
        server.route("/cac/api/v1/oauth2callback/qq", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                String user = s.qqCodes.remove(String.valueOf(r.param("code")));
                String redirect = s.redirects.get(String.valueOf(r.param("state")));
                if (user == null || redirect == null) {
                    return v1("1").put("message", "code无效").toString();
                }
                if (!s.bound.containsKey(user)) {
                    return v1("0").put("bindUrl", s.server.url() + "/cac/bind?state=" + r.param("state")).toString();
                }
                String ticket = UUID.randomUUID().toString();
                s.tickets.put(ticket, s.bound.get(user));
                return v1("0").put("redirectUrl", s.server.url() + "/cac/api/v1/oauth2/authorize?ticket=" + ticket
                        + "&state=" + r.param("state")).toString();
            }
        });
        server.route("/cac/api/v1/oauth2/authorize", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                String mobile = s.tickets.remove(String.valueOf(r.param("ticket")));
                if (mobile == null) {
                    throw new IllegalArgumentException("ticket无效");
                }
                String code = UUID.randomUUID().toString();
                s.codes.put(code, mobile);
                return s.redirects.get(r.param("state")) + "?code=" + code + "&state=" + r.param("state");
            }
        });
        server.route("/cac/api/v1/oauth2/token", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                boolean refresh = "refresh_token".equals(r.param("grant_type"));
                String mobile = refresh ? s.refreshTokens.remove(String.valueOf(r.param("refresh_token")))
                        : s.codes.remove(String.valueOf(r.param("code")));
                if (mobile == null) {
                    return v1("1").put("message", refresh ? "refresh_token无效" : "code无效").toString();
                }
                return s.tokens(mobile, v1("0"), "access_token", "refresh_token").toString();
            }
        });
        return s;
    }

    /** The SMS code last "sent" to a phone (what the user reads on the phone). */
    public String lastSms(String mobile) {
        return sms.get(mobile);
    }

    private JSONObject tokens(String mobile, JSONObject answer, String accessKey, String refreshKey) throws Exception {
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, mobile);
        return answer.put(accessKey, UUID.randomUUID().toString()).put(refreshKey, refreshToken);
    }

    private boolean seccodeValid(JSONObject dto) {
        try {
            return decrypt(dto.optString("seccode")).equals(dto.optString("appid"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String decrypt(String base64) throws Exception {
        return stubs.backend.BackendKeys.decrypt(base64, KEY);
    }

    private static JSONObject v3(String statusCode) throws Exception {
        return new JSONObject().put("statusCode", statusCode);
    }

    private static JSONObject v1(String statusCode) throws Exception {
        return new JSONObject().put("status_code", statusCode);
    }
}
