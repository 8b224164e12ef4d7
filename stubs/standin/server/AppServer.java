/*
 * Stand-in for the app's server (which can't be had here), for tests and local runs.
 * It answers the app's region, sign-in, key, image, report, history and speed-test requests from
 * in-memory state, on a JDK HttpServer bound to 127.0.0.1. Routing is by path only.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * The app server stand-in. {@link #start(int)} binds it, {@link #stop()} ends it; all state
 * (codes, keys, images, reports) lives in the instance.
 */
public final class AppServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final long CODE_VALID_MS = 10 * 60 * 1000L;
    private static final long KEY_VALID_MS = 7 * 24 * 3600 * 1000L;
    private static final long DEFAULT_FILE_SIZE = 16L * 1024 * 1024;
    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)?)");
    /** Speed-test file content, written over and over; random so nothing can compress it. */
    private static final byte[] FILL = new byte[64 * 1024];

    static {
        new SecureRandom().nextBytes(FILL);
    }

    /** A region of one mode: id and name. */
    private static final class Region {
        final int mode;
        final String id;
        final String name;

        Region(int mode, String id, String name) {
            this.mode = mode;
            this.id = id;
            this.name = name;
        }
    }

    /** What a key is bound to; a refresh hands the same account to a new key. */
    private static final class Account {
        final String mobile;
        final String srvarea;
        volatile int mode;

        Account(String mobile, int mode, String srvarea) {
            this.mobile = mobile;
            this.mode = mode;
            this.srvarea = srvarea;
        }
    }

    private static final class Session {
        final Account account;
        final long expires;

        Session(Account account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    private static final class Code {
        final String value;
        final long expires;

        Code(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    private static final class Image {
        final byte[] data;
        final String lac;

        Image(byte[] data, String lac) {
            this.data = data;
            this.lac = lac;
        }
    }

    private static final class Report {
        final int id;
        final long time;
        final String mobile;
        final String place;
        final JSONObject data;

        Report(int id, long time, String mobile, String place, JSONObject data) {
            this.id = id;
            this.time = time;
            this.mobile = mobile;
            this.place = place;
            this.data = data;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final List<Region> regions;
    private final Map<String, String> names = new HashMap<>();
    private final RSAPrivateKey privateKey;

    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Image> images = new ConcurrentHashMap<>();
    /** Reports in storing order and each place's final report id; guarded by {@code reports}. */
    private final List<Report> reports = new ArrayList<>();
    private final Map<String, Integer> finals = new HashMap<>();

    private AppServer(int port) throws IOException {
        regions = loadRegions();
        for (Region r : regions) {
            names.putIfAbsent(r.id, r.name);
        }
        privateKey = loadPrivateKey();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0 = any free port). */
    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    /** "http://127.0.0.1:&lt;port&gt;" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last verification code sent to the mobile, or null. */
    public String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    public static void main(String[] args) throws IOException {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/api/nc5g/area/mode/query": modeQuery(ex); break;
                case "/busrv/village5g/village5gAction_downRegion.do":
                    drain(ex);
                    send(ex, 200, TEXT, regionLines(0, 6));
                    break;
                case "/api/sendCode": sendCode(ex); break;
                case "/api/login": login(ex); break;
                case "/api/refreshKey": refreshKey(ex); break;
                case "/api/updateMode": updateMode(ex); break;
                case "/api/nc5g/area/village": village(ex); break;
                case "/api/nc5g/uploadImage": uploadImage(ex); break;
                case "/api/nc5g/report": report(ex); break;
                case "/api/nc5g/reportHistory": history(ex); break;
                case "/api/nc5g/chooseResult": chooseResult(ex); break;
                case "/api/nc5g/getSpeedTestUrl": speedTestUrl(ex); break;
                case "/speedtest/ping": send(ex, 200, TEXT, "pong"); break;
                case "/speedtest/upload": speedUpload(ex); break;
                default:
                    if (path.startsWith("/speedtest/redirect/") && path.length() > 20) {
                        ex.getResponseHeaders().set("Location", baseUrl() + "/speedtest/file/" + path.substring(20));
                        send(ex, 302, null, "");
                    } else if (path.startsWith("/speedtest/file/") && path.length() > 16) {
                        speedFile(ex);
                    } else if (path.startsWith("/images/") && path.endsWith(".jpg")) {
                        Image img = images.get(path.substring(8, path.length() - 4));
                        if (img == null) {
                            send(ex, 404, null, "");
                        } else {
                            send(ex, 200, "image/jpeg", img.data);
                        }
                    } else {
                        send(ex, 404, null, "");
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                send(ex, 500, null, "");
            }
        } finally {
            ex.close();
        }
    }

    // ---- A, B, G: regions ----

    private void modeQuery(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = readJson(ex);
        int mode = p == null ? -1 : p.optInt("mode", -1);
        if (mode == 1) {
            send(ex, 200, TEXT, regionLines(1, 6));
        } else if (mode == 2) {
            send(ex, 200, TEXT, regionLines(2, 4));
        } else {
            send(ex, 400, null, "");
        }
    }

    private String regionLines(int mode, int maxIdLength) {
        StringBuilder sb = new StringBuilder();
        for (Region r : regions) {
            if (r.mode == mode && r.id.length() <= maxIdLength) {
                sb.append(r.name).append('\t').append(r.id).append('\n');
            }
        }
        return sb.toString();
    }

    private void village(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = readJson(ex);
        if (p == null || session(p) == null) {
            send(ex, 403, null, "");
            return;
        }
        String county = p.optString("area").trim();
        StringBuilder sb = new StringBuilder();
        for (Region r : regions) {
            if (r.mode == 0 && county.length() == 6 && r.id.length() > 6 && r.id.startsWith(county)) {
                sb.append(r.name).append('\t').append(r.id).append('\n');
            }
        }
        send(ex, 200, TEXT, sb.toString());
    }

    // ---- C..F: sign-in and keys ----

    private void sendCode(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = readJson(ex);
        if (p == null) {
            fail(ex, "数据解析失败");
            return;
        }
        String mobile = p.optString("mobile");
        if (!mobile.matches("\\d{11}")) {
            fail(ex, "手机号码格式错误");
        } else if (!md5("BU" + new StringBuilder(mobile).reverse() + "APP").equals(p.optString("md5"))) {
            fail(ex, "校验失败");
        } else if (p.optString("imei").isEmpty()) {
            fail(ex, "无法获取设备识别码");
        } else {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(mobile, new Code(code, System.currentTimeMillis() + CODE_VALID_MS));
            lastCodes.put(mobile, code);
            System.out.println("[stand-in] verification code for " + mobile + ": " + code);
            send(ex, 200, JSON, new JSONObject().put("success", true).put("msg", "验证码已发送").toString());
        }
    }

    private void login(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = readJson(ex);
        if (p == null) {
            fail(ex, "数据解析失败");
            return;
        }
        String mobile = p.optString("mobile");
        int mode = p.optInt("mode", -1);
        String srvarea = p.optString("srvarea").trim();
        Code code = codes.get(mobile);
        if (code == null || code.expires < System.currentTimeMillis() || !code.value.equals(p.optString("code"))) {
            fail(ex, "验证码错误");
        } else if (p.optString("imei").isEmpty()) {
            fail(ex, "无法获取设备识别码");
        } else if (mode < 0 || mode > 2 || !hasRegion(mode, srvarea, mode == 2 ? 4 : 6)) {
            fail(ex, "服务区域不存在");
        } else if (!codes.remove(mobile, code)) {
            // a parallel login used the code first
            fail(ex, "验证码错误");
        } else {
            sendKey(ex, new Account(mobile, mode, srvarea));
        }
    }

    private boolean hasRegion(int mode, String id, int idLength) {
        for (Region r : regions) {
            if (r.mode == mode && r.id.length() == idLength && r.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void sendKey(HttpExchange ex, Account account) throws IOException, JSONException {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String key = hex(b);
        long expires = System.currentTimeMillis() + KEY_VALID_MS;
        sessions.put(key, new Session(account, expires));
        send(ex, 200, JSON, new JSONObject().put("success", true).put("key", key)
                .put("expireTime", expires).toString());
    }

    private void refreshKey(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = readJson(ex);
        String key = p == null ? "" : p.optString("key");
        if (key.isEmpty()) {
            send(ex, 200, JSON, new JSONObject().put("success", false).put("code", "0001")
                    .put("msg", "缺少密钥").toString());
            return;
        }
        // The old key stays valid until its own expiry, so requests already made with it still pass.
        Session s = session(p);
        if (s == null) {
            expired(ex, "登录已过期");
        } else {
            sendKey(ex, s.account);
        }
    }

    private void updateMode(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = readJson(ex);
        Session s = p == null ? null : session(p);
        int mode = p == null ? -1 : p.optInt("mode", -1);
        if (s == null) {
            expired(ex, "登录已过期");
        } else if (mode < 0 || mode > 2) {
            fail(ex, "模式错误");
        } else {
            s.account.mode = mode;
            send(ex, 200, JSON, new JSONObject().put("success", true).toString());
        }
    }

    /** The unexpired session of the params' key, or null. */
    private Session session(JSONObject p) {
        String key = p.optString("key");
        Session s = key.isEmpty() ? null : sessions.get(key);
        if (s != null && s.expires < System.currentTimeMillis()) {
            sessions.remove(key, s);
            return null;
        }
        return s;
    }

    // ---- H: image upload ----

    private void uploadImage(HttpExchange ex) throws IOException, JSONException {
        Map<String, Multipart.Part> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), readBody(ex));
        if (parts == null) {
            fail(ex, "数据解析失败");
            return;
        }
        JSONObject keyOnly = new JSONObject().put("key", text(parts, "key"));
        StringBuilder check = new StringBuilder(text(parts, "key")).append(text(parts, "area"));
        if (parts.containsKey("lteRsrp")) {
            check.append(text(parts, "lteRsrp"));
        }
        check.append(text(parts, "cid"));
        Multipart.Part image = parts.get("image");
        if (session(keyOnly) == null) {
            expired(ex, "登录已过期，请重新登录");
        } else if (!md5(check.toString()).equals(text(parts, "check"))) {
            fail(ex, "校验失败");
        } else if (image == null || image.data.length == 0) {
            fail(ex, "图片为空");
        } else {
            byte[] b = new byte[8];
            random.nextBytes(b);
            String id = hex(b);
            images.put(id, new Image(image.data, text(parts, "lac")));
            send(ex, 200, JSON, new JSONObject().put("success", true).put("imageId", id).toString());
        }
    }

    private static String text(Map<String, Multipart.Part> parts, String name) {
        Multipart.Part part = parts.get(name);
        return part == null ? "" : part.text();
    }

    // ---- I..K: reports ----

    private void report(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = decrypt(new String(readBody(ex), StandardCharsets.UTF_8).trim());
        if (p == null) {
            fail(ex, "数据解析失败");
            return;
        }
        Session s = session(p);
        String imageId = p.optString("imageId");
        if (s == null) {
            expired(ex, "登录已过期，请重新登录");
        } else if (!md5(p.optString("area") + imageId + p.optString("speedTestTime")).equals(p.optString("check"))) {
            send(ex, 200, JSON, new JSONObject().put("success", false).put("code", "4003").put("msg", "校验失败").toString());
        } else if (parseId(p.optString("cid")) <= 0 || !"5".equals(p.optString("networkTypeCode"))
                || p.optString("imei").isEmpty()) {
            // a phone that gives no 5G SA cell or no device id is not supported
            send(ex, 200, JSON, new JSONObject().put("success", false).put("code", "4005").toString());
        } else if (!imageId.isEmpty() && !images.containsKey(imageId)) {
            send(ex, 200, JSON, new JSONObject().put("success", false).put("code", "4004").put("msg", "图片不存在").toString());
        } else {
            String place = place(p);
            boolean seen = false;
            synchronized (reports) {
                for (Report r : reports) {
                    seen |= r.place.equals(place);
                }
                Report r = new Report(reports.size() + 1, System.currentTimeMillis(), s.account.mobile, place, p);
                reports.add(r);
                finals.putIfAbsent(place, r.id);
            }
            send(ex, 200, JSON, new JSONObject().put("success", true).put("code", seen ? "4002" : "0000").toString());
        }
    }

    /** Decrypts the Base64 run of RSA blocks and parses the joined plaintext; null on any failure. */
    private JSONObject decrypt(String body) {
        try {
            byte[] data = Base64.getDecoder().decode(body);
            int block = (privateKey.getModulus().bitLength() + 7) / 8;
            if (data.length == 0 || data.length % block != 0) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            for (int off = 0; off < data.length; off += block) {
                plain.write(cipher.doFinal(data, off, block));
            }
            return new JSONObject(plain.toString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** A place is (area, areaType, cid, btype). */
    private static String place(JSONObject p) {
        return normId(p.optString("area")) + "|" + p.optInt("areaType") + "|" + normId(p.optString("cid"))
                + "|" + p.optInt("btype");
    }

    private void history(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = readJson(ex);
        Session s = p == null ? null : session(p);
        if (s == null) {
            expired(ex, "登录已过期，请重新登录");
            return;
        }
        JSONArray list = new JSONArray();
        synchronized (reports) {
            boolean recent = p.optBoolean("recentOneHistory", false);
            int limit = recent ? p.optInt("count", 1) : Integer.MAX_VALUE;
            String area = normId(p.optString("area"));
            String cid = normId(p.optString("cid"));
            String place = place(p);
            for (int i = reports.size() - 1; i >= 0 && list.length() < limit; i--) {
                Report r = reports.get(i);
                boolean match;
                if (recent) {
                    match = normId(r.data.optString("cid")).equals(cid) && normId(r.data.optString("area")).equals(area);
                } else if (p.has("area")) {
                    match = r.place.equals(place);
                } else {
                    match = r.mobile.equals(s.account.mobile);
                }
                if (match) {
                    list.put(item(r));
                }
            }
        }
        send(ex, 200, JSON, new JSONObject().put("success", true).put("list", list).toString());
    }

    /** One history entry; called while holding {@code reports}. */
    private JSONObject item(Report r) throws JSONException {
        JSONObject d = r.data;
        String area = normId(d.optString("area"));
        StringBuilder areaAddr = new StringBuilder();
        for (int len : new int[]{2, 4, 6, 9, 12}) {
            if (len <= area.length() && names.containsKey(area.substring(0, len))) {
                areaAddr.append(names.get(area.substring(0, len)));
            }
        }
        int count = 0;
        for (Report o : reports) {
            if (o.place.equals(r.place)) {
                count++;
            }
        }
        double avg = 0;
        Matcher m = LEADING_NUMBER.matcher(d.optString("displaySpeed"));
        if (m.find()) {
            avg = Double.parseDouble(m.group(1));
        }
        String imageId = d.optString("imageId");
        Image img = imageId.isEmpty() ? null : images.get(imageId);
        String lac = d.optString("lac");
        if (lac.isEmpty() && img != null) {
            lac = img.lac;
        }
        JSONObject o = new JSONObject();
        o.put("reportId", r.id);
        o.put("address", d.optString("address"));
        o.put("area", area);
        o.put("areaAddr", areaAddr.toString());
        o.put("areaType", d.optInt("areaType"));
        o.put("latitude", d.optString("latitude"));
        o.put("longitude", d.optString("longitude"));
        o.put("networkType", d.optString("networkType"));
        o.put("networkTypeCode", d.optInt("networkTypeCode"));
        o.put("mode", d.optInt("mode"));
        o.put("carrierName", d.optString("carrierName"));
        o.put("reportTime", r.time);
        o.put("avgSpeed", avg);
        o.put("displaySpeed", d.optString("displaySpeed"));
        // no imageUrl without a photo (put removes the key for null)
        o.put("imageUrl", imageId.isEmpty() ? null : baseUrl() + "/images/" + imageId + ".jpg");
        o.put("lac", lac);
        o.put("cid", normId(d.optString("cid")));
        o.put("RRU", d.optString("RRU"));
        o.put("pRRU", d.optString("pRRU"));
        o.put("btype", d.optInt("btype"));
        o.put("pci", d.optInt("pci"));
        o.put("arfcn", d.optInt("arfcn"));
        o.put("rsrp", d.optInt("rsrp"));
        o.put("rsrq", d.optInt("rsrq"));
        o.put("wmode", d.optInt("wmode"));
        o.put("count", count);
        o.put("final", Integer.valueOf(r.id).equals(finals.get(r.place)));
        return o;
    }

    private void chooseResult(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = readJson(ex);
        if (p == null || session(p) == null) {
            expired(ex, "登录已过期，请重新登录");
            return;
        }
        int id = p.optInt("reportId", -1);
        String place = place(p);
        synchronized (reports) {
            if (id >= 1 && id <= reports.size() && reports.get(id - 1).place.equals(place)) {
                finals.put(place, id);
                send(ex, 200, JSON, new JSONObject().put("success", true).toString());
                return;
            }
        }
        fail(ex, "该地点没有这条测试结果");
    }

    // ---- L, M: speed test ----

    private void speedTestUrl(HttpExchange ex) throws IOException, JSONException {
        JSONObject p = readJson(ex);
        if (p == null || session(p) == null) {
            expired(ex, "登录已过期，请重新登录");
            return;
        }
        JSONArray urls = new JSONArray().put(baseUrl() + "/speedtest/redirect/1");
        send(ex, 200, JSON, new JSONObject().put("success", true).put("downloadUrlList", urls).toString());
    }

    private void speedFile(HttpExchange ex) throws IOException {
        long size = DEFAULT_FILE_SIZE;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith("size=")) {
                    try {
                        size = Math.max(0, Long.parseLong(kv.substring(5)));
                    } catch (NumberFormatException e) {
                        // keep the default size
                    }
                }
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(size));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        OutputStream out = ex.getResponseBody();
        for (long left = size; left > 0; ) {
            int n = (int) Math.min(left, FILL.length);
            out.write(FILL, 0, n);
            left -= n;
        }
        out.close();
    }

    private void speedUpload(HttpExchange ex) throws IOException, JSONException {
        long received = drain(ex);
        send(ex, 200, JSON, new JSONObject().put("received", received).toString());
    }

    // ---- helpers ----

    private static long drain(HttpExchange ex) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
            }
        }
        return total;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static JSONObject readJson(HttpExchange ex) throws IOException {
        try {
            return new JSONObject(new String(readBody(ex), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static void fail(HttpExchange ex, String msg) throws IOException, JSONException {
        send(ex, 200, JSON, new JSONObject().put("success", false).put("msg", msg).toString());
    }

    private static void expired(HttpExchange ex, String msg) throws IOException, JSONException {
        send(ex, 200, JSON, new JSONObject().put("success", false).put("code", "0003").put("msg", msg).toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a fixed-length answer; HEAD requests and empty bodies get no body. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if ("HEAD".equals(ex.getRequestMethod())) {
            if (body.length > 0) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A numeric id in canonical form ("0450" → "450"), other text trimmed as it is. */
    private static String normId(String s) {
        try {
            return String.valueOf(Long.parseLong(s.trim()));
        } catch (NumberFormatException e) {
            return s.trim();
        }
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream("/standin/server/" + name)) {
            if (in == null) {
                throw new IOException("missing class path resource /standin/server/" + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** regions.tsv: mode&lt;TAB&gt;id&lt;TAB&gt;name per line; '#' lines are comments. */
    private static List<Region> loadRegions() throws IOException {
        List<Region> list = new ArrayList<>();
        for (String line : resource("regions.tsv").split("\n")) {
            String[] f = line.trim().split("\t");
            if (line.startsWith("#") || f.length != 3) {
                continue;
            }
            list.add(new Region(Integer.parseInt(f[0].trim()), f[1].trim(), f[2].trim()));
        }
        return list;
    }

    private static RSAPrivateKey loadPrivateKey() throws IOException {
        String pem = resource("report_private_key.pem").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        try {
            return (RSAPrivateKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (Exception e) {
            throw new IOException("bad report private key", e);
        }
    }
}
