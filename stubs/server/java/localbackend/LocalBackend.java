/*
 * Local stand-in for the provider backend, for runs and tests here: the real backend and the
 * update-manifest host cannot be reached from this machine. It serves the driver API under
 * /api/providerApi/ and the update manifest at /driver/versione.json on the loopback interface,
 * with its state in memory (Store, seeded from stubs/server/seed.json). This class is the HTTP
 * side: it decodes each request (form fields, JSON body, authId/authToken headers, path ids),
 * checks the caller's token, hands the call to Store and writes its reply. main starts it for a
 * run; start and store() let a test run it in-process, loseNextReply drops a reply as a
 * broken connection would and idempotencyKeys lists the keys the app sent.
 */
package localbackend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalBackend {
    public static final String API = "/api/providerApi/";
    public static final String MANIFEST_PATH = "/driver/versione.json";

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path seed;
    private volatile Store store;
    /** Test hooks: replies to lose in transport, and every Idempotency-Key received. */
    private final Map<String, Boolean> lose = new ConcurrentHashMap<>();
    private final List<String> keys = new CopyOnWriteArrayList<>();

    private LocalBackend(int port, Path seed) throws IOException {
        this.seed = seed;
        this.store = load(seed);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
        store.baseUrl = baseUrl();
    }

    /** Args: port, then optionally the seed file (default stubs/server/seed.json). */
    public static void main(String[] args) {
        LocalBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json"));
        System.out.println("LocalBackend listening on " + backend.baseUrl());
    }

    /** Starts on the port (0 = any free one) with the seed stubs/server/seed.json. */
    public static LocalBackend start(int port) {
        return start(port, Paths.get("stubs/server/seed.json"));
    }

    public static LocalBackend start(int port, Path seed) {
        try {
            return new LocalBackend(port, seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Store load(Path seed) throws IOException {
        return new Store(new JsonParser().parse(
                new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /** Forgets every change and starts again from the seed. */
    public void reset() {
        try {
            Store fresh = load(seed);
            fresh.baseUrl = baseUrl();
            store = fresh;
            lose.clear();
            keys.clear();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/api/providerApi/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API;
    }

    public String manifestUrl() {
        return "http://127.0.0.1:" + port() + MANIFEST_PATH;
    }

    public Store store() {
        return store;
    }

    /**
     * The next request to call (e.g. "POST update_request") gets no reply: the connection closes,
     * after the call was handled when handled is true, before it was handled otherwise.
     */
    public void loseNextReply(String call, boolean handled) {
        lose.put(call, handled);
    }

    /** Every Idempotency-Key received since the last reset, in order. */
    public List<String> idempotencyKeys() {
        return List.copyOf(keys);
    }

    private void handle(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("Idempotency-Key");
        if (key != null) keys.add(key);
        String path = ex.getRequestURI().getPath();
        Boolean handled = lose.remove(ex.getRequestMethod() + " "
                + (path.startsWith(API) ? path.substring(API.length()) : path));
        if (handled != null) {
            if (handled) route(ex);
            ex.close();
            return;
        }
        Store.Reply reply;
        try {
            reply = route(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Store.fail(500, "Errore interno del server");
        }
        byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.bytes != null ? "application/pdf"
                : "application/json; charset=UTF-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
    }

    private Store.Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        byte[] raw = readAll(ex.getRequestBody());
        if (path.equals(MANIFEST_PATH) && method.equals("GET")) return new Store.Reply(200, store.manifest());
        if (!path.startsWith(API)) return Store.fail(404, "Risorsa non trovata");
        String name = path.substring(API.length());
        int slash = name.indexOf('/');
        String head = slash < 0 || name.startsWith("route-plan/") ? name : name.substring(0, slash);
        String id = slash < 0 || name.startsWith("route-plan/") ? null
                : URLDecoder.decode(name.substring(slash + 1), StandardCharsets.UTF_8);
        String call = method + " " + head;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? form(raw) : new HashMap<>();
        switch (call) {
            case "POST login": return store.login(form);
            case "POST forgot_password": return store.sendOtp(form);
            case "POST verify_otp": return store.verifyOtp(form);
            default: break;
        }
        String token = ex.getRequestHeaders().getFirst("authToken");
        String driver = store.driverFor(ex.getRequestHeaders().getFirst("authId"), token);
        // A device's push disable sent along with its sign-out may arrive after the sign-out.
        if (driver == null && call.equals("POST device_token_update")
                && "false".equals(form.get("notifications_enabled"))) {
            driver = store.signedOutDriver(ex.getRequestHeaders().getFirst("authId"), token);
        }
        if (driver == null) return Store.fail(401, "Sessione non valida");
        String key = ex.getRequestHeaders().getFirst("Idempotency-Key");
        switch (call) {
            case "POST logout": return store.logout(token);
            case "POST device_token_update": return store.deviceToken(driver, form);
            case "GET get_order_list": return store.orderList(driver);
            case "GET order_history": return store.history(driver);
            case "GET get_order_status": return store.currentBooking(driver);
            case "POST get_address_detail": return store.detail(driver, form.get("request_id"));
            case "POST update_request": return store.updateRequest(driver, key, form);
            case "POST assignment_release": return store.release(driver, key, form);
            case "GET assignment_release_receipts": return store.receipt(driver, id, query(ex).get("request_id"));
            case "GET request_attachment": return store.attachment(driver, id);
            case "GET route-preview": return store.routePreview(driver, id);
            case "GET get_profile": return store.profile(driver);
            case "GET payout_details": return store.payouts(driver);
            case "POST today_earnings": return store.earnings(driver, "today", form.get("filter_date"));
            case "POST weekly_earnings": return store.earnings(driver, "weekly", form.get("filter_date"));
            case "POST monthly_earnings": return store.earnings(driver, "monthly", form.get("filter_date"));
            case "POST location": return store.location(driver, json(raw), false);
            case "POST shift-location": return store.location(driver, json(raw), true);
            case "GET tracking-context": return store.trackingContext(driver);
            case "GET communications": return store.communication(driver, id);
            case "GET route-plan": return store.routePlan(driver);
            case "POST route-plan/order": return store.saveRouteOrder(driver, json(raw));
            case "POST route-plan/refresh": return store.routePlan(driver);
            default: return Store.fail(404, "Risorsa non trovata");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> form(byte[] raw) {
        return pairs(new String(raw, StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery();
        return pairs(query == null ? "" : query);
    }

    private static Map<String, String> pairs(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The JSON object sent as body, or null when the body is not one. */
    private static JsonObject json(byte[] raw) {
        try {
            JsonElement element = new JsonParser().parse(new String(raw, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
