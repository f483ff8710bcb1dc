package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.StubServer;

/**
 * Stand-in for the app's back end, car part (the real one commands cars, so it is not rebuilt):
 * cars and their devices per user, the car PIN (read with BackendKeys), one-time PIN verification
 * codes, the push tags of a user's installs (one per car, in environment ENV), and control tasks, each the record of one command as the request gave it. A car with a
 * PIN takes commands only with that PIN. Answers are {success, msg, data} as InterfacePlugin
 * reads them.
 */
public class CarRoutes {
    /** The request fields that are not part of a control command. */
    /** The push environment this back end tags its users' installs with. */
    public static final String ENV = "stub";
    private static final List<String> NOT_COMMAND = Arrays.asList("token", "pin", "pinVerifyCode", "wifiPassword", "isNev");

    static class Car {
        String carId = UUID.randomUUID().toString();
        String vin;
        AccountRoutes.User owner;
        String pin;
        JSONObject lastTask;
        final Map<String, JSONObject> devices = new ConcurrentHashMap<String, JSONObject>();
    }

    private final AccountRoutes accounts;
    private final Map<String, Car> cars = new ConcurrentHashMap<String, Car>();
    private final Map<String, JSONObject> tasks = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, String> verifyCodes = new ConcurrentHashMap<String, String>();
    private final Random random = new Random();
    /** Each user's push registration id, as getJpushTags last got it. */
    public final Map<String, String> pushIds = new ConcurrentHashMap<String, String>();

    private CarRoutes(AccountRoutes accounts) {
        this.accounts = accounts;
    }

