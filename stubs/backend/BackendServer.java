/*
 * Stand-in for the telematics backend that the app and its SDK call, which cannot be had here: a
 * small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver), all state in memory.
 * Start it with BackendServer.start(port) (0 = any free port) or by hand with main [port], then set
 * the service URL setting to getUrl() + "/driver" and the authentication URL to getUrl() + "/oauth2/v1".
 *
 * - Sign-in is a plain stand-in: the accounts are the "login=password" lines of
 *   stubs/backend-users.properties (or the file named by -Dbackend.users). Tokens are random, checked on every later call (Bearer, Basic
 *   login:password or usertoken:accessguid, or the body's usertoken) and expire after
 *   tokenLifetimeSeconds. A wrong password gets 400, an unknown or expired token 401. A user's
 *   email is its login.
 * - Uploaded journey files are checked against their md5, unpacked (gzip or zip) and their rows parsed;
 *   /journey/get and the statistics calls answer with what is computed from those pulses.
 * - What only the vendor's own scoring would give is a plain stand-in: a journey's score (and each of
 *   its sub-scores) is 100 less 100 x the share of pulses above 31.3 m/s (70 mph) less 2 per hard brake
 *   (a drop of more than 3 m/s per second), within 0..100; driver score, leaderboard and badges are
 *   built from those scores, journey counts and distances. Journeys carry no events or feedback.
 * - The SDK's api-key check (GET /driver/apikey) is a licence check: it refuses every key (401).
 * - GET /driver/device/log answers with the caller's last posted log file (application/zip).
 * - Any other path answers 404.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class BackendServer {

    /** Path of the device settings call (GET, or POST with a GetSettingsRequest body). */
    public static String settingsPath = "/driver/devices/current/settings";

    public int tokenLifetimeSeconds = 3600;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final Pattern TIME = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?\\s*(?:GMT|UTC)?(Z|[+-]\\d{2}:?\\d{2})?");
    private static final double[][] BADGE_LEVELS = {{1, 10, 50, 100}, {10000, 100000, 1000000}};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Properties accounts = new Properties();
    private final long startTime = System.currentTimeMillis();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Grant> sessions = new HashMap<>();
    private final List<Journey> journeys = new ArrayList<>();
    private final Map<String, List<JsonObject>> stored = new HashMap<>();
    private final Map<String, byte[]> logFiles = new HashMap<>();
    private final Map<String, Map<String, String>> settings = new HashMap<>();
    private long settingsChanged = startTime;

    private static class Grant {
        String user, deviceId, accessToken, accessGuid;
        long expiry = Long.MAX_VALUE;
    }

    private static class Journey {
        String user, serverId = UUID.randomUUID().toString(), startPoint, endPoint, polyline;
        long id, start, end, duration, nightTime, idleTime;
        int offset, score, role = -1;
        double distance, maxSpeed;
        double[] first, last;
    }

    private static class Part {
        String name, filename;
        byte[] data;
    }

    private BackendServer(int port) throws IOException {
        String file = System.getProperty("backend.users", "stubs/backend-users.properties");
        try (InputStream in = new FileInputStream(file)) {
            accounts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in: service URL " + backend.getUrl() + "/driver, authentication URL " + backend.getUrl() + "/oauth2/v1");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Sets a setting the server holds for one device (deviceId null: for every device). */
    public synchronized void putSetting(String deviceId, String name, String value) {
        settings.computeIfAbsent(deviceId == null ? "*" : deviceId, k -> new LinkedHashMap<>()).put(name, value);
        settingsChanged = System.currentTimeMillis();
    }

    /** What the server stored from the calls to one path, e.g. "device/update" or "device/log", oldest first. */
    public synchronized List<JsonObject> getStored(String path) {
        return new ArrayList<>(stored.getOrDefault(path, new ArrayList<>()));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                route(ex, ex.getRequestURI().getPath(), form(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (Exception e) {
            send(ex, 500, envelope(0, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = type != null && type.toLowerCase().startsWith("multipart/");
        switch (path) {
            // This stub takes any HTTP method at its token paths, whereas OAuth 2.0 requires token
            // requests to be sent with POST.
            case "/oauth2/v1/token":
                token(ex, fields(type, body), null);
                return;
            case "/oauth2/v1/token_migrate": {
                Map<String, String> f = fields(type, body);
                Grant session = sessions.get(f.get("user_token"));
                if (session == null || !session.accessGuid.equals(f.get("access_token"))) {
                    send(ex, 400, oauthError("invalid_grant"));
                } else {
                    send(ex, 200, issue(session.user, session.deviceId));
                }
                return;
            }
            case "/oauth2/sdk/v1/token": {
                String[] client = basic(ex);
                if (client == null || !isAccount(client[0], client[1])) {
                    // This 401 carries no WWW-Authenticate header. OAuth 2.0 requires that header
                    // when the client tried to authenticate through the Authorization header, as
                    // HTTP Basic does here.
                    send(ex, 401, oauthError("invalid_client"));
                } else {
                    token(ex, fields(type, body), client[0]);
                }
                return;
            }
            case "/driver/apikey":
                send(ex, 401, envelope(0, "Unknown api key"));
                return;
            case "/driver/user/login":
                login(ex, json(body));
                return;
            default:
        }
        if (!known(path)) {
            send(ex, 404, envelope(0, "Not found"));
            return;
        }
        JsonObject req = multipart ? new JsonObject() : json(body);
        Grant caller = caller(ex, req);
        if (caller == null) {
            // This stub sends no WWW-Authenticate: Bearer header with this 401. The OAuth 2.0
            // bearer-token rules require a protected resource to include it when the access token
            // is missing or not accepted.
            send(ex, 401, envelope(0, "Unauthorized"));
            return;
        }
        String user = caller.user;
        String deviceId = str(req, "deviceid") != null ? str(req, "deviceid") : caller.deviceId;
        if (path.equals(settingsPath)) {
            store(path, user, req);
            Map<String, String> held = new LinkedHashMap<>(settings.getOrDefault("*", new HashMap<>()));
            held.putAll(settings.getOrDefault(deviceId, new HashMap<>()));
            JsonObject o = envelope(1, "OK");
            o.addProperty("timestamp", utcDate(settingsChanged));
            JsonObject s = new JsonObject();
            held.forEach(s::addProperty);
            o.add("settings", s);
            send(ex, 200, o);
            return;
        }
        switch (path.substring("/driver/".length())) {
            case "user/logout":
                accessTokens.values().removeIf(g -> g == caller);
                refreshTokens.values().removeIf(g -> g == caller);
                sessions.values().removeIf(g -> g == caller);
                send(ex, 200, envelope(1, "OK"));
                break;
            case "user/me":
                store(path, user, req);
                send(ex, 200, userDetails(user));
                break;
            case "user/sync": {
                JsonObject o = envelope(1, "OK");
                o.add("user", userJson(user));
                o.add("stats", stats(user, req.getAsJsonArray("stats")));
                send(ex, 200, o);
                break;
            }
            case "device/update":
            case "user/updatepush":
            case "journey/reportinvalid":
                store(path, user, req);
                send(ex, 200, envelope(1, "OK"));
                break;
            case "journey/setrole": {
                long id = req.get("phoneJourneyId").getAsLong();
                for (Journey j : journeys(user)) {
                    if (j.id == id) {
                        j.role = req.get("journeyUserRole").getAsInt();
                    }
                }
                store(path, user, req);
                send(ex, 200, envelope(1, "OK"));
                break;
            }
            case "devices/current/events/settingsping":
                store(path, user, req);
                send(ex, 204, null);
                break;
            case "device/log": {
                if (ex.getRequestMethod().equals("GET")) {
                    // the caller's last log file as it came: a binary answer
                    byte[] last = logFiles.get(user);
                    ex.getResponseHeaders().set("Content-Type", "application/zip");
                    ex.sendResponseHeaders(last == null ? 404 : 200, last == null ? -1 : last.length);
                    if (last != null) {
                        ex.getResponseBody().write(last);
                    }
                    break;
                }
                Part details = part(multipart(type, body), "logDetails");
                Part file = part(multipart(type, body), "logFile");
                if (details == null || file == null) {
                    send(ex, 400, envelope(0, "logDetails and logFile are required"));
                    break;
                }
                JsonObject o = new JsonObject();
                o.add("logDetails", JsonParser.parseString(new String(details.data, StandardCharsets.UTF_8)));
                o.addProperty("logFile", file.filename);
                o.addProperty("logFileSize", file.data.length);
                store(path, user, o);
                logFiles.put(user, file.data);
                send(ex, 204, null);
                break;
            }
            case "upload":
                upload(ex, user, query, multipart(type, body));
                break;
            case "journey/get":
                journeyGet(ex, user, req);
                break;
            case "badges/get": {
                JsonObject o = envelope(1, "OK");
                JsonArray definitions = new JsonArray();
                JsonArray progress = new JsonArray();
                for (JsonObject badge : badges(user, "yyyy-MM-dd'T'HH:mm:ss.SSS")) {
                    JsonObject d = new JsonObject();
                    for (String k : new String[]{"BadgeID", "BadgeType", "BadgeLevels", "BadgeDependencies", "IsImperial"}) {
                        d.add(k, badge.get(k));
                    }
                    definitions.add(d);
                    JsonObject p = new JsonObject();
                    for (String k : new String[]{"BadgeID", "Progress", "LastLevelJourneyID", "LastLevelAchievedDTM"}) {
                        p.add(k, badge.get(k));
                    }
                    progress.add(p);
                }
                o.add("badgeDefinitions", definitions);
                o.addProperty("badgeDefinitionsTimestamp", utcDate(startTime));
                o.add("badgeProgress", progress);
                send(ex, 200, o);
                break;
            }
            case "user/me/badges": {
                JsonArray a = new JsonArray();
                badges(user, "yyyy-MM-dd'T'HH:mm:ss.SSSZ").forEach(a::add);
                send(ex, 200, a);
                break;
            }
            case "user/me/notifications": {
                int pending = 0;
                for (Journey j : journeys(user)) {
                    pending += j.role == -1 ? 1 : 0;
                }
                JsonObject n = new JsonObject();
                n.addProperty("journeysPendingConfirm", pending);
                JsonObject o = new JsonObject();
                o.add("notifications", n);
                send(ex, 200, o);
                break;
            }
            case "user/me/stats": {
                JsonArray keys = new JsonArray();
                for (String k : query.getOrDefault("stats", "").split(",")) {
                    if (!k.trim().isEmpty()) {
                        keys.add(Integer.parseInt(k.trim()));
                    }
                }
                send(ex, 200, stats(user, keys));
                break;
            }
            case "user/me/driverscore": {
                JsonObject o = dtoEnvelope();
                o.addProperty("scoreType", "Score");
                o.addProperty("subScoreType", "Score");
                o.addProperty("uiDriverScore", (float) averageScore(user));
                o.addProperty("createDate", utcDate(System.currentTimeMillis()));
                JsonObject details = new JsonObject();
                details.addProperty("driverScore", (float) averageScore(user));
                for (String k : new String[]{"uiPctAdjHardBraking", "uiPctNightTimeDriving", "uiPctEveningDriving", "uiPctWeekendMorningDriving", "uiPctAdjHighwaySpeeding", "uiPctAdjTurnFrequency", "uiPctAdjLocalSpeeding"}) {
                    details.addProperty(k, (float) averageScore(user));
                }
                o.add("scoreDetails", details);
                send(ex, 200, o);
                break;
            }
            case "user/me/journeys": {
                List<Journey> list = journeys(user);
                list.sort((a, b) -> Long.compare(b.start, a.start));
                LocalDate from = query.containsKey("start_date") ? LocalDate.parse(query.get("start_date")) : LocalDate.MIN;
                int max = query.containsKey("max_results") ? Integer.parseInt(query.get("max_results")) : Integer.MAX_VALUE;
                JsonArray a = new JsonArray();
                for (Journey j : list) {
                    if (a.size() < max && !localDateTime(j.start, j.offset).toLocalDate().isBefore(from)) {
                        a.add(journeyDto(j, !"false".equals(query.get("return_polyline"))));
                    }
                }
                send(ex, 200, a);
                break;
            }
            case "user/me/leaderboard/all/Score":
                send(ex, 200, leaderboard(user, Integer.parseInt(query.getOrDefault("max_top_results", "10")), Integer.parseInt(query.getOrDefault("max_neighbour_results", "2"))));
                break;
            default: {
                // users/me/journeys/<journeyId>
                String id = path.substring("/driver/users/me/journeys/".length());
                for (Journey j : journeys(user)) {
                    if (j.serverId.equals(id)) {
                        JsonObject o = journeyDto(j, true);
                        o.addProperty("journeyUUID", j.serverId);
                        o.add("events", new JsonArray());
                        JsonObject sub = new JsonObject();
                        for (String k : new String[]{"uiPctAdjHardBraking", "uiPctNightTimeDriving", "uiPctEveningDriving", "uiPctWeekendMorningDriving", "uiPctAdjHighwaySpeeding", "uiPctAdjTurnFrequency", "uiPctAdjLocalSpeeding"}) {
                            sub.addProperty(k, (float) j.score);
                        }
                        o.add("subScores", sub);
                        send(ex, 200, o);
                        return;
                    }
                }
                send(ex, 404, envelope(0, "Unknown journey"));
            }
        }
    }

    private static boolean known(String path) {
        return path.equals(settingsPath) || path.startsWith("/driver/users/me/journeys/") || Arrays.asList("user/logout", "user/me", "user/sync",
                "device/update", "user/updatepush", "devices/current/events/settingsping", "device/log", "badges/get", "user/me/notifications",
                "user/me/stats", "user/me/driverscore", "user/me/journeys", "user/me/leaderboard/all/Score", "user/me/badges", "upload",
                "journey/get", "journey/reportinvalid", "journey/setrole").contains(path.replaceFirst("^/driver/", ""));
    }

    // ---- sign-in

    private boolean isAccount(String user, String password) {
        return user != null && password != null && password.equals(accounts.getProperty(user));
    }

    private void token(HttpExchange ex, Map<String, String> f, String client) throws IOException {
        String grantType = f.getOrDefault("grant_type", "");
        if (client != null && grantType.equals("client_credentials")) {
            send(ex, 200, issue(client, null));
        } else if (client == null && grantType.equals("password")) {
            if (isAccount(f.get("username"), f.get("password"))) {
                send(ex, 200, issue(f.get("username"), f.get("device_id")));
            } else {
                send(ex, 400, oauthError("invalid_grant"));
            }
        } else if (client == null && grantType.equals("refresh_token")) {
            Grant g = refreshTokens.remove(f.getOrDefault("refresh_token", ""));
            if (g == null) {
                send(ex, 400, oauthError("invalid_grant"));
            } else {
                accessTokens.remove(g.accessToken);
                send(ex, 200, issue(g.user, f.getOrDefault("device_id", g.deviceId)));
            }
        } else {
            send(ex, 400, oauthError("unsupported_grant_type"));
        }
    }

    private JsonObject issue(String user, String deviceId) {
        Grant g = new Grant();
        g.user = user;
        g.deviceId = deviceId;
        g.accessToken = UUID.randomUUID().toString().replace("-", "");
        g.expiry = System.currentTimeMillis() + tokenLifetimeSeconds * 1000L;
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(g.accessToken, g);
        refreshTokens.put(refresh, g);
        // Token answers from this stub carry no Cache-Control: no-store header, which OAuth 2.0
        // requires on any response that contains tokens.
        JsonObject o = new JsonObject();
        o.addProperty("access_token", g.accessToken);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", tokenLifetimeSeconds);
        o.addProperty("refresh_token", refresh);
        o.addProperty("user_token", UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString());
        return o;
    }

    private void login(HttpExchange ex, JsonObject req) throws IOException {
        String login = str(req, "login");
        if (login == null || login.isEmpty()) {
            login = str(req, "email");
        }
        if (!isAccount(login, str(req, "password"))) {
            send(ex, 200, envelope(-1, "Invalid credentials"));
            return;
        }
        Grant session = new Grant();
        session.user = login;
        session.deviceId = str(req, "deviceid");
        session.accessGuid = UUID.randomUUID().toString();
        String userToken = UUID.randomUUID().toString();
        sessions.put(userToken, session);
        JsonObject o = envelope(1, "OK");
        o.addProperty("usertoken", userToken);
        o.addProperty("accessguid", session.accessGuid);
        o.add("user", userJson(login));
        o.add("stats", stats(login, req.getAsJsonArray("stats")));
        send(ex, 200, o);
    }

    /** The signed-in caller, from a Bearer token, Basic credentials or the body's usertoken; null if none is valid. */
    private Grant caller(HttpExchange ex, JsonObject req) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // The scheme is matched case-sensitively, so a header beginning "bearer " skips both
        // checks and returns null, because a header is present. HTTP treats authentication scheme
        // names as case-insensitive.
        if (header != null && header.startsWith("Bearer ")) {
            Grant g = accessTokens.get(header.substring(7).trim());
            return g != null && g.expiry > System.currentTimeMillis() ? g : null;
        }
        String[] basic = basic(ex);
        if (basic != null) {
            if (isAccount(basic[0], basic[1])) {
                Grant g = new Grant();
                g.user = basic[0];
                return g;
            }
            Grant session = sessions.get(basic[0]);
            return session != null && session.accessGuid.equals(basic[1]) ? session : null;
        }
        return header == null ? sessions.get(str(req, "usertoken")) : null;
    }

    private static String[] basic(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // As with Bearer, only the exact spelling "Basic " is recognised here, although HTTP
        // scheme names are case-insensitive.
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 ? pair : null;
    }

    private JsonObject userJson(String user) {
        JsonObject o = new JsonObject();
        o.addProperty("login", user);
        o.addProperty("email", user);
        o.addProperty("registrationdate_utc", utcDate(startTime));
        return o;
    }

    private JsonObject userDetails(String user) {
        JsonObject o = new JsonObject();
        o.addProperty("telematicsid", UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString());
        o.addProperty("loginId", user);
        o.addProperty("email", user);
        o.addProperty("leaderboardAlias", user);
        o.addProperty("opt_in_private_leaderboard", false);
        o.addProperty("opt_in_public_leaderboard", false);
        o.add("custom", new JsonObject());
        return o;
    }

    // ---- journeys

    private void upload(HttpExchange ex, String user, Map<String, String> query, List<Part> parts) throws IOException {
        Part file = part(parts, "file");
        if (file == null) {
            send(ex, 400, envelope(0, "No file"));
            return;
        }
        if (!md5(file.data).equalsIgnoreCase(query.getOrDefault("md5", ""))) {
            send(ex, 400, envelope(0, "MD5 mismatch"));
            return;
        }
        Journey j = parseJourney(unpack(file.data));
        if (j == null) {
            send(ex, 400, envelope(0, "No journey in file"));
            return;
        }
        j.user = user;
        journeys.removeIf(old -> old.user.equals(user) && old.id == j.id);
        journeys.add(j);
        JsonObject o = new JsonObject();
        o.addProperty("file", file.filename);
        o.addProperty("phoneJourneyId", j.id);
        store("/driver/upload", user, o);
        send(ex, 200, envelope(1, "OK"));
    }

    private static String unpack(byte[] data) throws IOException {
        InputStream in;
        if (data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            in = new GZIPInputStream(new ByteArrayInputStream(data));
        } else {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            if (zip.getNextEntry() == null) {
                return null;
            }
            in = zip;
        }
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    /** Builds a journey from the rows "time|code|v1,v2,..." of an uploaded file; null without an id or pulses. */
    private static Journey parseJourney(String csv) {
        if (csv == null) {
            return null;
        }
        Journey j = new Journey();
        List<double[]> pulses = new ArrayList<>(); // time, lat, lng, speed
        String startLocality = null, endLocality = null;
        boolean hasId = false;
        for (String line : csv.split("\r?\n")) {
            String[] cols = line.split("\\|", 3);
            if (cols.length < 3) {
                continue;
            }
            long[] time = parseTime(cols[0]);
            String[] v = cols[2].split(",", -1);
            for (int i = 0; i < v.length; i++) {
                v[i] = URLDecoder.decode(v[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            }
            switch (Integer.parseInt(cols[1].trim())) {
                case 0:
                    j.id = Long.parseLong(v[1]);
                    hasId = true;
                    break;
                case 1:
                    startLocality = v.length > 1 ? v[1] : null;
                    break;
                case 2:
                    pulses.add(new double[]{time[0], Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])});
                    j.offset = (int) time[1];
                    break;
                case 3:
                    endLocality = v.length > 1 ? v[1] : null;
                    if (v.length > 2 && !v[2].isEmpty() && !v[2].equals("null")) {
                        j.role = Integer.parseInt(v[2]);
                    }
                    break;
                default:
            }
        }
        if (!hasId || pulses.isEmpty()) {
            return null;
        }
        j.first = pulses.get(0);
        j.last = pulses.get(pulses.size() - 1);
        j.start = (long) j.first[0];
        j.end = (long) j.last[0];
        j.duration = Math.round((j.end - j.start) / 1000d);
        j.startPoint = place(startLocality, j.first);
        j.endPoint = place(endLocality, j.last);
        int speeding = 0, hardBrakes = 0;
        StringBuilder polyline = new StringBuilder();
        long lat = 0, lng = 0;
        for (int i = 0; i < pulses.size(); i++) {
            double[] p = pulses.get(i);
            j.maxSpeed = Math.max(j.maxSpeed, p[3]);
            speeding += p[3] > 31.3 ? 1 : 0;
            long plat = Math.round(p[1] * 1e5), plng = Math.round(p[2] * 1e5);
            encode(plat - lat, polyline);
            encode(plng - lng, polyline);
            lat = plat;
            lng = plng;
            if (i > 0) {
                double[] q = pulses.get(i - 1);
                double seconds = (p[0] - q[0]) / 1000d;
                j.distance += metres(q[1], q[2], p[1], p[2]);
                hardBrakes += seconds > 0 && (q[3] - p[3]) / seconds > 3 ? 1 : 0;
                int hour = localDateTime((long) q[0], j.offset).getHour();
                j.nightTime += hour >= 23 || hour < 5 ? Math.round(seconds) : 0;
                j.idleTime += q[3] < 0.5 ? Math.round(seconds) : 0;
            }
        }
        j.polyline = polyline.toString();
        j.score = (int) Math.max(0, Math.min(100, Math.round(100 - 100d * speeding / pulses.size() - 2 * hardBrakes)));
        return j;
    }

    private static String place(String locality, double[] pulse) {
        return locality == null || locality.trim().isEmpty() || locality.equals("null") ? String.format(Locale.US, "%.5f, %.5f", pulse[1], pulse[2]) : locality;
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void journeyGet(HttpExchange ex, String user, JsonObject req) throws IOException {
        Set<Long> requested = ids(req, "requestedPhoneJourneyIds"), excluded = ids(req, "excludePhoneJourneyIds");
        long since = req.has("maxAgeDays") ? System.currentTimeMillis() - req.get("maxAgeDays").getAsLong() * 86400000L : Long.MIN_VALUE;
        int max = req.has("maxResults") ? req.get("maxResults").getAsInt() : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        for (Journey j : journeys(user)) {
            boolean wanted = requested.isEmpty() ? !excluded.contains(j.id) && j.start >= since : requested.contains(j.id);
            if (wanted && list.size() < max) {
                JsonObject o = new JsonObject();
                o.addProperty("PhoneJourneyID", j.id);
                o.addProperty("Status", 1);
                o.addProperty("LocalStartDate", localDate(j.start, j.offset));
                o.addProperty("LocalEndDate", localDate(j.end, j.offset));
                o.addProperty("StartPoint", j.startPoint);
                o.addProperty("EndPoint", j.endPoint);
                o.addProperty("TotalDuration", j.duration);
                o.addProperty("TotalDistance", Math.round(j.distance * 100) / 100d);
                o.addProperty("Polyline", j.polyline);
                o.addProperty("InvalidReasonEnum", 0);
                o.addProperty("InvalidReason", "");
                JsonArray sub = new JsonArray();
                if (req.has("subScoreTypes")) {
                    for (JsonElement t : req.getAsJsonArray("subScoreTypes")) {
                        sub.add(pair(t.getAsInt(), j.score));
                    }
                }
                o.add("SubScores", sub);
                o.add("Events", new JsonArray());
                o.add("Feedback", new JsonArray());
                list.add(o);
            }
        }
        JsonObject o = envelope(1, "OK");
        o.add("journeys", list);
        send(ex, 200, o);
    }

    private static Set<Long> ids(JsonObject req, String key) {
        Set<Long> ids = new HashSet<>();
        if (req.has(key)) {
            req.getAsJsonArray(key).forEach(e -> ids.add(e.getAsLong()));
        }
        return ids;
    }

    private List<Journey> journeys(String user) {
        List<Journey> list = new ArrayList<>();
        for (Journey j : journeys) {
            if (j.user.equals(user)) {
                list.add(j);
            }
        }
        return list;
    }

    private JsonObject journeyDto(Journey j, boolean withPolyline) {
        JsonObject o = new JsonObject();
        o.addProperty("journeyId", j.serverId);
        o.addProperty("sourceJourneyId", j.id);
        o.addProperty("displayStatus", 1);
        o.addProperty("localStartDate", localDate(j.start, j.offset));
        o.addProperty("localEndDate", localDate(j.end, j.offset));
        o.addProperty("startPoint", j.startPoint);
        o.addProperty("endPoint", j.endPoint);
        o.add("startCoordinate", latLng(j.first));
        o.add("endCoordinate", latLng(j.last));
        o.addProperty("durationSeconds", j.duration);
        o.addProperty("distanceMeters", Math.round(j.distance));
        if (withPolyline) {
            o.addProperty("routePolyline", j.polyline);
        }
        o.addProperty("invalidReason", 0);
        o.addProperty("scoringDurationSeconds", j.duration);
        o.addProperty("scoringDistanceMeters", Math.round(j.distance));
        o.addProperty("nightTime", j.nightTime);
        o.addProperty("idleTime", j.idleTime);
        o.addProperty("isSuppressible", false);
        o.addProperty("displayInvalidReason", "");
        return o;
    }

    private static JsonObject latLng(double[] pulse) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", pulse[1]);
        o.addProperty("lng", pulse[2]);
        return o;
    }

    // ---- statistics, leaderboard and badges

    /** The stat types of StatKeyValuePair computed from the user's journeys; -99 (shown as N/A) for those not kept here. */
    private JsonArray stats(String user, JsonArray keys) {
        List<Journey> list = journeys(user);
        double distance = 0, duration = 0, maxSpeed = 0;
        Journey longest = null;
        Set<LocalDate> days = new HashSet<>();
        for (Journey j : list) {
            distance += j.distance;
            duration += j.duration;
            maxSpeed = Math.max(maxSpeed, j.maxSpeed);
            days.add(localDateTime(j.start, j.offset).toLocalDate());
            longest = longest == null || j.distance > longest.distance ? j : longest;
        }
        JsonArray a = new JsonArray();
        for (JsonElement k : keys == null ? new JsonArray() : keys) {
            int key = k.getAsInt();
            double[] values = {-99, averageScore(user) / 100, distance, -99, -99, days.size(), list.size(), duration, maxSpeed,
                    duration > 0 ? distance / duration : 0, longest == null ? -99 : longest.id, longest == null ? -99 : longest.distance,
                    longest == null ? -99 : longest.duration};
            a.add(pair(key, key > 0 && key < values.length ? values[key] : -99));
        }
        return a;
    }

    private double averageScore(String user) {
        List<Journey> list = journeys(user);
        double sum = 0;
        for (Journey j : list) {
            sum += j.score;
        }
        return list.isEmpty() ? 0 : sum / list.size();
    }

    private JsonObject leaderboard(String user, int top, int neighbours) {
        List<String> drivers = new ArrayList<>();
        for (String name : accounts.stringPropertyNames()) {
            if (!journeys(name).isEmpty()) {
                drivers.add(name);
            }
        }
        drivers.sort((a, b) -> Double.compare(averageScore(b), averageScore(a)));
        JsonObject o = dtoEnvelope();
        JsonArray topRanks = new JsonArray(), userRanks = new JsonArray();
        int at = drivers.indexOf(user);
        for (int i = 0; i < drivers.size(); i++) {
            String name = drivers.get(i);
            JsonObject rank = new JsonObject();
            rank.addProperty("telematicsId", UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
            rank.addProperty("leaderboardAlias", name);
            rank.addProperty("Rank", i + 1);
            rank.addProperty("topPercentage", 100f * (i + 1) / drivers.size());
            rank.addProperty("Value", (float) averageScore(name));
            rank.addProperty("Name", name);
            rank.addProperty("isUser", name.equals(user));
            if (i < top) {
                topRanks.add(rank);
            }
            if (at >= 0 && Math.abs(i - at) <= neighbours) {
                userRanks.add(rank);
            }
            if (i == at) {
                o.add("UserRank", rank);
            }
        }
        o.add("TopRanks", topRanks);
        o.add("UserRanks", userRanks);
        o.addProperty("LeaderboardSize", drivers.size());
        return o;
    }

    /** Badge 1 counts journeys, badge 2 adds up metres; a level is reached by the journey that takes the total past it. */
    private List<JsonObject> badges(String user, String datePattern) {
        List<Journey> list = journeys(user);
        list.sort((a, b) -> Long.compare(a.end, b.end));
        List<JsonObject> badges = new ArrayList<>();
        for (int b = 0; b < BADGE_LEVELS.length; b++) {
            double progress = 0;
            Journey reached = null;
            int levels = 0;
            for (Journey j : list) {
                progress += b == 0 ? 1 : j.distance;
                while (levels < BADGE_LEVELS[b].length && progress >= BADGE_LEVELS[b][levels]) {
                    levels++;
                    reached = j;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("BadgeID", b + 1);
            o.addProperty("BadgeType", b + 1);
            o.addProperty("Progress", progress);
            o.addProperty("PctComplete", (int) Math.min(100, 100 * progress / BADGE_LEVELS[b][BADGE_LEVELS[b].length - 1]));
            if (reached != null) {
                o.addProperty("LastLevelJourneyID", reached.id);
                o.addProperty("LastLevelSourceJourneyId", reached.id);
                o.addProperty("LastLevelAchievedDTM", DateTimeFormatter.ofPattern(datePattern).format(Instant.ofEpochMilli(reached.end).atOffset(ZoneOffset.UTC)));
            }
            JsonArray levelList = new JsonArray();
            for (double level : BADGE_LEVELS[b]) {
                levelList.add(level);
            }
            o.add("BadgeLevels", levelList);
            JsonArray dependencies = new JsonArray();
            o.add("BadgeDependencies", dependencies);
            o.addProperty("IsImperial", false);
            badges.add(o);
        }
        return badges;
    }

    // ---- helpers

    private void store(String path, String user, JsonObject record) {
        JsonObject o = record.deepCopy();
        o.addProperty("storedForUser", user);
        stored.computeIfAbsent(path.replaceFirst("^/driver/", ""), k -> new ArrayList<>()).add(o);
    }

    private static JsonObject envelope(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("resultcode", code);
        o.addProperty("resultmessage", message);
        return o;
    }

    private static JsonObject dtoEnvelope() {
        JsonObject o = new JsonObject();
        o.addProperty("transactionId", UUID.randomUUID().toString());
        o.addProperty("resultCode", 1);
        o.addProperty("resultMessage", "OK");
        return o;
    }

    private static JsonObject oauthError(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return o;
    }

    private static JsonObject pair(int key, double value) {
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("value", value);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> fields(String type, byte[] body) {
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            Map<String, String> f = new HashMap<>();
            for (Part p : multipart(type, body)) {
                f.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
            return f;
        }
        return form(new String(body, StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> f = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return f;
    }

    private static List<Part> multipart(String type, byte[] body) {
        List<Part> parts = new ArrayList<>();
        // Only a lowercase boundary parameter is found, although MIME parameter names are
        // case-insensitive. Without a match, the body yields no parts at all.
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!m.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            p.name = name.find() ? name.group(1) : "";
            p.filename = filename.find() ? filename.group(1) : null;
            p.data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            parts.add(p);
            at = next;
        }
        return parts;
    }

    private static Part part(List<Part> parts, String name) {
        for (Part p : parts) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%32s", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16)).replace(' ', '0');
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Epoch ms and offset in minutes of a time as the journey file writes it, e.g. 2024-05-01T08:30:00.000+0100. */
    private static long[] parseTime(String text) {
        Matcher m = TIME.matcher(text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Unreadable time " + text);
        }
        int offset = 0;
        if (m.group(4) != null && !m.group(4).equals("Z")) {
            String z = m.group(4).replace(":", "");
            offset = (z.charAt(0) == '-' ? -1 : 1) * (Integer.parseInt(z.substring(1, 3)) * 60 + Integer.parseInt(z.substring(3, 5)));
        }
        int millis = m.group(3) == null ? 0 : Integer.parseInt((m.group(3) + "00").substring(0, 3));
        return new long[]{LocalDateTime.parse(m.group(1) + "T" + m.group(2)).toEpochSecond(ZoneOffset.ofTotalSeconds(offset * 60)) * 1000 + millis, offset};
    }

    private static LocalDateTime localDateTime(long epoch, int offset) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epoch), ZoneOffset.ofTotalSeconds(offset * 60));
    }

    /** Local time with its zone as the journey calls read it: 2024-05-01T08:30:00.000GMT+01:00. */
    private static String localDate(long epoch, int offset) {
        return DATE.format(localDateTime(epoch, offset)) + String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
    }

    private static String utcDate(long epoch) {
        return DATE.format(localDateTime(epoch, 0));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
