// Stand-in for the tracking web API used in tests and the start command: the in-memory state
// (users, assets, positions, history and alarm masks seeded from seed.json; device tokens; paid flags).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All state of the stand-in. Every method that touches it is called while holding the store's lock. */
final class Store {

    /** The 18 asset strings, in the order of Login's assetList rows. */
    static final List<String> ASSET_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "id", "imei", "name", "tag", "icon", "speedUnit", "beMonitor", "initMileage", "initAccHours",
            "state", "prdtName", "features", "alerts", "attr1", "attr2", "attr3", "attr4", "attr5"));

    /** The 23 values of a GetPosInfoArray row, in order; the first two come from the asset. */
    static final List<String> POSITION_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "assetID", "imei", "protocolClass", "positionType", "dataType", "positionTime", "sysTime", "staticTime",
            "isRealTime", "isLocated", "satelliteSignal", "gsmSignal", "lat", "lng", "alt", "direct", "speed",
            "mileage", "launchHours", "alerts", "status", "originalAlerts", "originalStatus"));

    static final String SEED_PATH = "stubs/server/seed.json";

    /** "yyyy-MM-dd'T'HH:mm:ss", GMT: positions and history points. */
    static final DateTimeFormatter ISO_SECONDS =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
    /** "yyyy-MM-dd HH:mm:ss", GMT: GetHisPosArray's b and e. */
    static final DateTimeFormatter SPACE_SECONDS =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);

    static final class User {
        String login, password, code, userCode, firstName, surName, mobile, phone, email;
        long alarmMask;
        boolean paid;        // set only by TrackingApi.setPaid
        String deviceToken;  // from the last Auth
        String majorToken;   // from the last Auth
        final List<String> assetIds = new ArrayList<>();
    }

    static final class HistoryPoint {
        final long epochSecond;
        final String time;
        final JsonPrimitive lat, lng, speed, mileage;

        HistoryPoint(String time, JsonPrimitive lat, JsonPrimitive lng, JsonPrimitive speed, JsonPrimitive mileage) {
            this.epochSecond = epochSecond(time, ISO_SECONDS);
            this.time = time;
            this.lat = lat;
            this.lng = lng;
            this.speed = speed;
            this.mileage = mileage;
        }
    }

    static final class Asset {
        String owner;  // login of the owning user
        final Map<String, String> fields = new LinkedHashMap<>();    // ASSET_FIELDS
        final Map<String, String> position = new LinkedHashMap<>();  // POSITION_FIELDS without assetID and imei
        final List<HistoryPoint> history = new ArrayList<>();        // in time order
    }

    final Map<String, User> users = new LinkedHashMap<>();    // by login
    final Map<String, Asset> assets = new LinkedHashMap<>();  // by asset id
    final Map<String, String> deviceTokens = new LinkedHashMap<>();  // device id -> device token
    final List<String> requestedPaths = new ArrayList<>();
    String failingPath;  // requests whose path holds this fail, set by TrackingApi.fail
    int failingStatus;   // with this HTTP status; 0 drops the connection

    /** Parses a GMT time in the given format; throws DateTimeParseException when it does not fit. */
    static long epochSecond(String text, DateTimeFormatter format) {
        return LocalDateTime.parse(text, format).toEpochSecond(ZoneOffset.UTC);
    }

    User userByLogin(String login) {
        return login == null ? null : users.get(login);
    }

    User userByCode(String code) {
        if (code == null) return null;
        for (User u : users.values()) if (code.equals(u.code)) return u;
        return null;
    }

    User userByUserCode(String userCode) {
        if (userCode == null) return null;
        for (User u : users.values()) if (userCode.equals(u.userCode)) return u;
        return null;
    }

    User userByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** The asset, when it exists and belongs to the user holding that access code; else null. */
    Asset ownedAsset(String accessCode, String assetId) {
        User u = userByCode(accessCode);
        Asset a = assetId == null ? null : assets.get(assetId);
        return u != null && a != null && u.login.equals(a.owner) ? a : null;
    }

    // ---- seed ----

    /** Finds seed.json: system property standin.seed, else stubs/server/seed.json from the working directory up. */
    static File seedFile() {
        String override = System.getProperty("standin.seed");
        if (override != null && !override.isEmpty()) return new File(override);
        File dir = new File("").getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            File f = new File(d, SEED_PATH);
            if (f.isFile()) return f;
        }
        return new File(dir, SEED_PATH);
    }

    static Store load(File seed) throws IOException {
        JsonObject root;
        try (Reader r = new InputStreamReader(Files.newInputStream(seed.toPath()), StandardCharsets.UTF_8)) {
            root = new JsonParser().parse(r).getAsJsonObject();
        }
        Store s = new Store();
        for (JsonElement ue : root.getAsJsonArray("users")) {
            JsonObject uo = ue.getAsJsonObject();
            User u = new User();
            u.login = str(uo, "login");
            u.password = str(uo, "password");
            u.code = str(uo, "code");
            u.userCode = str(uo, "userCode");
            u.firstName = str(uo, "firstName");
            u.surName = str(uo, "surName");
            u.mobile = str(uo, "mobile");
            u.phone = str(uo, "phone");
            u.email = str(uo, "email");
            u.alarmMask = uo.has("alarmMask") ? uo.get("alarmMask").getAsLong() : 0L;
            if (uo.has("assets")) {
                for (JsonElement ae : uo.getAsJsonArray("assets")) {
                    Asset a = loadAsset(ae.getAsJsonObject());
                    a.owner = u.login;
                    String id = a.fields.get("id");
                    if (s.assets.containsKey(id)) throw new IOException("seed: asset id twice: " + id);
                    s.assets.put(id, a);
                    u.assetIds.add(id);
                }
            }
            s.users.put(u.login, u);
        }
        return s;
    }

    private static Asset loadAsset(JsonObject ao) {
        Asset a = new Asset();
        for (String f : ASSET_FIELDS) a.fields.put(f, str(ao, f));
        JsonObject po = ao.has("position") ? ao.getAsJsonObject("position") : new JsonObject();
        for (String f : POSITION_FIELDS.subList(2, POSITION_FIELDS.size())) a.position.put(f, str(po, f));
        if (ao.has("history")) {
            for (JsonElement he : ao.getAsJsonArray("history")) {
                JsonArray p = he.getAsJsonArray();
                a.history.add(new HistoryPoint(p.get(0).getAsString(), p.get(1).getAsJsonPrimitive(),
                        p.get(2).getAsJsonPrimitive(), p.get(3).getAsJsonPrimitive(), p.get(4).getAsJsonPrimitive()));
            }
            a.history.sort((x, y) -> Long.compare(x.epochSecond, y.epochSecond));
        }
        return a;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