    public static CarRoutes install(StubServer server, AccountRoutes accounts) {
        final CarRoutes c = new CarRoutes(accounts);
        server.route("/api/car/create", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                AccountRoutes.User user = c.accounts.user(r);
                if (user == null) {
                    return AccountRoutes.fail("登录已失效");
                }
                Car car = new Car();
                car.vin = r.param("vin");
                car.owner = user;
                c.cars.put(car.carId, car);
                return AccountRoutes.ok(new JSONObject().put("carId", car.carId).put("vin", car.vin));
            }
        });
        server.route("/api/device/addDevice", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                Car car = c.car(r);
                if (car == null || !c.accounts.codeMatches(car.owner.mobile, r.param("authCode"))) {
                    return AccountRoutes.fail("车辆或验证码错误");
                }
                JSONObject device = new JSONObject().put("tuid", UUID.randomUUID().toString())
                        .put("deviceNumber", r.param("deviceNumber")).put("typeId", r.param("typeId"));
                car.devices.put(device.getString("tuid"), device);
                return AccountRoutes.ok(device);
            }
        });
        server.route("/api/device/unbind", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                Car car = c.car(r);
                if (car == null || !c.accounts.codeMatches(car.owner.mobile, r.param("authCode"))) {
                    return AccountRoutes.fail("车辆或验证码错误");
                }
                return car.devices.remove(String.valueOf(r.param("tuid"))) != null ? AccountRoutes.ok(null) : AccountRoutes.fail("设备未绑定");
            }
        });
        server.route("/appserver/api/user/unbindCar", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                Car car = c.car(r);
                return car != null && c.cars.remove(car.carId) != null ? AccountRoutes.ok(null) : AccountRoutes.fail("车辆不存在");
            }
        });
        server.route("/appserver/api/car/setPinSecretNew", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                Car car = c.car(r);
                if (car == null || !c.accounts.passwordMatches(car.owner, r.param("password"))) {
                    return AccountRoutes.fail("密码错误");
                }
                String authCode = r.param("authCode");
                if (authCode != null && !authCode.isEmpty() && !c.accounts.codeMatches(car.owner.mobile, authCode)) {
                    return AccountRoutes.fail("验证码错误");
                }
                car.pin = BackendKeys.reveal(r.param("pin"), BackendKeys.PIN, BackendKeys.PASSWORD);
                return AccountRoutes.ok(null);
            }
        });
        server.route("/appserver/api/car/confirmFindPin", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                Car car = c.car(r);
                if (car == null) {
                    return AccountRoutes.fail("车辆不存在");
                }
                car.pin = BackendKeys.decrypt(r.param("pin"), BackendKeys.PIN);
                return AccountRoutes.ok(null);
            }
        });
        server.route("/api/car/getControlStatus", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                Car car = c.car(r);
                if (car == null) {
                    return AccountRoutes.fail("车辆不存在");
                }
                return AccountRoutes.ok(new JSONObject().put("carId", car.carId).put("vin", car.vin)
                        .put("pinSet", car.pin != null).put("lastTask", car.lastTask == null ? JSONObject.NULL : car.lastTask));
            }
        });
        server.route("/api/car/secretControl", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                Car car = c.car(r);
                if (car == null) {
                    return AccountRoutes.fail("车辆不存在");
                }
                String pin = r.param("pin");
                if (car.pin != null && (pin == null || pin.isEmpty())) {
                    return AccountRoutes.fail("请输入PIN码");
                }
                if (pin != null && !pin.isEmpty() && !BackendKeys.decrypt(pin, BackendKeys.PIN).equals(car.pin)) {
                    return AccountRoutes.fail("PIN码错误");
                }
                return AccountRoutes.ok(c.task(car, r));
            }
        });
        server.route("/api/car/createPinVerifyCode", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                if (c.accounts.user(r) == null) {
                    return AccountRoutes.fail("登录已失效");
                }
                String code = String.format("%06d", c.random.nextInt(1000000));
                c.verifyCodes.put(r.param("token"), code);
                return AccountRoutes.ok(code);
            }
        });
        server.route("/api/car/secretControlByPinVerifyCode", new StubServer.Route() {
            public Object answer(StubServer.Request r) throws Exception {
                Car car = c.car(r);
                String code = car == null ? null : c.verifyCodes.remove(r.param("token"));
                if (code == null || !code.equals(r.param("pinVerifyCode"))) {
                    return AccountRoutes.fail("校验码无效");
                }
                if (car.pin == null || !car.pin.equals(BackendKeys.decrypt(r.param("pin"), BackendKeys.PIN))) {
                    return AccountRoutes.fail("PIN码错误");
                }
                return AccountRoutes.ok(c.task(car, r));
            }
        });
        server.route("/appserver/api/car/getJpushTags", new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                AccountRoutes.User user = c.accounts.user(r);
                if (user == null) {
                    return AccountRoutes.fail("登录已失效");
                }
                JSONArray tags = new JSONArray().put(ENV + "_user");
                for (Car car : c.cars.values()) {
                    if (car.owner == user) {
                        tags.put(ENV + "_car_" + car.carId);
                    }
                }
                c.pushIds.put(user.userId, String.valueOf(r.param("registrationId")));
                return AccountRoutes.ok(tags);
            }
        });
        StubServer.Route taskInfo = new StubServer.Route() {
            public Object answer(StubServer.Request r) {
                JSONObject task = c.accounts.user(r) == null ? null
                        : c.tasks.get(String.valueOf(r.params.containsKey("taskId") ? r.param("taskId") : r.param("id")));
                return task == null ? AccountRoutes.fail("任务不存在") : AccountRoutes.ok(task);
            }
        };
        server.route("/api/car/getControlInfo", taskInfo);
        server.route("/api/car/getControlInfoByTaskId", taskInfo);
        return c;
    }

    /** The signed-in user's car named by the request's "carId", or null. */
    Car car(StubServer.Request r) {
        AccountRoutes.User user = accounts.user(r);
        Car car = cars.get(String.valueOf(r.param("carId")));
        return user == null || car == null || car.owner != user ? null : car;
    }

    private JSONObject task(Car car, StubServer.Request r) throws Exception {
        JSONObject task = new JSONObject().put("taskId", UUID.randomUUID().toString()).put("status", "done");
        for (Map.Entry<String, String> field : r.params.entrySet()) {
            if (!NOT_COMMAND.contains(field.getKey())) {
                task.put(field.getKey(), field.getValue());
            }
        }
        String wifiPassword = r.param("wifiPassword");
        if (wifiPassword != null && !wifiPassword.isEmpty()) {
            task.put("wifiPasswordSet", !BackendKeys.decrypt(wifiPassword, BackendKeys.PASSWORD).isEmpty());
        }
        tasks.put(task.getString("taskId"), task);
        car.lastTask = task;
        return task;
    }
}
