/*
 * Stand-in for the work of the `login` native library (manager.UserHandler's native methods):
 * stubs/native/login.c hands each call here. It speaks HTTP to the API server (ServerApi.getBaseUrl(),
 * the backend stand-in in runs and tests) and keeps what a sign-in client keeps: the token of the
 * logged-in user and the device id, in files in the app's files dir (UserHandler.getLocalPath()).
 * Beans carry ret "" on success, else the server's ret code ("199" when the server cannot be reached);
 * they are never null.
 */
package com.talsafen.sfly.stub.login;

import com.talsafen.sfly.data.bean.UserLoginToCBean;
import com.talsafen.sfly.data.bean.UserRegisterToCBean;
import com.talsafen.sfly.data.bean.UserStatusToCBean;
import com.talsafen.sfly.manager.UserHandler;
import com.talsafen.sfly.utils.ServerApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class LoginClient {

    private static final String NO_SERVER = String.valueOf(ServerApi.RET_NO_SERVER);

    public static UserRegisterToCBean registerAccount(String account, String pwd, String code, String verifyCode, String channel, String referral) {
        JSONObject reply = post("/user/register/phone", "phone_number", account, "password", pwd, "country", code, "code", verifyCode,
                "channel", channel, "referral", referral, "uuid", getDeviceUuid());
        return registered(reply);
    }

    public static UserRegisterToCBean resetUserPassword(String account, String pwd, String code, String verifyCode, String channel) {
        JSONObject reply = post("/user/password/reset", "account", account, "password", pwd, "country", code, "code", verifyCode, "channel", channel);
        return registered(reply);
    }

    public static UserLoginToCBean loginByEmail(String email, String pwd) {
        return loggedIn(post("/user/login/email", "email", email, "password", pwd, "uuid", getDeviceUuid()));
    }

    public static UserLoginToCBean loginByPhone(String phone, String pwd) {
        return loggedIn(post("/user/login/phone", "phone_number", phone, "password", pwd, "uuid", getDeviceUuid()));
    }

    public static UserStatusToCBean getLoginedUserInfo() {
        String token = read("login_token");
        UserStatusToCBean bean = status(get("/user/status?token=" + (token == null ? "" : token) + "&uuid=" + getDeviceUuid()));
        if ("102".equals(bean.ret)) {
            delete("login_token");
        }
        return bean;
    }

    public static UserStatusToCBean getUnloginedUserInfo() {
        return status(get("/device/status?uuid=" + getDeviceUuid()));
    }

    /** Status of the logged-in user, or of this device when nobody is logged in. */
    public static UserStatusToCBean getUserInfo() {
        return read("login_token") != null ? getLoginedUserInfo() : getUnloginedUserInfo();
    }

    public static void clearUserInfo() {
        String token = read("login_token");
        if (token != null) {
            delete("login_token");
            post("/user/logout", "token", token);
        }
    }

    public static synchronized String getDeviceUuid() {
        String uuid = read("device_uuid");
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            write("device_uuid", uuid);
        }
        return uuid;
    }

    private static UserRegisterToCBean registered(JSONObject reply) {
        UserRegisterToCBean bean = new UserRegisterToCBean();
        bean.ret = reply.optString("ret");
        if (bean.ret.isEmpty()) {
            bean.token = reply.optString("token");
            write("login_token", bean.token);
        }
        return bean;
    }

    private static UserLoginToCBean loggedIn(JSONObject reply) {
        UserLoginToCBean bean = new UserLoginToCBean();
        bean.ret = reply.optString("ret");
        if (bean.ret.isEmpty()) {
            bean.token = reply.optString("token");
            bean.nickName = reply.optString("nickname");
            bean.vipLife = reply.optLong("vip_life");
            bean.unlocked = reply.optBoolean("unlocked");
            bean.isOldUserImport = reply.optBoolean("is_old_user_import");
            write("login_token", bean.token);
        }
        return bean;
    }

    private static UserStatusToCBean status(JSONObject reply) {
        UserStatusToCBean bean = new UserStatusToCBean();
        bean.ret = reply.optString("ret");
        bean.vipLife = reply.optLong("vip_life");
        bean.uuidLife = reply.optLong("uuid_life");
        bean.unlocked = reply.optBoolean("unlocked");
        bean.nickName = reply.optString("nickname");
        return bean;
    }

    private static JSONObject post(String path, String... keyValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                body.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return request(path, body.toString());
    }

    private static JSONObject get(String path) {
        return request(path, null);
    }

    private static JSONObject request(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ServerApi.getBaseUrl() + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                in.close();
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            JSONObject failed = new JSONObject();
            try {
                failed.put("ret", NO_SERVER);
            } catch (JSONException ignored) {
            }
            return failed;
        }
    }

    private static File file(String name) {
        return new File(UserHandler.getLocalPath(), name);
    }

    private static String read(String name) {
        try {
            File f = file(name);
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(String name, String value) {
        try {
            Files.write(file(name).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(String name) {
        file(name).delete();
    }
}
