// Stand-in for the Courier+ backend (api-spec.md): an in-memory HTTP server on the loopback address,
// answering every /api/v1/... call of the app with HTTP 200 and a JSON object.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ApiServer implements HttpHandler {

    static class User {
        int id, type;
        String name, email, password, phone, identityCard, token, gcmId;
        boolean isShipper;
        JSONObject shop, shipper;
        long main, second;
        Double lat, lng;
    }

    private final HttpServer http;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Set<String> retired = new HashSet<>();
    private final Map<Integer, JSONObject> orders = new LinkedHashMap<>();
    private final Set<Integer> hiddenForShop = new HashSet<>(), hiddenForShipper = new HashSet<>();
    private final List<String> feedback = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextOrderId = 1, nextShopOrderId = 5001, nextShipperOrderId = 9001;

    private ApiServer(int port) throws IOException {
        seed(1, "Nguyễn Văn An", "shop@courier.example", "0901000001", 1, false, "Shop Hoa Mai",
                "12 Hàng Bài, Hoàn Kiếm, Hà Nội, Việt Nam", null, 0);
        seed(2, "Trần Văn Bình", "shipper@courier.example", "0901000002", 2, true, null, null, "29A-123.45", 200000);
        seed(3, "Lê Thị Cúc", "both@courier.example", "0901000003", 1, true, "Shop Cúc Vàng",
                "45 Láng Hạ, Đống Đa, Hà Nội, Việt Nam", "30E-678.90", 150000);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + s.port());
    }

    /** A copy of the stored order, or null. */
    public synchronized JSONObject order(int id) {
        JSONObject o = orders.get(id);
        return o == null ? null : copy(o);
    }

    /** The GCM token that the user's device sent last, or null. */
    public synchronized String gcmId(int userId) {
        return users.get(userId).gcmId;
    }

    /** The feedback texts received so far. */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    private void seed(int id, String name, String email, String phone, int type, boolean isShipper,
                      String shopName, String address, String plate, long main) {
        User u = new User();
        u.id = id;
        u.name = name;
        u.email = email;
        u.password = "123456";
        u.phone = phone;
        u.identityCard = "0012030" + id + "4567";
        u.type = type;
        u.isShipper = isShipper;
        u.main = main;
        u.shop = new JSONObject();
        put(u.shop, "user_id", id);
        put(u.shop, "shop_name", shopName);
        put(u.shop, "home_full_address", address);
        put(u.shop, "isActive", shopName != null ? 1 : 0);
        if (isShipper) {
            u.shipper = new JSONObject();
            put(u.shipper, "user_id", id);
            put(u.shipper, "licence_plate", plate);
            put(u.shipper, "licence_driver_number", "B2-00" + id + "1234");
            put(u.shipper, "isActive", 1);
        }
        users.put(id, u);
    }

    // ---- HTTP plumbing ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JSONObject out;
        try {
            String path = ex.getRequestURI().getPath();
            JSONObject body = readBody(ex.getRequestBody());
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String token = body.optString("api_token", "");
            if (token.isEmpty()) token = query.containsKey("api_token") ? query.get("api_token") : "";
            synchronized (this) {
                out = route(path, body, token);
            }
        } catch (Exception e) {
            out = obj("accept", 0, "messages", String.valueOf(e));
        }
        byte[] bytes = out.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static JSONObject readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        String s = buf.toString("UTF-8").trim();
        try {
            return s.startsWith("{") ? new JSONObject(s) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> parseQuery(String q) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String part : q.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private JSONObject route(String path, JSONObject b, String token) throws JSONException {
        String p = path.replaceFirst("^/api/v1/", "").replaceAll("/+$", "");
        int id = -1;
        int slash = p.lastIndexOf('/');
        if (slash > 0 && p.substring(slash + 1).matches("\\d+")) {
            id = Integer.parseInt(p.substring(slash + 1));
            p = p.substring(0, slash);
        }
        switch (p) {
            case "login": return login(b);
            case "logout": return obj("accept", 1);
            case "shop/findFreight": return obj("accept", 1, "freight", freight(b.optDouble("distance", 0)));
        }
        User u = tokens.get(token);
        if (u == null) {
            boolean polling = p.equals("shop/getShipperLocations") || p.equals("shipper/find");
            if (p.equals("user/updateGcmId")) return obj("accept", 1);
            return obj("accept", polling && retired.contains(token) ? -1 : 0);
        }
        switch (p) {
            case "user/updateGcmId": u.gcmId = b.has("gcm_id") ? b.optString("gcm_id") : null; return obj("accept", 1);
            case "order": return createOrder(u, b);
            case "shop/getShipperLocations": return shipperLocations(b);
            case "check/isShipper": return obj("accept", 1, "isShipper", u.isShipper ? 1 : 0);
            case "user/changeType": return changeType(u, b.optString("user_type"));
            case "shop/feedback": return addFeedback(u, b.optString("feedback", ""));
            case "shipper/update/location":
                u.lat = b.getDouble("latitude");
                u.lng = b.getDouble("longitude");
                return obj("accept", 1);
            case "shipper/getTakenOrders": return takenOrders(u);
            case "shipper/find": return find(u, b);
            case "shipper/take": return take(u, orders.get(id));
            case "shipper/update/status": return updateStatus(u, orders.get(id), b.optString("status"));
            case "shipper/deleteOrderHistory": return deleteHistory(u, "shipper_order_id", "shipper_id", id, hiddenForShipper);
            case "shop/deleteOrderHistory": return deleteHistory(u, "shop_order_id", "user_id", id, hiddenForShop);
            case "shipper/getTakenOrder":
            case "order/taken": return orderDetail(u, orders.get(id));
            case "shop/rateShipper": return rate(u, orders.get(id), b);
            case "shop/cancelOrder": return cancel(u, orders.get(id));
            case "shop/getOrders": return shopOrders(u);
            case "user/getAccountInfo": return obj("accept", 1, "account", obj("main", u.main, "second", u.second));
            case "user/getMyInfo": return obj("accept", 1, "user", userJson(u));
            case "user/changePassword": return changePassword(u, b);
            case "user/getUserInfo": return userInfo(users.get(id));
            case "shop/shipperLocation": return shipperLocation(users.get(id));
        }
        return obj("accept", 0, "messages", "Không tìm thấy: " + path);
    }

    // ---- endpoints ----

    private JSONObject login(JSONObject b) throws JSONException {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(b.optString("email").trim()) && u.password.equals(b.optString("password"))) {
                if (u.token != null) {
                    tokens.remove(u.token);
                    retired.add(u.token);
                }
                byte[] r = new byte[16];
                random.nextBytes(r);
                StringBuilder t = new StringBuilder();
                for (byte x : r) t.append(String.format("%02x", x));
                u.token = t.toString();
                tokens.put(u.token, u);
                return obj("accept", 1, "user", userJson(u));
            }
        }
        return obj("accept", 0, "messages", "Sai email hoặc mật khẩu");
    }

    private JSONObject userJson(User u) throws JSONException {
        return obj("id", u.id, "name", u.name, "email", u.email, "phone_number", u.phone, "api_token", u.token,
                "user_type", u.type, "identity_card", u.identityCard, "isShipper", u.isShipper ? 1 : 0,
                "shop", copy(u.shop), "shipper", u.shipper == null ? null : copy(u.shipper));
    }

    static long freight(double km) {
        return Math.round(15000 + Math.max(0, km - 2) * 5000);
    }

    private JSONObject createOrder(User u, JSONObject b) throws JSONException {
        int id = nextOrderId++;
        String[] copied = {"order_type_id", "vehicle_type_id", "recipient_name", "recipient_phone", "full_address_from",
                "full_address_to", "description", "start_time", "end_time", "discount_code", "added_service",
                "latitude", "longitude", "latitude_dest", "longitude_dest", "distance"};
        JSONObject o = new JSONObject();
        for (String k : copied) put(o, k, b.opt(k));
        double value = 0;
        try {
            value = Double.parseDouble(b.optString("order_values", "0").trim());
        } catch (NumberFormatException ignored) {
        }
        put(o, "order_values", value == Math.rint(value) ? (Object) (long) value : value);
        put(o, "id", id);
        put(o, "code", String.format(Locale.US, "CP%05d", id));
        put(o, "receive_code", String.format(Locale.US, "%04d", random.nextInt(10000)));
        put(o, "status", 1);
        put(o, "main_freight", freight(b.optDouble("distance", 0)));
        put(o, "user_id", u.id);
        put(o, "shipper_id", null);
        put(o, "shop_order_id", nextShopOrderId++);
        put(o, "shipper_order_id", null);
        put(o, "rate_score", null);
        put(o, "rate_message", null);
        put(o, "taken_items_at", null);
        put(o, "ship_success_at", null);
        put(o, "created_at", now());
        orders.put(id, o);
        return obj("accept", 1, "messages", obj("id", id, "status", 1));
    }

    private JSONObject shipperLocations(JSONObject b) throws JSONException {
        JSONArray list = new JSONArray();
        for (User s : users.values()) {
            if (s.type == 2 && s.lat != null && km(b.getDouble("latitude"), b.getDouble("longitude"), s.lat, s.lng)
                    <= b.optDouble("distance", 5)) {
                list.put(obj("id", s.id, "latitude", s.lat, "longitude", s.lng));
            }
        }
        return obj("accept", 1, "shippers", list);
    }

    private JSONObject changeType(User u, String type) {
        if (type.equals("2") && u.isShipper) {
            u.type = 2;
            return obj("accept", 1);
        }
        if (type.equals("1")) {
            for (JSONObject o : orders.values()) {
                int st = o.optInt("status");
                if (o.optInt("shipper_id", -1) == u.id && (st == 2 || st == 3 || st == 8)) {
                    return obj("accept", 0, "messages", "Vui lòng giao hết các đơn hàng!");
                }
            }
            u.type = 1;
            return obj("accept", 1);
        }
        return obj("accept", 0);
    }

    private JSONObject addFeedback(User u, String text) {
        if (text.trim().isEmpty()) return obj("accept", 0);
        feedback.add(text);
        return obj("accept", 1);
    }

    private JSONObject takenOrders(User u) {
        JSONArray list = new JSONArray();
        for (JSONObject o : orders.values()) {
            int oid = o.optInt("id");
            boolean mine = u.type == 2
                    ? o.optInt("shipper_id", -1) == u.id && !hiddenForShipper.contains(oid)
                    : o.optInt("user_id") == u.id && !hiddenForShop.contains(oid);
            if (mine) list.put(copy(o));
        }
        return obj("accept", 1, "orders", list);
    }

    private JSONObject shopOrders(User u) {
        JSONArray list = new JSONArray();
        for (JSONObject o : orders.values()) {
            if (o.optInt("user_id") == u.id && !hiddenForShop.contains(o.optInt("id"))) list.put(copy(o));
        }
        return obj("accept", 1, "orders", list);
    }

    private JSONObject find(User u, JSONObject b) throws JSONException {
        double lat = b.has("latitude") ? b.getDouble("latitude") : u.lat;
        double lng = b.has("longitude") ? b.getDouble("longitude") : u.lng;
        JSONArray list = new JSONArray();
        for (JSONObject o : orders.values()) {
            if (o.optInt("status") == 1 && km(lat, lng, o.optDouble("latitude"), o.optDouble("longitude"))
                    <= b.optDouble("distance", 5)) {
                list.put(copy(o));
            }
        }
        return obj("accept", 1, "orders", list);
    }

    private JSONObject take(User u, JSONObject o) {
        if (o == null || o.optInt("status") != 1) return obj("accept", 0, "message", "Đơn hàng đã có người nhận");
        put(o, "status", 2);
        put(o, "shipper_id", u.id);
        put(o, "shipper_order_id", nextShipperOrderId++);
        return obj("accept", 1, "message", "Nhận đơn hàng thành công");
    }

    private JSONObject updateStatus(User u, JSONObject o, String status) {
        if (o == null || o.optInt("shipper_id", -1) != u.id) return obj("accept", 0, "messages", "Không tìm thấy đơn hàng");
        String move = o.optInt("status") + ">" + status;
        if (!move.equals("2>3") && !move.equals("3>5") && !move.equals("3>8") && !move.equals("8>9")) {
            return obj("accept", 0, "messages", "Không thể chuyển trạng thái đơn hàng");
        }
        int to = Integer.parseInt(status);
        put(o, "status", to);
        if (to == 3) put(o, "taken_items_at", now());
        if (to != 5 && to != 9) return obj("accept", 1, "messages", copy(o));
        put(o, "ship_success_at", now());
        long freight = o.optLong("main_freight"), fee = Math.round(freight * 0.1);
        u.main -= fee; // the shipper collects the freight itself; the service fee leaves the main account
        JSONArray tx = new JSONArray();
        tx.put(obj("transaction_type", 2, "amount", fee, "main", u.main, "second", u.second));
        return obj("accept", 1, "messages", copy(o), "transaction", tx);
    }

    private JSONObject deleteHistory(User u, String idKey, String ownerKey, int id, Set<Integer> hidden) {
        for (JSONObject o : orders.values()) {
            if (o.optInt(idKey, -1) == id && o.optInt(ownerKey, -1) == u.id) {
                hidden.add(o.optInt("id"));
                return obj("accept", 1);
            }
        }
        return obj("accept", 0);
    }

    private JSONObject orderDetail(User u, JSONObject o) {
        if (o == null || (o.optInt("user_id") != u.id && o.optInt("shipper_id", -1) != u.id)) return obj("accept", 0);
        return obj("accept", 1, "order", copy(o));
    }

    private JSONObject rate(User u, JSONObject o, JSONObject b) {
        if (o == null || o.optInt("user_id") != u.id || !o.isNull("rate_score") || o.isNull("shipper_id")) {
            return obj("accept", 0);
        }
        put(o, "rate_score", b.optInt("score"));
        put(o, "rate_message", b.optString("rate_message", ""));
        return obj("accept", 1);
    }

    private JSONObject cancel(User u, JSONObject o) {
        if (o == null || o.optInt("user_id") != u.id) return obj("accept", 0);
        int st = o.optInt("status");
        if (st != 1 && st != 2 && st != 4 && st != 6) return obj("accept", 0);
        put(o, "status", 7);
        return obj("accept", 1);
    }

    private JSONObject changePassword(User u, JSONObject b) {
        String pw = b.optString("password", "");
        if (!u.password.equals(b.optString("old_password")) || pw.isEmpty()
                || !pw.equals(b.optString("password_confirmation"))) {
            return obj("accept", 0, "messages", "Đổi mật khẩu thất bại");
        }
        u.password = pw;
        return obj("accept", 1, "messages", "Đổi mật khẩu thành công");
    }

    private JSONObject userInfo(User x) {
        if (x == null) return obj("accept", 0);
        return obj("accept", 1, "user", obj("id", x.id, "name", x.name, "phone_number", x.phone,
                "shipper", x.shipper == null ? null : copy(x.shipper)));
    }

    private JSONObject shipperLocation(User x) {
        if (x == null || x.lat == null) return obj("accept", 0);
        return obj("accept", 1, "latitude", x.lat, "longitude", x.lng);
    }

    // ---- helpers ----

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** put() that stores JSON null for null (org.json's put(k, null) removes the key). */
    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v == null ? JSONObject.NULL : v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
