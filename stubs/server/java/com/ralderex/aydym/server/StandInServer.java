// Stand-in for the app's server, written from the app's calls: HTTP API and media on
// 127.0.0.1:18080, support-chat STOMP over WebSocket on 127.0.0.1:18081. Every answer is computed
// from catalog.json and the requests; nothing is charged and premium is never granted.
package com.ralderex.aydym.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080;
    public static final int WS_PORT = 18081;
    /** Catalogue file, relative to the project folder (the working directory of Maven and its tests). */
    static final String CATALOG = "stubs/server/catalog.json";

    static final Object LOCK = new Object();
    static Users users;
    private static Catalog catalog;
    private static HttpServer http;
    private static ExecutorService executor;
    private static StompServer stomp;
    /** Uploaded statistics bodies, in arrival order. */
    private static final List<JsonObject> stats = new ArrayList<>();
    /** Push tokens the devices sent with their settings request, by devId. */
    private static final Map<String, String> pushTokens = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private StandInServer() {
    }

    /** An HTTP error answer with the {"error": text} body the app shows. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("[stand-in server] HTTP http://" + HOST + ":" + HTTP_PORT + ", STOMP ws://" + HOST + ":" + WS_PORT + "/chat");
    }

    public static synchronized void start() throws IOException {
        if (http != null) return;
        synchronized (LOCK) {
            users = new Users();
            catalog = new Catalog(Paths.get(CATALOG), users);
            stats.clear();
            pushTokens.clear();
        }
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        http.createContext("/", StandInServer::handle);
        http.createContext("/legacy/api", new LegacyApi(catalog));
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        stomp = new StompServer(HOST, WS_PORT);
        stomp.start();
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        executor.shutdownNow();
        try {
            stomp.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http = null;
        stomp = null;
    }

    /** One request: method, path, decoded query, body, and the base URL the client used. */
    private static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> q;
        final String body;
        final String base;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            q = form(ex.getRequestURI().getRawQuery());
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : HOST + ":" + HTTP_PORT);
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** The user of the "authorization: <token_type> <access_token>" header; null for none; 401 for an unknown token. */
        Users.User user(boolean required) {
            String auth = ex.getRequestHeaders().getFirst("authorization");
            if (auth == null || auth.trim().isEmpty()) {
                if (required) throw new HttpError(401, "Sign in first");
                return null;
            }
            String[] parts = auth.trim().split("\\s+");
            Users.User u = users.byToken(parts[parts.length - 1]);
            if (u == null) throw new HttpError(401, "Unknown or expired token");
            return u;
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            System.out.println("[stand-in server] " + r.method + " " + ex.getRequestURI());
            if (r.path.startsWith("/media/")) {
                media(r);
                return;
            }
            Object out;
            synchronized (LOCK) {
                out = route(r);
            }
            if (out instanceof String) {
                String text = (String) out;
                reply(ex, 200, text.startsWith("<?xml") ? "application/xml" : "text/html; charset=utf-8", text);
            } else {
                reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(out));
            }
        } catch (HttpError e) {
            JsonObject err = new JsonObject();
            err.addProperty("error", e.getMessage());
            reply(ex, e.code, "application/json; charset=utf-8", err.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "application/json; charset=utf-8", "{\"error\":\"Server error\"}");
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static JsonObject status(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok);
        return o;
    }

    private static JsonObject data(JsonArray array) {
        JsonObject o = new JsonObject();
        o.add("data", array);
        return o;
    }

    private static JsonObject need(String kind, String id) {
        JsonObject o = catalog.get(kind, id);
        if (o == null) throw new HttpError(404, "Not found");
        return o;
    }

    /** Answers an API call; the pattern is the path with each numeric segment written as "*". */
    private static Object route(Req r) {
        List<String> ids = new ArrayList<>();
        StringBuilder pattern = new StringBuilder(r.method).append(' ');
        for (String seg : r.path.substring(1).split("/")) {
            boolean id = seg.matches("\\d+");
            if (id) ids.add(seg);
            pattern.append('/').append(id ? "*" : seg);
        }
        String id = ids.isEmpty() ? null : ids.get(0);
        String base = r.base;
        Map<String, String> q = r.q;
        Users.User u;
        switch (pattern.toString()) {
            // settings
            case "GET /api/settings":
                if (q.get("devId") != null && q.get("firebaseId") != null) pushTokens.put(q.get("devId"), q.get("firebaseId"));
                return settings(base);
            case "GET /api/settings/changed": {
                JsonObject o = new JsonObject();
                o.addProperty("changed", !catalog.lastChanged.equals(q.get("lastChanged")));
                o.addProperty("lastChanged", catalog.lastChanged);
                return o;
            }
            // catalogue
            case "GET /api/dashboard": {
                u = r.user(false);
                JsonArray rows = new JsonArray();
                for (JsonObject row : catalog.all("dashboard")) rows.add(catalog.item("dashboard", row, base, u));
                JsonObject o = new JsonObject();
                o.add("homeItems", rows);
                return o;
            }
            case "GET /api/banners/*": {
                List<JsonObject> banners = new ArrayList<>();
                for (JsonObject b : catalog.all("banners")) if (id.equals(Catalog.str(b, "rowId"))) banners.add(b);
                return data(catalog.page("banners", banners, q, 10, base, null));
            }
            case "GET /api/songs":
                return catalog.songs(q, base, r.user(false));
            case "GET /api/songs/*":
                return catalog.item("songs", need("songs", id), base, r.user(false));
            case "GET /api/artists":
                return catalog.list("artists", catalog.all("artists"), q, base, null);
            case "GET /api/artists/*":
                return catalog.item("artists", need("artists", id), base, null);
            case "GET /api/albums":
                return catalog.list("albums", catalog.all("albums"), q, base, null);
            case "GET /api/albums/*":
                return catalog.item("albums", need("albums", id), base, null);
            case "GET /api/genres":
                return catalog.list("genres", catalog.all("genres"), q, base, null);
            case "GET /api/genres/*":
                return catalog.item("genres", need("genres", id), base, null);
            case "GET /api/playlists":
                return catalog.list("playlists", catalog.all("playlists"), q, base, r.user(false));
            case "GET /api/playlists/*":
                return catalog.item("playlists", need("playlists", id), base, r.user(false));
            case "GET /api/videos":
                return catalog.list("clips", catalog.all("clips"), q, base, r.user(false));
            case "GET /api/videos/*":
                return catalog.clipDetail(id, base, r.user(false));
            case "GET /api/videos/*/nearest":
                return catalog.nearestClips(id, q, base, r.user(false));
            case "GET /api/artist-types":
                return catalog.list("artistTypes", catalog.all("artistTypes"), q, base, null);
            case "GET /api/video-types":
                return catalog.list("videoTypes", catalog.all("videoTypes"), q, base, null);
            case "GET /api/search":
                return catalog.search(q, base, r.user(false));
            // likes
            case "GET /api/user/liked/songs":
                u = r.user(true);
                return catalog.list("songs", liked("songs", u.likedSongs), q, base, u);
            case "GET /api/user/liked/videos":
                u = r.user(true);
                return catalog.list("clips", liked("clips", u.favVideos), q, base, u);
            case "POST /api/user/songs/like/*":
                need("songs", id);
                r.user(true).likedSongs.add(id);
                return status(true);
            case "POST /api/user/songs/dislike/*":
                r.user(true).likedSongs.remove(id);
                return status(true);
            case "POST /api/user/videos/favourite/*":
                need("clips", id);
                r.user(true).favVideos.add(id);
                return status(true);
            case "POST /api/user/videos/unfavourite/*":
                r.user(true).favVideos.remove(id);
                return status(true);
            case "POST /api/user/videos/thumb/*": {
                JsonObject clip = need("clips", id);
                u = r.user(true);
                if ("DISLIKE".equalsIgnoreCase(Catalog.str(r.json(), "type"))) {
                    u.thumbVideos.remove(id);
                } else {
                    u.thumbVideos.add(id);
                }
                JsonObject o = status(true);
                o.addProperty("likeCount", String.valueOf(clip.get("likeCount").getAsInt() + users.thumbs(id)));
                return o;
            }
            // the user's playlists
            case "GET /api/user/playlists": {
                u = r.user(true);
                List<JsonObject> src = new ArrayList<>(users.personalOf(u));
                if (!"PERSONAL".equals(q.get("type"))) src.addAll(liked("playlists", u.likedPlaylists));
                return data(catalog.page("playlists", src, q, 40, base, u));
            }
            case "GET /api/user/playlists/*": {
                u = r.user(true);
                JsonObject p = catalog.get("playlists", id);
                return catalog.item("playlists", p != null ? p : users.personal(u, id), base, u);
            }
            case "POST /api/user/playlist-songs": {
                u = r.user(true);
                JsonObject b = r.json();
                String songId = need("songs", Catalog.str(b, "id")).get("id").getAsString();
                String name = Catalog.str(b, "name");
                if (!b.has("userPlaylistId") && (name == null || name.trim().isEmpty())) throw new HttpError(400, "Enter a name");
                JsonObject p = b.has("userPlaylistId") ? users.personal(u, Catalog.str(b, "userPlaylistId"))
                        : users.newPlaylist(u, name.trim());
                JsonArray songs = p.getAsJsonArray("songs");
                if (!songs.toString().contains("\"" + songId + "\"")) songs.add(songId);
                return status(true);
            }
            case "DELETE /api/user/playlists/*/songs/*": {
                JsonArray songs = users.personal(r.user(true), id).getAsJsonArray("songs");
                for (int i = songs.size() - 1; i >= 0; i--) if (songs.get(i).getAsString().equals(ids.get(1))) songs.remove(i);
                return status(true);
            }
            case "DELETE /api/user/playlists/*":
                users.personal(r.user(true), id);
                users.playlists.remove(id);
                return status(true);
            case "PUT /api/user/playlists/*": {
                JsonObject p = users.personal(r.user(true), id);
                String name = Catalog.str(r.json(), "name");
                if (name == null || name.trim().isEmpty()) throw new HttpError(400, "Enter a name");
                p.addProperty("name", name.trim());
                return status(true);
            }
            case "POST /api/user/playlists/*/like":
                need("playlists", id);
                r.user(true).likedPlaylists.add(id);
                return status(true);
            case "DELETE /api/user/playlists/*/like":
                r.user(true).likedPlaylists.remove(id);
                return status(true);
            // accounts
            case "POST /api/account/register": {
                JsonObject b = r.json();
                String username = Catalog.str(b, "username");
                if (!Users.validUsername(username)) {
                    throw new HttpError(400, "Enter an e-mail address or a phone number <b>993XXXXXXXX</b>");
                }
                users.register(username, Catalog.str(b, "password"));
                return status(true);
            }
            case "POST /api/account/confirm": {
                JsonObject b = r.json();
                String username = b.has("phoneNumber") ? Catalog.str(b, "phoneNumber") : Catalog.str(b, "email");
                if (!users.hasPending(username)) throw new HttpError(400, "No code was sent to <b>" + username + "</b>");
                u = users.confirm(username, Catalog.str(b, "code"));
                return u == null ? status(false) : users.session(u);
            }
            case "POST /api/account/login": {
                JsonObject b = r.json();
                u = users.login(Catalog.str(b, "username"), Catalog.str(b, "password"));
                if (u == null) throw new HttpError(401, "Wrong username or password");
                return users.session(u);
            }
            case "POST /api/account/logout":
                users.logout(form(r.body).get("token"));
                return status(true);
            case "GET /api/account/profile": {
                u = r.user(false);
                JsonObject o = new JsonObject();
                o.addProperty("profileType", "STANDARD");
                if (u != null) o.addProperty("username", u.name);
                return o;
            }
            // premium: plans are listed, but nothing is ever sold or activated here
            case "GET /api/premium/types": {
                JsonObject o = new JsonObject();
                o.add("profiles", catalog.root.get("premiumTypes"));
                o.add("features", catalog.root.get("ru".equals(q.get("lang")) ? "featuresRu" : "features"));
                return o;
            }
            case "POST /api/premium/order":
                return order(r.user(true), q.get("accountType"), base);
            case "POST /api/premium/activate": {
                r.user(false);
                JsonObject o = status(false);
                o.addProperty("error", "Activation codes are not accepted by the <b>stand-in server</b>");
                return o;
            }
            // statistics
            case "POST /api/stats/songs":
            case "POST /api/stats/videos":
            case "POST /api/stats/ads": {
                r.user(false);
                JsonObject b = r.json();
                stats.add(b);
                if (r.path.endsWith("songs")) catalog.addListens("songs", b);
                if (r.path.endsWith("videos")) catalog.addListens("clips", b);
                System.out.println("[stand-in server] stats " + r.path + ": " + b);
                return status(true);
            }
            // support chat
            case "GET /api/chat/guest/messages":
                return messages("dev:" + q.get("devId"), q);
            case "GET /api/chat/user/messages":
                return messages("user:" + r.user(true).name, q);
            case "POST /standin/support": {
                Map<String, String> p = form(r.body);
                p.putAll(q);
                if (p.get("user") == null || p.get("text") == null) throw new HttpError(400, "Give user and text");
                String key = users.chatKey(p.get("user"));
                JsonObject o = status(true);
                o.addProperty("delivered", stomp.deliver(key, users.addMessage(key, p.get("text"), false)));
                return o;
            }
            // ads and pages
            case "GET /api/ads/vast":
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"/>\n";
            case "GET /standin/payment":
                return "<html><body><h3>Payment</h3><p>Online payment is not available on the stand-in server;"
                        + " this order stays unpaid.</p></body></html>";
            case "GET /standin/page/*":
                // a news page with the kinds of links pages carry: another page, a phone number, an e-mail
                return "<html><body><h3>" + Catalog.str(need("banners", id), "title") + "</h3>"
                        + "<p><a href=\"" + base + "/standin/page/" + id + "?more=1\">More</a></p>"
                        + "<p><a href=\"tel:+99312345678\">+993 12 34-56-78</a></p>"
                        + "<p><a href=\"mailto:info@aydym.example?cc=news@aydym.example&amp;bcc=archive@aydym.example"
                        + "&amp;subject=Salam%20Aydym\">info@aydym.example</a></p></body></html>";
            default:
                throw new HttpError(404, "Not found");
        }
    }

    /** The push token the device devId last registered, or null (for the tests). */
    public static String pushToken(String devId) {
        synchronized (LOCK) {
            return pushTokens.get(devId);
        }
    }

    /** Copies of the statistics bodies uploaded so far, in arrival order (for the tests). */
    public static List<JsonObject> uploadedStats() {
        synchronized (LOCK) {
            List<JsonObject> copy = new ArrayList<>();
            for (JsonObject b : stats) copy.add(b.deepCopy());
            return copy;
        }
    }

    /** How many support-chat subscriptions the chat of user (a devId or a user name) holds (for the tests). */
    public static int chatListeners(String user) {
        synchronized (LOCK) {
            return stomp.listeners(users.chatKey(user));
        }
    }

    /** Drops every support-chat connection, as a lost network would (for the tests). */
    public static void dropChatConnections() {
        for (org.java_websocket.WebSocket conn : stomp.getConnections()) conn.closeConnection(1006, "connection lost");
    }

    private static List<JsonObject> liked(String kind, Iterable<String> ids) {
        List<JsonObject> list = new ArrayList<>();
        for (String id : ids) {
            JsonObject o = catalog.get(kind, id);
            if (o != null) list.add(0, o);
        }
        return list;
    }

    private static JsonObject settings(String base) {
        JsonObject o = new JsonObject();
        JsonArray urls = new JsonArray();
        urls.add(base);
        o.add("extraUrlList", urls);
        o.add("audioFreq", catalog.root.get("audioFreq"));
        JsonArray ads = new JsonArray();
        for (JsonObject ad : catalog.all("audioAds")) {
            JsonObject a = ad.deepCopy();
            a.addProperty("url", base + "/media/ads/" + Catalog.str(ad, "id") + ".wav");
            a.addProperty("img", base + "/media/img/ads/" + Catalog.str(ad, "id") + ".png");
            ads.add(a);
        }
        o.add("audioBanners", ads);
        Map<String, JsonArray> lists = new HashMap<>();
        JsonArray advList = new JsonArray();
        for (JsonObject adv : catalog.all("advList")) {
            String type = Catalog.str(adv, "listType");
            if (!lists.containsKey(type)) {
                JsonObject l = new JsonObject();
                l.addProperty("listType", type);
                l.add("items", new JsonArray());
                advList.add(l);
                lists.put(type, l.getAsJsonArray("items"));
            }
            JsonObject item = new JsonObject();
            item.add("id", adv.get("id"));
            item.add("position", adv.get("position"));
            item.add("banner", catalog.item("banners", need("banners", Catalog.str(adv, "banner")), base, null));
            lists.get(type).add(item);
        }
        o.add("advList", advList);
        return o;
    }

    /** A known plan gets a payment page that never reaches "order/success"; the trial is refused. */
    private static JsonObject order(Users.User u, String type, String base) {
        for (JsonElement e : catalog.root.getAsJsonArray("premiumTypes")) {
            JsonObject plan = e.getAsJsonObject();
            if (!plan.get("type").getAsString().equals(type)) continue;
            if (plan.get("isTrial").getAsBoolean()) break;
            JsonObject o = status(true);
            o.addProperty("redirectUrl", base + "/standin/payment?order=" + u.name + "-" + type);
            return o;
        }
        JsonObject o = status(false);
        o.addProperty("text", "This plan cannot be bought on the stand-in server.");
        o.addProperty("textRu", "Этот тариф нельзя купить на тестовом сервере.");
        return o;
    }

    private static JsonObject messages(String key, Map<String, String> q) {
        JsonObject o = new JsonObject();
        o.add("messages", users.messages(key, Catalog.intParam(q, "offset", 0), Catalog.intParam(q, "max", 40)));
        return o;
    }

    /** Songs, ads, images and clips; downloads count toward the song's dCount. */
    private static void media(Req r) throws IOException {
        String[] p = r.path.split("/");
        String name = p[p.length - 1];
        String id = p.length > 3 ? p[3].replaceFirst("\\..*$", "") : "";
        byte[] data = null;
        String type = "audio/wav";
        int rate = 0;
        synchronized (LOCK) {
            if (p.length == 4 && p[2].equals("songs") && catalog.get("songs", id) != null) {
                data = Media.wav(id, Catalog.songMs(catalog.get("songs", id)));
            } else if (p.length == 4 && p[2].equals("download") && catalog.get("songs", id) != null) {
                String token = r.q.get("access_token");
                if (token != null && users.byToken(token) == null) {
                    r.ex.sendResponseHeaders(401, -1);
                    return;
                }
                if (r.ex.getRequestHeaders().getFirst("Range") == null) {
                    JsonObject song = catalog.get("songs", id);
                    song.addProperty("dCount", song.get("dCount").getAsLong() + 1);
                }
                data = Media.wav(id, Catalog.songMs(catalog.get("songs", id)));
                rate = Media.DOWNLOAD_BYTES_PER_S;
            } else if (p.length == 4 && p[2].equals("ads") && catalog.get("audioAds", id) != null) {
                data = Media.wav("ad" + id, Media.SONG_MS);
            } else if (p.length == 5 && p[2].equals("img") && name.endsWith(".png")) {
                data = Media.png(p[3] + "/" + name);
                type = "image/png";
            } else if (p.length == 5 && p[2].equals("clips") && catalog.get("clips", p[3]) != null) {
                type = "application/vnd.apple.mpegurl";
                if (name.equals("master.m3u8")) data = Media.master().getBytes(StandardCharsets.UTF_8);
                for (String[] v : Media.VARIANTS) {
                    if (name.equals(v[0] + ".m3u8")) data = Media.mediaPlaylist(v[0]).getBytes(StandardCharsets.UTF_8);
                    for (int i = 0; i < Media.SEGMENTS; i++) {
                        if (name.equals(String.format("%s_%03d.mp3", v[0], i))) {
                            data = Media.segment(Integer.parseInt(v[1]));
                            type = "audio/mpeg";
                        }
                    }
                }
            }
        }
        if (data == null) {
            r.ex.sendResponseHeaders(404, -1);
        } else {
            Media.send(r.ex, data, type, rate);
        }
    }
}
