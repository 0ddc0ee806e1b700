/*
 * Stand-in for the QRBox business server (BusinessApi.HOST), which commands the charging boxes and
 * is not rebuilt here. It keeps its state in memory, made only by the app's own requests and by
 * what the payment provider posts to the webhook; nothing is seeded but the list of banks. Replies
 * use the envelope that BusinessApi reads, {"status","message","data"}, with real HTTP codes, and a
 * missing or unknown Bearer token gets 401 (a wrong password 403: the JVM's HttpURLConnection drops the
 * body of a 401 to a POST). Boards follow their commands at once: a start makes a
 * port charging at 1000 W until its time or energy runs out. Times are Vietnam local time.
 * The run plays what happens outside the app: online(id, false) takes a board offline, as one that
 * loses power or Wi-Fi (its commands then wait as awaiting_device), and online(id, true) brings it
 * back; shelly(phone, id, ports) puts a vendor's Shelly plug on an account, whose ports run until
 * stopped.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BusinessServer {
    static final ZoneId ZONE = ZoneId.of("Asia/Ho_Chi_Minh");
    static final DateTimeFormatter SQL = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
    static final String[][] BANKS = {{"Vietcombank", "970436"}, {"VietinBank", "970415"}, {"BIDV", "970418"}, {"Techcombank", "970407"}};
    static final String[][] VOUCHER_SCOPES = {{"Mọi thiết bị", "all"}, {"Một thiết bị", "device"}};
    private static BusinessServer running;

    /** An error reply: the HTTP code and the message the app shows. */
    static final class Refused extends Exception {
        final int code;
        Refused(int code, String message) { super(message); this.code = code; }
    }

    static final class Account {
        String name, phone, email, password, code, accountNumber = "", bankBin = "", webhookKey = "";
        boolean deletionRequested;
        final List<JSONObject> vouchers = new ArrayList<>();
        final List<Session> sessions = new ArrayList<>();
    }

    static final class Station {
        final String id, brand; final Account owner; String name, address = ""; Double latitude, longitude; boolean online = true;
        final List<Port> ports = new ArrayList<>();
        Station(String id, Account owner, String brand, int count) {
            this.id = id; this.owner = owner; this.brand = brand; name = (brand.equals("tvo") ? "QRBox " : "Shelly ") + id.replace(":", "").substring(6);
            for (int port = 1; port <= count; port++) ports.add(new Port(port));
        }
    }

    static final class Port {
        final int id; final boolean metered; String name = ""; int version = 1;
        final JSONArray packages = new JSONArray(), drafts = new JSONArray();
        Session active;
        Port(int id) { this.id = id; metered = id == 1; }
    }

    static final class Session {
        final int id; final Station station; final Port port; final String packageName; final long amount; final LocalDateTime created;
        String payment, status = "pending"; long durationSeconds; LocalDateTime end, started;
        Session(int id, Station station, Port port, String packageName, long amount, String payment) {
            this.id = id; this.station = station; this.port = port; this.packageName = packageName; this.amount = amount; this.payment = payment; created = now();
        }
    }

    private final HttpServer http;
    private final String imageHost;
    private final Map<String, Account> accounts = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final Map<Integer, Session> orders = new HashMap<>();
    private final Map<Integer, JSONObject> commands = new HashMap<>();
    private int sequence;

    private BusinessServer(String imageHost) throws IOException {
        this.imageHost = imageHost;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the one server of this JVM with its image host, and points the app's setting at it. */
    public static synchronized BusinessServer start() throws Exception {
        if (running == null) {
            running = new BusinessServer(VietQr.start());
            System.setProperty("qrbox.host", running.url());
        }
        return running;
    }

    /** Takes a board offline, or brings it back online. */
    public synchronized void online(String id, boolean online) { stations.get(id.toUpperCase()).online = online; }

    /** Puts a Shelly plug with that many ports on the account of that phone, as its vendor does outside this app. */
    public synchronized void shelly(String phone, String id, int ports) {
        Station station = new Station(id.toUpperCase(), accounts.get(phone), "shelly", ports);
        stations.put(station.id, station);
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** The webhook address of an account: the payment provider posts paid transfers there. */
    String webhook(Account account) { return url() + "/webhook/gpmpay/" + account.code; }

    static LocalDateTime now() { return LocalDateTime.now(ZONE).withNano(0); }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200; JSONObject reply = new JSONObject();
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? null : new JSONObject(text);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Object data;
            synchronized (this) { data = route(exchange.getRequestURI().getPath(), auth, body, query); }
            reply.put("status", "success").put("data", data == null ? new JSONObject() : data);
        } catch (Refused e) {
            code = e.code; reply = error(e.getMessage());
        } catch (Exception e) {
            code = 400; reply = error("Yêu cầu không hợp lệ.");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static JSONObject error(String message) {
        JSONObject reply = new JSONObject();
        try { reply.put("status", "error").put("message", message); } catch (Exception ignored) {}
        return reply;
    }

    private Object route(String path, String auth, JSONObject body, Map<String, String> query) throws Exception {
        settle();
        if (path.startsWith("/webhook/gpmpay/")) return paid(path.substring(16), body);
        switch (path) {
            case "/api/business/register.php": return register(body);
            case "/api/business/login.php": return login(body);
            case "/api/business/public_stations.php": return publicStations();
        }
        Account account = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (account == null) throw new Refused(401, "Phiên đăng nhập không hợp lệ.");
        switch (path) {
            case "/api/business/logout.php": tokens.remove(auth.replaceFirst("^Bearer ", "")); return null;
            case "/api/business/stats.php": return stats(account, query.get("month"));
            case "/api/business/account_password.php":
                checkPassword(account, body.optString("current_password"));
                if (body.optString("new_password").length() < 8) throw new Refused(400, "Mật khẩu mới cần ít nhất 8 ký tự.");
                account.password = body.getString("new_password");
                tokens.values().removeIf(owner -> owner == account);
                return null;
            case "/api/business/account_deletion.php": checkPassword(account, body.optString("current_password")); account.deletionRequested = true; return null;
            case "/api/business/payment_settings.php": return paymentSettings(account, body);
            case "/api/business/vouchers.php": return vouchers(account, body);
            case "/api/business/register_tvo.php": return registerBoard(account, body);
            case "/api/business/stations.php": return stations(account);
            case "/api/business/remote_control.php": return remoteControl(account, body);
            case "/api/business/station_name.php": return rename(account, body);
            case "/api/business/station_location.php": return locate(account, body);
            case "/v1/qrbox/ownership/release": stations.remove(station(account, body.getString("device_id")).id); return null;
            case "/api/business/sessions.php": return sessions(account, query);
            case "/api/business/packages.php": return packages(account, body);
            case "/api/business/package_qr.php": return packageQr(account, query);
        }
        throw new Refused(404, "Không tìm thấy " + path + ".");
    }

    private JSONObject register(JSONObject body) throws Exception {
        Account account = new Account();
        account.name = body.optString("name").trim(); account.phone = body.optString("phone").trim();
        account.email = body.optString("email"); account.password = body.optString("password");
        if (account.name.isEmpty() || account.phone.isEmpty() || account.password.length() < 8) throw new Refused(400, "Nhập tên, số điện thoại và mật khẩu từ 8 ký tự.");
        if (accounts.containsKey(account.phone)) throw new Refused(409, "Số điện thoại đã được đăng ký.");
        account.code = String.format("DN%05d", accounts.size() + 1);
        accounts.put(account.phone, account);
        return new JSONObject().put("business_code", account.code);
    }

    private JSONObject login(JSONObject body) throws Exception {
        Account account = accounts.get(body.optString("phone").trim());
        if (account == null || !account.password.equals(body.optString("password"))) throw new Refused(403, "Sai số điện thoại hoặc mật khẩu.");
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return new JSONObject().put("token", token).put("investor", new JSONObject().put("name", account.name).put("phone", account.phone));
    }

    private static void checkPassword(Account account, String password) throws Refused {
        if (!account.password.equals(password)) throw new Refused(403, "Mật khẩu hiện tại không đúng.");
    }

    private static String month(String value) throws Refused {
        if (value != null && !value.matches("[0-9]{4}-(0[1-9]|1[0-2])")) throw new Refused(400, "Tháng không hợp lệ.");
        return value;
    }

    private JSONObject stats(Account account, String month) throws Exception {
        String today = now().toLocalDate().toString(), yesterday = now().toLocalDate().minusDays(1).toString();
        String selected = month(month) == null ? today.substring(0, 7) : month;
        long todayRevenue = 0, monthRevenue = 0; Long yesterdayRevenue = null; int monthSessions = 0;
        for (Session session : account.sessions) {
            if (!session.payment.equals("paid")) continue;
            String day = session.created.toLocalDate().toString();
            if (day.equals(today)) todayRevenue += session.amount;
            if (day.equals(yesterday)) yesterdayRevenue = (yesterdayRevenue == null ? 0 : yesterdayRevenue) + session.amount;
            if (day.startsWith(selected)) { monthRevenue += session.amount; monthSessions++; }
        }
        return new JSONObject().put("today_revenue", todayRevenue).put("yesterday_revenue", yesterdayRevenue == null ? JSONObject.NULL : yesterdayRevenue)
                .put("month_revenue", monthRevenue).put("month_sessions", monthSessions);
    }

    private JSONObject paymentSettings(Account account, JSONObject body) throws Exception {
        if (body != null && body.optString("action").equals("reveal_gpmpay_key")) {
            if (account.webhookKey.isEmpty()) throw new Refused(404, "Chưa có khóa webhook.");
            return new JSONObject().put("key", account.webhookKey);
        }
        if (body != null) {
            checkPassword(account, body.optString("password"));
            String bin = body.optString("bank_bin");
            if (!body.optString("account_number").matches("[0-9]{6,19}") || Arrays.stream(BANKS).noneMatch(bank -> bank[1].equals(bin))) throw new Refused(400, "Số tài khoản hoặc ngân hàng không hợp lệ.");
            account.accountNumber = body.getString("account_number"); account.bankBin = bin;
            if (!body.optString("secret").isEmpty()) account.webhookKey = body.getString("secret");
            return null;
        }
        JSONArray banks = new JSONArray();
        for (String[] bank : BANKS) banks.put(new JSONObject().put("label", bank[0]).put("bin", bank[1]));
        return new JSONObject().put("account_number", account.accountNumber).put("bank_bin", account.bankBin).put("banks", banks)
                .put("webhook_url", webhook(account)).put("has_webhook_key", !account.webhookKey.isEmpty());
    }

    private JSONObject vouchers(Account account, JSONObject body) throws Exception {
        if (body != null) {
            String code = body.optString("code").trim();
            if (code.isEmpty() || body.optInt("limit") < 1) throw new Refused(400, "Nhập mã voucher và số lượt.");
            for (JSONObject voucher : account.vouchers) if (voucher.getString("code").equalsIgnoreCase(code)) throw new Refused(409, "Mã voucher đã tồn tại.");
            String label = body.optString("description").isEmpty() ? body.optString("scope") : body.optString("description");
            account.vouchers.add(new JSONObject().put("code", code).put("label", label).put("status", "active").put("quantity_total", body.getInt("limit")));
            return null;
        }
        JSONArray options = new JSONArray();
        for (String[] scope : VOUCHER_SCOPES) options.put(new JSONObject().put("label", scope[0]).put("scope", scope[1]));
        return new JSONObject().put("vouchers", new JSONArray(account.vouchers)).put("options", options);
    }

    private JSONObject registerBoard(Account account, JSONObject body) throws Exception {
        String id = body.getString("device_id").toUpperCase();
        int count = body.getInt("num_ports");
        if (!id.matches("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}") || count < 1 || count > 16) throw new Refused(400, "Thông tin thiết bị không hợp lệ.");
        Station station = stations.get(id);
        if (station != null && station.owner != account) throw new Refused(409, "QRBox đang thuộc tài khoản khác.");
        if (station == null) {
            station = new Station(id, account, "tvo", count);
            stations.put(id, station);
        }
        return new JSONObject().put("device_id", id);
    }

    private Station station(Account account, String id) throws Refused {
        Station station = stations.get(id.toUpperCase());
        if (station == null || station.owner != account) throw new Refused(404, "Không tìm thấy thiết bị.");
        return station;
    }

    private static Port port(Station station, int connector) throws Refused {
        for (Port port : station.ports) if (port.id == connector) return port;
        throw new Refused(404, "Không tìm thấy cổng.");
    }

    private JSONArray stations(Account account) throws Exception {
        JSONArray list = new JSONArray();
        for (Station station : stations.values()) {
            if (station.owner != account) continue;
            JSONArray connectors = new JSONArray();
            for (Port port : station.ports) {
                boolean charging = port.active != null;
                Long energy = port.metered ? (charging ? Duration.between(port.active.started, now()).getSeconds() * 1000 / 3600 : 0L) : null;
                connectors.put(new JSONObject().put("connector_id", port.id).put("name", port.name).put("status", charging ? "charging" : "available")
                        .put("voltage", 230).put("apower", charging ? 1000 : 0).put("energy_wh", energy == null ? JSONObject.NULL : energy)
                        .put("supports_energy_metering", port.metered).put("packages_version", port.version)
                        .put("pricing_packages", port.packages).put("energy_package_drafts", port.drafts));
            }
            list.put(new JSONObject().put("id", station.id).put("name", station.name).put("address", station.address)
                    .put("latitude", station.latitude == null ? JSONObject.NULL : station.latitude).put("longitude", station.longitude == null ? JSONObject.NULL : station.longitude)
                    .put("brand", station.brand).put("status", station.online ? "online" : "offline").put("connection_type", "mqtt").put("connectors", connectors));
        }
        return list;
    }

    private JSONObject remoteControl(Account account, JSONObject body) throws Exception {
        String action = body.getString("action");
        if (action.equals("status")) {
            JSONObject command = commands.get(body.getInt("command_id"));
            if (command == null || command.get("account") != account) throw new Refused(404, "Không tìm thấy lệnh.");
            // The board confirms when it is asked next: the command takes effect now, or waits while the board is offline.
            if (!command.getString("status").equals("confirmed")) {
                Station station = station(account, command.getString("device_mac"));
                Port port = port(station, command.getInt("connector"));
                if (!station.online) command.put("status", "awaiting_device");
                else {
                    if (command.getString("action").equals("stop")) finish(port);
                    else if (port.active == null) charge(account, station, port, "Bật từ xa", 0, "", command.optInt("duration"), command.optInt("energy_wh"));
                    command.put("status", "confirmed");
                }
            }
            return new JSONObject().put("command_id", command.getInt("command_id")).put("status", command.getString("status"));
        }
        Station station = station(account, body.getString("device_mac"));
        Port port = port(station, body.getInt("port_id") + 1);
        int duration = body.optInt("duration"), energy = body.optInt("energy_wh");
        if (action.equals("start")) {
            if (port.active != null) throw new Refused(409, "Cổng đang cấp điện.");
            if (station.brand.equals("tvo") && (duration < 1 || duration > 86400) && (energy < 1 || !port.metered)) throw new Refused(400, "Thời lượng hoặc lượng điện không hợp lệ.");
        } else if (!action.equals("stop")) throw new Refused(400, "Lệnh không hợp lệ.");
        int id = ++sequence;
        commands.put(id, new JSONObject().put("command_id", id).put("status", "queued").put("account", account).put("action", action)
                .put("device_mac", station.id).put("connector", port.id).put("duration", duration).put("energy_wh", energy));
        return new JSONObject().put("command_id", id).put("status", "queued");
    }

    /**
     * Starts charging with a session that ends by itself. Energy is drawn at 1000 W, 3.6 s a Wh; an
     * energy session has no duration, and its end is known only once it has come. With neither
     * (a Shelly plug) the session has no end until it is stopped.
     */
    private Session charge(Account account, Station station, Port port, String name, long amount, String payment, int duration, int energy) {
        Session session = new Session(++sequence, station, port, name, amount, payment);
        session.durationSeconds = duration;
        session.started = now(); session.end = duration > 0 || energy > 0 ? session.started.plusSeconds(duration > 0 ? duration : Math.round(energy * 3.6)) : null; session.status = "active";
        port.active = session; account.sessions.add(session);
        return session;
    }

    private static void finish(Port port) {
        if (port.active == null) return;
        port.active.status = "completed"; port.active.end = now(); port.active = null;
    }

    /** Ends every session whose time is up. */
    private void settle() {
        for (Station station : stations.values()) for (Port port : station.ports)
            if (port.active != null && port.active.end != null && !port.active.end.isAfter(now())) finish(port);
    }

    private JSONObject rename(Account account, JSONObject body) throws Exception {
        Station station = station(account, body.getString("device_id"));
        String name = body.optString("name").trim();
        if (name.isEmpty()) throw new Refused(400, "Nhập tên.");
        if (body.isNull("port_id")) station.name = name; else port(station, body.getInt("port_id")).name = name;
        return null;
    }

    private JSONObject locate(Account account, JSONObject body) throws Exception {
        Station station = station(account, body.getString("device_mac"));
        station.address = body.optString("address").trim();
        station.latitude = body.isNull("latitude") ? null : body.getDouble("latitude");
        station.longitude = body.isNull("longitude") ? null : body.getDouble("longitude");
        return null;
    }

    private JSONArray sessions(Account account, Map<String, String> query) throws Exception {
        String month = month(query.get("month")), payment = query.getOrDefault("payment", "");
        int limit = Integer.parseInt(query.getOrDefault("limit", "25")), offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JSONArray rows = new JSONArray(); int skipped = 0;
        for (int i = account.sessions.size() - 1; i >= 0 && rows.length() < limit; i--) {
            Session session = account.sessions.get(i);
            if (month != null && !session.created.toString().startsWith(month) || !payment.isEmpty() && !payment.equals(session.payment)) continue;
            if (skipped++ < offset) continue;
            rows.put(new JSONObject().put("package_name", session.packageName).put("created_at", session.created.format(SQL)).put("status", session.status)
                    .put("amount", session.amount).put("payment_status", session.payment).put("device_mac", session.station.id).put("connector_id", session.port.id)
                    .put("duration_seconds", session.durationSeconds).put("end_time", session.end == null || session.durationSeconds == 0 && session.port.active == session ? JSONObject.NULL : session.end.format(SQL)));
        }
        return rows;
    }

    private JSONObject packages(Account account, JSONObject body) throws Exception {
        Port port = port(station(account, body.getString("device_mac")), body.getInt("port_id"));
        if (!body.optString("version").equals(Integer.toString(port.version))) throw new Refused(409, "Gói cước đã thay đổi. Danh sách đã được tải lại.");
        int index = body.getInt("index");
        if (index >= port.packages.length() || index < 0 && body.getString("action").equals("delete")) throw new Refused(404, "Không tìm thấy gói cước.");
        if (body.getString("action").equals("delete")) port.packages.remove(index);
        else if (body.has("energy_wh")) {
            if (!port.metered) throw new Refused(400, "Cổng không đo điện năng.");
            port.drafts.put(new JSONObject().put("name", body.getString("name")).put("energy_wh", body.getInt("energy_wh")).put("price", body.getLong("price")));
        } else {
            JSONObject item = new JSONObject().put("name", body.getString("name")).put("duration", body.getInt("duration")).put("price", body.getLong("price"));
            if (index < 0) port.packages.put(item); else port.packages.put(index, item);
        }
        port.version++;
        return new JSONObject().put("packages_version", port.version);
    }

    private JSONObject packageQr(Account account, Map<String, String> query) throws Exception {
        Station station = station(account, query.get("device_mac"));
        Port port = port(station, Integer.parseInt(query.get("port_id")));
        if (!Integer.toString(port.version).equals(query.get("version"))) throw new Refused(409, "Gói cước đã thay đổi.");
        JSONObject item = port.packages.optJSONObject(Integer.parseInt(query.get("index")));
        if (item == null) throw new Refused(404, "Không tìm thấy gói cước.");
        if (account.accountNumber.isEmpty()) throw new Refused(409, "Chưa cấu hình thanh toán.");
        // Each code is a payment order, pending until the provider reports the transfer.
        Session order = new Session(++sequence, station, port, item.getString("name"), item.getLong("price"), "pending");
        order.durationSeconds = item.getInt("duration");
        orders.put(order.id, order); account.sessions.add(order);
        String content = URLEncoder.encode("QRBOX " + order.id, StandardCharsets.UTF_8);
        return new JSONObject().put("image_url", imageHost + "/image/" + account.bankBin + "-" + account.accountNumber + "-compact.png?amount=" + order.amount + "&addInfo=" + content);
    }

    /** The payment provider reports a transfer: {"content": "QRBOX <order>", "amount": paid}. */
    private JSONObject paid(String code, JSONObject body) throws Exception {
        Session order = orders.get(Integer.parseInt(body.getString("content").replaceFirst("^QRBOX ", "")));
        if (order == null || !order.station.owner.code.equals(code) || !order.payment.equals("pending")) throw new Refused(404, "Không tìm thấy đơn thanh toán.");
        if (body.getLong("amount") < order.amount) throw new Refused(400, "Số tiền chưa đủ.");
        order.payment = "paid"; order.status = "completed";
        // A paid order powers its port for the package's time when the port is free.
        if (order.port.active == null && stations.containsValue(order.station)) {
            order.started = now(); order.end = order.started.plusSeconds(order.durationSeconds); order.status = "active"; order.port.active = order;
        }
        return new JSONObject().put("session_id", order.id);
    }

    private JSONArray publicStations() throws Exception {
        JSONArray list = new JSONArray();
        for (Station station : stations.values()) {
            if (station.latitude == null || station.longitude == null) continue;
            JSONArray ports = new JSONArray();
            for (Port port : station.ports) ports.put(new JSONObject().put("name", port.name.isEmpty() ? "Cổng " + port.id : port.name)
                    .put("label", port.active == null ? "Sẵn sàng" : "Đang cấp điện").put("ends_at", port.active == null || port.active.durationSeconds == 0 ? 0 : port.active.end.atZone(ZONE).toInstant().toEpochMilli()));
            list.put(new JSONObject().put("id", station.id).put("name", station.name).put("owner_name", station.owner.name).put("address", station.address)
                    .put("latitude", station.latitude).put("longitude", station.longitude).put("online", station.online).put("ports", ports));
        }
        return list;
    }
}
