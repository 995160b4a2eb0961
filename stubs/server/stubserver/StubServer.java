package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend server, which cannot be had here: a small working replacement on
 * the JDK's HTTP server. It keeps users, sessions, coins and the rest in memory, seeded from
 * seed.json beside this file, and answers each request the app sends from the request and that
 * state. Start it with {@link #main} (port: system property "quaribex.port", default 8080) or, in
 * tests, with {@link #start(int)}. Each part of the app registers its requests in a Routes class.
 */
public class StubServer {

    public static final Gson GSON = new Gson();

    /** What a route answers: a status code and a body that Gson writes. */
    public static class Reply {
        final int code;
        final Object body;

        public Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** One request as the server received it. */
    public class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, List<String>> headers;
        public final String body;
        public String[] params = new String[0];

        Req(HttpExchange ex, String body) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            this.body = body;
            parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(body);
        }

        private void parseForm(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(key), decode(value));
            }
        }

        /** The first value of a header, or null. Names are matched without regard to case. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        public String q(String name) {
            return query.get(name);
        }

        public JsonObject json() {
            return body == null || body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }

        /** The calling user: the "userid" header, the "userid" parameter or a session token. */
        public JsonObject user() {
            for (String id : new String[]{header("userid"), q("userid"), q("user_id")}) {
                if (id != null && users.containsKey(id)) return users.get(id);
            }
            for (String token : new String[]{header("token"), header("Authorization"), q("token")}) {
                if (token != null && sessions.containsKey(token)) return users.get(sessions.get(token));
            }
            return null;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    public final int port;
    /** Users by id. */
    public final Map<String, JsonObject> users = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Session tokens to user ids. */
    public final Map<String, String> sessions = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The rest of the seed data (plans, gifts, ...), by name. */
    public JsonObject data;
    /** Every request received, in order. */
    public final List<Req> requests = new CopyOnWriteArrayList<>();
    /** Replies set by a test, by "METHOD path": each answers the next such request in place of its route. */
    public final Map<String, Reply> replyOnce = new ConcurrentHashMap<>();

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private int nextId = 1000;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        this.port = http.getAddress().getPort();
        reset();
        CoreRoutes.register(this);
        CallRoutes.register(this);
        ProfileRoutes.register(this);
        PaymentRoutes.register(this);
        SignInRoutes.register(this);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.getInteger("quaribex.port", 8080));
        System.out.println("stub server on http://localhost:" + server.port + "/");
    }

    public void stop() {
        http.stop(0);
    }

    /** Back to the seed data, with no sessions, no requests and no replies set. */
    public synchronized void reset() {
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        users.clear();
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            users.put(user.get("id").getAsString(), user);
        }
        sessions.clear();
        requests.clear();
        replyOnce.clear();
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** Registers a route; the path is a regular expression whose groups become {@link Req#params}. */
    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    /** The last request received on a path, or null. */
    public Req last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.equals(path)) return requests.get(i);
            }
        }
        return null;
    }

    /** The answer to a request that needs a signed-in user and has none. */
    public static Reply unauthorized() {
        return new Reply(401, message(1, "Please sign in"));
    }

    /** A named object of {@link #data}, created empty on first use; reset() clears it. */
    public JsonObject table(String name) {
        if (!data.has(name)) data.add(name, new JsonObject());
        return data.getAsJsonObject(name);
    }

    /** A field's text, or [fallback] when it is missing or null. */
    public static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    /** A field's text, or "" when it is missing or null. */
    public static String str(JsonObject o, String key) {
        return str(o, key, "");
    }

    public static JsonObject message(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    public static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void serve(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Req req = new Req(ex, body);
        requests.add(req);
        Reply once = replyOnce.remove(req.method + " " + req.path);
        Reply reply = once != null ? once : new Reply(404, message(404, "not found"));
        try {
            for (Route route : once != null ? List.<Route>of() : routes) {
                Matcher m = route.pattern.matcher(req.path);
                if (route.method.equals(req.method) && m.matches()) {
                    req.params = new String[m.groupCount()];
                    for (int i = 0; i < m.groupCount(); i++) req.params[i] = m.group(i + 1);
                    Object answer;
                    synchronized (this) {
                        answer = route.handler.handle(req);
                    }
                    reply = answer instanceof Reply ? (Reply) answer : new Reply(200, answer);
                    break;
                }
            }
        } catch (Exception e) {
            reply = new Reply(500, message(500, String.valueOf(e)));
        }
        byte[] out = (reply.body instanceof String ? (String) reply.body : GSON.toJson(reply.body))
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
