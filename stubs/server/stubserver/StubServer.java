// Stand-in for the app's backend server (the HTTP API that app.api.NavApi calls), with WeChat QR
// login, billing/VIP and campaign stand-ins: JDK HttpServer + Gson, all state in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Serves every path NavApi calls, answering {"code":200,"msg":"","data":...} from what it holds.
 * Stand-in calls for tests and tries (POST unless said):
 * /stub/scan?state=TICKET[&openid=&nickname=] (the phone's WeChat scan of a QR ticket; without state,
 * the newest ticket),
 * /stub/login?openid=&device= (the account signs in on another device, by default "another-device"),
 * /stub/version?version=&content=&force=0|1 (the version app/version offers),
 * /stub/notify?title=&content=&delay=SECONDS (adds a notification),
 * /stub/survey?open=0|1, /stub/skew?seconds=N (answer HTTP 499 when the Date header is off by more
 * than N seconds; N < 0, the default, checks nothing), GET /stub/log (what the app reported),
 * GET|PUT|DELETE /stub/file/NAME (served files and uploads), GET /stub/img?text= (PNG of the text's bits),
 * GET /stub/page/NAME (plain web pages).
 */
public class StubServer {

    static final long TICKET_TTL_MS = 300_000;
    static final String[][] VOICES = {
            {"0", "标准女声", "cmn+f3", "0"}, {"1", "标准男声", "cmn+m3", "0"}, {"2", "活力女声", "cmn+f5", "1"}};

    static class Account {
        String openid, nickname, userName = "";
        Long vipUntil; // null: never paid
        boolean guideDone;
        int voice; // the chosen voice package

        boolean isVip() {
            return vipUntil != null && vipUntil > System.currentTimeMillis();
        }
    }

    static class Session {
        Account account;
        String device;
        int refusal; // 0 valid, 415 cancelled, 416 superseded by a login elsewhere
    }

    static class Ticket {
        String id, kind, device, openid, nickname;
        long created = System.currentTimeMillis();
        Map<String, Object> loginResult;
    }

    static class Refused extends RuntimeException {
        final int http, code;

        Refused(int http, int code, String msg) {
            super(msg);
            this.http = http;
            this.code = code;
        }
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    final Map<String, Long> deviceIds = new HashMap<>();
    final Map<String, JsonObject> settings = new HashMap<>();
    final Map<String, String> campaignKeys = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<Map<String, Object>> notifications = new ArrayList<>();
    final Map<String, List<Object>> log = new LinkedHashMap<>();
    final Set<String> surveyShown = new HashSet<>();
    String offeredVersion, versionContent = "", lastTicket;
    int forceUpgrade, maxSkewSeconds = -1;
    boolean surveyOpen;
    HttpServer server;
    ExecutorService executor;
    String base;

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** Billing: the account paid for VIP for the given days from now (days <= 0 an expired VIP). For tests only. */
    public synchronized void setVip(String openid, long days) {
        accounts.get(openid).vipUntil = System.currentTimeMillis() + days * 86_400_000L;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    // ===== dispatch =====

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.startsWith("/stub/")) {
            stub(ex, method, path.substring(6), q, body);
            return;
        }
        Object data;
        try {
            checkRequest(ex, path);
            data = api(ex, method, path, q, body);
        } catch (Refused r) {
            envelope(ex, r.http, r.code, r.getMessage(), null);
            return;
        }
        envelope(ex, 200, 200, "", data);
    }

    Object api(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body) {
        String device = q.getOrDefault("orgid", q.getOrDefault("device_id", "unknown"));
        switch (path) {
            case "/vehicle/api/login/qrcode":
                return qr(newTicket("login", device));
            case "/vehicle/api/login/state":
                return loginState(ticket(q.get("state")), device);
            case "/vehicle/api/sync/qrcode":
                auth(ex);
                return qr(newTicket("sync", device));
            case "/vehicle/api/sync/state": {
                Account a = auth(ex).account;
                Ticket t = ticket(q.get("state"));
                if (t.openid == null) return map("state", 0);
                if (!t.openid.equals(a.openid)) return map("state", 2);
                a.nickname = t.nickname;
                return map("state", 1);
            }
            case "/vehicle/api/user/info": {
                Account a = auth(ex).account;
                return map("user", map("user_name", a.userName, "nickname", a.nickname,
                        "avatar", base + "/stub/img?text=" + a.openid),
                        "guide", a.guideDone ? "" : base + "/stub/page/guide");
            }
            case "/vehicle/api/user/modify": {
                Account a = auth(ex).account;
                String name = json(body).has("user_name") ? json(body).get("user_name").getAsString().trim() : "";
                if (name.isEmpty() || name.length() > 20) throw new Refused(200, 400, "昵称需为1到20个字");
                a.userName = name;
                return null;
            }
            case "/vehicle/api/user/cancel": {
                Account a = auth(ex).account;
                accounts.remove(a.openid);
                for (Session s : sessions.values()) if (s.account == a) s.refusal = 415;
                return null;
            }
            case "/vehicle/api/login/out":
                auth(ex).refusal = 415;
                return null;
            case "/vehicle/v1/settings":
                return settingsOf(device, q, optionalAccount(ex));
            case "/vehicle/v1/settings/submit":
                auth(ex);
                submitSettings(settingsOf(device, q, null), json(body));
                return null;
            case "/vehicle/v1/vip/info": {
                Account a = auth(ex).account;
                List<Object> vip = new ArrayList<>();
                if (a.vipUntil != null) {
                    boolean active = a.isVip();
                    vip.add(map("vip_type", "lane", "is_vip", active,
                            "expired_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(a.vipUntil)),
                            "vip_content", active ? "" : "会员已过期，续费后继续使用车道等功能", "content_color", "#FF6A00"));
                }
                return map("client_config", map("new_user_vip_claimable", a.vipUntil == null,
                        "new_user_vip_img", base + "/stub/img?text=new_user_vip"), "vip", vip);
            }
            case "/vehicle/api/h5/token":
                auth(ex);
                return map("token", token(), "expire_time", System.currentTimeMillis() / 1000 + 7200);
            case "/vehicle/v1/activity":
                return campaign(q.get("id"), device);
            case "/vehicle/v1/activity/submit":
                record("activity_submit", json(body));
                throw new Refused(200, 400, "邀请码无效");
            case "/vehicle/api/app/version":
                return appVersion(ex, q);
            case "/vehicle/v1/message/notifications":
                return map("notifications", notifications);
            case "/vehicle/v1/device/extra/submit":
                record("device_extra", map("device", device, "body", json(body)));
                return null;
            case "/vehicle/v1/time/sync": {
                Map<String, Object> data = map("time", System.currentTimeMillis() / 1000);
                if ("POST".equals(method)) record("tracking", json(body));
                if (q.get("location") != null) sunTimes(q.get("location"), data);
                return data;
            }
            case "/vehicle/v1/tts/synthesize": {
                JsonObject b = json(body);
                if (!b.has("text")) throw new Refused(200, 400, "text is required");
                int type = b.has("voice_type") ? b.get("voice_type").getAsInt() : 0;
                String voice = VOICES[Math.floorMod(type, VOICES.length)][2];
                return map("audio_url", base + "/stub/file/" + speak(b.get("text").getAsString(), voice),
                        "voice_type", type);
            }
            case "/vehicle/v1/tts/voice_packages": {
                List<Object> list = new ArrayList<>();
                for (String[] v : VOICES) {
                    String text = "你好，我是" + v[1] + "，前方路口红灯，请减速慢行";
                    list.add(map("num", Integer.parseInt(v[0]), "voice_name", v[1], "description", v[1] + "播报",
                            "is_vip_exclusive", Integer.parseInt(v[3]), "voice_text", text,
                            "voice_url", espeak() == null ? "" : base + "/stub/file/" + speak(text, v[2])));
                }
                return list;
            }
            case "/vehicle/v1/tts/voice_packages/select": {
                Account a = auth(ex).account;
                int num = json(body).get("voice_package_num").getAsInt();
                if (num < 0 || num >= VOICES.length) throw new Refused(200, 400, "没有这个语音包");
                if (VOICES[num][3].equals("1") && !a.isVip()) {
                    throw new Refused(200, 403, "该语音包为VIP专属");
                }
                a.voice = num;
                return map("voice_package_num", num);
            }
            case "/vehicle/v1/get_app_put_url":
            case "/vehicle/v1/object_put_url":
                return map("url", base + "/stub/file/upload-" + (path.contains("object") ? "obj" : "app") + "-"
                        + device + "-" + q.get("type") + "-" + q.get("report_time") + ("1".equals(q.get("txt")) ? ".txt" : ".zip"));
            case "/vehicle/api/update/callback":
                record("update_callback", map("dst_version", q.get("dst_version"), "reason", q.get("reason")));
                return null;
            case "/vehicle/api/guide/callback":
                auth(ex).account.guideDone = true;
                return null;
            case "/vehicle/api/survey/switch":
                return map("open", surveyOpen, "show", false);
            case "/vehicle/api/survey/show":
                return map("open", surveyOpen, "show", surveyOpen && surveyShown.add(device));
            default:
                throw new Refused(404, 404, "no such path: " + path);
        }
    }

    void stub(HttpExchange ex, String method, String name, Map<String, String> q, byte[] body) throws IOException {
        if (name.startsWith("file/")) {
            String f = name.substring(5);
            if ("PUT".equals(method)) {
                if (files.containsKey(f) && "true".equals(ex.getRequestHeaders().getFirst("x-cos-forbid-overwrite"))) {
                    send(ex, 409, "text/plain", "exists".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                files.put(f, body);
                record("upload", map("name", f, "size", body.length));
                // An upload answers 200 with an empty body and no ETag header. COS, whose
                // x-cos-forbid-overwrite header this imitates, returns the stored object's ETag.
                send(ex, 200, "text/plain", new byte[0]);
            } else if ("DELETE".equals(method)) {
                // A delete answers 200, or 404 when no such file is held. COS, like S3, answers
                // 204 No Content in both cases.
                send(ex, files.remove(f) != null ? 200 : 404, "text/plain", new byte[0]);
            } else if (files.containsKey(f)) {
                send(ex, 200, f.endsWith(".mp3") ? "audio/mpeg" : f.endsWith(".wav") ? "audio/wav"
                        : f.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream", files.get(f));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
            return;
        }
        if (name.equals("img")) {
            send(ex, 200, "image/png", png(q.getOrDefault("text", "")));
            return;
        }
        if (name.startsWith("page/")) {
            String html = "<html><head><meta charset=\"utf-8\"><title>" + name.substring(5) + "</title></head><body><h1>"
                    + name.substring(5) + "</h1></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object data = null;
        try {
            switch (name) {
                case "scan": {
                    Ticket t = ticket(q.getOrDefault("state", lastTicket));
                    t.openid = q.getOrDefault("openid", "wx_test");
                    t.nickname = q.getOrDefault("nickname", "微信用户");
                    if (t.kind.startsWith("campaign:")) campaignKeys.put(t.kind.substring(9) + "/" + t.device, token());
                    break;
                }
                case "login": {
                    // the account signs in on another device: its sessions elsewhere answer 416, on that device 415
                    Ticket t = new Ticket();
                    t.openid = q.getOrDefault("openid", "wx_test");
                    t.nickname = q.getOrDefault("nickname", "微信用户");
                    data = loginState(t, q.getOrDefault("device", "another-device"));
                    break;
                }
                case "version":
                    offeredVersion = q.get("version");
                    versionContent = q.getOrDefault("content", "");
                    forceUpgrade = Integer.parseInt(q.getOrDefault("force", "0"));
                    files.put("app-" + offeredVersion + ".apk", apk(offeredVersion));
                    break;
                case "notify":
                    notifications.add(map("id", String.valueOf(notifications.size() + 1), "title", q.get("title"),
                            "content", q.get("content"), "delay", Long.parseLong(q.getOrDefault("delay", "0"))));
                    break;
                case "survey":
                    surveyOpen = "1".equals(q.get("open"));
                    break;
                case "skew":
                    maxSkewSeconds = Integer.parseInt(q.getOrDefault("seconds", "-1"));
                    break;
                case "log":
                    data = log;
                    break;
                default:
                    throw new Refused(404, 404, "no such stub call: " + name);
            }
        } catch (Refused r) {
            envelope(ex, r.http, r.code, r.getMessage(), null);
            return;
        }
        envelope(ex, 200, 200, "", data);
    }

    // ===== login, tokens, tickets =====

    void checkRequest(HttpExchange ex, String path) {
        String date = ex.getRequestHeaders().getFirst("Date");
        if (date != null && !date.matches("\\d+")) date = null; // not the app's epoch-seconds Date
        if (maxSkewSeconds >= 0 && !path.equals("/vehicle/v1/time/sync")
                && (date == null || Math.abs(Long.parseLong(date) - System.currentTimeMillis() / 1000) > maxSkewSeconds)) {
            throw new Refused(499, 499, "请求时间无效，请校准时间");
        }
        String sign = ex.getRequestHeaders().getFirst("Sign");
        if (sign == null || date == null) return;
        String m = ex.getRequestMethod().toUpperCase(), p = ex.getRequestURI().getRawPath();
        String toSign = m + p + date + sortedQuery(ex.getRequestURI().getRawQuery()) + "YOUR_ACCESS_KEY";
        long ms = Long.parseLong(date) * 1000;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // the app takes the day from its clock a moment after the Date header: allow a day change
        for (long t : new long[]{ms, ms + 60_000}) {
            String s = toSign + day.format(new Date(t));
            if (sha1(s + sha1(s)).equals(sign)) return;
        }
        throw new Refused(200, 403, "签名校验失败");
    }

    static String sortedQuery(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        List<String[]> params = new ArrayList<>();
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=");
            if (kv.length == 2 && !kv[1].isEmpty()) params.add(kv);
        }
        params.sort((a, b) -> a[0].compareTo(b[0]));
        StringBuilder sb = new StringBuilder();
        for (String[] kv : params) sb.append(sb.length() > 0 ? "&" : "").append(kv[0]).append("=").append(kv[1]);
        return sb.toString();
    }

    Session auth(HttpExchange ex) {
        Session s = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        if (s == null || s.refusal == 415) throw new Refused(200, 415, "登录已失效，请重新登录");
        if (s.refusal == 416) throw new Refused(200, 416, "您的账号已在其他设备登录");
        return s;
    }

    Account optionalAccount(HttpExchange ex) {
        Session s = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        return s != null && s.refusal == 0 ? s.account : null;
    }

    Ticket newTicket(String kind, String device) {
        Ticket t = new Ticket();
        t.kind = kind;
        t.device = device;
        t.id = token();
        tickets.put(t.id, t);
        lastTicket = t.id;
        return t;
    }

    Ticket ticket(String id) {
        Ticket t = id == null ? null : tickets.get(id);
        if (t == null || System.currentTimeMillis() - t.created > TICKET_TTL_MS) throw new Refused(200, 400, "二维码已失效，请刷新");
        return t;
    }

    Map<String, Object> qr(Ticket t) {
        return map("state", t.id, "image", Base64.getEncoder().encodeToString(png(t.id)));
    }

    Map<String, Object> loginState(Ticket t, String device) {
        if (t.openid == null) return map("state", 0);
        if (t.loginResult != null) return t.loginResult;
        Account a = accounts.get(t.openid);
        if (a == null) {
            a = new Account();
            a.openid = t.openid;
            accounts.put(a.openid, a);
        }
        a.nickname = t.nickname;
        for (Session s : sessions.values()) {
            if (s.account == a && s.refusal == 0) s.refusal = s.device.equals(device) ? 415 : 416;
        }
        Session s = new Session();
        s.account = a;
        s.device = device;
        String tok = token();
        sessions.put(tok, s);
        Long id = deviceIds.computeIfAbsent(device, d -> 100_001L + deviceIds.size());
        t.loginResult = map("state", 1, "Authorization", tok, "device_id", String.valueOf(id));
        return t.loginResult;
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ===== settings =====

    JsonObject settingsOf(String device, Map<String, String> q, Account account) {
        JsonObject s = settings.computeIfAbsent(device, d -> defaults());
        String model = q.get("device_model");
        if (model != null) s.addProperty("device_model_type", model.toUpperCase().contains("BYD") ? "biyadi" : "");
        boolean vip = account != null && account.isVip();
        s.addProperty("lane", vip ? 1 : 0);
        s.addProperty("qq_qrcode", base + "/stub/img?text=qq_group");
        s.addProperty("feedback_qrcode", base + "/stub/img?text=feedback");
        s.addProperty("user_manual", base + "/stub/page/manual");
        s.addProperty("h5_landing", base + "/stub/page/landing");
        s.addProperty("h5_member_detail", base + "/stub/page/member");
        s.add("activity", gson.toJsonTree(map("id", 1, "open", 1, "img", base + "/stub/img?text=campaign")));
        return s;
    }

    JsonObject defaults() {
        return gson.toJsonTree(map(
                "float_win", map("show_distance", 1, "background", 1, "opacity", 100, "green_wave", 1, "fw_expand_mode", 0,
                        "fw_display_mode", 0, "fw_nav_text", 1, "show_lane", 0, "ls_fw_size", 1.0, "pt_fw_size", 1.0),
                "feature", map("mode", 1),
                "voice", map("mute", 1, "level", 2, "volume", 80, "api_level", 0, "electronic_eye_broadcast", 1,
                        "safety_reminder", 1, "player_type", 0, "track", 0),
                "theme", map("mode", 1),
                "mix", map("level", 0),
                "contact_us", "商务合作：business@nav.example",
                "feedback", List.of(map("key", "红绿灯不准", "value", 1), map("key", "播报不准", "value", 2), map("key", "其他", "value", 3)),
                "issue", List.of(),
                "device_model_type", "")).getAsJsonObject();
    }

    void submitSettings(JsonObject s, JsonObject b) {
        String[][] keys = {{"fw_show_distance", "float_win", "show_distance"}, {"fw_background", "float_win", "background"},
                {"fw_opacity", "float_win", "opacity"}, {"green_wave", "float_win", "green_wave"},
                {"fw_expand_mode", "float_win", "fw_expand_mode"}, {"fw_display_mode", "float_win", "fw_display_mode"},
                {"fw_nav_text", "float_win", "fw_nav_text"}, {"show_lane", "float_win", "show_lane"},
                {"ls_fw_size", "float_win", "ls_fw_size"}, {"pt_fw_size", "float_win", "pt_fw_size"},
                {"feature_model", "feature", "mode"}, {"voice_mute", "voice", "mute"}, {"voice_level", "voice", "level"},
                {"volume", "voice", "volume"}, {"api_level", "voice", "api_level"},
                {"electronic_eye_broadcast", "voice", "electronic_eye_broadcast"}, {"safety_reminder", "voice", "safety_reminder"},
                {"player_type", "voice", "player_type"}, {"track", "voice", "track"}, {"theme_mode", "theme", "mode"},
                {"mix_level", "mix", "level"}};
        for (String[] k : keys) {
            if (b.has(k[0])) s.getAsJsonObject(k[1]).add(k[2], b.get(k[0]));
        }
    }

    // ===== campaign, version, sun, speech =====

    Map<String, Object> campaign(String id, String device) {
        if (!"1".equals(id)) throw new Refused(200, 404, "活动不存在");
        String key = campaignKeys.get(id + "/" + device);
        Map<String, Object> data = map("id", 1, "content1", "红绿灯领航活动", "content2", "微信扫码参与活动");
        if (key != null) {
            data.putAll(map("state", 1, "key", key, "activity_url", base + "/stub/page/campaign?key=" + key));
        } else {
            Ticket t = newTicket("campaign:" + id, device);
            data.putAll(map("state", 0, "qrcode", base + "/stub/img?text=" + t.id));
        }
        return data;
    }

    Map<String, Object> appVersion(HttpExchange ex, Map<String, String> q) {
        String current = ex.getRequestHeaders().getFirst("AppVersion");
        if (current == null) current = q.getOrDefault("app_version", "0");
        if (offeredVersion == null || compareVersions(offeredVersion, current) <= 0) {
            return map("version", current, "url", "", "content", "", "forceUpgrage", 0, "update_flag", "");
        }
        return map("version", offeredVersion, "url", base + "/stub/file/app-" + offeredVersion + ".apk",
                "content", versionContent, "forceUpgrage", forceUpgrade, "update_flag", "发现新版本 v" + offeredVersion);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long r = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != r) return Long.compare(p, r);
        }
        return 0;
    }

    /** Sunrise and sunset (epoch seconds) of the local day at "lon,lat", by the sunrise equation. */
    static void sunTimes(String location, Map<String, Object> data) {
        String[] ll = location.split(",");
        double lon = Double.parseDouble(ll[0]), lat = Math.toRadians(Double.parseDouble(ll[1]));
        long day = LocalDate.ofEpochDay(Math.floorDiv(System.currentTimeMillis() / 1000 + (long) (lon * 240), 86400)).toEpochDay();
        double n = day + 2440588.0 - 2451545.0;
        double jStar = n - lon / 360;
        double m = Math.toRadians((357.5291 + 0.98560028 * jStar) % 360);
        double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372) % 360);
        double transit = 2451545.0 + jStar + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double decl = Math.asin(Math.sin(lambda) * Math.sin(Math.toRadians(23.4397)));
        double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl));
        if (Math.abs(cosW) > 1) return; // polar day or night: no sunrise
        double w = Math.toDegrees(Math.acos(cosW)) / 360;
        data.put("sunrise", Math.round((transit - w - 2440587.5) * 86400));
        data.put("sunset", Math.round((transit + w - 2440587.5) * 86400));
    }

    static String espeak() {
        return which("espeak-ng");
    }

    static String which(String cmd) {
        for (String dir : System.getenv().getOrDefault("PATH", "/usr/bin").split(File.pathSeparator)) {
            File f = new File(dir, cmd);
            if (f.canExecute()) return f.getPath();
        }
        return null;
    }

    /** Speaks the text with espeak-ng (MP3 through lame when installed); returns the served file's name. */
    String speak(String text, String voice) {
        String espeak = espeak();
        if (espeak == null) throw new Refused(200, 500, "语音合成服务不可用");
        String lame = which("lame");
        String name = "tts-" + sha1(voice + "/" + text).substring(0, 16) + (lame != null ? ".mp3" : ".wav");
        if (files.containsKey(name)) return name;
        try {
            File wav = File.createTempFile("tts", ".wav"), mp3 = new File(wav.getPath() + ".mp3");
            run(espeak, "-v", voice, "-w", wav.getPath(), text);
            if (lame != null) run(lame, "--quiet", wav.getPath(), mp3.getPath());
            files.put(name, Files.readAllBytes((lame != null ? mp3 : wav).toPath()));
            wav.delete();
            mp3.delete();
            return name;
        } catch (IOException | InterruptedException e) {
            throw new Refused(200, 500, "语音合成失败: " + e.getMessage());
        }
    }

    static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException(cmd[0] + " exited with " + p.exitValue());
    }

    // ===== files and images =====

    /** A square PNG whose dark modules are the bits of the text's UTF-8 bytes, row by row. */
    static byte[] png(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int bits = Math.max(bytes.length * 8, 1), side = (int) Math.ceil(Math.sqrt(bits)), scale = 8, px = (side + 4) * scale;
        BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < px; y++) {
            for (int x = 0; x < px; x++) {
                int mx = x / scale - 2, my = y / scale - 2, i = my * side + mx;
                boolean dark = mx >= 0 && my >= 0 && mx < side && my < side && i < bytes.length * 8
                        && ((bytes[i / 8] >> (7 - i % 8)) & 1) == 1;
                img.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] apk(String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("stand-in package, version " + version).getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    // ===== helpers =====

    void record(String kind, Object entry) {
        log.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }

    JsonObject json(byte[] body) {
        JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return q;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void envelope(HttpExchange ex, int http, int code, String msg, Object data) throws IOException {
        send(ex, http, "application/json; charset=utf-8",
                gson.toJson(map("code", code, "msg", msg, "data", data)).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
