// Stand-in for the tracking web API used in tests and the start command: answers each request by
// its path (the host is ignored) from the in-memory state, for both the HTTP and the HTTPS proxy.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ApiDispatcher extends Dispatcher {

    private static final String WEBAPP = "/webapp/Common.WebApp.Api/";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Store store;

    ApiDispatcher(Store store) {
        this.store = store;
    }

    /**
     * MockWebServer asks this before reading a request and, on the HTTPS proxy, before each tunnel
     * request: UPGRADE_TO_SSL_AT_END makes the server switch to TLS after answering CONNECT.
     */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equalsIgnoreCase(request.getMethod())) {
            return new MockResponse().setStatus("HTTP/1.1 200 Connection established").setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String target = stripSchemeAndHost(request.getPath());
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = parseQuery(q < 0 ? "" : target.substring(q + 1));
        if (String.valueOf(request.getHeader("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseQuery(request.getUtf8Body()));  // a POST's form fields
        }
        synchronized (store) {
            store.requestedPaths.add(request.getPath());
            if (store.failingPath != null && path.contains(store.failingPath)) {
                return store.failingStatus == 0 ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : json(store.failingStatus, error("Failing as the test asked"));
            }
            return answer(path, params);
        }
    }

    private MockResponse answer(String path, Map<String, String> p) {
        switch (path) {
            case WEBAPP + "Login.json": return login(p);
            case WEBAPP + "GetPosInfoArray.json": return positions(p);
            case WEBAPP + "SetAssetInfo.json": return setAssetInfo(p);
            case WEBAPP + "ChangeUserInfo.json": return changeUserInfo(p);
            case WEBAPP + "ChangePassword.json": return changePassword(p);
            case WEBAPP + "CheckMailBeforeResetPassword.json": return checkMail(p);
            case WEBAPP + "GetHisPosArray.json": return history(p);
            case "/QuikTrak/V1/User/Auth": return auth(p);
            case "/QuikTrak/v1/User/Version": return version(p);
            case "/QuikTrak/v1/User/AlertNoticeConfig": return alertNoticeConfig(p);
            case "/QuikProtect/v1/client/RefreshToken": return refreshToken(p);
            default: return json(404, error("No such path: " + path));
        }
    }

    // ---- the eleven calls ----

    private MockResponse login(Map<String, String> p) {
        Store.User u = store.userByLogin(p.get("username"));
        if (u == null || p.get("password") == null || !u.password.equals(p.get("password"))) {
            return json(401, error("Wrong user name or password"));
        }
        return json(200, userJson(u));
    }

    private MockResponse positions(Map<String, String> p) {
        JsonArray rows = new JsonArray();
        for (String id : idList(p.get("assets"))) {
            Store.Asset a = store.assets.get(id);
            if (a == null) continue;
            JsonArray row = new JsonArray();
            row.add(new JsonPrimitive(a.fields.get("id")));
            row.add(new JsonPrimitive(a.fields.get("imei")));
            for (String f : Store.POSITION_FIELDS.subList(2, Store.POSITION_FIELDS.size())) {
                String value = a.position.get(f);
                row.add(value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
            }
            rows.add(row);
        }
        return json(200, rows);
    }

    private MockResponse setAssetInfo(Map<String, String> p) {
        Store.Asset a = store.ownedAsset(p.get("code"), p.get("id"));
        if (a == null) return json(403, error("No asset " + p.get("id") + " for this access code"));
        for (String f : new String[] {"name", "speedUnit", "initMileage", "initAccHours", "tag",
                "attr1", "attr2", "attr3", "attr4", "attr5"}) {
            if (p.containsKey(f)) a.fields.put(f, p.get(f));
        }
        JsonObject o = new JsonObject();
        for (String f : Store.ASSET_FIELDS) o.addProperty(f, a.fields.get(f));
        return json(200, o);
    }

    private MockResponse changeUserInfo(Map<String, String> p) {
        Store.User u = store.userByUserCode(p.get("code"));
        if (u == null) return json(403, error("Unknown user code"));
        if (p.containsKey("firstName")) u.firstName = p.get("firstName");
        if (p.containsKey("surName")) u.surName = p.get("surName");
        if (p.containsKey("mobile")) u.mobile = p.get("mobile");
        if (p.containsKey("phone")) u.phone = p.get("phone");
        if (p.containsKey("email")) u.email = p.get("email");
        return json(200, userJson(u));
    }

    private MockResponse changePassword(Map<String, String> p) {
        Store.User u = store.userByUserCode(p.get("code"));
        if (u == null) return json(403, error("Unknown user code"));
        String oldPwd = p.get("oldPwd"), newPwd = p.get("newPwd"), confirmPwd = p.get("confirmPwd");
        if (oldPwd == null || !oldPwd.equals(u.password)) return json(403, error("Old password is wrong"));
        if (newPwd == null || newPwd.isEmpty()) return json(403, error("New password is empty"));
        if (!newPwd.equals(confirmPwd)) return json(403, error("New password and confirmation differ"));
        u.password = newPwd;
        JsonObject o = new JsonObject();
        o.addProperty("userCode", u.userCode);
        return json(200, o);
    }

    private MockResponse checkMail(Map<String, String> p) {
        String mail = p.get("mail") == null ? "" : p.get("mail");
        JsonObject o = new JsonObject();
        o.addProperty("message", store.userByEmail(mail) != null ? "A link to reset the password was sent to " + mail : "No account uses " + mail);
        return json(200, o);
    }

    private MockResponse history(Map<String, String> p) {
        Store.Asset a = store.ownedAsset(p.get("code"), p.get("id"));
        if (a == null) return json(403, error("No asset " + p.get("id") + " for this access code"));
        long b = Store.epochSecond(p.get("b"), Store.SPACE_SECONDS);
        long e = Store.epochSecond(p.get("e"), Store.SPACE_SECONDS);
        JsonArray points = new JsonArray();
        for (Store.HistoryPoint h : a.history) {
            if (h.epochSecond < b || h.epochSecond > e) continue;
            JsonArray point = new JsonArray();
            point.add(new JsonPrimitive(h.time));
            point.add(h.lat);
            point.add(h.lng);
            point.add(h.speed);
            point.add(h.mileage);
            points.add(point);
        }
        return json(200, points);
    }

    private MockResponse auth(Map<String, String> p) {
        Store.User u = store.userByLogin(p.get("UserName"));
        if (u == null || p.get("Password") == null || !u.password.equals(p.get("Password"))) {
            return json(200, major("100", JsonNull.INSTANCE));
        }
        u.deviceToken = p.get("DeviceToken");
        u.majorToken = UUID.randomUUID().toString().replace("-", "");
        JsonObject data = new JsonObject();
        data.addProperty("MajorToken", u.majorToken);
        data.addProperty("MinorToken", u.code);
        data.addProperty("AlertNoticeConfig", Long.toString(u.alarmMask));
        return json(200, major("000", data));
    }

    private MockResponse version(Map<String, String> p) {
        Store.User u = store.userByCode(p.get("MinorToken"));
        if (u == null) return json(200, major("100", JsonNull.INSTANCE));
        return json(200, major("000", new JsonPrimitive(u.paid ? "PRO_2.0.1" : "NOR_2.0.1")));
    }

    private MockResponse alertNoticeConfig(Map<String, String> p) {
        Store.User u = store.userByCode(p.get("MinorToken"));
        if (u == null) return json(200, major("100", JsonNull.INSTANCE));
        u.alarmMask = Long.parseLong(p.get("features"));
        return json(200, major("000", JsonNull.INSTANCE));
    }

    private MockResponse refreshToken(Map<String, String> p) {
        String deviceId = p.get("mobileToken");
        if (deviceId != null) store.deviceTokens.put(deviceId, p.get("deviceToken"));
        return json(200, major("000", JsonNull.INSTANCE));
    }

    // ---- shapes ----

    /** The Login shape: access code, userCode, the five profile values and the 18-string asset rows. */
    private JsonObject userJson(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("code", u.code);
        o.addProperty("userCode", u.userCode);
        o.addProperty("firstName", u.firstName);
        o.addProperty("surName", u.surName);
        o.addProperty("mobile", u.mobile);
        o.addProperty("phone", u.phone);
        o.addProperty("email", u.email);
        JsonArray list = new JsonArray();
        for (String id : u.assetIds) {
            Store.Asset a = store.assets.get(id);
            JsonArray row = new JsonArray();
            for (String f : Store.ASSET_FIELDS) row.add(new JsonPrimitive(a.fields.get(f)));
            list.add(row);
        }
        o.add("assetList", list);
        return o;
    }

    private static JsonObject major(String code, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("MajorCode", code);
        o.add("Data", data);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static MockResponse json(int status, JsonElement body) {
        return new MockResponse()
                .setResponseCode(status)
                .setHeader("Content-Type", "application/json")
                .setBody(GSON.toJson(body));
    }

    // ---- request parsing ----

    /** Through the plain proxy the request line holds the absolute URL: keep only path and query. */
    static String stripSchemeAndHost(String target) {
        return target.startsWith("/") ? target : target.substring(target.indexOf('/', target.indexOf("://") + 3));
    }

    /** name=value pairs split on '&'; percent-escapes decoded as UTF-8 ('+' stays '+'); the first of a name wins. */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = percentDecode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : percentDecode(pair.substring(eq + 1));
            if (!out.containsKey(name)) out.put(name, value);
        }
        return out;
    }

    static String percentDecode(String s) {
        try {
            // URLDecoder alone would turn '+' into a space; rewriting it to %2B first makes the
            // decoder give back a literal plus.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** The ids of GetPosInfoArray's assets, sent as a JSON array string. */
    static List<String> idList(String assets) {
        List<String> ids = new ArrayList<>();
        for (JsonElement id : new JsonParser().parse(assets).getAsJsonArray()) ids.add(id.getAsString());
        return ids;
    }
}
