package stubs.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.StubServer;

/**
 * Stand-in for the app's back end, accounts part (the real one is a company service): SMS codes,
 * registration, sign-in with the RSA-encrypted phone and password (read with BackendKeys),
 * sign-out and password and phone changes. It keeps its users, sessions and the codes it "sent",
 * and answers {success, msg, data} as InterfacePlugin reads it.
 */
public class AccountRoutes {
    /** One registered user. */
    public static class User {
        public final String userId = UUID.randomUUID().toString();
        public String mobile;
        public String userName;
        public String password;
    }

    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Random random = new Random();

    public static AccountRoutes install(StubServer server) {
        final AccountRoutes a = new AccountRoutes();
        server.route("/api/sms/sendAuthcode", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                String code = String.format("%06d", a.random.nextInt(1000000));
                a.codes.put(r.param("contact"), code);
                return ok(new JSONObject().put("contact", r.param("contact")).put("usage", r.param("usage")));
            }
        });
        server.route("/api/sms/checkAuthcode", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                return a.codeMatches(r.param("contact"), r.param("authcode")) ? ok(null) : fail("验证码错误");
            }
        });
        server.route("/api/user/create", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                String mobile = r.param("mobile");
                if (!a.codeMatches(mobile, r.param("authcode"))) {
                    return fail("验证码错误");
                }
                if (a.users.containsKey(mobile)) {
                    return fail("该手机号已注册");
                }
                User user = new User();
                user.mobile = mobile;
                user.userName = r.param("userName");
                user.password = BackendKeys.reveal(r.param("password"), BackendKeys.PASSWORD);
                a.users.put(mobile, user);
                return ok(describe(user));
            }
        });
        server.route("/api/user/sercretLoginSolid", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                String mobile = BackendKeys.decrypt(r.param("phone"), BackendKeys.PASSWORD);
                User user = a.users.get(mobile);
                if (user == null || !user.password.equals(BackendKeys.decrypt(r.param("password"), BackendKeys.PASSWORD))) {
                    return fail("用户名或密码错误");
                }
                String token = UUID.randomUUID().toString();
                a.sessions.put(token, user);
                return ok(describe(user).put("token", token));
            }
        });
        server.route("/api/user/logout", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                return a.sessions.remove(String.valueOf(r.param("token"))) != null ? ok(null) : fail("未登录");
            }
        });
        server.route("/api/user/findPassword", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                User user = a.users.get(String.valueOf(r.param("phone")));
                if (user == null || !a.codeMatches(user.mobile, r.param("authCode"))) {
                    return fail("验证码错误");
                }
                user.password = BackendKeys.reveal(r.param("password"), BackendKeys.PASSWORD);
                return ok(null);
            }
        });
        server.route("/api/user/validatePassword", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                User user = a.user(r);
                if (user == null) {
                    return fail("登录已失效");
                }
                String authCode = r.param("authCode");
                if (authCode != null && !authCode.isEmpty() && !a.codeMatches(r.param("contact"), authCode)) {
                    return fail("验证码错误");
                }
                return a.passwordMatches(user, r.param("password")) ? ok(null) : fail("密码错误");
            }
        });
        server.route("/appserver/api/user/updatePasswordBytokenSecret", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                User user = a.user(r);
                if (user == null || !a.passwordMatches(user, r.param("password"))) {
                    return fail("原密码错误");
                }
                user.password = BackendKeys.reveal(r.param("newPassword"), BackendKeys.PASSWORD);
                return ok(null);
            }
        });
        server.route("/appserver/api/user/updatePhone", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                User user = a.user(r);
                String phone = r.param("phone");
                if (user == null || !a.codeMatches(phone, r.param("authCode"))) {
                    return fail("验证码错误");
                }
                a.users.remove(user.mobile);
                user.mobile = phone;
                a.users.put(phone, user);
                return ok(describe(user));
            }
        });
        return a;
    }

    /** The code last "sent" by SMS to a contact (what the user reads on the phone). */
    public String lastCode(String contact) {
        return codes.get(contact);
    }

    /** The user signed in with the request's "token", or null. */
    public User user(StubServer.Request r) {
        String token = r.param("token");
        return token == null ? null : sessions.get(token);
    }

    boolean codeMatches(String contact, String code) {
        return contact != null && code != null && code.equals(codes.get(contact));
    }

    boolean passwordMatches(User user, String password) {
        return user.password.equals(BackendKeys.reveal(password, BackendKeys.PASSWORD));
    }

    static JSONObject describe(User user) throws JSONException {
        return new JSONObject().put("userId", user.userId).put("mobile", user.mobile).put("userName", user.userName);
    }

    static String ok(Object data) {
        try {
            return new JSONObject().put("success", true).put("msg", "成功").put("data", data == null ? JSONObject.NULL : data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String fail(String msg) {
        try {
            return new JSONObject().put("success", false).put("msg", msg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
