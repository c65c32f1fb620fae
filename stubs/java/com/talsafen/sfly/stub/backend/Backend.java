/*
 * Stand-in for the SFly API server that manager.SflyApi, utils.ServerApi and the `login` library
 * call. An in-memory HTTP server (JDK com.sun.net.httpserver) on a loopback port with real state:
 * accounts by email and by phone with passwords and tokens, verify codes (printed on this console),
 * profile fields, avatar upload, orders, feedback, referrals, the daily sign-in log, statistics
 * counts and uploaded usage/check reports. Catalogue and config replies come from the data files
 * in stubs/backend-data (another folder through -Dsfly.backend.data). Every reply is JSON with
 * "ret": "" on success, else a numeric code (ServerApi.getErrorMsg). It never grants VIP or trial
 * time and never marks an order paid; test code may change that through accounts()/devices()/
 * orders().
 *
 * Run: java ... com.talsafen.sfly.stub.backend.Backend [port]   (no port or 0: a free one; the
 * address is printed). Tests: Backend.start(0), then point the app at Backend.baseUrl().
 */
package com.talsafen.sfly.stub.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

public class Backend {

    public static class Account {
        public String id, email, phone, country, password, token, shareCode, referrer;
        public String nickname = "", sex = "0", headimgurl = "";
        public byte[] avatar;
        /** Seconds of VIP time left; the backend never raises it. */
        public long vipLife;
        public boolean unlocked;
        public long createTime;
        /** Days (epoch day numbers) the user signed in. */
        public final TreeSet<Long> signDays = new TreeSet<>();
        /** Last day the sign-in reward was exchanged; the streak counts after it. */
        public long signExchangeDay = -1;
    }

    public static class Device {
        public String uuid;
        /** Seconds of trial time left; the backend never raises it. */
        public long uuidLife;
    }

    public static class Order {
        public String orderNo, accountId, goodsId, channel, pay, currency, color, body, life;
        public int amount;
        public long createTime;
        public boolean paid;
    }

    /** A refused request: ret is the code sent back. */
    static class Refused extends RuntimeException {
        final int ret;
        Refused(int ret) { this.ret = ret; }
    }

    static final int INPUT = 101, TOKEN = 102, EXISTS = 103, NO_ACCOUNT = 104, PASSWORD = 105, VERIFY_CODE = 106,
            GOODS = 107, UNPAID = 108, TRANS_CODE = 109, NEED_VIP = 110, TASK = 111, SHARE_CODE = 112;
    /** Routes called through HttpRequestTask: their callers read the HTTP status, so a refusal is 400. */
    static final List<String> STATUS_ROUTES = Arrays.asList("/user/register/phone", "/user/sim_code", "/task/daily/logs", "/task/daily/trans");

