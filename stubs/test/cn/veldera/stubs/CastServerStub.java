// Stand-in for the cast cloud server and for files.example, for tests only. It binds 127.0.0.1:80,
// keeps what it is told in memory and answers from that and from the files under stubdata/.
package cn.veldera.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CastServerStub {
    public static final int PORT = 80;
    public static final String USER = "sample-client";
    public static final String PASSWORD = "API_PASSWORD";
    public static final int TOKEN_SECONDS = 3600;

    private static final String WS = "/api/services/app/WorkingLifeCycle/";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    private static CastServerStub instance;

    private final ObjectMapper json = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Map<String, Object>> versions;

    private int signIns;
    private int nextDeviceId = 1;
    private final List<String> issuedTokens = new ArrayList<>();
    private final List<String> presentedTokens = new ArrayList<>();
    private final List<String> licenceRequests = new ArrayList<>();
    private final List<Map<String, Object>> devices = new ArrayList<>();
    private final List<String> shutdownMacs = new ArrayList<>();
    private final Map<String, Map<String, Object>> openConnects = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> endedConnects = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> openProjections = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> endedProjections = new LinkedHashMap<>();
    private final List<Map<String, Object>> deviceInfos = new ArrayList<>();
    private final Map<Integer, Integer> adClicks = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();

    private CastServerStub() throws IOException {
        versions = readList("versions.json");
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        server = HttpServer.create(new InetSocketAddress(loopback, PORT), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cast-server-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static synchronized CastServerStub start() {
        if (instance == null) {
            try {
                CastServerStub stub = new CastServerStub();
                stub.server.start();
                instance = stub;
            } catch (IOException e) {
                throw new UncheckedIOException("cannot bind 127.0.0.1:" + PORT, e);
            }
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance.executor.shutdownNow();
            instance = null;
        }
    }

    public synchronized void reset() {
        signIns = 0;
        issuedTokens.clear();
        presentedTokens.clear();
        licenceRequests.clear();
        devices.clear();
        shutdownMacs.clear();
        openConnects.clear();
        endedConnects.clear();
        openProjections.clear();
        endedProjections.clear();
        deviceInfos.clear();
        adClicks.clear();
        uploads.clear();
    }

    public synchronized int signIns() {
        return signIns;
    }

    public synchronized List<String> issuedTokens() {
        return new ArrayList<>(issuedTokens);
    }

    // The bearer token of each /api call other than sign-in, "" when none was sent.
    public synchronized List<String> presentedTokens() {
        return new ArrayList<>(presentedTokens);
    }

    public synchronized List<String> licenceRequests() {
        return new ArrayList<>(licenceRequests);
    }

    public synchronized List<Map<String, Object>> devices() {
        return copy(devices);
    }

    public synchronized List<String> shutdownMacs() {
        return new ArrayList<>(shutdownMacs);
    }

    public synchronized Map<String, Map<String, Object>> openConnects() {
        return new LinkedHashMap<>(openConnects);
    }

    public synchronized Map<String, Map<String, Object>> endedConnects() {
        return new LinkedHashMap<>(endedConnects);
    }

    public synchronized Map<String, Map<String, Object>> openProjections() {
        return new LinkedHashMap<>(openProjections);
    }

    public synchronized Map<String, Map<String, Object>> endedProjections() {
        return new LinkedHashMap<>(endedProjections);
    }

    public synchronized List<Map<String, Object>> deviceInfos() {
        return copy(deviceInfos);
    }

    public synchronized Map<Integer, Integer> adClicks() {
        return new LinkedHashMap<>(adClicks);
    }

    public synchronized Map<String, byte[]> uploads() {
        return new LinkedHashMap<>(uploads);
    }

    private void handle(HttpExchange ex) {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                route(ex, route, query, body);
            }
        } catch (IllegalArgumentException e) {
            sendQuietly(ex, 400, fail(400, e.getMessage()));
        } catch (Exception e) {
            sendQuietly(ex, 500, fail(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String route, Map<String, String> query, byte[] body)
            throws IOException {
        String path = ex.getRequestURI().getPath();
        // Bearer tokens are only recorded here and no route checks them, so a missing, unknown or
        // old token gets the same answer as a fresh one, even though sign-in reports
        // expireInSeconds as 3600.
        if (path.startsWith("/api/") && !path.equals("/api/TokenAuth/Authenticate")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            presentedTokens.add(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "");
        }
        switch (route) {
            case "POST /api/TokenAuth/Authenticate":
                authenticate(ex, readMap(body));
                break;
            // All three licence routes answer 403 with error code 0 whatever the request holds, so
            // a licence check never passes against this stub.
            case "POST /api/services/app/AppInstall/PostAuth":
            case "GET /api/services/app/AppInstall/GetAppCfg":
            case "GET /api/services/app/AppInstall/GetAppSupportCfg":
                licenceRequests.add(path);
                send(ex, 403, fail(0, "应用未授权"));
                break;
            case "POST " + WS + "CreateDevice":
                createDevice(ex, readMap(body));
                break;
            case "GET " + WS + "GetByPjCode":
                getByPjCode(ex, query.get("pjCode"));
                break;
            case "DELETE " + WS + "DeleteShutdown":
                shutdown(ex, require(query, "mac"));
                break;
            case "POST " + WS + "PostConnect":
                open(ex, openConnects, readMap(body));
                break;
            case "DELETE " + WS + "DeleteConnect":
                end(ex, openConnects, endedConnects, require(query, "connectId"));
                break;
            case "POST " + WS + "PostProjection":
                open(ex, openProjections, readMap(body));
                break;
            case "DELETE " + WS + "DeleteProjection":
                end(ex, openProjections, endedProjections, require(query, "projectionId"));
                break;
            case "POST /api/services/app/DeviceInfo/Create":
                deviceInfos.add(readMap(body));
                send(ex, 200, ok(null));
                break;
            case "GET /api/services/app/AppVersion/GetLastVersion":
                lastVersion(ex, query.get("appId"));
                break;
            // Banners are read from stubdata/banners.json on each call, so the answer is fixed by
            // that file and ignores the request.
            case "GET /api/services/app/OpenAd/GetTvBanner":
                send(ex, 200, ok(readList("banners.json")));
                break;
            case "POST /api/services/app/OpenAd/AdClick":
                adClick(ex, readMap(body));
                break;
            case "GET /simple/324/wallpage.json":
                sendFile(ex, "wallpage.json", "application/json; charset=utf-8");
                break;
            case "POST /File/Upload":
                upload(ex, ex.getRequestHeaders().getFirst("Content-Type"), body);
                break;
            default: {
                String name = path.startsWith("/img/") ? path.substring(5) : "";
                if (route.startsWith("GET ") && name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*")) {
                    sendFile(ex, "img/" + name, "image/png");
                } else {
                    send(ex, 404, fail(404, "未找到: " + route));
                }
            }
        }
    }

    private void authenticate(HttpExchange ex, Map<String, Object> in) throws IOException {
        if (!USER.equals(in.get("userNameOrEmailAddress")) || !PASSWORD.equals(in.get("password"))) {
            Map<String, Object> answer = fail(401, "用户名或密码错误");
            answer.put("unAuthorizedRequest", true);
            send(ex, 401, answer);
            return;
        }
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        issuedTokens.add(token);
        signIns++;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("accessToken", token);
        result.put("encryptedAccessToken", Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        result.put("expireInSeconds", TOKEN_SECONDS);
        // userId is fixed at 1 for every successful sign-in.
        result.put("userId", 1);
        send(ex, 200, ok(result));
    }

    private void createDevice(HttpExchange ex, Map<String, Object> in) throws IOException {
        Map<String, Object> device = new LinkedHashMap<>(in);
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append((char) ('a' + random.nextInt(26)));
            }
            code = sb.toString();
        } while (findByPjCode(code) != null);
        device.put("id", nextDeviceId++);
        device.put("pjCode", code);
        device.put("shutdown", false);
        devices.add(device);
        send(ex, 200, ok(startUpResult(device)));
    }

    private void getByPjCode(HttpExchange ex, String code) throws IOException {
        Map<String, Object> device = code == null ? null : findByPjCode(code);
        if (device == null || Boolean.TRUE.equals(device.get("shutdown"))) {
            send(ex, 404, fail(404, "投屏码不存在"));
        } else {
            send(ex, 200, ok(startUpResult(device)));
        }
    }

    private void shutdown(HttpExchange ex, String mac) throws IOException {
        shutdownMacs.add(mac);
        for (Map<String, Object> device : devices) {
            if (mac.equals(device.get("mac"))) {
                device.put("shutdown", true);
            }
        }
        send(ex, 200, ok(null));
    }

    private void open(HttpExchange ex, Map<String, Map<String, Object>> open, Map<String, Object> in)
            throws IOException {
        String id = UUID.randomUUID().toString();
        open.put(id, in);
        send(ex, 200, ok(id));
    }

    private void end(HttpExchange ex, Map<String, Map<String, Object>> open,
            Map<String, Map<String, Object>> ended, String id) throws IOException {
        Map<String, Object> record = open.remove(id);
        if (record == null) {
            send(ex, 404, fail(404, "记录不存在: " + id));
        } else {
            ended.put(id, record);
            send(ex, 200, ok(null));
        }
    }

    /**
     * Versions come from stubdata/versions.json, read once when the stub is built, so a version
     * added later is not seen until the next start(); among entries for the appId the highest
     * verCode wins.
     */
    private void lastVersion(HttpExchange ex, String appId) throws IOException {
        Map<String, Object> newest = null;
        for (Map<String, Object> v : versions) {
            if (appId != null && appId.equals(v.get("appId"))
                    && (newest == null || verCode(v) > verCode(newest))) {
                newest = v;
            }
        }
        if (newest == null) {
            send(ex, 404, fail(404, "应用不存在: " + appId));
        } else {
            send(ex, 200, ok(newest));
        }
    }

    private static int verCode(Map<String, Object> version) {
        return ((Number) version.get("verCode")).intValue();
    }

    private void adClick(HttpExchange ex, Map<String, Object> in) throws IOException {
        if (!(in.get("adId") instanceof Number)) {
            throw new IllegalArgumentException("adId is required");
        }
        adClicks.merge(((Number) in.get("adId")).intValue(), 1, Integer::sum);
        send(ex, 200, ok(null));
    }

    /**
     * Only multipart parts named files that carry a filename are kept, each under its filename, so
     * a later part or upload with the same filename replaces the earlier bytes; a body with no
     * such part gets 400 and success false.
     */
    private void upload(HttpExchange ex, String contentType, byte[] body) throws IOException {
        Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        List<String> names = new ArrayList<>();
        if (contentType != null && contentType.startsWith("multipart/form-data") && m.find()) {
            byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            // The first delimiter has no leading CRLF, so search from a virtual one.
            int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2;
            while (pos >= -2) {
                int start = pos + delim.length;
                if (start + 2 > body.length || body[start] == '-') {
                    break;
                }
                int next = indexOf(body, delim, start);
                int headerEnd = indexOf(body, blank, start);
                if (next < 0 || headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String headers = headerEnd <= start + 2 ? ""
                        : new String(body, start + 2, headerEnd - start - 2, StandardCharsets.UTF_8);
                Matcher name = PART_NAME.matcher(headers);
                Matcher file = PART_FILE.matcher(headers);
                if (name.find() && name.group(1).equals("files") && file.find()) {
                    uploads.put(file.group(1), Arrays.copyOfRange(body, headerEnd + 4, next));
                    names.add(file.group(1));
                }
                pos = next;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", !names.isEmpty());
        answer.put("errorMesg", names.isEmpty() ? "没有上传文件" : null);
        answer.put("fileName", names.isEmpty() ? null : String.join(",", names));
        send(ex, names.isEmpty() ? 400 : 200, answer);
    }

    private Map<String, Object> findByPjCode(String code) {
        for (Map<String, Object> device : devices) {
            if (code.equals(device.get("pjCode"))) {
                return device;
            }
        }
        return null;
    }

    private static Map<String, Object> startUpResult(Map<String, Object> device) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : new String[] {"id", "pjCode", "mac", "ip", "port", "os"}) {
            result.put(key, device.get(key));
        }
        return result;
    }

    private static Map<String, Object> ok(Object result) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", result);
        answer.put("targetUrl", null);
        answer.put("success", true);
        answer.put("error", null);
        answer.put("unAuthorizedRequest", false);
        answer.put("__abp", true);
        return answer;
    }

    private static Map<String, Object> fail(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("details", null);
        Map<String, Object> answer = ok(null);
        answer.put("success", false);
        answer.put("error", error);
        return answer;
    }

    private static String require(Map<String, String> query, String key) {
        String value = query.get(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return value;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readMap(byte[] body) {
        try {
            Object value = json.readValue(body, Object.class);
            if (value instanceof Map) {
                return (Map<String, Object>) value;
            }
        } catch (IOException e) {
            // answered below
        }
        throw new IllegalArgumentException("a JSON object body is required");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> readList(String name) throws IOException {
        byte[] data = resource(name);
        if (data == null) {
            throw new IOException("missing /stubdata/" + name);
        }
        return json.readValue(data, List.class);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = CastServerStub.class.getResourceAsStream("/stubdata/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static List<Map<String, Object>> copy(List<Map<String, Object>> list) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> map : list) {
            out.add(new LinkedHashMap<>(map));
        }
        return out;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void sendFile(HttpExchange ex, String name, String type) throws IOException {
        byte[] data = resource(name);
        if (data == null) {
            send(ex, 404, fail(404, "未找到: " + name));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
    }

    private void send(HttpExchange ex, int status, Object answer) throws IOException {
        byte[] data = json.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        ex.getResponseBody().write(data);
    }

    private void sendQuietly(HttpExchange ex, int status, Object answer) {
        try {
            send(ex, status, answer);
        } catch (IOException | RuntimeException e) {
            // headers were already sent
        }
    }
}
