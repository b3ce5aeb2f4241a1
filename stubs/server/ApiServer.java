// Replacement for the app's two servers, which can't be had here: its HTTP API (/haji/api/...)
// and the watch-position server's /api/get_users. One small HTTP server on 127.0.0.1 keeps its
// users, their daily health and their watches' readings in memory, seeded from a JSON file
// ({"users":[...]}), and answers each request from that state.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talvarel.MCrypt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    /** The users by email. Each: email, phone, name, gender, imei (the watch id), code, device,
     *  profile fields, leader (true for a team leader), team (the leader's email), health (date to
     *  {steps, distance, time, heart_rate}) and readings ([{heart_rate, step, lat, long}], oldest first). */
    public final JSONObject users = new JSONObject();
    /** The codes "mailed", by email: the last one sent to each address. */
    public final Map<String, String> outbox = new HashMap<>();

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    public ApiServer(int port, File seed) throws Exception {
        JSONArray seeded = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++)
            users.put(seeded.getJSONObject(i).getString("email"), seeded.getJSONObject(i));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        String body;
        try {
            synchronized (this) {
                body = answer(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery());
            }
            if (body == null) {
                status = 404;
                body = "";
            }
        } catch (Exception e) {
            status = 500;
            body = "";
        }
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** The response body, or null for a request it has nothing for. */
    String answer(String rawPath, String query) throws Exception {
        if (rawPath.equals("/api/get_users"))
            return watch(query == null ? "" : decode(query.replaceFirst("^device_id=", "")));
        if (!rawPath.startsWith("/haji/api/"))
            return null;
        String[] parts = rawPath.substring("/haji/api/".length()).split("/");
        for (int i = 0; i < parts.length; i++)
            parts[i] = decode(parts[i]);
        String route = parts.length > 1 ? parts[0] + "/" + parts[1] : "";
        if (route.equals("profile/reg") && parts.length == 3)
            return register(params(parts[2]));
        if (parts.length < 3)
            return null;
        Map<String, String> token = params(parts[2]);
        if (route.equals("content/email"))
            return email(token == null ? null : user(token.get("phone")));
        JSONObject user = signedIn(token);
        String arg = parts.length > 3 ? parts[3] : "";
        switch (route) {
            case "content/start":
                return start(user, parts.length > 3 ? Integer.parseInt(arg) : 0);
            case "content/device":
                if (user == null)
                    return success(false);
                user.put("device", arg);
                return success(true);
            case "team/info":
                return teamInfo(user);
            case "team/add":
                return teamAdd(user, arg);
            case "team/kick":
                return teamKick(user, arg);
            case "team/leave":
                return teamLeave(user);
            case "team/view":
                return teamView(user, arg);
        }
        if (parts[0].equals("profile") && parts.length == 4)
            return profile(user, parts[1], arg);
        return null;
    }

    private static String decode(String s) throws Exception {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static String success(boolean success) throws JSONException {
        return new JSONObject().put("success", success).toString();
    }

    /** The parameters of an MCrypt token, or null when it can't be read. */
    static Map<String, String> params(String hex) {
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MCrypt.secretKey.getBytes("UTF-8"), "AES"), new IvParameterSpec(MCrypt.iv.getBytes("UTF-8")));
            Map<String, String> params = new HashMap<>();
            for (String pair : new String(cipher.doFinal(bytes), "UTF-8").split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            return params;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject user(String email) {
        return email == null ? null : users.optJSONObject(email);
    }

    private JSONObject userByPhone(String phone) throws JSONException {
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject user = users.getJSONObject(it.next());
            if (user.optString("phone").equals(phone))
                return user;
        }
        return null;
    }

    /** The user a token signs in, or null for an unreadable token, an unknown email or a wrong code. */
    private JSONObject signedIn(Map<String, String> token) {
        if (token == null)
            return null;
        JSONObject user = user(token.get("phone"));
        if (user == null || !user.has("code") || !user.optString("code").equals(token.get("code")))
            return null;
        return user;
    }

    private String register(Map<String, String> params) throws JSONException {
        if (params == null || params.get("email").isEmpty() || params.get("phone").isEmpty()
                || user(params.get("email")) != null || userByPhone(params.get("phone")) != null)
            return success(false);
        users.put(params.get("email"), new JSONObject().put("email", params.get("email"))
                .put("phone", params.get("phone")).put("imei", params.get("watch")).put("gender", "U"));
        return success(true);
    }

    private String email(JSONObject user) throws JSONException {
        if (user == null)
            return success(false);
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        user.put("code", code);
        outbox.put(user.getString("email"), code);
        System.out.println("Mail to " + user.getString("email") + ": your code is " + code);
        return success(true);
    }

    private static final String[] PROFILE = {"phone", "email", "name", "gender", "imei", "regimen_date", "birth_date",
            "weight", "height", "bmi", "account_no", "kloter", "porsi", "passport", "repetition", "goal"};

    /** Profile and health from N days before today through today, N + 1 days, as the app reads N. */
    private String start(JSONObject user, int days) throws JSONException {
        if (user == null)
            return new JSONObject().put("profile", new JSONArray()).toString();
        JSONObject profile = new JSONObject();
        for (String key : PROFILE)
            if (user.has(key))
                profile.put(key, user.get(key));
        JSONArray health = new JSONArray();
        for (int i = 0; i <= days; i++)
            health.put(day(user, LocalDate.now().minusDays(i)));
        return new JSONObject().put("profile", profile).put("health", health).toString();
    }

    /** A user's health on a date, zeros where there is none. */
    private static JSONObject day(JSONObject user, LocalDate date) throws JSONException {
        JSONObject day = user.has("health") ? user.getJSONObject("health").optJSONObject(date.toString()) : null;
        return new JSONObject().put("date", date.toString())
                .put("steps", day == null ? 0 : day.optInt("steps"))
                .put("distance", day == null ? 0 : day.optDouble("distance", 0))
                .put("time", day == null ? 0 : day.optLong("time"))
                .put("heart_rate", day == null ? 0 : day.optDouble("heart_rate", 0));
    }

    private static JSONObject lastReading(JSONObject user) {
        JSONArray readings = user.optJSONArray("readings");
        return readings == null || readings.length() == 0 ? new JSONObject() : readings.optJSONObject(readings.length() - 1);
    }

    private static final Map<String, String> FIELDS = new HashMap<>();
    static {
        String[] pairs = {"name", "name", "gender", "gender", "goal", "goal", "rep", "repetition", "birth", "birth_date",
                "regimen", "regimen_date", "account", "account_no", "kloter", "kloter", "porsi", "porsi",
                "passport", "passport", "weight", "weight", "height", "height"};
        for (int i = 0; i < pairs.length; i += 2)
            FIELDS.put(pairs[i], pairs[i + 1]);
    }

    private String profile(JSONObject user, String field, String value) throws JSONException {
        String key = FIELDS.get(field);
        if (user == null || key == null)
            return success(false);
        if (key.equals("regimen_date") && value.equals("null"))
            user.remove(key);
        else
            user.put(key, value);
        JSONObject answer = new JSONObject().put("success", true);
        if (key.equals("weight") || key.equals("height")) {
            try {
                double metres = Double.parseDouble(user.optString("height")) / 100;
                user.put("bmi", String.format(Locale.US, "%.1f", Double.parseDouble(user.optString("weight")) / (metres * metres)));
            } catch (NumberFormatException e) {
                user.put("bmi", "");
            }
            answer.put("bmi", user.getString("bmi"));
        }
        return answer.toString();
    }

    private boolean isLeader(JSONObject user) throws JSONException {
        if (user.optBoolean("leader"))
            return true;
        for (Iterator<String> it = users.keys(); it.hasNext(); )
            if (users.getJSONObject(it.next()).optString("team").equals(user.getString("email")))
                return true;
        return false;
    }

    private JSONObject member(JSONObject user) throws JSONException {
        JSONObject today = day(user, LocalDate.now());
        return new JSONObject().put("name", user.optString("name")).put("gender", user.optString("gender", "U"))
                .put("phone", user.optString("phone")).put("imei", user.optString("imei"))
                .put("steps", today.getInt("steps")).put("heart_rate", lastReading(user).optInt("heart_rate"));
    }

    private String teamInfo(JSONObject user) throws JSONException {
        if (user == null)
            return success(false);
        JSONObject leader = user(user.optString("team", null));
        if (leader != null)
            return new JSONObject().put("leader", new JSONObject().put("name", leader.optString("name"))
                    .put("phone", leader.optString("phone")).put("gender", leader.optString("gender", "U"))).toString();
        if (!isLeader(user))
            return "{}";
        JSONArray team = new JSONArray();
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject other = users.getJSONObject(it.next());
            if (other.optString("team").equals(user.getString("email")))
                team.put(member(other));
        }
        return new JSONObject().put("team", team).toString();
    }

    private String teamAdd(JSONObject user, String phone) throws JSONException {
        JSONObject other = userByPhone(phone);
        if (user == null || other == null || other == user || user.has("team") || other.has("team") || isLeader(other))
            return success(false);
        other.put("team", user.getString("email"));
        return new JSONObject().put("success", true).put("user", member(other)).toString();
    }

    /** The member of user's team with that phone, or null. */
    private JSONObject teamMember(JSONObject user, String phone) throws JSONException {
        JSONObject other = userByPhone(phone);
        if (user == null || other == null || !other.optString("team").equals(user.getString("email")))
            return null;
        return other;
    }

    private String teamKick(JSONObject user, String phone) throws JSONException {
        JSONObject other = teamMember(user, phone);
        if (other == null)
            return success(false);
        other.remove("team");
        return success(true);
    }

    private String teamLeave(JSONObject user) throws JSONException {
        if (user == null || user.remove("team") == null)
            return success(false);
        return success(true);
    }

    private String teamView(JSONObject user, String phone) throws JSONException {
        JSONObject other = teamMember(user, phone);
        if (other == null)
            return null;
        JSONObject today = day(other, LocalDate.now());
        JSONObject reading = lastReading(other);
        return new JSONObject().put("steps", today.getInt("steps")).put("distance", today.getDouble("distance"))
                .put("time", today.getLong("time")).put("lat", reading.optDouble("lat", 0))
                .put("lng", reading.optDouble("long", 0)).toString();
    }

    private String watch(String imei) throws JSONException {
        JSONObject user = null;
        for (Iterator<String> it = users.keys(); it.hasNext() && user == null; ) {
            JSONObject candidate = users.getJSONObject(it.next());
            if (!imei.isEmpty() && candidate.optString("imei").equals(imei))
                user = candidate;
        }
        if (user == null)
            return new JSONObject().put("status", 0).toString();
        JSONArray heartRates = new JSONArray(), steps = new JSONArray(), locations = new JSONArray();
        JSONArray readings = user.optJSONArray("readings");
        for (int i = 0; readings != null && i < readings.length(); i++) {
            JSONObject r = readings.getJSONObject(i);
            heartRates.put(new JSONObject().put("heart_rate", r.optInt("heart_rate")));
            steps.put(new JSONObject().put("step", r.optInt("step")));
            locations.put(new JSONObject().put("lat", r.optDouble("lat", 0)).put("long", r.optDouble("long", 0)));
        }
        return new JSONObject().put("status", 1).put("data", new JSONObject().put("heart_rate", heartRates)
                .put("step", steps).put("location", locations)).toString();
    }
}
