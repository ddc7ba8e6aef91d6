// Stand-in for the app's server, written from the app's calls: the catalogue read from catalog.json
// and the item JSON the app parses, with URLs made absolute on this server.
package com.ralderex.aydym.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {
    /** Query parameters that filter a list when the item has the same key. */
    private static final String[] FILTERS = {"artistId", "albumId", "genreId", "videoTypeId", "artistTypeId"};
    /** Search sections (response key) and the catalogue kind behind each. */
    static final String[][] SECTIONS = {{"artists", "artists"}, {"songs", "songs"}, {"videos", "clips"},
            {"banners", "banners"}, {"albums", "albums"}, {"playlists", "playlists"}, {"genres", "genres"}};
    /** Hits per section in a search without a type. */
    static final int PREVIEW = 5;

    final JsonObject root;
    final String lastChanged;
    private final Map<String, Map<String, JsonObject>> byId = new HashMap<>();
    private final Users users;

    Catalog(Path file, Users users) throws IOException {
        this.users = users;
        root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        lastChanged = String.valueOf(Files.getLastModifiedTime(file).toMillis());
        for (String kind : root.keySet()) {
            Map<String, JsonObject> index = new HashMap<>();
            if (root.get(kind).isJsonArray()) {
                for (JsonElement e : root.getAsJsonArray(kind)) {
                    if (e.isJsonObject() && e.getAsJsonObject().has("id")) index.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
                }
            }
            byId.put(kind, index);
        }
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    List<JsonObject> all(String kind) {
        List<JsonObject> list = new ArrayList<>();
        if (root.has(kind)) for (JsonElement e : root.getAsJsonArray(kind)) list.add(e.getAsJsonObject());
        return list;
    }

    JsonObject get(String kind, String id) {
        Map<String, JsonObject> index = byId.get(kind);
        return index == null || id == null ? null : index.get(id);
    }

    /** Songs of a public playlist; a chart (statShow) playlist is ranked by listens. */
    List<JsonObject> playlistSongs(JsonObject playlist) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : playlist.getAsJsonArray("songs")) {
            JsonObject song = get("songs", e.getAsString());
            if (song != null) list.add(song);
        }
        if (playlist.has("statShow") && playlist.get("statShow").getAsBoolean()) {
            list.sort(Comparator.comparingLong((JsonObject s) -> -s.get("lCount").getAsLong()));
        }
        return list;
    }

    /** A song's length: its "seconds" in the catalogue, else Media.SONG_MS. */
    static int songMs(JsonObject song) {
        return song.has("seconds") ? song.get("seconds").getAsInt() * 1000 : Media.SONG_MS;
    }

    private static String duration(int seconds) {
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String img(String base, String kind, String id) {
        return base + "/media/img/" + kind + "/" + id + ".png";
    }

    /** The JSON the app reads for one item of the given kind, for user u (null = guest). */
    JsonObject item(String kind, JsonObject s, String base, Users.User u) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : s.entrySet()) {
            if (e.getValue().isJsonPrimitive()) o.add(e.getKey(), e.getValue());
        }
        String id = str(s, "id");
        switch (kind) {
            case "songs":
                o.addProperty("artistName", str(get("artists", str(s, "artistId")), "name"));
                o.addProperty("artistCode", str(s, "artistId"));
                o.addProperty("coverUrl", img(base, kind, id));
                o.addProperty("shareUrl", base + "/song/share/" + id);
                o.addProperty("duration", duration(songMs(s) / 1000));
                o.addProperty("durationInMs", songMs(s));
                o.addProperty("songUrl", base + "/media/songs/" + id + ".wav");
                o.addProperty("dUrl", base + "/media/download/" + id);
                o.addProperty("bitRate", String.valueOf(Media.RATE * 16 / 1000));
                o.addProperty("fileSize", String.valueOf(Media.wavBytes(songMs(s))));
                o.addProperty("lCount", str(s, "lCount"));
                o.addProperty("dCount", str(s, "dCount"));
                o.addProperty("dinlemeSany", str(s, "lCount"));
                o.addProperty("gocurmeSany", str(s, "dCount"));
                o.addProperty("liked", u != null && u.likedSongs.contains(id));
                break;
            case "artists":
            case "albums":
            case "genres":
                o.addProperty("imageUrl", img(base, kind, id));
                o.addProperty("shareUrl", base + "/" + kind.substring(0, kind.length() - 1) + "/share/" + id);
                if (kind.equals("albums")) o.addProperty("artistName", str(get("artists", str(s, "artistId")), "name"));
                break;
            case "playlists": {
                boolean personal = s.has("owner");
                int count = s.getAsJsonArray("songs").size();
                o.remove("owner");
                o.addProperty("playlistId", id);
                o.addProperty("code", id);
                o.addProperty("imageUrl", img(base, kind, id));
                o.addProperty("shareUrl", personal ? null : base + "/playlist/share/" + id);
                o.addProperty("duration", duration(count * Media.SONG_MS / 1000));
                o.addProperty("type", personal ? "PERSONAL" : "PUBLIC");
                o.addProperty("songCount", count);
                o.addProperty("liked", u != null && u.likedPlaylists.contains(id));
                o.addProperty("statShow", s.has("statShow") && s.get("statShow").getAsBoolean());
                break;
            }
            case "clips":
                o.addProperty("artistName", str(get("artists", str(s, "artistId")), "name"));
                o.addProperty("streamUrl", base + "/media/clips/" + id + "/master.m3u8");
                o.addProperty("coverUrl", img(base, kind, id));
                o.addProperty("shareUrl", base + "/videoplay/" + id);
                o.addProperty("lCount", str(s, "lCount"));
                o.addProperty("likeCount", String.valueOf(s.get("likeCount").getAsInt() + users.thumbs(id)));
                break;
            case "banners": {
                String url = str(s, "url");
                o.addProperty("url", url == null ? "" : url.startsWith("/") ? base + url : url);
                o.addProperty("bannerUrl", img(base, kind, id));
                o.addProperty("gif", s.has("gif") && s.get("gif").getAsBoolean());
                break;
            }
            case "dashboard":
                o.add("params", s.has("params") ? s.get("params") : new JsonObject());
                break;
            default:
                break;
        }
        return o;
    }

    /** Items of src that pass the request's filters (FILTERS and mask). */
    List<JsonObject> filter(String kind, List<JsonObject> src, Map<String, String> q) {
        List<JsonObject> hits = new ArrayList<>();
        String mask = q.get("mask") == null ? null : q.get("mask").toLowerCase(Locale.ROOT).trim();
        next:
        for (JsonObject s : src) {
            for (String f : FILTERS) {
                if (q.get(f) != null && !q.get(f).equals(str(s, f))) continue next;
            }
            if (mask != null && !mask.isEmpty()) {
                StringBuilder text = new StringBuilder();
                for (String t : new String[]{str(s, "name"), str(s, "title"), str(s, "titleRu"),
                        str(get("artists", str(s, "artistId")), "name")}) {
                    if (t != null) text.append(t.toLowerCase(Locale.ROOT)).append('\n');
                }
                if (text.indexOf(mask) < 0) continue;
            }
            hits.add(s);
        }
        return hits;
    }

    static int intParam(Map<String, String> q, String key, int def) {
        try {
            return q.get(key) == null ? def : Math.max(0, Integer.parseInt(q.get(key)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** One page (offset/max) of hits as item JSON; songs get their 1-based list position as sortOrder. */
    JsonArray page(String kind, List<JsonObject> hits, Map<String, String> q, int defMax, String base, Users.User u) {
        int offset = intParam(q, "offset", 0);
        int max = intParam(q, "max", defMax);
        JsonArray data = new JsonArray();
        for (int i = offset; i < hits.size() && i < offset + max; i++) {
            JsonObject o = item(kind, hits.get(i), base, u);
            if (kind.equals("songs")) {
                o.addProperty("sortOrder", i + 1);
                o.addProperty("preDateOrder", i + 1);
            }
            data.add(o);
        }
        return data;
    }

    JsonObject list(String kind, List<JsonObject> src, Map<String, String> q, String base, Users.User u) {
        JsonObject out = new JsonObject();
        out.add("data", page(kind, filter(kind, src, q), q, 40, base, u));
        return out;
    }

    /** Songs list: by playlistId (public or the user's own), else the whole catalogue, then filters. */
    JsonObject songs(Map<String, String> q, String base, Users.User u) {
        String playlistId = q.get("playlistId");
        if (playlistId == null) return list("songs", all("songs"), q, base, u);
        JsonObject playlist = get("playlists", playlistId);
        List<JsonObject> src;
        if (playlist != null) {
            src = playlistSongs(playlist);
        } else {
            playlist = users.personal(u, playlistId);
            src = new ArrayList<>();
            for (JsonElement e : playlist.getAsJsonArray("songs")) src.add(get("songs", e.getAsString()));
        }
        List<JsonObject> hits = filter("songs", src, q);
        JsonArray data = page("songs", hits, q, 40, base, u);
        List<String> order = new ArrayList<>();
        for (JsonElement e : playlist.getAsJsonArray("songs")) order.add(e.getAsString());
        for (JsonElement e : data) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("playlistId", playlistId);
            o.addProperty("preDateOrder", order.indexOf(str(o, "id")) + 1);
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    /**
     * Search by mask, each section as {"data","total"}: with a type, that section alone, one page
     * (offset/max); without, every section with its first PREVIEW hits (a longer total offers "show all").
     */
    JsonObject search(Map<String, String> q, String base, Users.User u) {
        JsonObject out = new JsonObject();
        for (String[] section : SECTIONS) {
            if (q.get("type") != null && !q.get("type").equals(section[0])) continue;
            List<JsonObject> hits = filter(section[1], all(section[1]), q);
            JsonObject part = new JsonObject();
            part.add("data", q.get("type") != null ? page(section[1], hits, q, 40, base, u)
                    : page(section[1], hits, new HashMap<>(), PREVIEW, base, u));
            part.addProperty("total", hits.size());
            out.add(section[0], part);
        }
        return out;
    }

    /** Clips related to clipId: same artist first, then same video type, then the rest. */
    JsonObject nearestClips(String clipId, Map<String, String> q, String base, Users.User u) {
        JsonObject clip = get("clips", clipId);
        if (clip == null) throw new StandInServer.HttpError(404, "Video not found");
        String artistId = q.get("artistId") != null ? q.get("artistId") : str(clip, "artistId");
        String typeId = str(clip, "videoTypeId");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject c : all("clips")) if (!clipId.equals(str(c, "id"))) hits.add(c);
        hits.sort(Comparator.comparingInt((JsonObject c) -> (artistId.equals(str(c, "artistId")) ? -2 : 0)
                + (typeId.equals(str(c, "videoTypeId")) ? -1 : 0)));
        JsonObject out = new JsonObject();
        out.add("data", page("clips", hits, q, 40, base, u));
        return out;
    }

    /** Clip detail as FragmentVideoPlayer / VideoPlayerActivity read it. */
    JsonObject clipDetail(String id, String base, Users.User u) {
        JsonObject clip = get("clips", id);
        if (clip == null) throw new StandInServer.HttpError(404, "Video not found");
        JsonObject o = item("clips", clip, base, u);
        o.addProperty("isFavorite", u != null && u.favVideos.contains(id));
        o.add("videoType", get("videoTypes", str(clip, "videoTypeId")));
        return o;
    }

    /** Adds uploaded listen counts ({"<period>":[{"<id>":{"c":n}}]}) to the songs' or clips' counters. */
    void addListens(String kind, JsonObject body) {
        if (!body.has("stats")) return;
        for (JsonElement stat : body.getAsJsonArray("stats")) {
            JsonObject st = stat.getAsJsonObject();
            if (!st.has("listens")) continue;
            for (JsonElement period : st.getAsJsonArray("listens")) {
                for (Map.Entry<String, JsonElement> p : period.getAsJsonObject().entrySet()) {
                    for (JsonElement counts : p.getValue().getAsJsonArray()) {
                        for (Map.Entry<String, JsonElement> c : counts.getAsJsonObject().entrySet()) {
                            JsonObject item = get(kind, c.getKey());
                            if (item != null) {
                                item.addProperty("lCount", item.get("lCount").getAsLong()
                                        + c.getValue().getAsJsonObject().get("c").getAsLong());
                            }
                        }
                    }
                }
            }
        }
    }
}
