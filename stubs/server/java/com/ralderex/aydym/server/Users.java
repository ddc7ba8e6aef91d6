// Stand-in for the app's server, written from the app's calls: accounts, confirmation codes, tokens,
// each user's likes and own playlists, and the support-chat histories (all kept in memory).
package com.ralderex.aydym.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Users {
    static final class User {
        final String name;
        String password;
        final Set<String> likedSongs = new LinkedHashSet<>();
        final Set<String> favVideos = new LinkedHashSet<>();
        final Set<String> thumbVideos = new LinkedHashSet<>();
        final Set<String> likedPlaylists = new LinkedHashSet<>();

        User(String name) {
            this.name = name;
        }
    }

    private final Map<String, User> byName = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    /** username -> {code, password} of a registration waiting for its code. */
    private final Map<String, String[]> pending = new HashMap<>();
    /** The users' own playlists by id: {id, name, owner, songs[]}. */
    final Map<String, JsonObject> playlists = new HashMap<>();
    /** Chat history per chat key ("user:<name>" or "dev:<devId>"), oldest first. */
    private final Map<String, List<JsonObject>> chats = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextPlaylistId = 1001;

    static boolean validUsername(String username) {
        return username != null && (username.matches("993\\d{8}") || username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"));
    }

    /** Starts a registration: a new code, written to the log since no SMS or e-mail can be sent. */
    void register(String username, String password) {
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        pending.put(username, new String[]{code, password});
        System.out.println("[stand-in server] confirmation code for " + username + ": " + code);
    }

    /** The confirmation code waiting for username, or null (for tests that drive the code screen). */
    public static String confirmationCode(String username) {
        synchronized (StandInServer.LOCK) {
            String[] p = StandInServer.users == null ? null : StandInServer.users.pending.get(username);
            return p == null ? null : p[0];
        }
    }

    boolean hasPending(String username) {
        return pending.containsKey(username);
    }

    /** Checks the code; on a match the account exists (password from the registration, if any). */
    User confirm(String username, String code) {
        String[] p = pending.get(username);
        if (p == null || !p[0].equals(code)) return null;
        pending.remove(username);
        User u = byName.computeIfAbsent(username, User::new);
        if (p[1] != null) u.password = p[1];
        return u;
    }

    User login(String username, String password) {
        User u = byName.get(username);
        return u != null && u.password != null && u.password.equals(password) ? u : null;
    }

    User byName(String name) {
        return byName.get(name);
    }

    User byToken(String token) {
        return byToken.get(token);
    }

    /** Login/confirm answer: a new token for u. */
    JsonObject session(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        byToken.put(token, u);
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        o.addProperty("username", u.name);
        o.addProperty("token_type", "Bearer");
        o.addProperty("access_token", token);
        o.addProperty("profileType", "STANDARD");
        return o;
    }

    void logout(String token) {
        if (token != null) byToken.remove(token);
    }

    /** How many users gave the clip a thumb-up. */
    int thumbs(String clipId) {
        int n = 0;
        for (User u : byName.values()) if (u.thumbVideos.contains(clipId)) n++;
        return n;
    }

    /** The user's own playlist id; 401 without a user, 404 when it is missing or someone else's. */
    JsonObject personal(User u, String id) {
        if (u == null) throw new StandInServer.HttpError(401, "Sign in first");
        JsonObject p = playlists.get(id);
        if (p == null || !u.name.equals(Catalog.str(p, "owner"))) {
            throw new StandInServer.HttpError(404, "Playlist not found");
        }
        return p;
    }

    List<JsonObject> personalOf(User u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : playlists.values()) if (u.name.equals(Catalog.str(p, "owner"))) list.add(p);
        list.sort((a, b) -> Integer.compare(a.get("id").getAsInt(), b.get("id").getAsInt()));
        return list;
    }

    JsonObject newPlaylist(User u, String name) {
        JsonObject p = new JsonObject();
        p.addProperty("id", String.valueOf(nextPlaylistId++));
        p.addProperty("name", name);
        p.addProperty("owner", u.name);
        p.add("songs", new JsonArray());
        playlists.put(p.get("id").getAsString(), p);
        return p;
    }

    /** Chat key of a user name or device id, as the support stand-in names it. */
    String chatKey(String userOrDevId) {
        return byName.containsKey(userOrDevId) ? "user:" + userOrDevId : "dev:" + userOrDevId;
    }

    /** Stores a TEXT chat message in the history of key and returns it as the app parses it. */
    JsonObject addMessage(String key, String content, boolean fromMe) {
        Date now = new Date();
        JsonObject m = new JsonObject();
        m.addProperty("content", content);
        m.addProperty("fromMe", fromMe);
        m.addProperty("date", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(now));
        m.addProperty("dateRu", new SimpleDateFormat("dd.MM.yyyy HH:mm", new Locale("ru")).format(now));
        m.addProperty("type", "TEXT");
        chats.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
        System.out.println("[stand-in server] chat " + key + (fromMe ? " <- " : " -> ") + content);
        return m;
    }

    /** One page of the history of key, newest first. */
    JsonArray messages(String key, int offset, int max) {
        List<JsonObject> list = chats.getOrDefault(key, new ArrayList<>());
        JsonArray out = new JsonArray();
        for (int i = list.size() - 1 - offset; i >= 0 && out.size() < max; i--) out.add(list.get(i));
        return out;
    }
}
