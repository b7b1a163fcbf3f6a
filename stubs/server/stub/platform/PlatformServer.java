/*
 * Stand-in for the platform's web service (the game's server), used by the tests and by the start
 * of the app on this machine. It is not the real server: it is a small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to a free loopback port, that answers every call the client makes
 * (see shared/notes/server.md) from an in-memory state. That state starts from the seed file
 * stub/platform/seed.json on the classpath (players, scores, friends, feeds, apps, notifications,
 * profile pictures, the content configuration) and then follows what the app sends: scores,
 * profile updates, friend requests, invites, contacts, logs, Facebook posts and sign-ins.
 *
 * Requests arrive as the client encodes them: GET with a form-encoded "k=v&k=v" query (decoded
 * the standard way: %XX escapes, '+' for a space), or POST multipart/form-data with one text part
 * per param and one file part per attachment. Every call carries the param yoink_token, which
 * names the user.
 */
package stub.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer {

    /** Service prefix of the platform calls: /platform/<service>/<action>. */
    public static final String PREFIX = "platform";

    private static final String DATA = "/stub/platform/";
    private static final String BASE_TOKEN = "{base}";

    private static volatile PlatformServer sCurrent;

    /** One received HTTP request, as the server saw it. Header names are lower case. */
    public record Request(String method, String path, Map<String, String> params,
                          Map<String, byte[]> files, Map<String, String> headers) {
        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Life cycle and public API
    // ------------------------------------------------------------------------------------------

    private final HttpServer mHttp;
    private final ExecutorService mPool;
    private final String mBase;
    private final List<Request> mRequests = new CopyOnWriteArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();

    /** Starts a server on a free loopback port, with the state loaded from the seed. */
    public static PlatformServer start() {
        try {
            HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 0);
            PlatformServer server;
            try {
                server = new PlatformServer(http);
            } catch (RuntimeException e) {
                http.stop(0);
                throw e;
            }
            // The dispatcher thread takes the daemon flag of the thread that starts the server, so
            // a server nobody stops does not keep the JVM alive.
            Thread starter = new Thread(http::start, "platform-stub-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            sCurrent = server;
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while starting", e);
        }
    }

    /** The server most recently started and not stopped, or null. */
    public static PlatformServer current() {
        return sCurrent;
    }

    private PlatformServer(HttpServer http) {
        mHttp = http;
        mBase = "http://localhost:" + http.getAddress().getPort();
        mPool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "platform-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(mPool);
        loadSeed();
        http.createContext("/", this::handle);
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    /** "http://localhost:<port>". */
    public String getBaseUrl() {
        return mBase;
    }

    public void stop() {
        mHttp.stop(0);
        mPool.shutdownNow();
        if (sCurrent == this) {
            sCurrent = null;
        }
    }

    /** Every request received so far, oldest first. */
    public List<Request> getRequests() {
        return new ArrayList<>(mRequests);
    }

    /**
     * The newest request whose path is {@code path} ("/platform/user/view") or ends with
     * "/" + path ("user/view"), or null.
     */
    public Request lastRequest(String path) {
        for (int i = mRequests.size() - 1; i >= 0; i--) {
            Request r = mRequests.get(i);
            if (r.path().equals(path) || r.path().endsWith("/" + path)) {
                return r;
            }
        }
        return null;
    }

    public void clearRequests() {
        mRequests.clear();
    }

    /** Log entries received on /track/track.php: {yid, appid, tag, value, created_time}. */
    public synchronized List<JSONObject> getLogs() {
        return new ArrayList<>(mLogs);
    }

    /** Posts received on facebook/post: {id, yid, appid, data, attachments{name: size}, time}. */
    public synchronized List<JSONObject> getFacebookPosts() {
        return new ArrayList<>(mPosts);
    }

    /** Replaces the content configuration that app/getConfig answers with ({base} stands for the base URL). */
    public synchronized void setAppConfig(String json) {
        try {
            mAppConfig = new JSONObject(json.replace(BASE_TOKEN, mBase));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Replaces the pictures user/getAvailableProfilePic offers (a JSON array of URLs; {base} stands for the base URL). */
    public synchronized void setProfilePics(String json) {
        try {
            mProfilePics = new JSONArray(json.replace(BASE_TOKEN, mBase));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Replaces a cross-sell list with the given apps (a JSON array of app objects as in the seed's "apps"). */
    public synchronized void setCrossSell(String type, String appsJson) {
        try {
            JSONArray apps = new JSONArray(appsJson.replace(BASE_TOKEN, mBase));
            JSONArray ids = new JSONArray();
            for (int i = 0; i < apps.length(); i++) {
                mApps.put(apps.getJSONObject(i).getInt("appid"), apps.getJSONObject(i));
                ids.put(apps.getJSONObject(i).getInt("appid"));
            }
            mCrossSell.put(type, ids);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Points the app at the server most recently started: writes the server keys of the app's
     * default SharedPreferences (as lib/app/Preferences reads them).
     */
    public static void pointApp(android.content.Context ctx) {
        PlatformServer server = sCurrent;
        if (server == null) {
            throw new IllegalStateException("No PlatformServer is running");
        }
        android.content.Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        app.getSharedPreferences(app.getPackageName() + "_preferences", android.content.Context.MODE_PRIVATE)
            .edit()
            .putString("prefs.server.hostname", "localhost:" + server.getPort())
            .putString("prefs.server.port", String.valueOf(server.getPort()))
            .putBoolean("prefs.server.ssl", false)
            .putString("prefs.server.service_prefix", PREFIX)
            .commit();
    }

    // ------------------------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------------------------

    private static final class User {
        final int yid;
        String displayName = "", firstName = "", lastName = "", pic1 = "", pic2 = "", description = "";
        String birthday, email, phone;
        int gender;
        boolean registered;
        int lastPlayAppId;
        long lastPlayTime;
        /** Sign-in service marker (fb, goog, or one the seed gives) → token issued for it. */
        final Map<String, String> tokens = new LinkedHashMap<>();

        User(int yid) {
            this.yid = yid;
        }
    }

    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<String, User> mByToken = new HashMap<>();
    private final Map<String, Integer> mFbLogins = new HashMap<>();
    private final Map<String, Integer> mGmailLogins = new HashMap<>();
    private final Map<Integer, Set<Integer>> mFriends = new HashMap<>();
    /** Pending friend requests: sender → receivers. */
    private final Map<Integer, Set<Integer>> mOutgoing = new HashMap<>();
    /** lbid → yid → {score, earned_date (s)}. */
    private final Map<Integer, Map<Integer, long[]>> mScores = new TreeMap<>();
    private final List<JSONObject> mFeeds = new ArrayList<>();
    private final List<JSONObject> mInvites = new ArrayList<>();
    private final List<JSONObject> mLogs = new ArrayList<>();
    private final List<JSONObject> mPosts = new ArrayList<>();
    private final Map<Integer, JSONArray> mContacts = new HashMap<>();
    private final Map<Integer, JSONObject> mApps = new LinkedHashMap<>();
    private final Map<String, byte[]> mPackages = new HashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    private JSONObject mCrossSell, mAppConfig;
    private JSONArray mNotifications, mProfilePics;
    private int mHomeAppId, mNextYid, mNextFeedId = 1, mGoogleAccount;

    private void loadSeed() {
        try {
            JSONObject seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8)
                .replace(BASE_TOKEN, mBase));
            mHomeAppId = seed.getInt("home_appid");
            mNextYid = seed.getInt("next_yid");
            mGoogleAccount = seed.optInt("google_account");

            JSONArray players = seed.getJSONArray("players");
            for (int i = 0; i < players.length(); i++) {
                JSONObject p = players.getJSONObject(i);
                User u = new User(p.getInt("yid"));
                u.registered = true;
                u.displayName = p.optString("display_name");
                u.firstName = p.optString("first_name");
                u.lastName = p.optString("last_name");
                u.gender = p.optInt("gender");
                u.pic1 = p.optString("pic1");
                u.pic2 = p.optString("pic2");
                u.description = p.optString("description");
                u.birthday = p.optString("birthday", null);
                u.email = p.optString("email", null);
                u.phone = p.optString("phone", null);
                u.lastPlayAppId = p.optInt("last_play_appid");
                u.lastPlayTime = p.optLong("last_play_time");
                mUsers.put(u.yid, u);
                JSONObject tokens = p.optJSONObject("tokens");
                if (tokens != null) {
                    for (Iterator<String> it = tokens.keys(); it.hasNext();) {
                        String marker = it.next();
                        u.tokens.put(marker, tokens.getString(marker));
                        mByToken.put(tokens.getString(marker), u);
                    }
                }
                if (p.has("fbtoken")) {
                    mFbLogins.put(p.getString("fbtoken"), u.yid);
                }
                if (p.has("gmailtoken")) {
                    mGmailLogins.put(p.getString("gmailtoken"), u.yid);
                }
            }

            JSONArray pairs = seed.optJSONArray("friends");
            for (int i = 0; pairs != null && i < pairs.length(); i++) {
                makeFriends(pairs.getJSONArray(i).getInt(0), pairs.getJSONArray(i).getInt(1));
            }
            JSONArray reqs = seed.optJSONArray("friend_requests");
            for (int i = 0; reqs != null && i < reqs.length(); i++) {
                JSONObject r = reqs.getJSONObject(i);
                outgoing(r.getInt("from")).add(r.getInt("to"));
            }
            JSONArray scores = seed.optJSONArray("scores");
            for (int i = 0; scores != null && i < scores.length(); i++) {
                JSONObject s = scores.getJSONObject(i);
                board(s.getInt("lbid")).put(s.getInt("yid"),
                    new long[] {s.getLong("score"), s.optLong("earned_date")});
            }
            JSONArray feeds = seed.optJSONArray("feeds");
            for (int i = 0; feeds != null && i < feeds.length(); i++) {
                JSONObject f = feeds.getJSONObject(i);
                mFeeds.add(f);
                mNextFeedId = Math.max(mNextFeedId, f.optInt("feedid") + 1);
            }
            JSONArray apps = seed.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                mApps.put(apps.getJSONObject(i).getInt("appid"), apps.getJSONObject(i));
            }
            mCrossSell = seed.optJSONObject("crosssell") != null ? seed.getJSONObject("crosssell") : new JSONObject();
            mNotifications = seed.optJSONArray("notifications") != null ? seed.getJSONArray("notifications") : new JSONArray();
            mProfilePics = seed.optJSONArray("profile_pics") != null ? seed.getJSONArray("profile_pics") : new JSONArray();
            mAppConfig = seed.getJSONObject("app_config");

            JSONObject pkg = seed.optJSONObject("package");
            if (pkg != null) {
                mPackages.put(pkg.getString("name"), zip(pkg.getJSONArray("files")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Bad seed " + DATA + "seed.json: " + e.getMessage(), e);
        }
    }

    private byte[] zip(JSONArray files) throws JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < files.length(); i++) {
                String name = files.getString(i);
                zip.putNextEntry(new ZipEntry(name));
                zip.write(resource("package/" + name));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] resource(String name) {
        byte[] data = resourceOrNull(name);
        if (data == null) {
            throw new IllegalStateException("Missing classpath resource " + DATA + name);
        }
        return data;
    }

    private static byte[] resourceOrNull(String name) {
        try (InputStream in = PlatformServer.class.getResourceAsStream(DATA + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** A call that cannot be answered normally: status plus {"error":{"code","message"}}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static Fail badRequest(String message) {
        return new Fail(400, 400, message);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply reply;
            try {
                Request req = parse(ex);
                mRequests.add(req);
                synchronized (this) {
                    reply = route(req);
                }
            } catch (Fail f) {
                reply = error(f.status, f.code, f.getMessage());
            } catch (RuntimeException | JSONException e) {
                reply = error(500, 500, String.valueOf(e));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                ex.getResponseBody().write(reply.body);
            }
        } finally {
            ex.close();
        }
    }

    private static Request parse(HttpExchange ex) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            parseQuery(rawQuery, true, params);
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = headers.getOrDefault("content-type", "");
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, type, params, files);
        } else if (type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.ISO_8859_1), true, params);
        }
        return new Request(ex.getRequestMethod(), decode(ex.getRequestURI().getRawPath(), false),
            Collections.unmodifiableMap(params), Collections.unmodifiableMap(files),
            Collections.unmodifiableMap(headers));
    }

    private static void parseQuery(String raw, boolean plusIsSpace, Map<String, String> out) {
        for (String piece : raw.split("&")) {
            if (piece.isEmpty()) {
                continue;
            }
            int eq = piece.indexOf('=');
            String key = eq < 0 ? piece : piece.substring(0, eq);
            String value = eq < 0 ? "" : piece.substring(eq + 1);
            out.put(decode(key, plusIsSpace), decode(value, plusIsSpace));
        }
    }

    /** Decodes %XX escapes (as UTF-8 bytes); '+' becomes a space in queries and form bodies. */
    private static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else if (c < 0x100) {
                out.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");
    private static final Pattern PART_CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");

    /** Text parts become params; file parts go to files and put their file name in params. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
                                       Map<String, byte[]> files) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) {
            throw badRequest("multipart body without boundary");
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = indexOf(body, new byte[] {'\r', '\n'}, start) + 2;
            int end = indexOf(body, next, start);
            if (start < 2 || end < 0) {
                break;
            }
            int headerEnd = indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, start);
            if (headerEnd >= 0 && headerEnd <= end) {
                String head = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
                String disposition = "", partType = "";
                for (String line : head.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                        if (name.equals("content-disposition")) {
                            disposition = line.substring(colon + 1);
                        } else if (name.equals("content-type")) {
                            partType = line.substring(colon + 1);
                        }
                    }
                }
                byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, end);
                Matcher nm = PART_NAME.matcher(disposition);
                Matcher fm = PART_FILE.matcher(disposition);
                if (nm.find()) {
                    String name = nm.group(1);
                    if (fm.find()) {
                        params.put(name, fm.group(1));
                        files.put(name, data);
                    } else {
                        Matcher cm = PART_CHARSET.matcher(partType);
                        String charset = cm.find() ? cm.group(1) : "UTF-8";
                        try {
                            params.put(name, new String(data, charset));
                        } catch (java.io.UnsupportedEncodingException e) {
                            params.put(name, new String(data, StandardCharsets.UTF_8));
                        }
                    }
                }
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8",
            value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, int code, String message) {
        JSONObject body = new JSONObject();
        try {
            body.put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String text) {
        return new Reply(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------------------
    // Routing
    // ------------------------------------------------------------------------------------------

    private Reply route(Request req) throws JSONException {
        String path = req.path();
        if (path.equals("/track/track.php")) {
            return track(req);
        }
        if (path.startsWith("/img/")) {
            return image(path.substring("/img/".length()));
        }
        if (path.startsWith("/pages/")) {
            return page(path.substring("/pages/".length()));
        }
        if (path.startsWith("/packages/")) {
            byte[] pkg = mPackages.get(path.substring("/packages/".length()));
            return pkg == null ? error(404, 404, "No package " + path) : new Reply(200, "application/zip", pkg);
        }
        String prefix = "/" + PREFIX + "/";
        if (!path.startsWith(prefix)) {
            return error(404, 404, "Unknown path " + path);
        }
        switch (path.substring(prefix.length())) {
            case "app/play": return play(req);
            case "app/getConfig": return json(new JSONObject(mAppConfig.toString()));
            case "app/listCrossSell": return listCrossSell(req);
            case "app/details": return appDetails(req);
            case "app/getCrossSell": return appCrossSell(req);
            case "leaderboards/add": return addScores(req);
            case "leaderboards/friends": return friendsBoard(req);
            case "leaderboards/global": return globalBoard(req);
            case "leaderboards/globalAllTopOne": return topOnes(req);
            case "feeds/listBefore": return listFeeds(req);
            case "feeds/add": return addFeed(req);
            case "notifications/latest":
            case "v1.2/notifications/latest": return json(new JSONArray(mNotifications.toString()));
            case "login/facebook": return loginFacebook(req);
            case "login/gmail": return loginGmail(req);
            case "user/update": return updateUser(req);
            case "user/view": return viewUser(req);
            case "user/addFriends": return addFriends(req);
            case "user/acceptFriendRequests": return acceptFriends(req);
            case "user/ignoreFriendRequests": return ignoreFriends(req);
            case "user/getUserList": return userLists(req);
            case "user/getAvailableProfilePic": return json(new JSONArray(mProfilePics.toString()));
            case "user/importContactList": return importContacts(req);
            case "facebook/post": return facebookPost(req);
            case "google/login": return googleLoginPage(req);
            default: return error(404, 404, "Unknown call " + path);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers: params, users, relations, scores
    // ------------------------------------------------------------------------------------------

    private static String param(Request req, String name) {
        String v = req.param(name);
        if (v == null) {
            throw badRequest("Missing param " + name);
        }
        return v;
    }

    private static int intParam(Request req, String name, int fallback) {
        String v = req.param(name);
        if (v == null || v.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw badRequest("Param " + name + " is not a number: " + v);
        }
    }

    private static JSONObject objParam(Request req, String name) {
        try {
            return new JSONObject(param(req, name));
        } catch (JSONException e) {
            throw badRequest("Param " + name + " is not a JSON object");
        }
    }

    private static JSONArray arrParam(Request req, String name) {
        try {
            return new JSONArray(param(req, name));
        } catch (JSONException e) {
            throw badRequest("Param " + name + " is not a JSON array");
        }
    }

    /** A JSON array of names, or a comma-separated list. */
    private static List<String> names(String text) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(text);
            for (int i = 0; i < arr.length(); i++) {
                out.add(arr.getString(i));
            }
        } catch (JSONException e) {
            for (String s : text.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** Wall-clock seconds. Instant, not System.currentTimeMillis, which Robolectric fakes in instrumented code. */
    private static long now() {
        return java.time.Instant.now().getEpochSecond();
    }

    private String secret() {
        byte[] b = new byte[8];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private User newUser(boolean registered) {
        User u = new User(mNextYid++);
        u.registered = registered;
        mUsers.put(u.yid, u);
        return u;
    }

    /**
     * The user the yoink_token names. A token the server did not issue (a device id, say) is an
     * unregistered player: with create, it gets a record of its own (for scores and a nickname).
     */
    private User me(Request req, boolean create) {
        String token = req.param("yoink_token");
        if (token == null || token.isEmpty()) {
            if (create) {
                throw badRequest("Missing param yoink_token");
            }
            return null;
        }
        User u = mByToken.get(token);
        if (u == null && create) {
            u = newUser(false);
            mByToken.put(token, u);
        }
        return u;
    }

    private User registeredMe(Request req) {
        User u = me(req, false);
        if (u == null || !u.registered) {
            throw new Fail(600, 401, "Sign in first");
        }
        return u;
    }

    private String issueToken(User u, String marker) {
        String token = u.tokens.computeIfAbsent(marker, m -> u.yid + "|" + m + "|" + secret());
        mByToken.put(token, u);
        return token;
    }

    private Set<Integer> friendsOf(int yid) {
        return mFriends.computeIfAbsent(yid, k -> new LinkedHashSet<>());
    }

    private Set<Integer> outgoing(int yid) {
        return mOutgoing.computeIfAbsent(yid, k -> new LinkedHashSet<>());
    }

    private void makeFriends(int a, int b) {
        friendsOf(a).add(b);
        friendsOf(b).add(a);
        outgoing(a).remove(b);
        outgoing(b).remove(a);
    }

    private Map<Integer, long[]> board(int lbid) {
        return mScores.computeIfAbsent(lbid, k -> new HashMap<>());
    }

    private Set<Integer> circle(User u) {
        Set<Integer> c = new HashSet<>(friendsOf(u.yid));
        c.add(u.yid);
        return c;
    }

    /** yids with a score on the board (limited to {@code only} when not null), best first. */
    private List<Integer> ranked(int lbid, Set<Integer> only) {
        Map<Integer, long[]> b = board(lbid);
        List<Integer> ids = new ArrayList<>();
        for (Integer y : b.keySet()) {
            if ((only == null || only.contains(y)) && mUsers.containsKey(y)) {
                ids.add(y);
            }
        }
        ids.sort(Comparator.<Integer>comparingLong(y -> -b.get(y)[0])
            .thenComparingLong(y -> b.get(y)[1]).thenComparingInt(y -> y));
        return ids;
    }

    /** 1 + number of players (in {@code among}, or all) with a strictly higher score. */
    private int rank(int lbid, long score, Set<Integer> among) {
        int r = 1;
        for (Map.Entry<Integer, long[]> e : board(lbid).entrySet()) {
            if ((among == null || among.contains(e.getKey())) && e.getValue()[0] > score) {
                r++;
            }
        }
        return r;
    }

    private int lastPlayAppId(User u) {
        return u.lastPlayAppId > 0 ? u.lastPlayAppId : mHomeAppId;
    }

    private JSONObject userRow(User u, String type) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("yid", u.yid);
        if (!u.displayName.isEmpty()) {
            o.put("display_name", u.displayName);
        }
        putNames(o, u);
        o.put("pic1", u.pic1);
        o.put("pic2", u.pic2);
        o.put("gender", u.gender);
        o.put("description", u.description);
        if (type != null) {
            o.put("type", type);
        }
        int appId = lastPlayAppId(u);
        JSONObject app = mApps.get(appId);
        o.put("last_play_appid", appId);
        o.put("last_play_time", u.lastPlayTime);
        o.put("last_play_app_icon", app != null ? app.optString("icon") : "");
        return o;
    }

    /** The first and last names a player has; a name the player doesn't have is left out. */
    private static void putNames(JSONObject o, User u) throws JSONException {
        if (!u.firstName.isEmpty()) {
            o.put("first_name", u.firstName);
        }
        if (!u.lastName.isEmpty()) {
            o.put("last_name", u.lastName);
        }
    }

    /** A leaderboard row; friend_rank is within the viewer's circle when u is in it, else u's own. */
    private JSONObject scoreRow(User u, int lbid, User viewer) throws JSONException {
        long[] s = board(lbid).get(u.yid);
        Set<Integer> among = viewer != null && circle(viewer).contains(u.yid) ? circle(viewer) : circle(u);
        JSONObject o = new JSONObject();
        o.put("yid", u.yid);
        if (!u.displayName.isEmpty()) {
            o.put("display_name", u.displayName);
        }
        putNames(o, u);
        o.put("pic1", u.pic1);
        o.put("pic2", u.pic2);
        o.put("gender", u.gender);
        o.put("lbid", lbid);
        o.put("score", s[0]);
        o.put("global_rank", rank(lbid, s[0], null));
        o.put("friend_rank", rank(lbid, s[0], among));
        o.put("earned_date", s[1]);
        return o;
    }

    private JSONObject feed(String message, JSONObject data, List<Integer> to) throws JSONException {
        JSONObject f = new JSONObject();
        f.put("feedid", mNextFeedId++);
        f.put("message", message);
        f.put("data", data);
        f.put("create_time", now());
        if (to != null) {
            f.put("to", new JSONArray(to));
        }
        mFeeds.add(f);
        return f;
    }

    /** A feed to one player about me, opening that player's friends manager on the given tab. */
    private void friendFeed(User me, String message, String fmType, int to) throws JSONException {
        feed(message, new JSONObject().put("user", text(nameOf(me)))
                .put("pic", new JSONObject().put("pic", me.pic1).put("action", "friendsmanager").put("fm_type", fmType)),
            List.of(to));
    }

    private static JSONObject text(String t) throws JSONException {
        return new JSONObject().put("text", t);
    }

    private String nameOf(User u) {
        if (!u.displayName.isEmpty()) {
            return u.displayName;
        }
        return (u.firstName + " " + u.lastName).trim();
    }

    // ------------------------------------------------------------------------------------------
    // Calls
    // ------------------------------------------------------------------------------------------

    private Reply track(Request req) throws JSONException {
        JSONArray data = arrParam(req, "data");
        int yid = intParam(req, "yid", 0);
        int appId = intParam(req, "appid", 0);
        for (int i = 0; i < data.length(); i++) {
            JSONObject entry = new JSONObject(data.getJSONObject(i).toString());
            entry.put("yid", yid);
            entry.put("appid", appId);
            if (req.header("nom-market") != null) {
                entry.put("market", req.header("nom-market"));
            }
            mLogs.add(entry);
        }
        return new Reply(200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private Reply play(Request req) throws JSONException {
        User u = me(req, true);
        JSONObject data = objParam(req, "data");
        int appId = data.optInt("appid");
        if (mApps.containsKey(appId)) {
            u.lastPlayAppId = appId;
        }
        u.lastPlayTime = now();
        return json(new JSONObject());
    }

    private Reply addScores(Request req) throws JSONException {
        User u = me(req, true);
        JSONArray scores = arrParam(req, "score");
        Set<Integer> lbids = new LinkedHashSet<>();
        for (int i = 0; i < scores.length(); i++) {
            JSONObject s = scores.getJSONObject(i);
            int lbid = s.getInt("lbid");
            long score = s.getLong("score");
            long time = s.optLong("earned_timestamp");
            if (time <= 0) {
                time = now();
            }
            long[] best = board(lbid).get(u.yid);
            if (best == null || score > best[0]) {
                board(lbid).put(u.yid, new long[] {score, time});
            }
            lbids.add(lbid);
        }
        JSONArray out = new JSONArray();
        for (int lbid : lbids) {
            out.put(scoreRow(u, lbid, u));
        }
        return json(out);
    }

    private Reply friendsBoard(Request req) throws JSONException {
        int yid = intParam(req, "yid", 0);
        User subject = yid > 0 ? mUsers.get(yid) : me(req, false);
        int lbid = Integer.parseInt(param(req, "lbid"));
        JSONArray out = new JSONArray();
        if (subject != null) {
            slice(ranked(lbid, circle(subject)), req, lbid, subject, out);
        }
        return json(out);
    }

    private Reply globalBoard(Request req) throws JSONException {
        int yid = intParam(req, "yid", 0);
        User viewer = yid > 0 ? mUsers.get(yid) : me(req, false);
        int lbid = Integer.parseInt(param(req, "lbid"));
        JSONArray out = new JSONArray();
        slice(ranked(lbid, null), req, lbid, viewer, out);
        return json(out);
    }

    private void slice(List<Integer> ids, Request req, int lbid, User viewer, JSONArray out) throws JSONException {
        int offset = Math.max(0, intParam(req, "offset", 0));
        int count = intParam(req, "count", 20);
        if (count <= 0) {
            count = 20;
        }
        for (int i = offset; i < ids.size() && i < offset + count; i++) {
            out.put(scoreRow(mUsers.get(ids.get(i)), lbid, viewer));
        }
    }

    private Reply topOnes(Request req) throws JSONException {
        User viewer = me(req, false);
        JSONArray out = new JSONArray();
        for (int lbid : mScores.keySet()) {
            List<Integer> ids = ranked(lbid, null);
            if (!ids.isEmpty()) {
                out.put(scoreRow(mUsers.get(ids.get(0)), lbid, viewer));
            }
        }
        return json(out);
    }

    private Reply listFeeds(Request req) throws JSONException {
        User u = me(req, false);
        int count = intParam(req, "count", 20);
        if (count <= 0) {
            count = 20;
        }
        List<JSONObject> visible = new ArrayList<>();
        for (JSONObject f : mFeeds) {
            JSONArray to = f.optJSONArray("to");
            boolean mine = to == null;
            for (int i = 0; to != null && u != null && i < to.length(); i++) {
                mine |= to.getInt(i) == u.yid;
            }
            if (mine) {
                visible.add(f);
            }
        }
        visible.sort(Comparator.<JSONObject>comparingLong(f -> -f.optLong("create_time"))
            .thenComparingInt(f -> -f.optInt("feedid")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < visible.size() && i < count; i++) {
            JSONObject f = new JSONObject(visible.get(i).toString());
            f.remove("to");
            out.put(f);
        }
        return json(out);
    }

    private Reply addFeed(Request req) throws JSONException {
        User u = registeredMe(req);
        JSONObject data = objParam(req, "data");
        if (!"gameInvite".equals(data.optString("type"))) {
            throw badRequest("Unknown feed type " + data.optString("type"));
        }
        JSONArray yids = data.optJSONArray("yid");
        JSONObject options = data.optJSONObject("options");
        int appId = options != null && options.optInt("appid") > 0 ? options.optInt("appid") : mHomeAppId;
        List<Integer> to = new ArrayList<>();
        for (int i = 0; yids != null && i < yids.length(); i++) {
            int y = yids.optInt(i);
            if (mUsers.containsKey(y) && y != u.yid) {
                to.add(y);
            }
        }
        if (to.isEmpty()) {
            throw badRequest("No known player to invite");
        }
        JSONObject app = mApps.get(appId);
        mInvites.add(new JSONObject().put("from", u.yid).put("to", new JSONArray(to))
            .put("appid", appId).put("time", now()));
        feed(":user: invited you to play :app:!", new JSONObject()
                .put("user", text(nameOf(u)))
                .put("app", text(app != null ? app.optString("title") : "a game"))
                .put("pic", new JSONObject().put("pic", u.pic1).put("action", "app").put("appid", appId)),
            to);
        return json(new JSONArray());
    }

    // --- sign-in ---

    private JSONObject yuser(User u, String token) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("yoink_token", token);
        o.put("yid", u.yid);
        o.put("display_name", u.displayName);
        putNames(o, u);
        o.put("gender", u.gender);
        o.put("pic1", u.pic1);
        if (u.birthday != null) {
            o.put("birthday", u.birthday);
        }
        return o;
    }

    /** Issues the token and folds in what the device did before signing in (as an unregistered player). */
    private Reply signedIn(Request req, User u, String marker) throws JSONException {
        User before = me(req, false);
        if (before != null && !before.registered && before != u) {
            for (Map<Integer, long[]> b : mScores.values()) {
                long[] s = b.remove(before.yid);
                long[] mine = b.get(u.yid);
                if (s != null && (mine == null || s[0] > mine[0])) {
                    b.put(u.yid, s);
                }
            }
            if (u.displayName.isEmpty()) {
                u.displayName = before.displayName;
            }
            if (u.pic1.isEmpty()) {
                u.pic1 = before.pic1;
            }
            JSONArray contacts = mContacts.remove(before.yid);
            if (contacts != null && !mContacts.containsKey(u.yid)) {
                mContacts.put(u.yid, contacts);
            }
            if (before.lastPlayTime > u.lastPlayTime) {
                u.lastPlayTime = before.lastPlayTime;
                u.lastPlayAppId = before.lastPlayAppId;
            }
            mUsers.remove(before.yid);
            mByToken.values().removeIf(x -> x == before);
        }
        return json(new JSONObject().put("yuser", yuser(u, issueToken(u, marker))));
    }

    private Reply loginFacebook(Request req) throws JSONException {
        return loginByToken(req, "fbtoken", "Facebook", mFbLogins, "fb");
    }

    private Reply loginGmail(Request req) throws JSONException {
        return loginByToken(req, "gmailtoken", "Google", mGmailLogins, "goog");
    }

    /** Signs in the user the service's token maps to, making one for a token seen first. */
    private Reply loginByToken(Request req, String key, String service, Map<String, Integer> logins,
            String marker) throws JSONException {
        String token = objParam(req, "data").optString(key);
        if (token.isEmpty()) {
            throw new Fail(600, 1, "Missing " + service + " token");
        }
        Integer yid = logins.get(token);
        User u = yid != null ? mUsers.get(yid) : null;
        if (u == null) {
            u = newUser(true);
            logins.put(token, u.yid);
        }
        return signedIn(req, u, marker);
    }

    /** The page GoogleAuthActivity loads; it signs in the seed's Google account. */
    private Reply googleLoginPage(Request req) {
        String script;
        if (req.param("error") != null) {
            script = "cb.onAuthFailed(" + JSONObject.quote(req.param("error")) + ");";
        } else {
            String token = "gmail-" + secret();
            mGmailLogins.put(token, mGoogleAccount);
            script = "cb.onAuthSucceeded(" + JSONObject.quote(token) + ");";
        }
        return html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in with Google</title></head>\n"
            + "<body><p>Signing in...</p>\n<script>\n"
            + "(function () { var cb = window.yg_google_auth_callback; if (cb) { " + script + " } })();\n"
            + "</script></body></html>\n");
    }

    // --- users and friends ---

    private Reply updateUser(Request req) throws JSONException {
        User u = me(req, true);
        JSONObject data = objParam(req, "data");
        if (data.has("display_name")) {
            String name = data.optString("display_name").trim();
            if (name.isEmpty()) {
                throw new Fail(600, 4, "Display name is empty");
            }
            u.displayName = name;
        }
        if (data.has("profile_pic")) {
            u.pic1 = data.optString("profile_pic");
        }
        return json(userRow(u, null));
    }

    private Reply viewUser(Request req) throws JSONException {
        String yid = param(req, "yid");
        User u;
        if (yid.equals("me")) {
            u = me(req, true);
        } else {
            u = mUsers.get(intParam(req, "yid", 0));
            if (u == null) {
                throw new Fail(404, 404, "No user " + yid);
            }
        }
        JSONObject o = userRow(u, null);
        JSONArray scores = new JSONArray();
        for (Map.Entry<Integer, Map<Integer, long[]>> b : mScores.entrySet()) {
            if (b.getValue().containsKey(u.yid)) {
                scores.put(scoreRow(u, b.getKey(), u));
            }
        }
        o.put("scores", scores);
        return json(o);
    }

    private List<User> targets(Request req, User me) throws JSONException {
        JSONArray ids = arrParam(req, "data");
        List<User> out = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            User t = mUsers.get(ids.optInt(i));
            if (t != null && t != me) {
                out.add(t);
            }
        }
        return out;
    }

    private Reply addFriends(Request req) throws JSONException {
        User me = registeredMe(req);
        JSONArray done = new JSONArray();
        for (User t : targets(req, me)) {
            if (friendsOf(me.yid).contains(t.yid)) {
                continue;
            }
            if (outgoing(t.yid).contains(me.yid)) {
                makeFriends(me.yid, t.yid);
                friendFeed(me, ":user: is now your friend.", "friend", t.yid);
            } else if (outgoing(me.yid).add(t.yid)) {
                friendFeed(me, ":user: wants to be your friend.", "pending_request", t.yid);
            }
            done.put(t.yid);
        }
        return json(done);
    }

    private Reply acceptFriends(Request req) throws JSONException {
        User me = registeredMe(req);
        JSONArray done = new JSONArray();
        for (User t : targets(req, me)) {
            if (outgoing(t.yid).contains(me.yid)) {
                makeFriends(me.yid, t.yid);
                friendFeed(me, ":user: accepted your friend request.", "friend", t.yid);
                done.put(t.yid);
            }
        }
        return json(done);
    }

    private Reply ignoreFriends(Request req) throws JSONException {
        User me = registeredMe(req);
        JSONArray done = new JSONArray();
        for (User t : targets(req, me)) {
            if (outgoing(t.yid).remove(me.yid)) {
                done.put(t.yid);
            }
        }
        return json(done);
    }

    private Reply userLists(Request req) throws JSONException {
        User me = me(req, false);
        JSONObject out = new JSONObject();
        for (String type : names(param(req, "types"))) {
            JSONArray rows = new JSONArray();
            if (me != null) {
                List<User> list = new ArrayList<>();
                switch (type) {
                    case "friend":
                        for (int y : friendsOf(me.yid)) {
                            list.add(mUsers.get(y));
                        }
                        break;
                    case "outgoing_request":
                        for (int y : outgoing(me.yid)) {
                            list.add(mUsers.get(y));
                        }
                        break;
                    case "pending_request":
                        for (Map.Entry<Integer, Set<Integer>> e : mOutgoing.entrySet()) {
                            if (e.getValue().contains(me.yid)) {
                                list.add(mUsers.get(e.getKey()));
                            }
                        }
                        break;
                    case "suggested":
                        list = suggestions(me);
                        break;
                    default:
                        break;
                }
                for (User u : list) {
                    if (u != null) {
                        rows.put(userRow(u, type));
                    }
                }
            }
            out.put(type, rows);
        }
        return json(out);
    }

    /** Registered players with no relation to me yet: contacts first, then by friends in common. */
    private List<User> suggestions(User me) {
        Set<String> known = new HashSet<>();
        JSONArray contacts = mContacts.get(me.yid);
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject c = contacts.optJSONObject(i);
            if (c != null) {
                known.addAll(contactKeys(c));
            }
        }
        Map<User, Integer> weight = new LinkedHashMap<>();
        for (User u : mUsers.values()) {
            if (u == me || !u.registered || friendsOf(me.yid).contains(u.yid)
                || outgoing(me.yid).contains(u.yid) || outgoing(u.yid).contains(me.yid)) {
                continue;
            }
            int w = 0;
            for (int f : friendsOf(u.yid)) {
                if (friendsOf(me.yid).contains(f)) {
                    w++;
                }
            }
            if ((u.email != null && known.contains(u.email.toLowerCase(Locale.ROOT)))
                || (u.phone != null && known.contains(digits(u.phone)))) {
                w += 1000;
            }
            weight.put(u, w);
        }
        List<User> list = new ArrayList<>(weight.keySet());
        list.sort(Comparator.<User>comparingInt(u -> -weight.get(u)).thenComparingInt(u -> u.yid));
        return list.size() > 20 ? list.subList(0, 20) : list;
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static Set<String> contactKeys(JSONObject c) {
        Set<String> keys = new HashSet<>();
        JSONArray emails = c.optJSONArray("emails");
        for (int i = 0; emails != null && i < emails.length(); i++) {
            JSONObject o = emails.optJSONObject(i);
            String e = o != null ? o.optString("data", o.optString("email")) : emails.optString(i);
            if (!e.isEmpty()) {
                keys.add(e.trim().toLowerCase(Locale.ROOT));
            }
        }
        JSONArray phones = c.optJSONArray("phone_numbers");
        for (int i = 0; phones != null && i < phones.length(); i++) {
            JSONObject o = phones.optJSONObject(i);
            String n = digits(o != null ? o.optString("number") : phones.optString(i));
            if (!n.isEmpty()) {
                keys.add(n);
            }
        }
        return keys;
    }

    private Reply importContacts(Request req) throws JSONException {
        User me = me(req, true);
        JSONArray contacts = arrParam(req, "data");
        JSONArray all = mContacts.computeIfAbsent(me.yid, k -> new JSONArray());
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.optJSONObject(i);
            if (c != null) {
                all.put(c);
                keys.addAll(contactKeys(c));
            }
        }
        JSONArray matched = new JSONArray();
        for (User u : mUsers.values()) {
            if (u != me && u.registered && ((u.email != null && keys.contains(u.email.toLowerCase(Locale.ROOT)))
                || (u.phone != null && keys.contains(digits(u.phone))))) {
                matched.put(u.yid);
            }
        }
        return json(new JSONObject().put("imported", contacts.length()).put("matched", matched));
    }

    private Reply facebookPost(Request req) throws JSONException {
        String token = req.param("yoink_token");
        User me = me(req, false);
        if (me == null || token == null || !token.contains("|fb|")) {
            throw new Fail(600, 190, "Not connected to Facebook");
        }
        String raw = param(req, "data");
        Object data;
        try {
            data = new JSONObject(raw);
        } catch (JSONException e) {
            data = raw;
        }
        JSONObject attachments = new JSONObject();
        for (Map.Entry<String, byte[]> f : req.files().entrySet()) {
            attachments.put(f.getKey(), f.getValue().length);
        }
        String id = me.yid + "_" + (mPosts.size() + 1);
        mPosts.add(new JSONObject().put("id", id).put("yid", me.yid).put("appid", intParam(req, "appid", 0))
            .put("data", data).put("attachments", attachments).put("time", now()));
        return json(new JSONObject().put("id", id));
    }

    // --- apps ---

    private JSONObject app(Request req) {
        int appId = intParam(req, "appid", 0);
        JSONObject app = mApps.get(appId);
        if (app == null) {
            throw new Fail(404, 404, "No app " + appId);
        }
        return app;
    }

    private static JSONObject marketLaunch(JSONObject app) throws JSONException {
        return new JSONObject().put("type", "open_market")
            .put("markets", new JSONArray(app.optJSONArray("markets") != null ? app.getJSONArray("markets").toString() : "[]"));
    }

    private static JSONObject listRow(JSONObject app) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"appid", "name", "title", "icon", "title_screenshot", "package"}) {
            o.put(k, app.opt(k));
        }
        o.put("launch", new JSONObject().put("type", "crosssell").put("appid", app.getInt("appid")));
        return o;
    }

    private List<JSONObject> appList(String type, int exclude) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray ids = type == null ? null : mCrossSell.optJSONArray(type);
        if (ids == null) {
            for (JSONObject app : mApps.values()) {
                if (app.optInt("appid") != exclude) {
                    out.add(app);
                }
            }
        } else {
            for (int i = 0; i < ids.length(); i++) {
                JSONObject app = mApps.get(ids.optInt(i));
                if (app != null && ids.optInt(i) != exclude) {
                    out.add(app);
                }
            }
        }
        return out;
    }

    private Reply listCrossSell(Request req) throws JSONException {
        int count = intParam(req, "count", 0);
        List<JSONObject> apps = appList(req.param("type"), intParam(req, "appid", 0));
        JSONArray out = new JSONArray();
        for (int i = 0; i < apps.size() && (count <= 0 || i < count); i++) {
            out.put(listRow(apps.get(i)));
        }
        return json(out);
    }

    private Reply appDetails(Request req) throws JSONException {
        JSONObject app = app(req);
        JSONObject o = new JSONObject();
        for (String k : new String[] {"appid", "name", "title", "icon", "title_screenshot", "package"}) {
            o.put(k, app.opt(k));
        }
        o.put("launch", marketLaunch(app));
        return json(o);
    }

    private Reply appCrossSell(Request req) throws JSONException {
        JSONObject app = app(req);
        JSONObject o = new JSONObject();
        for (String k : new String[] {"appid", "name", "title", "icon", "package", "app_title", "screen_background",
                                      "footer_background", "desc_background", "desc_contents"}) {
            o.put(k, app.opt(k));
        }
        o.put("launch", marketLaunch(app));
        return json(o);
    }

    // --- images, pages ---

    /** /img/<name>.png: a small solid PNG whose colour follows the name. */
    private Reply image(String name) {
        if (!name.endsWith(".png") || name.length() <= 4 || name.contains("/")) {
            return error(404, 404, "No image " + name);
        }
        byte[] png = mImages.get(name);
        if (png == null) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            int rgb = 0x808080 | (name.hashCode() & 0x7f7f7f);
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            png = out.toByteArray();
            mImages.put(name, png);
        }
        return new Reply(200, "image/png", png);
    }

    /** /pages/...: files under stub/platform/pages/ on the classpath. */
    private Reply page(String rel) {
        if (rel.isEmpty() || rel.endsWith("/")) {
            rel += "index.html";
        }
        for (String part : rel.split("/")) {
            if (part.equals("..") || part.isEmpty()) {
                return error(404, 404, "No page " + rel);
            }
        }
        byte[] data = resourceOrNull("pages/" + rel);
        if (data == null) {
            return error(404, 404, "No page " + rel);
        }
        String type = rel.endsWith(".html") ? "text/html; charset=utf-8"
            : rel.endsWith(".css") ? "text/css; charset=utf-8"
            : rel.endsWith(".js") ? "application/javascript; charset=utf-8"
            : rel.endsWith(".png") ? "image/png" : "application/octet-stream";
        return new Reply(200, type, data);
    }
}
