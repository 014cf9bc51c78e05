/*
 * In-memory state of the local backend stand-in and every answer it gives. It loads drivers,
 * missions, communications, the payouts ledger and the update manifest from the seed, resolving
 * the seed's day offsets and relative time windows against the moment it starts, and then keeps
 * what the server records while it runs: issued tokens, one-time codes, device tokens, mission
 * statuses and versions, idempotent outcomes, release receipts, route orders and last positions.
 * Each public method computes one reply from that state and the request; all are synchronized.
 */
package localbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Store {
    /** One answer: HTTP code and a JSON body, or raw PDF bytes. */
    public static final class Reply {
        public final int code;
        public final JsonObject body;
        public final byte[] bytes;

        Reply(int code, JsonObject body) {
            this(code, body, null);
        }

        Reply(int code, JsonObject body, byte[] bytes) {
            this.code = code;
            this.body = body;
            this.bytes = bytes;
        }
    }

    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter UTC_MS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter UTC_S =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final String[] WEEKDAYS = {"Lun", "Mar", "Mer", "Gio", "Ven", "Sab", "Dom"};
    /** Average speed and time spent at each stop for route ETAs; road distance ≈ 1.3 × straight line. */
    private static final double SPEED_KMH = 25, ROAD_FACTOR = 1.3;
    private static final int STOP_MINUTES = 5;

    private final ZoneId zone = ZoneId.of("Europe/Rome");
    /**
     * Real time less the server's: zero, unless localbackend.start (HH:mm, set by the tests) puts
     * the server's start at that time today, so the seed's windows fit the day at any hour.
     */
    private final Duration lag;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> drivers = new LinkedHashMap<>();
    private final Map<String, JsonObject> missions = new LinkedHashMap<>();
    private final List<JsonObject> communications = new ArrayList<>();
    private final List<JsonObject> ledger = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Tokens ended by a sign-out, with their driver: the device may still withdraw its push binding. */
    private final Map<String, String> signedOut = new HashMap<>();
    private final Map<String, JsonObject> otps = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, JsonObject> locations = new HashMap<>();
    private final Map<String, Reply> outcomes = new HashMap<>();
    private final Map<String, JsonObject> receipts = new HashMap<>();
    private final Map<String, String> receiptOwners = new HashMap<>();
    private final Map<String, List<String>> routeOrders = new HashMap<>();
    private final Path outbox = Paths.get(System.getProperty("java.io.tmpdir"), "localbackend-sms-outbox.txt");
    private JsonObject update;
    /** Set by LocalBackend once it listens; attachment links point here. */
    volatile String baseUrl = "";

    public Store(JsonObject seed) {
        LocalDateTime real = LocalDateTime.now(zone);
        String start = System.getProperty("localbackend.start");
        LocalDateTime now = start == null ? real : real.with(LocalTime.parse(start));
        lag = Duration.between(now, real);
        LocalDate today = now.toLocalDate();
        update = seed.getAsJsonObject("update").deepCopy();
        for (JsonElement e : seed.getAsJsonArray("drivers")) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            d.addProperty("joining_date", today.plusDays(num(d, "joining_day")).toString());
            drivers.put(str(d, "id"), d);
        }
        for (JsonElement e : seed.getAsJsonArray("missions")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("date", today.plusDays(num(m, "day")).toString());
            m.addProperty("window", window(str(m, "window"), now));
            m.addProperty("ordered", today.plusDays(num(m, "ordered_day")) + " " + str(m, "ordered_time"));
            if (m.has("completed_day")) {
                m.addProperty("completed", today.plusDays(num(m, "completed_day")) + " " + str(m, "completed_time"));
            }
            if (!m.has("payment_method")) m.addProperty("payment_method", "contract");
            if (!m.has("created_through")) m.addProperty("created_through", "avexo_v2");
            m.addProperty("shipment_id", UUID.nameUUIDFromBytes(
                    ("shipment-" + str(m, "id")).getBytes(StandardCharsets.UTF_8)).toString());
            missions.put(str(m, "id"), m);
        }
        for (JsonElement e : seed.getAsJsonArray("communications")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("created_at", LocalDateTime.of(today.plusDays(num(c, "day")),
                    LocalTime.parse(str(c, "time"))).atZone(zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            communications.add(c);
        }
        for (JsonElement e : seed.getAsJsonArray("ledger")) {
            JsonObject entry = e.getAsJsonObject().deepCopy();
            entry.addProperty("date", today.plusDays(num(entry, "day")).toString());
            ledger.add(entry);
        }
    }

    /** "HH:mm-HH:mm" as is; "+A/+B" = A to B minutes after now, kept within today. */
    private static String window(String spec, LocalDateTime now) {
        if (!spec.startsWith("+")) return spec;
        String[] parts = spec.split("/");
        return later(now, parts[0]) + "-" + later(now, parts[1]);
    }

    private static String later(LocalDateTime now, String offset) {
        LocalDateTime t = now.plusMinutes(Long.parseLong(offset.substring(1)));
        return (t.toLocalDate().equals(now.toLocalDate()) ? t.toLocalTime() : LocalTime.of(23, 59)).format(HM);
    }

    // ---- sessions ------------------------------------------------------------------------

    /** The driver id the token was issued to, if it equals authId; otherwise null. */
    public synchronized String driverFor(String authId, String token) {
        String id = token == null ? null : tokens.get(token);
        return id != null && id.equals(authId) ? id : null;
    }

    /** The driver whose sign-out ended this token, if those credentials were his. */
    public synchronized String signedOutDriver(String authId, String token) {
        String id = token == null ? null : signedOut.get(token);
        return id != null && id.equals(authId) ? id : null;
    }

    /** Issues a token for the driver, as a sign-in does. */
    public synchronized String issueToken(String driverId) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), driverId);
        return token.toString();
    }

    public synchronized Reply login(Map<String, String> form) {
        JsonObject d = byPhone(form.get("phone"));
        if (d == null || !str(d, "password").equals(form.get("password"))) {
            return new Reply(200, status(false, "Numero di telefono o password non corretti"));
        }
        return session(d, form);
    }

    public synchronized Reply sendOtp(Map<String, String> form) {
        JsonObject d = byPhone(form.get("phone"));
        if (d == null) return new Reply(200, status(false, "Numero di telefono non registrato"));
        String code = String.format("%06d", random.nextInt(1_000_000));
        JsonObject otp = new JsonObject();
        otp.addProperty("code", code);
        otp.addProperty("expires", System.currentTimeMillis() + 10 * 60_000L);
        otps.put(str(d, "id"), otp);
        String text = "Il tuo codice di accesso è " + code + ". Scade tra dieci minuti.";
        sms.put(str(d, "phone"), text);
        String line = Instant.now() + " SMS a " + str(d, "phone") + ": " + text;
        System.out.println(line);
        try {
            Files.write(outbox, (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.out.println("Outbox non scrivibile: " + e);
        }
        return new Reply(200, status(true, "Ti abbiamo inviato un SMS con il codice di accesso"));
    }

    public synchronized Reply verifyOtp(Map<String, String> form) {
        JsonObject d = byPhone(form.get("phone"));
        JsonObject otp = d == null ? null : otps.get(str(d, "id"));
        if (otp == null || !str(otp, "code").equals(form.get("otp"))
                || System.currentTimeMillis() > otp.get("expires").getAsLong()) {
            return new Reply(200, status(false, "Codice non valido o scaduto"));
        }
        otps.remove(str(d, "id"));
        return session(d, form);
    }

    private Reply session(JsonObject d, Map<String, String> form) {
        String id = str(d, "id");
        if (form.get("device_token") != null) deviceToken(id, Map.of("device_token", form.get("device_token"),
                "device_type", form.getOrDefault("device_type", "android"), "notifications_enabled", "true"));
        JsonObject body = status(true, "Accesso effettuato");
        body.addProperty("driver_id", id);
        body.addProperty("name", str(d, "name"));
        body.addProperty("phone", str(d, "phone"));
        body.addProperty("currency", str(d, "currency"));
        body.addProperty("auth_token", issueToken(id));
        return new Reply(200, body);
    }

    /** Compares digits only, without a leading Italian prefix 39. */
    private JsonObject byPhone(String phone) {
        if (phone == null) return null;
        String digits = phone.replaceAll("[^0-9]", "").replaceFirst("^(00)?39(?=\\d{9,10}$)", "");
        for (JsonObject d : drivers.values()) if (str(d, "phone").equals(digits)) return d;
        return null;
    }

    public synchronized Reply logout(String token) {
        if (tokens.get(token) != null) signedOut.put(token, tokens.remove(token));
        JsonObject body = new JsonObject();
        body.addProperty("status", true);
        body.addProperty("code", "DRIVER_LOGGED_OUT");
        return new Reply(200, body);
    }

    public synchronized Reply deviceToken(String driver, Map<String, String> form) {
        boolean enabled = Boolean.parseBoolean(form.get("notifications_enabled"));
        JsonObject device = new JsonObject();
        if (form.get("device_token") != null) device.addProperty("device_token", form.get("device_token"));
        device.addProperty("device_type", form.get("device_type"));
        device.addProperty("notifications_enabled", enabled);
        device.addProperty("updated_at", Instant.now().toString());
        devices.put(driver, device);
        return new Reply(200, status(true, enabled ? "Notifiche attivate" : "Notifiche disattivate"));
    }

    // ---- missions ------------------------------------------------------------------------

    private List<JsonObject> own(String driver, String... statuses) {
        List<String> wanted = List.of(statuses);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : missions.values()) {
            if (driver.equals(str(m, "driver")) && wanted.contains(str(m, "status"))) list.add(m);
        }
        list.sort(Comparator.comparing((JsonObject m) -> str(m, "date")).thenComparing(m -> str(m, "window")));
        return list;
    }

    private JsonObject owned(String driver, String id) {
        JsonObject m = id == null ? null : missions.get(id.trim());
        return m != null && driver.equals(str(m, "driver")) ? m : null;
    }

    /** The mission as RequestDetailPojo reads it (also the get_order_list row). */
    private JsonObject mission(JsonObject m) {
        String id = str(m, "id");
        JsonObject p = m.getAsJsonObject("pickup"), d = m.getAsJsonObject("drop"), o = new JsonObject();
        o.addProperty("request_id", id);
        o.addProperty("order_id", "AVX-" + id);
        o.addProperty("request_status", str(m, "status"));
        o.addProperty("shipment_version", String.valueOf(num(m, "version")));
        o.addProperty("layout_id", m.has("layout_id") ? num(m, "layout_id") : 1);
        o.addProperty("ordered_time", str(m, "ordered"));
        o.addProperty("scheduled_at", str(m, "date"));
        o.addProperty("scheduled_time", str(m, "window"));
        if (m.has("customer_order_reference")) o.addProperty("customer_order_reference", str(m, "customer_order_reference"));
        o.addProperty("has_attachment", m.has("attachment"));
        if (m.has("attachment")) {
            o.addProperty("attachment_url", baseUrl + "request_attachment/" + id);
            o.addProperty("attachment_name", str(m.getAsJsonObject("attachment"), "name"));
        }
        o.addProperty("assignment_release_allowed", releasable(m));
        JsonObject user = new JsonObject();
        user.addProperty("id", num(d, "customer_id"));
        user.addProperty("name", str(d, "name"));
        user.addProperty("phone", str(d, "phone"));
        o.add("user_detail", user);
        JsonObject shop = new JsonObject();
        shop.addProperty("restaurant_name", str(p, "name"));
        shop.addProperty("address", str(p, "address"));
        shop.addProperty("phone", str(p, "phone"));
        shop.addProperty("image", "");
        o.add("restaurant_detail", shop);
        JsonObject address = new JsonObject();
        address.addProperty("s_address", str(p, "address"));
        address.addProperty("d_address", str(d, "address"));
        address.add("s_lat", p.get("lat"));
        address.add("s_lng", p.get("lng"));
        address.add("d_lat", d.get("lat"));
        address.add("d_lng", d.get("lng"));
        address.addProperty("pickup_address", str(p, "address"));
        address.addProperty("pickup_name", str(p, "name"));
        address.addProperty("drop_name", str(d, "name"));
        o.add("address_detail", one(address));
        JsonObject bill = m.getAsJsonObject("bill").deepCopy();
        String total = billAmount(bill);
        bill.addProperty("bill_amount", total);
        o.add("bill_detail", one(bill));
        JsonObject request = new JsonObject();
        request.addProperty("bill_amount", total);
        request.addProperty("package_type", str(m, "package_type"));
        request.addProperty("package_count", num(m, "packages"));
        request.addProperty("pickup_inst", str(p, "note"));
        request.addProperty("drop_inst", str(d, "note"));
        request.addProperty("instruction", str(m, "instruction"));
        request.addProperty("compensation", str(m, "compensation"));
        request.addProperty("delivery_boy_commission", str(m, "compensation"));
        request.addProperty("payment_method", str(m, "payment_method"));
        request.addProperty("created_through", str(m, "created_through"));
        o.add("request_details", request);
        JsonArray food = new JsonArray();
        for (JsonElement e : m.getAsJsonArray("items")) food.add(item(e.getAsJsonObject()));
        o.add("food_detail", food);
        return o;
    }

    private static JsonObject item(JsonObject i) {
        JsonObject item = new JsonObject();
        item.addProperty("name", str(i, "name"));
        item.addProperty("quantity", num(i, "quantity"));
        item.addProperty("price", str(i, "price"));
        return item;
    }

    private static boolean releasable(JsonObject m) {
        return ("2".equals(str(m, "status")) || "3".equals(str(m, "status")))
                && "contract".equals(str(m, "payment_method")) && "avexo_v2".equals(str(m, "created_through"));
    }

    private static String billAmount(JsonObject bill) {
        BigDecimal sum = dec(str(bill, "item_total")).add(dec(str(bill, "tax")))
                .subtract(dec(str(bill, "offer_discount"))).add(dec(str(bill, "packaging_charge")))
                .add(dec(str(bill, "delivery_charge")));
        return money(sum);
    }

    public synchronized Reply orderList(String driver) {
        JsonArray orders = new JsonArray();
        for (JsonObject m : own(driver, "2", "3", "4", "5", "6")) {
            JsonObject row = mission(m);
            row.add("request_detail", row.get("request_details"));
            orders.add(row);
        }
        JsonObject body = status(true, orders.size() == 0 ? "Nessuna missione" : orders.size() + " missioni");
        body.add("orders", orders);
        return new Reply(200, body);
    }

    /** Completed and cancelled missions as PastOrders rows; none gives the legacy empty reply. */
    public synchronized Reply history(String driver) {
        List<JsonObject> past = own(driver, "7", "10");
        if (past.isEmpty()) {
            JsonObject body = new JsonObject();
            body.addProperty("status", "false");
            body.addProperty("message", "No Orders Received");
            return new Reply(200, body);
        }
        JsonArray rows = new JsonArray();
        for (int i = past.size() - 1; i >= 0; i--) {
            JsonObject m = past.get(i), p = m.getAsJsonObject("pickup"), row = new JsonObject();
            row.addProperty("request_id", str(m, "id"));
            row.addProperty("order_id", "AVX-" + str(m, "id"));
            row.addProperty("request_status", str(m, "status"));
            row.addProperty("shipment_version", String.valueOf(num(m, "version")));
            row.addProperty("restaurant_name", str(p, "name"));
            row.addProperty("restaurant_address", str(p, "address"));
            row.addProperty("delivery_address", str(m.getAsJsonObject("drop"), "address"));
            row.addProperty("ordered_on", str(m, "ordered"));
            row.addProperty("scheduled_at", str(m, "date"));
            row.addProperty("scheduled_time", str(m, "window"));
            row.addProperty("package_count", num(m, "packages"));
            JsonArray items = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("items")) items.add(item(e.getAsJsonObject()));
            row.add("item_list", items);
            rows.add(row);
        }
        JsonObject body = status(true, rows.size() + " missioni concluse");
        body.add("past_orders", rows);
        return new Reply(200, body);
    }

    /** The mission in progress furthest along (statuses 3 to 6), else one to accept (2), earliest first on a tie. */
    public synchronized Reply currentBooking(String driver) {
        JsonObject best = null;
        for (JsonObject m : own(driver, "2", "3", "4", "5", "6")) {
            if (best == null || Integer.parseInt(str(m, "status")) > Integer.parseInt(str(best, "status"))) best = m;
        }
        if (best == null) return new Reply(200, status(false, "Nessuna missione in corso"));
        return new Reply(200, withStatus(mission(best)));
    }

    public synchronized Reply detail(String driver, String id) {
        JsonObject m = owned(driver, id);
        return m == null ? fail(404, "Missione non trovata") : new Reply(200, withStatus(mission(m)));
    }

    public synchronized Reply updateRequest(String driver, String key, Map<String, String> form) {
        if (key == null || key.isEmpty()) return fail(422, "Idempotency-Key mancante");
        String slot = driver + "|" + key;
        Reply first = outcomes.get(slot);
        if (first != null) return first;
        Reply reply = applyUpdate(driver, form);
        outcomes.put(slot, reply);
        return reply;
    }

    private Reply applyUpdate(String driver, Map<String, String> form) {
        JsonObject m = owned(driver, form.get("request_id"));
        if (m == null) return fail(422, "Missione non assegnata a questo autista");
        String from = str(m, "status"), to = form.get("status");
        if (!String.valueOf(num(m, "version")).equals(form.get("expected_version"))) {
            return fail(422, "Versione della missione non aggiornata");
        }
        if (!allowed(m, from, to)) return fail(422, "Passaggio di stato non consentito");
        m.addProperty("status", to);
        m.addProperty("version", num(m, "version") + 1);
        if ("7".equals(to)) m.addProperty("completed", LocalDateTime.now(zone).format(STAMP));
        JsonObject body = status(true, "Stato aggiornato");
        body.addProperty("request_id", str(m, "id"));
        body.addProperty("request_status", to);
        body.addProperty("shipment_version", String.valueOf(num(m, "version")));
        return new Reply(200, body);
    }

    /** The workflow's next steps: 2→3→4→5→7, 5→6 only for cash on delivery not yet paid, 6→7. */
    private static boolean allowed(JsonObject m, String from, String to) {
        JsonObject bill = m.getAsJsonObject("bill");
        switch (from) {
            case "2": return "3".equals(to);
            case "3": return "4".equals(to);
            case "4": return "5".equals(to);
            case "5": return "7".equals(to) || "6".equals(to) && num(bill, "cod") == 1 && num(bill, "paid") != 1;
            case "6": return "7".equals(to);
            default: return false;
        }
    }

    /** Releases a mission in "2" or "3" at its current version back to dispatch (status "1", no driver). */
    public synchronized Reply release(String driver, String key, Map<String, String> form) {
        if (key == null || !canonicalUuid(key)) return fail(422, "Idempotency-Key non valida");
        String slot = driver + "|" + key;
        Reply first = outcomes.get(slot);
        if (first != null) return first;
        JsonObject m = owned(driver, form.get("request_id"));
        Reply reply;
        if (m == null || !releasable(m)) {
            reply = fail(422, "Rinuncia non consentita per questa missione");
        } else if (!String.valueOf(num(m, "version")).equals(form.get("expected_version"))) {
            reply = fail(422, "Versione della missione non aggiornata");
        } else {
            long version = num(m, "version");
            m.remove("driver");
            m.addProperty("status", "1");
            m.addProperty("version", version + 1);
            JsonObject receipt = new JsonObject();
            receipt.addProperty("status", true);
            receipt.addProperty("command", "release_assignment");
            receipt.addProperty("command_id", key);
            receipt.addProperty("request_id", str(m, "id"));
            receipt.addProperty("shipment_id", str(m, "shipment_id"));
            receipt.addProperty("outcome", "assignment_released");
            receipt.addProperty("expected_version", version);
            receipt.addProperty("applied_version", version + 1);
            receipt.addProperty("dispatch_status", 1);
            receipt.addProperty("shipment_status", "accepted");
            receipt.addProperty("occurred_at", UTC_MS.format(Instant.now()));
            receipts.put(key, receipt);
            receiptOwners.put(key, driver);
            reply = new Reply(200, receipt);
        }
        outcomes.put(slot, reply);
        return reply;
    }

    public synchronized Reply receipt(String driver, String commandId, String requestId) {
        JsonObject receipt = receipts.get(commandId);
        if (receipt == null || !driver.equals(receiptOwners.get(commandId))
                || requestId != null && !requestId.equals(str(receipt, "request_id"))) {
            return fail(404, "Ricevuta non trovata");
        }
        return new Reply(200, receipt);
    }

    public synchronized Reply attachment(String driver, String id) {
        JsonObject m = owned(driver, id);
        if (m == null || !m.has("attachment")) return fail(404, "Documento non disponibile");
        return new Reply(200, null, pdf(str(m.getAsJsonObject("attachment"), "text")));
    }

    /** A one-page PDF showing the text (ASCII), with its cross-reference table computed. */
    static byte[] pdf(String text) {
        String content = "BT /F1 12 Tf 50 780 Td (" + text.replaceAll("([()\\\\])", "\\\\$1") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Pickup, drop and a straight polyline between them, with road distance and time estimated. */
    public synchronized Reply routePreview(String driver, String id) {
        JsonObject m = owned(driver, id);
        if (m == null) return fail(404, "Missione non trovata");
        JsonObject p = m.getAsJsonObject("pickup"), d = m.getAsJsonObject("drop");
        double[] a = {dbl(p, "lat"), dbl(p, "lng")}, b = {dbl(d, "lat"), dbl(d, "lng")};
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            points.add(new double[]{a[0] + (b[0] - a[0]) * i / 10, a[1] + (b[1] - a[1]) * i / 10});
        }
        double meters = km(a, b) * ROAD_FACTOR * 1000;
        JsonObject route = new JsonObject();
        route.addProperty("available", true);
        route.addProperty("encoded_polyline", polyline(points));
        route.addProperty("distance_m", Math.round(meters));
        route.addProperty("duration_s", Math.round(meters / (SPEED_KMH / 3.6)));
        JsonObject data = new JsonObject();
        data.addProperty("request_id", str(m, "id"));
        data.add("pickup", point(a));
        data.add("drop", point(b));
        data.add("route", route);
        JsonObject body = status(true, "");
        body.add("data", data);
        return new Reply(200, body);
    }

    // ---- profile and money ---------------------------------------------------------------

    public synchronized Reply profile(String driver) {
        JsonObject d = drivers.get(driver), body = status(true, "");
        for (String key : new String[]{"name", "partner_id", "service_zone", "city", "phone", "address", "rating",
                "driving_license_no", "joining_date", "bank_name", "acc_no", "ifsc_code", "currency"}) {
            body.add(key, d.get(key));
        }
        return new Reply(200, body);
    }

    /** Pending = compensation of missions completed after the last payout plus later incentives. */
    public synchronized Reply payouts(String driver) {
        String last = "";
        JsonArray history = new JsonArray();
        List<JsonObject> paid = new ArrayList<>();
        for (JsonObject e : ledger) if (driver.equals(str(e, "driver")) && "payout".equals(str(e, "type"))) paid.add(e);
        paid.sort(Comparator.comparing((JsonObject e) -> str(e, "date")).reversed());
        for (JsonObject e : paid) {
            if (str(e, "date").compareTo(last) > 0) last = str(e, "date");
            JsonObject row = new JsonObject();
            row.addProperty("transaction_id", str(e, "transaction_id"));
            row.addProperty("amount", str(e, "amount"));
            row.addProperty("date", str(e, "date"));
            row.addProperty("status", "Pagato");
            history.add(row);
        }
        BigDecimal pending = BigDecimal.ZERO;
        for (JsonObject m : own(driver, "7")) {
            if (str(m, "completed").substring(0, 10).compareTo(last) > 0) pending = pending.add(dec(str(m, "compensation")));
        }
        for (JsonObject e : ledger) {
            if (driver.equals(str(e, "driver")) && "incentive".equals(str(e, "type")) && str(e, "date").compareTo(last) > 0) {
                pending = pending.add(dec(str(e, "amount")));
            }
        }
        JsonObject body = status(true, "");
        body.addProperty("pending_payout", money(pending));
        body.add("payout_history", history);
        return new Reply(200, body);
    }

    /**
     * Earnings for the day, the Monday-to-Sunday week or the month of filterDate: completed
     * missions' compensation plus the ledger's incentives (the total; incentives also apart), with
     * one graph_data entry per day. Daily totals are today_earnings/today_incentives, weekly and
     * monthly weekly_*.
     */
    public synchronized Reply earnings(String driver, String kind, String filterDate) {
        LocalDate date;
        try {
            date = LocalDate.parse(filterDate);
        } catch (RuntimeException e) {
            return fail(422, "Data non valida");
        }
        LocalDate from = kind.equals("weekly") ? date.with(DayOfWeek.MONDAY)
                : kind.equals("monthly") ? date.withDayOfMonth(1) : date;
        int days = kind.equals("weekly") ? 7 : kind.equals("monthly") ? date.lengthOfMonth() : 1;
        BigDecimal earned = BigDecimal.ZERO, incentives = BigDecimal.ZERO;
        int orders = 0;
        JsonArray graph = new JsonArray();
        for (int i = 0; i < days; i++) {
            String day = from.plusDays(i).toString();
            BigDecimal amount = BigDecimal.ZERO;
            int count = 0;
            for (JsonObject m : own(driver, "7")) {
                if (str(m, "completed").startsWith(day)) {
                    amount = amount.add(dec(str(m, "compensation")));
                    count++;
                }
            }
            earned = earned.add(amount);
            for (JsonObject e : ledger) {
                if (driver.equals(str(e, "driver")) && "incentive".equals(str(e, "type")) && day.equals(str(e, "date"))) {
                    amount = amount.add(dec(str(e, "amount")));
                    incentives = incentives.add(dec(str(e, "amount")));
                }
            }
            orders += count;
            JsonObject point = new JsonObject();
            point.addProperty("day", kind.equals("weekly") ? WEEKDAYS[i] : kind.equals("monthly")
                    ? String.valueOf(i + 1) : from.format(DateTimeFormatter.ofPattern("dd/MM")));
            point.addProperty("total_amount", money(amount));
            point.addProperty("total_orders", String.valueOf(count));
            graph.add(point);
        }
        String prefix = kind.equals("today") ? "today" : "weekly";
        JsonObject body = status(true, "");
        body.addProperty(prefix + "_earnings", money(earned.add(incentives)));
        body.addProperty(prefix + "_incentives", money(incentives));
        body.addProperty("total_orders", String.valueOf(orders));
        body.addProperty("from_date", from.toString());
        body.addProperty("to_date", from.plusDays(days - 1).toString());
        body.add("graph_data", graph);
        return new Reply(200, body);
    }

    // ---- tracking, communications --------------------------------------------------------

    /** Stores the driver's last point and echoes it as DriverLocationResponse. */
    public synchronized Reply location(String driver, JsonObject point, boolean shift) {
        JsonElement available = point == null ? null : point.get("available");
        if (available == null || !available.isJsonPrimitive() || !available.getAsJsonPrimitive().isBoolean()
                || !point.has("recorded_at")) {
            return fail(422, "Punto non valido");
        }
        if (available.getAsBoolean() && !(point.has("latitude") && point.has("longitude")
                && Math.abs(dbl(point, "latitude")) <= 90 && Math.abs(dbl(point, "longitude")) <= 180
                && !(dbl(point, "latitude") == 0 && dbl(point, "longitude") == 0))) {
            return fail(422, "Punto non valido");
        }
        Instant now = Instant.now();
        JsonObject data = new JsonObject();
        data.addProperty("driver_id", Long.parseLong(driver));
        data.addProperty("available", available.getAsBoolean());
        data.addProperty("recorded_at", str(point, "recorded_at"));
        data.addProperty("received_at", UTC_MS.format(now));
        data.addProperty("expires_at", UTC_MS.format(available.getAsBoolean() ? now.plusSeconds(120) : now));
        JsonObject stored = point.deepCopy();
        stored.addProperty("endpoint", shift ? "shift-location" : "location");
        stored.addProperty("received_at", str(data, "received_at"));
        stored.addProperty("expires_at", str(data, "expires_at"));
        locations.put(driver, stored);
        JsonObject body = status(true, "");
        body.add("data", data);
        return new Reply(200, body);
    }

    public synchronized Reply trackingContext(String driver) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        JsonArray rows = new JsonArray();
        for (JsonObject m : own(driver, "3", "4", "5", "6")) {
            JsonObject row = new JsonObject();
            row.addProperty("request_id", Long.parseLong(str(m, "id")));
            row.addProperty("status", Integer.parseInt(str(m, "status")));
            rows.add(row);
        }
        JsonObject presence = new JsonObject();
        presence.addProperty("internal_only", rows.size() == 0);
        JsonObject data = new JsonObject();
        data.addProperty("server_time", UTC_S.format(now));
        data.addProperty("lease_expires_at", UTC_S.format(now.plusSeconds(90)));
        data.add("missions", rows);
        data.add("shift_presence", presence);
        JsonObject body = status(true, "");
        body.add("data", data);
        return new Reply(200, body);
    }

    public synchronized Reply communication(String driver, String id) {
        for (JsonObject c : communications) {
            if (str(c, "id").equalsIgnoreCase(id) && driver.equals(str(c, "driver"))) {
                JsonObject out = new JsonObject();
                out.addProperty("id", str(c, "id"));
                out.addProperty("event_id", str(c, "id"));
                out.addProperty("event_type", "communication.informative");
                out.addProperty("recipient_type", "driver");
                out.addProperty("recipient_id", driver);
                out.addProperty("title", str(c, "title"));
                out.addProperty("body", str(c, "body"));
                out.addProperty("created_at", str(c, "created_at"));
                JsonObject body = status(true, "");
                body.add("communication", out);
                return new Reply(200, body);
            }
        }
        return fail(404, "Comunicazione non trovata");
    }

    // ---- route plan ----------------------------------------------------------------------

    /** The stops still ahead (missions "2" to "5"; the pickup until "5"), in the stored order. */
    private List<JsonObject> stops(String driver) {
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        for (JsonObject m : own(driver, "2", "3", "4", "5")) {
            if (!"5".equals(str(m, "status"))) byId.put(str(m, "id") + ":pickup", stop(m, "pickup"));
            byId.put(str(m, "id") + ":drop", stop(m, "drop"));
        }
        List<JsonObject> ordered = new ArrayList<>();
        for (String id : routeOrders.getOrDefault(driver, List.of())) {
            JsonObject s = byId.remove(id);
            if (s != null) ordered.add(s);
        }
        ordered.addAll(byId.values());
        return ordered;
    }

    private static JsonObject stop(JsonObject m, String type) {
        JsonObject place = m.getAsJsonObject(type), s = new JsonObject();
        s.addProperty("id", str(m, "id") + ":" + type);
        s.addProperty("request_id", str(m, "id"));
        s.addProperty("type", type);
        s.addProperty("status", str(m, "status"));
        s.addProperty("name", str(place, "name"));
        s.addProperty("address", str(place, "address"));
        s.add("latitude", place.get("lat"));
        s.add("longitude", place.get("lng"));
        s.addProperty("scheduled_at", str(m, "date"));
        s.addProperty("window", str(m, "window"));
        s.addProperty("to_accept", "2".equals(str(m, "status")));
        return s;
    }

    /**
     * The plan from now: from the last reported position (or the first stop) at SPEED_KMH over
     * road distance, STOP_MINUTES at each stop; a drop is late when its ETA passes its window's end.
     */
    public synchronized Reply routePlan(String driver) {
        List<JsonObject> stops = stops(driver);
        LocalDateTime t = LocalDateTime.now(zone).minus(lag).withNano(0);
        JsonObject last = locations.get(driver);
        double[] at = last != null && last.has("latitude") ? new double[]{dbl(last, "latitude"), dbl(last, "longitude")}
                : stops.isEmpty() ? null : new double[]{dbl(stops.get(0), "latitude"), dbl(stops.get(0), "longitude")};
        double total = 0;
        JsonArray rows = new JsonArray();
        LocalDateTime start = t;
        for (JsonObject s : stops) {
            double[] next = {dbl(s, "latitude"), dbl(s, "longitude")};
            double meters = km(at, next) * ROAD_FACTOR * 1000;
            total += meters;
            t = t.plusSeconds(Math.round(meters / (SPEED_KMH / 3.6)));
            String end = str(s, "window").replaceAll(".*?(\\d{1,2})[:.](\\d{2})\\s*$", "$1:$2");
            boolean late = "drop".equals(str(s, "type")) && end.matches("\\d{1,2}:\\d{2}")
                    && t.isAfter(LocalDate.parse(str(s, "scheduled_at")).atTime(LocalTime.parse(end.length() == 4 ? "0" + end : end)));
            s.addProperty("distance_m", Math.round(meters));
            s.addProperty("eta", t.format(HM));
            s.addProperty("eta_at", t.format(STAMP));
            s.addProperty("late", late);
            rows.add(s);
            t = t.plusMinutes(STOP_MINUTES);
            at = next;
        }
        JsonObject data = new JsonObject();
        data.addProperty("generated_at", start.format(STAMP));
        data.add("stops", rows);
        data.addProperty("total_stops", rows.size());
        data.addProperty("distance_m", Math.round(total));
        data.addProperty("duration_s", ChronoUnit.SECONDS.between(start, t));
        data.addProperty("end_eta", t.format(HM));
        JsonObject body = status(true, "");
        body.add("data", data);
        return new Reply(200, body);
    }

    /**
     * Stores {"stops":[{"request_id":"41","type":"pickup"},…]} if it holds exactly the current
     * stops with each pickup before its drop.
     */
    public synchronized Reply saveRouteOrder(String driver, JsonObject order) {
        JsonElement list = order == null ? null : order.get("stops");
        if (list == null || !list.isJsonArray()) return fail(422, "Ordine delle tappe mancante");
        List<String> ids = new ArrayList<>();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject s = e.isJsonObject() ? e.getAsJsonObject() : null;
            if (s == null || !s.has("request_id") || !s.has("type")) return fail(422, "Tappa non valida");
            ids.add(str(s, "request_id") + ":" + str(s, "type"));
        }
        Set<String> current = new HashSet<>();
        for (JsonObject s : stops(driver)) current.add(str(s, "id"));
        if (ids.size() != current.size() || !current.equals(new HashSet<>(ids))) {
            return fail(422, "Le tappe non corrispondono al percorso attuale");
        }
        for (String id : ids) {
            if (id.endsWith(":drop")) {
                int pickup = ids.indexOf(id.replace(":drop", ":pickup"));
                if (pickup > ids.indexOf(id)) return fail(422, "Ogni ritiro deve precedere la sua consegna");
            }
        }
        routeOrders.put(driver, ids);
        return routePlan(driver);
    }

    // ---- update manifest and test hooks --------------------------------------------------

    public synchronized JsonObject manifest() {
        return update.deepCopy();
    }

    /** Changes the manifest; minVersionCode null leaves it out. Installed version is 4. */
    public synchronized void setUpdate(int versionCode, Integer minVersionCode, String versionName) {
        update = new JsonObject();
        update.addProperty("app", "example.vendor.driver");
        update.addProperty("versionCode", versionCode);
        if (minVersionCode != null) update.addProperty("minVersionCode", minVersionCode);
        update.addProperty("versionName", versionName);
        update.addProperty("url", "https://app.vendor.example/driver/driver-" + versionName + ".apk");
    }

    /** A copy of the mission's stored state (status, version, driver, ...), or null. */
    public synchronized JsonObject mission(String id) {
        JsonObject m = missions.get(id);
        return m == null ? null : m.deepCopy();
    }

    /** Moves a mission to a status as dispatch would, raising its version. */
    public synchronized void setStatus(String id, String status) {
        JsonObject m = missions.get(id);
        m.addProperty("status", status);
        m.addProperty("version", num(m, "version") + 1);
        if ("7".equals(status)) m.addProperty("completed", LocalDateTime.now(zone).format(STAMP));
    }

    public synchronized String lastSms(String phone) {
        return sms.get(phone);
    }

    public synchronized JsonObject device(String driverId) {
        return devices.get(driverId) == null ? null : devices.get(driverId).deepCopy();
    }

    public synchronized JsonObject lastLocation(String driverId) {
        return locations.get(driverId) == null ? null : locations.get(driverId).deepCopy();
    }

    // ---- helpers -------------------------------------------------------------------------

    static Reply fail(int code, String message) {
        return new Reply(code, status(false, message));
    }

    private static JsonObject status(boolean ok, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", ok);
        body.addProperty("message", message);
        return body;
    }

    private static JsonObject withStatus(JsonObject mission) {
        JsonObject body = status(true, "");
        for (Map.Entry<String, JsonElement> e : mission.entrySet()) body.add(e.getKey(), e.getValue());
        return body;
    }

    private static JsonArray one(JsonObject o) {
        JsonArray array = new JsonArray();
        array.add(o);
        return array;
    }

    private static JsonObject point(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("latitude", p[0]);
        o.addProperty("longitude", p[1]);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsLong() : 0;
    }

    private static double dbl(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    private static BigDecimal dec(String value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value);
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static boolean canonicalUuid(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Great-circle distance in km. */
    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /** Encoded polyline, precision 1e5. */
    private static String polyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }
}
