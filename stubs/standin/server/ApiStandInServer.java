/*
 * Stand-in for the Lorlatra API server, which cannot be had: the app/, access/, server/ and gateway/
 * endpoints the app's Retrofit client (cn.com.lorlatra.api.ApiRequestsService) calls, the H5
 * hot-update service (check, report, bsdiff patches made on demand with io.sigpipe.jbsdiff) and the
 * file host for ad images, the APK and the H5 bundle. Answers are worked out from the request and a
 * small data folder (stubs/server-data); what clients send is kept in memory (see the getters).
 * Run: java standin.server.ApiStandInServer [port, default 8089] [data folder, default stubs/server-data]
 * In tests: ApiStandInServer s = ApiStandInServer.start(0, dir); s.baseUrl(); ...; s.stop();
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApiStandInServer {

    public static final String SECONDARY_KEY = "lorlatra-secondary-key-01";
    /** Codes of the answers besides 0 = ok (302 = unknown token, as the app expects). */
    public static final int BAD_PARAMS = 400, BAD_SIGN = 401, BAD_ACCESS_TOKEN = 403, NOT_FOUND = 404, LOGIN_EXPIRED = 302;
    private static final String[] SIGNED = {"appVersion", "deviceId", "platform", "timestamp"};
    /** The signed endpoints: path -> HTTP method. */
    private static final Map<String, String> SIGNED_PATHS = Map.ofEntries(
            Map.entry("/app/ad/list", "GET"), Map.entry("/access/banner/log", "POST"),
            Map.entry("/server/coupon/push", "POST"), Map.entry("/gateway/h5/check", "GET"),
            Map.entry("/server/h5/check", "GET"), Map.entry("/access/location/upload", "POST"),
            Map.entry("/access/log/page", "POST"), Map.entry("/server/device/bind", "POST"),
            Map.entry("/server/device/init", "GET"), Map.entry("/server/user/group", "GET"));
    private static final String PATCH_PATH = "/app/hotupdate/file/";

    private final File dataDir;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Map<String, String>> boundDevices = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Map<String, Object>> locations = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> pageLogs = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> bannerLogs = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> couponPushes = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> hotUpdateReports = Collections.synchronizedList(new ArrayList<>());
    /** Patches made so far: "<md5 of the old zip>-<new version>@<new zip time/size>" -> bsdiff bytes. */
    private final Map<String, byte[]> patches = new ConcurrentHashMap<>();
    private volatile boolean verbose;

    private ApiStandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t; });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) answering from dataDir. */
    public static ApiStandInServer start(int port, File dataDir) throws IOException {
        if (!new File(dataDir, "version.json").isFile()) throw new IOException("not a data folder: " + dataDir.getAbsolutePath());
        return new ApiStandInServer(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        ApiStandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                new File(args.length > 1 ? args[1] : "stubs/server-data"));
        server.verbose = true;
        System.out.println("Lorlatra API stand-in on " + server.baseUrl() + " (data " + server.dataDir.getAbsolutePath() + ")");
    }

    public int port() { return http.getAddress().getPort(); }

    /** "http://127.0.0.1:<port>/", the value for the app's server_url (system property lorlatra.server_url). */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); executor.shutdownNow(); }

    /** deviceNum -> the bind request's fields (deviceNum, userId ("" if none), deviceId, regionBlockCode). */
    public Map<String, Map<String, String>> boundDevices() { synchronized (boundDevices) { return new LinkedHashMap<>(boundDevices); } }
    /** Every uploaded location object (lat, lon, city, saveDate, ...) plus the sender's deviceId. */
    public List<Map<String, Object>> locations() { return copy(locations); }
    /** Page logs: the form fields (url, deviceId, ...). */
    public List<Map<String, String>> pageLogs() { return copy(pageLogs); }
    /** Banner logs: the form fields (statType, bannerId, route, type, ...). */
    public List<Map<String, String>> bannerLogs() { return copy(bannerLogs); }
    /** Accepted coupon pushes: the form fields plus "token" (the header, absent = "null"). */
    public List<Map<String, String>> couponPushes() { return copy(couponPushes); }
    /** Hot-update reports: query deviceId plus the form fields (cv, cvmd5, action, error_type, file_type). */
    public List<Map<String, String>> hotUpdateReports() { return copy(hotUpdateReports); }

    /** Forgets everything stored (bound devices, logs, uploads, reports, made patches). */
    public void reset() {
        boundDevices.clear(); locations.clear(); pageLogs.clear(); bannerLogs.clear();
        couponPushes.clear(); hotUpdateReports.clear(); patches.clear();
    }

    private static <T> List<T> copy(List<T> list) { synchronized (list) { return new ArrayList<>(list); } }

    private static <T> JSONObject add(List<T> list, T item) { list.add(item); return result(0, "ok"); }

    private static <T> JSONObject addAll(List<T> list, List<T> items) { list.addAll(items); return result(0, "ok"); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null || host.isEmpty() ? baseUrl() : "http://" + host + "/";
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equals(method)) params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            boolean read = "GET".equals(method);
            if (read && path.startsWith("/files/")) {
                File file = new File(dataDir, URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8));
                boolean inside = file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator);
                if (inside && file.isFile()) sendBytes(ex, Files.readAllBytes(file.toPath()), file.getName());
                else sendJson(ex, 404, result(NOT_FOUND, "no such file"));
            } else if (read && path.startsWith("/h5/")) {
                byte[] page = zipEntry(bundle(latestVersion()), "deploy/" + (path.length() == 4 ? "index.html" : path.substring(4)));
                if (page != null) sendBytes(ex, page, path.endsWith("/") ? "index.html" : path);
                else sendJson(ex, 404, result(NOT_FOUND, "no such page"));
            } else if (read && path.startsWith(PATCH_PATH)) {
                byte[] patch = patchByName(path.substring(PATCH_PATH.length()));
                if (patch != null) sendBytes(ex, patch, "patch.bin");
                else sendJson(ex, 404, result(NOT_FOUND, "no such patch"));
            } else {
                JSONObject answer = api(method, path, params, ex.getRequestHeaders().getFirst("token"), base);
                int code = answer.getIntValue("code");
                sendJson(ex, code == NOT_FOUND || code == 405 ? code : 200, answer);
            }
        } catch (Exception e) {
            sendJson(ex, 500, result(500, "stand-in failure: " + e));
        } finally { ex.close(); }
    }

    private JSONObject api(String method, String path, Map<String, String> p, String token, String base) throws Exception {
        if (path.equals("/app/hotupdate/check") && method.equals("GET")) return hotUpdateCheck(p, base);
        if (path.equals("/app/hotupdate/report") && method.equals("POST")) return add(hotUpdateReports, p);
        String expected = SIGNED_PATHS.get(path);
        if (expected == null) return result(NOT_FOUND, "unknown endpoint " + path);
        if (!expected.equals(method)) return result(405, path + " takes " + expected);
        if (!signOk(p)) return result(BAD_SIGN, "bad sign");
        switch (path) {
            case "/app/ad/list": return ads(p, base);
            case "/access/banner/log":
                if (empty(p.get("bannerId"))) return result(BAD_PARAMS, "bannerId missing");
                return add(bannerLogs, p);
            case "/server/coupon/push": {
                String t = token == null ? "null" : token; // the app signs "null" when it has no token
                if (empty(p.get("shopId"))) return result(BAD_PARAMS, "shopId missing");
                if (!hex("MD5", SECONDARY_KEY + t + p.get("shopId")).equals(p.get("accessToken"))) return result(BAD_ACCESS_TOKEN, "bad accessToken");
                p.put("token", t);
                return add(couponPushes, p);
            }
            case "/gateway/h5/check": case "/server/h5/check": {
                JSONObject settings = (JSONObject) readJson("settings.json", base);
                return result(0, "ok").fluentPut("data", new JSONObject(true)
                        .fluentPut("htmlFileUrl", settings.getString("h5Url")).fluentPut("online", settings.getBooleanValue("h5Online")));
            }
            case "/access/location/upload": {
                JSONArray array;
                try { array = JSON.parseArray(p.get("data")); } catch (Exception e) { array = null; }
                if (array == null) return result(BAD_PARAMS, "data must be a JSON array");
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object o : array) {
                    if (!(o instanceof JSONObject)) return result(BAD_PARAMS, "data items must be objects");
                    Map<String, Object> row = new LinkedHashMap<>((JSONObject) o);
                    row.put("deviceId", p.get("deviceId"));
                    rows.add(row);
                }
                return addAll(locations, rows);
            }
            case "/access/log/page":
                if (empty(p.get("url"))) return result(BAD_PARAMS, "url missing");
                return add(pageLogs, p);
            case "/server/device/bind": {
                if (empty(p.get("deviceNum"))) return result(BAD_PARAMS, "deviceNum missing");
                Map<String, String> device = new LinkedHashMap<>();
                for (String k : new String[]{"deviceNum", "userId", "deviceId", "regionBlockCode"}) device.put(k, p.getOrDefault(k, ""));
                boundDevices.put(p.get("deviceNum"), device);
                return result(0, "ok");
            }
            case "/server/device/init":
                return result(0, "ok").fluentPut("data", new JSONObject(true)
                        .fluentPut("pushSetting", readJson("pushSetting.json", base)).fluentPut("version", readJson("version.json", base)));
            default: { // /server/user/group
                for (Object o : (JSONArray) readJson("users.json", base)) {
                    JSONObject user = (JSONObject) o;
                    if (token != null && token.equals(user.getString("token"))) return result(0, "ok").fluentPut("data",
                            new JSONObject(true).fluentPut("userId", user.getString("userId")).fluentPut("group", user.getString("group")));
                }
                return result(LOGIN_EXPIRED, "login expired");
            }
        }
    }

    /** ads.json rows of the asked displayType, updated after upDa, for the sender's region (if known), paged. */
    private JSONObject ads(Map<String, String> p, String base) throws IOException {
        String type = p.get("displayType"), upDa = p.getOrDefault("upDa", ""), region = p.get("regionBlockCode");
        JSONArray list = new JSONArray();
        for (Object o : (JSONArray) readJson("ads.json", base)) {
            JSONObject ad = (JSONObject) o;
            String regions = ad.getString("companyRegionList"), updated = ad.getString("updateDate");
            if (!empty(type) && !type.equals(ad.getString("displayType"))) continue;
            if (!empty(upDa) && (updated == null || updated.compareTo(upDa) <= 0)) continue;
            if (!empty(region) && !empty(regions) && !Arrays.asList(regions.split(",")).contains(region)) continue;
            list.add(ad);
        }
        int page = Math.max(1, intOr(p.get("page"), 1)), size = Math.max(1, intOr(p.get("pageSize"), 1000));
        int from = (int) Math.min(list.size(), (long) (page - 1) * size), to = (int) Math.min(list.size(), (long) from + size);
        return result(0, "ok").fluentPut("data", new JSONObject(true).fluentPut("list", new JSONArray(list.subList(from, to))).fluentPut("total", list.size()));
    }

    /**
     * 20 when cvmd5 is the newest bundle's MD5; 21 with a bsdiff patch (d_*) from the client's deploy.zip when
     * cvmd5 is an older bundle here; else 22. a_* is the app's "data file" route: a bsdiff patch from the
     * all.zip the app ships (bundles/all.zip here) to the newest bundle, given with 21 and 22.
     */
    private JSONObject hotUpdateCheck(Map<String, String> p, String base) throws Exception {
        String nv = latestVersion(), cvmd5 = p.getOrDefault("cvmd5", "0");
        String nvmd5 = hex("MD5", Files.readAllBytes(bundle(nv).toPath()));
        if (nvmd5.equals(cvmd5)) return result(20, "no update").fluentPut("nv", nv).fluentPut("nvmd5", nvmd5);
        JSONObject r = result(22, "update").fluentPut("nv", nv).fluentPut("nvmd5", nvmd5).fluentPut("force", 0).fluentPut("maxSize", 0);
        for (String k : new String[]{"a_url", "a_md5", "a_size", "d_url", "d_md5", "d_size"}) r.put(k, "");
        File all = new File(dataDir, "bundles/all.zip");
        if (all.isFile()) {
            String allMd5 = hex("MD5", Files.readAllBytes(all.toPath()));
            byte[] data = patchByName(allMd5 + "-" + nv + ".data");
            r.fluentPut("a_url", base + PATCH_PATH.substring(1) + allMd5 + "-" + nv + ".data")
                    .fluentPut("a_md5", hex("MD5", data)).fluentPut("a_size", String.valueOf(data.length));
        }
        if (!"0".equals(cvmd5) && bundleByMd5(cvmd5) != null) {
            byte[] patch = patchByName(cvmd5 + "-" + nv + ".patch");
            r.fluentPut("code", 21).fluentPut("d_url", base + PATCH_PATH.substring(1) + cvmd5 + "-" + nv + ".patch")
                    .fluentPut("d_md5", hex("MD5", patch)).fluentPut("d_size", String.valueOf(patch.length));
        } else if (!all.isFile()) {
            return result(BAD_PARAMS, "unknown client bundle and no bundles/all.zip to patch from");
        }
        return r;
    }

    /** "<md5 of a zip in bundles/>-<version>.<ext>" -> bsdiff patch from that zip to bundles/<version>.zip (made once). */
    private byte[] patchByName(String name) throws Exception {
        int dash = name.indexOf('-'), dot = name.lastIndexOf('.');
        if (dash < 0 || dot < dash) return null;
        File from = bundleByMd5(name.substring(0, dash)), to = bundle(name.substring(dash + 1, dot));
        if (from == null || !to.isFile()) return null;
        String key = name.substring(0, dot) + "@" + to.lastModified() + "/" + to.length(); // a rewritten bundle gets a new patch
        byte[] made = patches.get(key);
        if (made != null) return made;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Diff.diff(Files.readAllBytes(from.toPath()), Files.readAllBytes(to.toPath()), out);
        patches.put(key, out.toByteArray());
        return out.toByteArray();
    }

    private File bundle(String version) {
        return new File(dataDir, "bundles/" + version.replaceAll("[^0-9A-Za-z_.]", "") + ".zip");
    }

    /** The newest bundle version, named by bundles/latest.txt. */
    private String latestVersion() throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, "bundles/latest.txt").toPath()), StandardCharsets.UTF_8).trim();
    }

    private File bundleByMd5(String md5) throws IOException {
        for (File f : bundleFiles()) if (hex("MD5", Files.readAllBytes(f.toPath())).equalsIgnoreCase(md5)) return f;
        return null;
    }

    private File[] bundleFiles() {
        File[] files = new File(dataDir, "bundles").listFiles((d, n) -> n.endsWith(".zip"));
        return files == null ? new File[0] : files;
    }

    private static byte[] zipEntry(File zip, String entry) throws IOException {
        if (!zip.isFile()) return null;
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry e = z.getEntry(entry);
            if (e == null || e.isDirectory()) return null;
            try (InputStream in = z.getInputStream(e)) { return in.readAllBytes(); }
        }
    }

    /** The common sign over appVersion, deviceId, platform, timestamp and regionBlockCode when it was signed. */
    private boolean signOk(Map<String, String> p) throws IOException {
        String sign = p.get("sign");
        if (sign == null) return false;
        // Callers may drop (h5/check) or overwrite (coupon/push) regionBlockCode after signing: try the one
        // sent, none, and every region this server knows.
        Set<String> regions = new LinkedHashSet<>(Arrays.asList(p.get("regionBlockCode"), ""));
        for (Object o : (JSONArray) readJson("pushSetting.json", "")) regions.add(((JSONObject) o).getString("regionBlockCode"));
        for (String region : regions) {
            TreeMap<String, String> signed = new TreeMap<>();
            for (String k : SIGNED) {
                if (!p.containsKey(k)) return false;
                signed.put(k, p.get(k));
            }
            if (!empty(region)) signed.put("regionBlockCode", region);
            StringBuilder text = new StringBuilder();
            signed.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
            if (hex("SHA-1", text.append("key=").append(SECONDARY_KEY).toString()).equals(sign)) return true;
        }
        return false;
    }

    // ---- helpers ----

    private Object readJson(String name, String base) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return JSON.parse(text.replace("{base}", base));
    }

    private static JSONObject result(int code, String message) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("message", message);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    private static int intOr(String s, int fallback) { try { return Integer.parseInt(s); } catch (Exception e) { return fallback; } }

    static String hex(String algorithm, String text) { return hex(algorithm, text.getBytes(StandardCharsets.UTF_8)); }

    static String hex(String algorithm, byte[] bytes) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes)); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + body.get("code") + " " + body.get("message"));
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Sends bytes whole (200) or the asked "Range: bytes=a-b" part (206). */
    private void sendBytes(HttpExchange ex, byte[] bytes, String name) throws IOException {
        Headers h = ex.getResponseHeaders();
        String n = name.toLowerCase(Locale.ROOT);
        h.set("Content-Type", n.endsWith(".png") ? "image/png" : n.endsWith(".html") ? "text/html;charset=utf-8" : "application/octet-stream");
        h.set("Accept-Ranges", "bytes");
        int from = 0, to = bytes.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] se = range.substring(6).split("-", -1);
            from = se[0].isEmpty() ? Math.max(0, bytes.length - Integer.parseInt(se[1])) : Integer.parseInt(se[0]);
            if (!se[0].isEmpty() && !se[1].isEmpty()) to = Math.min(to, Integer.parseInt(se[1]));
            if (from >= bytes.length || from > to) {
                h.set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        int length = to - from + 1;
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status + " " + length + " bytes");
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        ex.getResponseBody().write(bytes, from, length);
    }
}