    private static HttpServer server;
    private static final SecureRandom random = new SecureRandom();
    private static Map<String, Account> accounts = new LinkedHashMap<>();
    private static Map<String, Device> devices = new LinkedHashMap<>();
    private static List<Order> orders = new ArrayList<>();
    private static List<Map<String, String>> feedback = new ArrayList<>();
    private static List<String> reports = new ArrayList<>();
    private static Map<String, Integer> statistics = new LinkedHashMap<>();
    private static Map<String, String> verifyCodes = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SFly backend stand-in listening on " + baseUrl());
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with empty state; a running one is stopped first. */
    public static synchronized HttpServer start(int port) throws IOException {
        stop();
        accounts = new LinkedHashMap<>();
        devices = new LinkedHashMap<>();
        orders = new ArrayList<>();
        feedback = new ArrayList<>();
        reports = new ArrayList<>();
        statistics = new LinkedHashMap<>();
        verifyCodes = new LinkedHashMap<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        server.start();
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static int port() { return server.getAddress().getPort(); }

    public static String baseUrl() { return "http://127.0.0.1:" + port(); }

    // ---- state, for tests ----
    public static Map<String, Account> accounts() { return accounts; }
    public static Map<String, Device> devices() { return devices; }
    public static List<Order> orders() { return orders; }
    public static List<Map<String, String>> feedback() { return feedback; }
    public static List<String> reports() { return reports; }
    /** Counts by activity type ("1" UI, "2" service) and by /analysis/ path. */
    public static Map<String, Integer> statistics() { return statistics; }

    /** The account registered with this email or phone number, or null. */
    public static synchronized Account account(String emailOrPhone) {
        for (Account a : accounts.values()) {
            if (emailOrPhone.equals(a.email) || emailOrPhone.equals(a.phone)) return a;
        }
        return null;
    }

    /** The last verify code sent to this phone number or email, or null. */
    public static synchronized String lastVerifyCode(String phoneOrEmail) {
        return verifyCodes.get(phoneOrEmail);
    }

    // ---- HTTP ----
    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            JSONObject in = new JSONObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) in.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8").trim(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim());
                }
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (contentType.startsWith("application/json") && text.startsWith("{")) {
                in.putAll(JSON.parseObject(text));
            }
            Object reply;
            try {
                synchronized (Backend.class) {
                    reply = route(path, in, contentType, body);
                }
            } catch (Refused r) {
                reply = new JSONObject().fluentPut("ret", String.valueOf(r.ret));
                if (STATUS_ROUTES.contains(path)) status = 400;
            }
            if (reply == null) {
                status = 404;
                reply = new JSONObject().fluentPut("ret", String.valueOf(INPUT));
            }
            if (reply instanceof byte[]) {
                out = (byte[]) reply;
                type = "application/octet-stream";
            } else {
                JSONObject json = (JSONObject) reply;
                json.putIfAbsent("ret", "");
                out = json.toJSONString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = "{\"ret\":\"500\"}".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Object route(String path, JSONObject in, String contentType, byte[] body) throws Exception {
        if (path.startsWith("/analysis/")) {
            // usage records and check-VPN reports: kept as sent
            reports.add(new String(body, StandardCharsets.UTF_8));
            statistics.merge(path, 1, Integer::sum);
            return new JSONObject();
        }
        Account a;
        switch (path) {
            // catalogue and config
            case "/speed": return data("speed.json");
            case "/region": return data("region.json");
            case "/benefit": return data("benefit.json");
            case "/dns/configs": return data("dns_configs.json");
            case "/check/vpn": return data("check_vpn.json");
            case "/goods": return data("goods.json");
            case "/location": {
                JSONObject location = data("location.json");
                byte[] conf = Files.readAllBytes(dataFile("pdnsd.conf").toPath());
                location.getJSONObject("pdnsd").put("md5", hex(MessageDigest.getInstance("MD5").digest(conf)));
                return location;
            }
            case "/config/pdnsd.conf": return Files.readAllBytes(dataFile("pdnsd.conf").toPath());
            case "/stat/activity": {
                String type = need(in, "type");
                need(in, "uuid");
                statistics.merge(type, 1, Integer::sum);
                return new JSONObject();
            }
            // verify codes
            case "/user/verify_code":
            case "/user/sim_code": {
                String phone = need(in, "phone");
                sendCode(phone, (in.containsKey("country") ? in.getString("country") + " " : "") + phone);
                return new JSONObject();
            }
            case "/user/password/email": {
                String email = need(in, "email");
                if (account(email) == null) throw new Refused(NO_ACCOUNT);
                sendCode(email, email);
                return new JSONObject();
            }
            // accounts
            case "/user/register/email": {
                String email = need(in, "email");
                if (!email.contains("@")) throw new Refused(INPUT);
                if (account(email) != null) throw new Refused(EXISTS);
                a = newAccount(need(in, "password"), null);
                a.email = email;
                return new JSONObject().fluentPut("token", a.token);
            }
            case "/user/register/phone": {
                String phone = need(in, "phone_number");
                String password = need(in, "password");
                checkCode(phone, in.getString("code"));
                if (account(phone) != null) throw new Refused(EXISTS);
                a = newAccount(password, in.getString("referral"));
                a.phone = phone;
                a.country = in.getString("country");
                verifyCodes.remove(phone);
                return new JSONObject().fluentPut("token", a.token);
            }
            case "/user/password/reset": {
                String name = need(in, "account");
                String password = need(in, "password");
                a = account(name);
                if (a == null) throw new Refused(NO_ACCOUNT);
                checkCode(name, in.getString("code"));
                verifyCodes.remove(name);
                a.password = password;
                a.token = newToken();
                return new JSONObject().fluentPut("token", a.token);
            }
            case "/user/login/email":
            case "/user/login/phone": {
                a = account(need(in, path.endsWith("email") ? "email" : "phone_number"));
                if (a == null) throw new Refused(NO_ACCOUNT);
                if (!a.password.equals(in.getString("password"))) throw new Refused(PASSWORD);
                a.token = newToken();
                a.signDays.add(LocalDate.now().toEpochDay());
                return status(a).fluentPut("token", a.token).fluentPut("is_old_user_import", false);
            }
            case "/user/logout": {
                a = byToken(in.getString("token"), false);
                if (a != null) a.token = null;
                return new JSONObject();
            }
            case "/user/status": {
                a = byToken(in.getString("token"), true);
                a.signDays.add(LocalDate.now().toEpochDay());
                return status(a);
            }
            case "/device/status":
                return new JSONObject().fluentPut("uuid_life", device(need(in, "uuid")).uuidLife);
            case "/user/info": {
                a = byToken(in.getString("token"), true);
                return new JSONObject().fluentPut("id", a.id).fluentPut("headimgurl", a.headimgurl)
                        .fluentPut("nickname", a.nickname).fluentPut("sex", a.sex);
            }
            case "/user/password": {
                a = byToken(in.getString("token"), true);
                if (!a.password.equals(in.getString("old_password"))) throw new Refused(PASSWORD);
                a.password = need(in, "password");
                return new JSONObject();
            }
            case "/user/nickname": {
                a = byToken(in.getString("token"), true);
                a.nickname = need(in, "nickname");
                return new JSONObject();
            }
            case "/user/sex": {
                a = byToken(in.getString("token"), true);
                String sex = need(in, "sex");
                if (!Arrays.asList("0", "1", "2").contains(sex)) throw new Refused(INPUT);
                a.sex = sex;
                return new JSONObject();
            }
            case "/user/head": {
                a = byToken(in.getString("token"), true);
                a.avatar = multipartFile(contentType, body, "photo");
                if (a.avatar == null || a.avatar.length == 0) throw new Refused(INPUT);
                a.headimgurl = baseUrl() + "/avatar/" + a.id + "?v=" + System.currentTimeMillis();
                return new JSONObject().fluentPut("headimgurl", a.headimgurl);
            }
            case "/user/unlock": {
                a = byToken(in.getString("token"), true);
                if (a.vipLife <= 0) throw new Refused(NEED_VIP);
                String phone = need(in, "phone");
                checkCode(phone, in.getString("code"));
                verifyCodes.remove(phone);
                a.unlocked = true;
                return new JSONObject().fluentPut("unlocked", true);
            }
            // referrals
            case "/share/user": {
                a = byToken(in.getString("token"), true);
                JSONObject share = data("share.json");
                return share.fluentPut("code", a.shareCode).fluentPut("count", referrals(a).size());
            }
            case "/share/list": {
                a = byToken(in.getString("token"), true);
                JSONArray logs = new JSONArray();
                for (Account friend : referrals(a)) {
                    logs.add(new JSONObject().fluentPut("type", 0).fluentPut("create_time", friend.createTime)
                            .fluentPut("vip_begin", friend.createTime).fluentPut("vip_end", friend.createTime));
                }
                return new JSONObject().fluentPut("logs", logs);
            }
            // feedback
            case "/feedback": {
                if (in.containsKey("token")) byToken(in.getString("token"), true);
                Map<String, String> item = new LinkedHashMap<>();
                item.put("info", need(in, "info"));
                item.put("contact", in.getString("contact"));
                item.put("uuid", in.getString("uuid"));
                item.put("token", in.getString("token"));
                feedback.add(item);
                return new JSONObject();
            }
            // VIP, orders
            case "/vip/trans":
                need(in, "code");
                throw new Refused(TRANS_CODE);
            case "/order/create": {
                a = byToken(in.getString("token"), true);
                JSONObject goods = null;
                for (Object g : data("goods.json").getJSONArray("goods")) {
                    if (((JSONObject) g).getString("id").equals(in.getString("goods_id"))) goods = (JSONObject) g;
                }
                if (goods == null) throw new Refused(GOODS);
                String pay = need(in, "pay");
                Order o = new Order();
                o.orderNo = "SF" + System.currentTimeMillis() + orders.size();
                o.accountId = a.id;
                o.goodsId = goods.getString("id");
                o.channel = in.getString("channel");
                o.pay = pay;
                o.currency = pay.equals("paypal") ? "USD" : "CNY";
                o.amount = Integer.parseInt(goods.getString(pay.equals("paypal") ? "amount_dollar" : "amount_rmb"));
                o.color = goods.getString("color");
                o.body = goods.getString("name");
                o.life = goods.getString("goods");
                o.createTime = System.currentTimeMillis() / 1000;
                orders.add(o);
                JSONObject reply = new JSONObject().fluentPut("id", o.orderNo).fluentPut("order_no", o.orderNo)
                        .fluentPut("amount", o.amount).fluentPut("currency", o.currency).fluentPut("channel", o.channel)
                        .fluentPut("subject", o.body).fluentPut("object", "charge");
                if (pay.equals("alipay")) {
                    reply.put("alicode", "out_trade_no=\"" + o.orderNo + "\"&subject=\"" + o.body + "\"&total_fee=\"" + o.amount / 100.0 + "\"");
                }
                return reply;
            }
            case "/order/list": {
                a = byToken(in.getString("token"), true);
                JSONArray logs = new JSONArray();
                for (Order o : orders) {
                    if (!o.accountId.equals(a.id)) continue;
                    logs.add(new JSONObject().fluentPut("order_no", o.orderNo).fluentPut("create_time", o.createTime)
                            .fluentPut("life", o.life).fluentPut("body", o.life).fluentPut("amount", String.format("%.2f", o.amount / 100.0))
                            .fluentPut("goods", o.goodsId).fluentPut("channel", o.channel).fluentPut("currency", o.currency)
                            .fluentPut("color", o.color).fluentPut("paid", o.paid));
                }
                return new JSONObject().fluentPut("logs", logs);
            }
            case "/order/paypal/check": {
                a = byToken(in.getString("token"), true);
                for (Order o : orders) {
                    if (o.orderNo.equals(in.getString("order_id")) && o.accountId.equals(a.id)) {
                        if (!o.paid) throw new Refused(UNPAID);
                        return new JSONObject();
                    }
                }
                throw new Refused(INPUT);
            }
            // daily sign-in
            case "/task/daily/logs": {
                a = byToken(in.getString("token"), true);
                a.signDays.add(LocalDate.now().toEpochDay());
                int done = streak(a);
                return new JSONObject().fluentPut("done_days", done).fluentPut("task_done", done >= 7);
            }
            case "/task/daily/trans": {
                a = byToken(in.getString("token"), true);
                if (streak(a) < 7) throw new Refused(TASK);
                a.signExchangeDay = LocalDate.now().toEpochDay();
                return new JSONObject().fluentPut("done_days", 0).fluentPut("vip_life", a.vipLife);
            }
            default:
                if (path.startsWith("/update_netfly/update_verson.txt.")) {
                    // the update check (ui2.UpdateManager): a JSON array [{verCode, verName, url}]
                    return Files.readString(dataFile("update.json").toPath()).replace("${base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
                }
                if (path.equals("/update_netfly/sFly.apk")) {
                    // the update file the check names (a placeholder, not an installable package)
                    return Files.readAllBytes(dataFile("sFly.apk").toPath());
                }
                if (path.startsWith("/avatar/")) {
                    a = accounts.get(path.substring("/avatar/".length()));
                    return a == null ? null : a.avatar;
                }
                return null;
        }
    }

    // ---- helpers ----
    private static File dataFile(String name) {
        return new File(System.getProperty("sfly.backend.data", "stubs/backend-data"), name);
    }

    /** A data file as JSON; ${base} in it becomes this server's address. */
    private static JSONObject data(String name) throws IOException {
        String text = new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
        return JSON.parseObject(text.replace("${base}", baseUrl()));
    }

    private static String need(JSONObject in, String key) {
        String value = in.getString(key);
        if (value == null || value.trim().isEmpty()) throw new Refused(INPUT);
        return value.trim();
    }

    private static Account byToken(String token, boolean required) {
        if (token != null && !token.isEmpty()) {
            for (Account a : accounts.values()) {
                if (token.equals(a.token)) return a;
            }
        }
        if (required) throw new Refused(TOKEN);
        return null;
    }

    private static Device device(String uuid) {
        return devices.computeIfAbsent(uuid, u -> { Device d = new Device(); d.uuid = u; return d; });
    }

    private static JSONObject status(Account a) {
        return new JSONObject().fluentPut("vip_life", a.vipLife).fluentPut("unlocked", a.unlocked).fluentPut("nickname", a.nickname);
    }

    private static Account newAccount(String password, String referral) {
        Account referrer = null;
        if (referral != null && !referral.trim().isEmpty()) {
            for (Account r : accounts.values()) {
                if (referral.trim().equalsIgnoreCase(r.shareCode)) referrer = r;
            }
            if (referrer == null) throw new Refused(SHARE_CODE);
        }
        Account a = new Account();
        a.id = String.valueOf(10001 + accounts.size());
        a.password = password;
        a.token = newToken();
        a.shareCode = "SF" + a.id;
        a.referrer = referrer == null ? null : referrer.id;
        a.createTime = System.currentTimeMillis() / 1000;
        accounts.put(a.id, a);
        return a;
    }

    private static List<Account> referrals(Account a) {
        List<Account> list = new ArrayList<>();
        for (Account friend : accounts.values()) {
            if (a.id.equals(friend.referrer)) list.add(friend);
        }
        return list;
    }

    private static void sendCode(String key, String to) {
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(key, code);
        System.out.println("[backend] verify code for " + to + ": " + code);
    }

    private static void checkCode(String key, String code) {
        String sent = verifyCodes.get(key);
        if (sent == null || code == null || !sent.equals(code.trim())) throw new Refused(VERIFY_CODE);
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Days signed in a row up to today, after the last exchange. */
    private static int streak(Account a) {
        int days = 0;
        for (long day = LocalDate.now().toEpochDay(); a.signDays.contains(day) && day > a.signExchangeDay; day--) days++;
        return days;
    }

    /** The bytes of the named file part of a multipart/form-data body. */
    private static byte[] multipartFile(String contentType, byte[] body, String field) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"" + field + "\"");
        if (part < 0) return null;
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) return null;
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }
}
