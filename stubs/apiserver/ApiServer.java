package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's own API server (helper.ApiRequests), which can't be had: a small HTTP
 * server on this machine, on the JDK alone. It answers the version check and the announcement from
 * its data file (a properties file, read again on each call), sends verify codes (the SMS is
 * printed), registers phones and places pro orders, and serves the native ads of its data; signed
 * calls are checked against the app key of the data. Nobody holds pro: it answers unpaid.
 * Start: java stubs/apiserver/ApiServer.java [port, 8765] [data, stubs/apiserver/server.properties]
 */
public class ApiServer {

    /** Phones that hold pro: none; only a test may add one. */
    public final Set<String> proPhones = ConcurrentHashMap.newKeySet();

    private final File dataFile;
    private final Map<String, String> sentCodes = new ConcurrentHashMap<>();
    private final Map<String, String> uids = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public ApiServer(File dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/apiserver/server.properties");
        int port = new ApiServer(data).start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("API server on http://localhost:" + port + "/ with data " + data);
    }

    /** Listens on localhost (0: a free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code sent by SMS to the phone. */
    public String lastSms(String phone) {
        return sentCodes.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = new TreeMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            Properties data = new Properties();
            try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
                data.load(in);
            }
            Object answer = answer(exchange.getRequestURI().getPath(), params, data);
            status = answer == null ? 404 : 200;
            body = answer == null ? "{}" : json(answer);
        } catch (IOException | RuntimeException e) {
            status = 500;
            body = json(e.toString());
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String path, Map<String, String> params, Properties data) {
        String appKey = data.getProperty("app_key");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status_code", 1);
        if (path.equals("/version/v1.0/android/" + appKey)) {
            answer.put("version_code", Integer.parseInt(data.getProperty("version_code")));
            answer.put("min_version_code", Integer.parseInt(data.getProperty("min_version_code", "0")));
            answer.put("description", data.getProperty("description." + params.get("lang"), data.getProperty("description", "")));
        } else if (path.equals("/config/v1.0/android/" + appKey)) {
            if (data.containsKey("announcement.title") || data.containsKey("announcement.message")) {
                Map<String, Object> content = new LinkedHashMap<>();
                content.put("title", data.getProperty("announcement.title", ""));
                content.put("message", data.getProperty("announcement.message", ""));
                content.put("left_button", button(data, "announcement.left."));
                content.put("right_button", button(data, "announcement.right."));
                answer.put("content", content);
            }
        } else if (path.startsWith("/recorder/v1.0/user/") || path.equals("/ad/v1.0/android/native_ads")) {
            if (!signed(params, appKey)) {
                return error("bad sign");
            }
            String phone = params.get("phone_number");
            if (path.endsWith("/verify_code")) {
                String code = String.format("%06d", random.nextInt(1000000));
                sentCodes.put(phone, code);
                System.out.println("SMS to \"" + phone + "\": your verify code is " + code);
            } else if (path.endsWith("/reg")) {
                if (params.get("verify_code") == null || !params.get("verify_code").equals(sentCodes.get(phone))) {
                    return error("wrong verify code");
                }
                sentCodes.remove(phone);
                answer.put("uid", uids.computeIfAbsent(phone, p -> "u" + (uids.size() + 1)));
                if (proPhones.contains(phone)) {
                    answer.put("pro_token", UUID.randomUUID().toString());
                } else if ("True".equals(params.get("place_pro_order"))) {
                    Map<String, Object> order = new LinkedHashMap<>();
                    order.put("pro_token", UUID.randomUUID().toString());
                    order.put("transid", "T" + System.currentTimeMillis() + random.nextInt(1000));
                    answer.put("trans_info", order);
                }
            } else if (path.endsWith("/native_ads")) {
                List<Object> ads = new ArrayList<>();
                int count = params.containsKey("rn") ? Integer.parseInt(params.get("rn")) : Integer.MAX_VALUE;
                for (int i = 1; ads.size() < count && data.containsKey("ad." + i + ".title"); i++) {
                    ads.add(button(data, "ad." + i + "."));
                }
                answer.put("ads", ads);
            } else {
                return null;
            }
        } else {
            return null;
        }
        return answer;
    }

    private static Map<String, Object> button(Properties data, String prefix) {
        if (!data.containsKey(prefix + "title") && !data.containsKey(prefix + "url")) {
            return null;
        }
        Map<String, Object> button = new LinkedHashMap<>();
        button.put("title", data.getProperty(prefix + "title", ""));
        button.put("url", data.getProperty(prefix + "url", ""));
        return button;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status_code", 0);
        answer.put("message", message);
        return answer;
    }

    // The app's sign: upper-case MD5 of the other params as sorted "k=v&k=v" followed by the app key.
    private static boolean signed(Map<String, String> params, String appKey) {
        StringJoiner text = new StringJoiner("&");
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("sign")) {
                text.add(param.getKey() + "=" + param.getValue());
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((text + appKey).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString().equals(params.get("sign"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String json(Object value) {
        if (value instanceof Map || value instanceof List) {
            boolean map = value instanceof Map;
            StringJoiner out = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
            for (Object item : map ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                out.add(map ? json(((Map.Entry<?, ?>) item).getKey()) + ":" + json(((Map.Entry<?, ?>) item).getValue()) : json(item));
            }
            return out.toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }
}
