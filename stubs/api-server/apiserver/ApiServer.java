// Stand-in for the app's backend HTTP API (no such server can be had here): answers every endpoint the app's Retrofit interface declares, from a JSON store.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1 (a free port) that stands in for the app's backend. Its routes
 * are the endpoints the Retrofit interface declares (method and path, path parameters as
 * wildcards); each answers in the envelope the app reads ({"code", "msg", "data"}) with the data
 * the store holds for the request path (or for the path and one of its query parameters, where
 * data was set so), or an empty value of the declared payload type (with the code and message a
 * test refuses the path with, if any). The store
 * is seeded from a JSON file that maps paths to data; POST and PUT write the request's fields into
 * the path's entry, DELETE removes it. Sign-in sends a random SMS code and signs in the account
 * made from the phone number given, and the access token is only handed out for the id token of a
 * signed-in account. Orders and payments are never paid here.
 */
public final class ApiServer {

    /** One request as it arrived, for tests that check what the app sent. */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final JsonObject fields;

        Recorded(String method, String path, String query, Map<String, String> headers, JsonObject fields) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.fields = fields;
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Type payload;
        final boolean enveloped;

        Route(String method, Pattern path, Type payload, boolean enveloped) {
            this.method = method;
            this.path = path;
            this.payload = payload;
            this.enveloped = enveloped;
        }
    }

    private static final String[] VERBS = {"GET", "POST", "PUT", "DELETE", "PATCH"};

    private final Gson gson = new Gson();
    private final List<Route> routes = new ArrayList<>();
    private final File seed;
    private final Map<String, JsonElement> store = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> refusals = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> signedIn = new ConcurrentHashMap<>();
    private final List<Recorded> log = Collections.synchronizedList(new ArrayList<>());
    private final Random random = new Random();
    private HttpServer server;

    private ApiServer(Class<?> api, File seed) {
        this.seed = seed;
        for (Method m : api.getMethods()) {
            for (Annotation a : m.getAnnotations()) {
                String verb = a.annotationType().getSimpleName();
                for (String v : VERBS) {
                    if (v.equals(verb)) {
                        addRoute(v, value(a), m.getGenericReturnType());
                    }
                }
            }
        }
    }

    /** Starts a server for the endpoints of {@code api}, seeded from {@code seed}. */
    public static ApiServer start(Class<?> api, File seed) throws IOException {
        ApiServer s = new ApiServer(api, seed);
        s.reset();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Back to the seed: the store is reloaded and codes, sign-ins and the request log are cleared. */
    public void reset() throws IOException {
        store.clear();
        refusals.clear();
        smsCodes.clear();
        signedIn.clear();
        log.clear();
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            store.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Sets the data of a path, as a seed entry would; "path?name=value" sets the data the path
     * answers to requests carrying that query parameter (one endpoint serving several kinds).
     */
    public void put(String path, String json) {
        store.put(path, new JsonParser().parse(json));
    }

    /** Makes a path answer with this code and message in its envelope (and its data as set), as the server refuses a request. */
    public void refuse(String path, int code, String msg) {
        JsonObject refusal = new JsonObject();
        refusal.addProperty("code", code);
        refusal.addProperty("msg", msg);
        refusals.put(path, refusal);
    }

    /** The code last sent by SMS to this phone number, or null. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public List<Recorded> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private void addRoute(String method, String template, Type returnType) {
        int q = template.indexOf('?');
        String path = q < 0 ? template : template.substring(0, q);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        Type type = returnType;
        boolean enveloped = false;
        if (type instanceof ParameterizedType) {
            // Observable<X>: X is what the body must be; an envelope's type argument is the payload.
            type = ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        Class<?> raw = rawClass(type);
        if (raw != null && raw.getSimpleName().endsWith("Result")) {
            enveloped = true;
            type = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
        }
        String regex = "\\Q" + path.replaceAll("\\{[^}]+\\}", "\\\\E[^/]+\\\\Q") + "\\E/?";
        routes.add(new Route(method, Pattern.compile(regex), type, enveloped));
    }

    private static String value(Annotation a) {
        try {
            return (String) a.annotationType().getMethod("value").invoke(a);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(), String.join(",", h.getValue()));
        }
        JsonObject fields = fields(headers.get("content-type"), readAll(exchange.getRequestBody()));
        log.add(new Recorded(method, path, query, headers, fields));

        JsonElement answer;
        Route route = find(method, path);
        if (route == null) {
            answer = envelope(404, "no such endpoint: " + method + " " + path, JsonNull.INSTANCE);
            send(exchange, 404, answer);
            return;
        }
        if (path.startsWith("/oauth2/")) {
            answer = signIn(path, fields, headers);
        } else {
            JsonElement data;
            if ("DELETE".equals(method)) {
                store.remove(path);
                data = empty(route.payload);
            } else {
                if (("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) && fields.size() > 0) {
                    write(path, fields);
                }
                String key = keyFor(path, query);
                data = store.containsKey(key) ? store.get(key) : empty(route.payload);
                if (path.contains("order") || path.contains("pay")) {
                    data = unpaid(data);
                }
            }
            JsonObject refusal = refusals.get(path);
            answer = !route.enveloped ? data : refusal == null ? envelope(0, "", data)
                    : envelope(refusal.get("code").getAsInt(), refusal.get("msg").getAsString(), data);
        }
        send(exchange, 200, answer);
    }

    /** The store key of a request: the path with one of its query parameters where data was set so, else the path. */
    private String keyFor(String path, String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (store.containsKey(path + "?" + decode(pair))) {
                return path + "?" + decode(pair);
            }
        }
        return path;
    }

    private Route find(String method, String path) {
        for (Route r : routes) {
            if (r.method.equals(method) && r.path.matcher(path).matches()) {
                return r;
            }
        }
        return null;
    }

    private void write(String path, JsonObject fields) {
        JsonElement old = store.get(path);
        if (old != null && old.isJsonObject()) {
            merge(old.getAsJsonObject(), fields);
        } else {
            store.put(path, fields.deepCopy());
        }
    }

    /** Writes the fields into the stored object; a field holding an object is merged into the stored one of that name. */
    private static void merge(JsonObject into, JsonObject fields) {
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            JsonElement was = into.get(e.getKey());
            if (was != null && was.isJsonObject() && e.getValue().isJsonObject()) {
                merge(was.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue());
            }
        }
    }

    /** Phone sign-in: an SMS code, then the account of that number; the access token needs its id token. */
    private JsonElement signIn(String path, JsonObject fields, Map<String, String> headers) {
        if (path.endsWith("/send_verify_code")) {
            String phone = text(fields, "phone_number");
            if (phone.isEmpty()) {
                return envelope(4001, "手机号不能为空", JsonNull.INSTANCE);
            }
            smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
            return envelope(0, "", new JsonObject());
        }
        if (path.equals("/oauth2/auth/phone")) {
            String phone = text(fields, "phone_number");
            String code = smsCodes.get(phone);
            if (code == null || !code.equals(text(fields, "verify_code"))) {
                return envelope(4002, "验证码错误", JsonNull.INSTANCE);
            }
            smsCodes.remove(phone);
            JsonObject account = new JsonObject();
            String digits = phone.replaceAll("\\D", "");
            account.addProperty("id", Integer.parseInt(digits.substring(Math.max(0, digits.length() - 8))));
            account.addProperty("nickname", "用户" + digits.substring(Math.max(0, digits.length() - 4)));
            account.addProperty("telephone", phone);
            account.addProperty("telephone_validate", true);
            String idToken = token(account.get("id").getAsInt(), 30 * 24 * 3600);
            signedIn.put(idToken, account);
            store.put("/v1/account/self", account);
            JsonObject login = new JsonObject();
            login.add("account", account);
            login.addProperty("id_token", idToken);
            login.addProperty("login_token", Long.toHexString(random.nextLong()));
            return envelope(0, "", login);
        }
        if (path.equals("/oauth2/access_token")) {
            String cookie = headers.getOrDefault("cookie", "");
            String idToken = cookie.startsWith("id_token=") ? cookie.substring("id_token=".length()) : "";
            JsonObject answer = new JsonObject();
            JsonObject account = signedIn.get(idToken);
            if (account == null) {
                answer.addProperty("code", 401);
                answer.addProperty("msg", "未登录");
                return answer;
            }
            answer.addProperty("code", 0);
            answer.addProperty("access_token", token(account.get("id").getAsInt(), 2 * 3600));
            return answer;
        }
        // Other sign-in methods (third-party accounts) have no phone number to make an account from.
        return envelope(4003, "不支持的登录方式", JsonNull.INSTANCE);
    }

    /** A JWT-shaped token whose payload carries the account id and the expiry, as the app decodes it. */
    private String token(int accountId, int seconds) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", accountId);
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + seconds);
        payload.addProperty("jti", Long.toHexString(random.nextLong()));
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(gson.toJson(payload).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** Orders and payments stay unpaid: any paid flag or state is answered as not paid. */
    private static JsonElement unpaid(JsonElement data) {
        if (data == null || !data.isJsonObject()) {
            return data;
        }
        JsonObject copy = data.getAsJsonObject().deepCopy();
        for (String key : new ArrayList<>(copy.keySet())) {
            JsonElement v = copy.get(key);
            if (key.contains("paid") || key.equals("is_pay") || key.equals("pay_status")) {
                copy.add(key, v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() ? new JsonPrimitive(false) : new JsonPrimitive(0));
            } else if (v.isJsonObject()) {
                copy.add(key, unpaid(v));
            }
        }
        return copy;
    }

    /** An empty value of the payload type: [] for lists, "" for text, 0 for numbers, {} otherwise. */
    private static JsonElement empty(Type type) {
        Class<?> raw = rawClass(type);
        if (raw == null || raw == Object.class) {
            return new JsonObject();
        }
        if (Collection.class.isAssignableFrom(raw) || raw.isArray()) {
            return new JsonArray();
        }
        if (raw == String.class) {
            return new JsonPrimitive("");
        }
        if (Number.class.isAssignableFrom(raw)) {
            return new JsonPrimitive(0);
        }
        if (raw == Boolean.class) {
            return new JsonPrimitive(false);
        }
        return new JsonObject();
    }

    private static JsonObject envelope(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data);
        return o;
    }

    private static String text(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString().trim();
    }

    /** The request's fields: a JSON object body, form fields, or the text parts of a multipart body. */
    private static JsonObject fields(String contentType, String body) {
        JsonObject o = new JsonObject();
        if (body.isEmpty()) {
            return o;
        }
        String type = contentType == null ? "" : contentType;
        if (type.contains("json")) {
            JsonElement e = new JsonParser().parse(body);
            return e.isJsonObject() ? e.getAsJsonObject() : o;
        }
        if (type.contains("multipart")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            for (String part : body.split(Pattern.quote(boundary))) {
                int nameAt = part.indexOf("name=\"");
                int bodyAt = part.indexOf("\r\n\r\n");
                if (nameAt < 0 || bodyAt < 0 || part.substring(0, bodyAt).contains("filename=")) {
                    continue;
                }
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                o.add(name, formValue(part.substring(bodyAt + 4).replaceAll("\r\n$", "")));
            }
            return o;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = decode(pair.substring(0, eq));
                JsonElement value = formValue(decode(pair.substring(eq + 1)));
                JsonElement old = o.get(key);
                if (old == null) {
                    o.add(key, value);
                } else {
                    // A repeated field (an array such as ids[]) keeps every value, in order.
                    JsonArray values = old.isJsonArray() ? old.getAsJsonArray() : new JsonArray();
                    if (!old.isJsonArray()) {
                        values.add(old);
                    }
                    values.add(value);
                    o.add(key, values);
                }
            }
        }
        return o;
    }

    /** A form field's text; a field that carries a JSON object or array (as the app sends nested data) is kept as that JSON. */
    private static JsonElement formValue(String text) {
        if (text.startsWith("{") || text.startsWith("[")) {
            try {
                return new JsonParser().parse(text);
            } catch (RuntimeException notJson) {
                // plain text that happens to start with a bracket
            }
        }
        return new JsonPrimitive(text);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private void send(HttpExchange exchange, int status, JsonElement answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
