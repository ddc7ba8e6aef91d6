// Stand-in for the app's server, written from the app's calls: the legacy form API the
// com.ralderex.asyncTask loaders post to (Constant.SERVER_URL = /legacy/api). Every answer is
// computed from the catalogue, in the {"ONLINE_MP3": ...} shapes LoadAbout, LoadHome, LoadSearch
// and LoadSong parse. Form fields are those of Methods.getAPIRequest.
package com.ralderex.aydym.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LegacyApi implements HttpHandler {
    /** Items per page; the form's page counts from 1 (0 also means the first page). */
    private static final int PAGE = 20;

    private final Catalog catalog;

    LegacyApi(Catalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = StandInServer.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : StandInServer.HOST + ":" + StandInServer.HTTP_PORT);
            System.out.println("[stand-in server] legacy " + ex.getRequestMethod() + " " + p);
            JsonElement answer;
            synchronized (StandInServer.LOCK) {
                answer = answer(p, base);
            }
            if (answer == null) {
                reply(ex, 400, "{\"error\":\"Unknown action\"}");
            } else {
                JsonObject o = new JsonObject();
                o.add("ONLINE_MP3", answer);
                reply(ex, 200, o.toString());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "{\"error\":\"Server error\"}");
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private JsonElement answer(Map<String, String> p, String base) {
        String action = p.get("action");
        if (action == null) return null;
        switch (action) {
            case "app_details":
                return about(base);
            case "home":
                return home(base);
            case "search":
                return search(p, base);
            case "songs":
                return songs(p, base);
            default:
                return null;
        }
    }

    private static boolean given(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static <T> List<T> page(List<T> src, Map<String, String> p) {
        int page = Catalog.intParam(p, "page", 0);
        int from = Math.min(src.size(), Math.max(0, page - 1) * PAGE);
        return src.subList(from, Math.min(src.size(), from + PAGE));
    }

    /** The catalogue's "about" section (site paths made absolute) plus the banner settings the catalogue implies. */
    private JsonArray about(String base) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : catalog.root.getAsJsonObject("about").entrySet()) {
            String v = e.getValue().getAsString();
            o.addProperty(e.getKey(), v.startsWith("/") ? base + v : v);
        }
        List<JsonObject> player = adBanners("MAIN_PLAYER", base);
        JsonObject first = player.isEmpty() ? null : player.get(0);
        o.addProperty("top_banner_bar", String.valueOf(bannerRow(1, base).size() > 0));
        o.addProperty("middle_banner_bar", String.valueOf(adBanners("MAIN_BOTTOM", base).size() > 0));
        o.addProperty("player_banner_bar", String.valueOf(first != null));
        o.addProperty("player_banner_txt", first == null ? "" : Catalog.str(first, "banner_txt"));
        o.addProperty("player_banner_image", first == null ? "" : Catalog.str(first, "image_url"));
        o.addProperty("player_banner_url", first == null ? "" : Catalog.str(first, "web_url"));
        JsonArray list = new JsonArray();
        list.add(o);
        return list;
    }

    /**
     * Home: each public playlist as a banner with its songs, artists by their newest song, albums
     * newest first, the most listened songs, and picture banners: the dashboard's first and second
     * banner rows (main, top) and the MAIN_BOTTOM ad banners (middle).
     */
    private JsonObject home(String base) {
        JsonObject o = new JsonObject();
        JsonArray homeBanners = new JsonArray();
        for (JsonObject playlist : catalog.all("playlists")) {
            JsonObject item = catalog.item("playlists", playlist, base, null);
            List<JsonObject> songs = catalog.playlistSongs(playlist);
            JsonObject b = new JsonObject();
            b.addProperty("bid", Catalog.str(playlist, "id"));
            b.addProperty("banner_title", Catalog.str(playlist, "name"));
            b.addProperty("banner_sort_info", item.get("statShow").getAsBoolean() ? "listens" : "playlist");
            b.addProperty("banner_image", Catalog.str(item, "imageUrl"));
            b.addProperty("total_songs", String.valueOf(songs.size()));
            b.add("songs_list", songList(songs, base));
            homeBanners.add(b);
        }
        o.add("home_banner", homeBanners);

        Set<String> artistIds = new LinkedHashSet<>();
        for (JsonObject song : byNewest(catalog.all("songs"))) artistIds.add(Catalog.str(song, "artistId"));
        for (JsonObject artist : catalog.all("artists")) artistIds.add(Catalog.str(artist, "id"));
        JsonArray artists = new JsonArray();
        for (String id : artistIds) {
            if (catalog.get("artists", id) != null) artists.add(artist(catalog.get("artists", id), base));
        }
        o.add("latest_artist", artists);

        JsonArray albums = new JsonArray();
        for (JsonObject album : byNewest(catalog.all("albums"))) albums.add(album(album, base));
        o.add("latest_album", albums);

        List<JsonObject> trending = catalog.all("songs");
        trending.sort(Comparator.comparingLong((JsonObject s) -> -s.get("lCount").getAsLong()));
        o.add("trending_songs", songList(trending.subList(0, Math.min(PAGE, trending.size())), base));

        o.add("banners_main", toArray(bannerRow(0, base)));
        o.add("banners_top", toArray(bannerRow(1, base)));
        o.add("banners_middle", toArray(adBanners("MAIN_BOTTOM", base)));
        return o;
    }

    /** Albums, artists and songs whose name (or artist name) holds search_text; one page of each. */
    private JsonObject search(Map<String, String> p, String base) {
        Map<String, String> q = new HashMap<>();
        q.put("mask", p.get("search_text"));
        JsonObject o = new JsonObject();
        JsonArray albums = new JsonArray();
        for (JsonObject album : page(catalog.filter("albums", catalog.all("albums"), q), p)) albums.add(album(album, base));
        o.add("search_album", albums);
        JsonArray artists = new JsonArray();
        for (JsonObject artist : page(catalog.filter("artists", catalog.all("artists"), q), p)) artists.add(artist(artist, base));
        o.add("search_artist", artists);
        o.add("search_songs", songList(page(catalog.filter("songs", catalog.all("songs"), q), p), base));
        return o;
    }

    /**
     * One page of songs: the song song_id, or the songs of home banner banner_id, else the whole
     * catalogue; narrowed by cat_id (genre), album_id, artist_id and search_text. An id the catalogue
     * does not hold gives a {success, msg} entry instead.
     */
    private JsonObject songs(Map<String, String> p, String base) {
        String[][] ids = {{"song_id", "songs"}, {"banner_id", "playlists"}, {"cat_id", "genres"},
                {"album_id", "albums"}, {"artist_id", "artists"}};
        JsonObject o = new JsonObject();
        for (String[] id : ids) {
            if (given(p.get(id[0])) && catalog.get(id[1], p.get(id[0])) == null) {
                JsonObject status = new JsonObject();
                status.addProperty("success", "0");
                status.addProperty("msg", "No " + id[1].substring(0, id[1].length() - 1) + " with id " + p.get(id[0]));
                JsonArray list = new JsonArray();
                list.add(status);
                o.add("songs_list", list);
                return o;
            }
        }
        List<JsonObject> src;
        if (given(p.get("song_id"))) {
            src = Collections.singletonList(catalog.get("songs", p.get("song_id")));
        } else if (given(p.get("banner_id"))) {
            src = catalog.playlistSongs(catalog.get("playlists", p.get("banner_id")));
        } else {
            src = catalog.all("songs");
        }
        Map<String, String> q = new HashMap<>();
        if (given(p.get("cat_id"))) q.put("genreId", p.get("cat_id"));
        if (given(p.get("album_id"))) q.put("albumId", p.get("album_id"));
        if (given(p.get("artist_id"))) q.put("artistId", p.get("artist_id"));
        q.put("mask", p.get("search_text"));
        o.add("songs_list", songList(page(catalog.filter("songs", src, q), p), base));
        return o;
    }

    private static List<JsonObject> byNewest(List<JsonObject> list) {
        list.sort(Comparator.comparing((JsonObject s) -> Catalog.str(s, "date")).reversed());
        return list;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) array.add(o);
        return array;
    }

    private JsonArray songList(List<JsonObject> songs, String base) {
        JsonArray list = new JsonArray();
        for (JsonObject s : songs) {
            JsonObject item = catalog.item("songs", s, base, null);
            JsonObject o = new JsonObject();
            o.addProperty("id", Catalog.str(s, "id"));
            o.addProperty("cat_id", Catalog.str(s, "genreId"));
            o.addProperty("category_name", Catalog.str(catalog.get("genres", Catalog.str(s, "genreId")), "name"));
            o.addProperty("mp3_artist", Catalog.str(item, "artistName"));
            o.addProperty("mp3_title", Catalog.str(s, "name"));
            o.addProperty("mp3_url", Catalog.str(item, "songUrl"));
            o.addProperty("mp3_description", Catalog.str(catalog.get("albums", Catalog.str(s, "albumId")), "name"));
            o.addProperty("mp3_duration", Catalog.str(item, "duration"));
            o.addProperty("mp3_thumbnail_b", Catalog.str(item, "coverUrl"));
            o.addProperty("mp3_thumbnail_s", Catalog.str(item, "coverUrl"));
            // The catalogue keeps no star ratings, so none are reported.
            o.addProperty("total_rate", "0");
            o.addProperty("user_rate", "0");
            o.addProperty("total_views", Catalog.str(s, "lCount"));
            o.addProperty("total_download", Catalog.str(s, "dCount"));
            list.add(o);
        }
        return list;
    }

    private JsonObject artist(JsonObject artist, String base) {
        JsonObject item = catalog.item("artists", artist, base, null);
        JsonObject o = new JsonObject();
        o.addProperty("id", Catalog.str(artist, "id"));
        o.addProperty("artist_name", Catalog.str(artist, "name"));
        o.addProperty("artist_image", Catalog.str(item, "imageUrl"));
        o.addProperty("artist_image_thumb", Catalog.str(item, "imageUrl"));
        return o;
    }

    private JsonObject album(JsonObject album, String base) {
        JsonObject item = catalog.item("albums", album, base, null);
        JsonObject o = new JsonObject();
        o.addProperty("aid", Catalog.str(album, "id"));
        o.addProperty("album_name", Catalog.str(album, "name"));
        o.addProperty("album_image", Catalog.str(item, "imageUrl"));
        o.addProperty("album_image_thumb", Catalog.str(item, "imageUrl"));
        return o;
    }

    /** A picture banner; one without its own link opens its page on this server. */
    private JsonObject localBanner(JsonObject banner, String base) {
        JsonObject item = catalog.item("banners", banner, base, null);
        String id = Catalog.str(banner, "id");
        JsonObject o = new JsonObject();
        o.addProperty("banner_txt", Catalog.str(banner, "title"));
        o.addProperty("bannerid", id);
        o.addProperty("image_url", Catalog.str(item, "bannerUrl"));
        o.addProperty("web_url", Catalog.str(item, "url").isEmpty() ? base + "/standin/page/" + id : Catalog.str(item, "url"));
        return o;
    }

    /** Banners of the n-th (0-based) BANNERS row of the dashboard; empty when there is no such row. */
    private List<JsonObject> bannerRow(int n, String base) {
        List<JsonObject> list = new ArrayList<>();
        int row = 0;
        for (JsonObject d : catalog.all("dashboard")) {
            if (!"BANNERS".equals(Catalog.str(d, "type")) || row++ != n) continue;
            for (JsonObject b : catalog.all("banners")) {
                if (Catalog.str(d, "id").equals(Catalog.str(b, "rowId"))) list.add(localBanner(b, base));
            }
        }
        return list;
    }

    /** The ad banners of one advList type, by position. */
    private List<JsonObject> adBanners(String listType, String base) {
        List<JsonObject> ads = new ArrayList<>();
        for (JsonObject adv : catalog.all("advList")) if (listType.equals(Catalog.str(adv, "listType"))) ads.add(adv);
        ads.sort(Comparator.comparingInt((JsonObject a) -> a.get("position").getAsInt()));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject adv : ads) list.add(localBanner(catalog.get("banners", Catalog.str(adv, "banner")), base));
        return list;
    }
}
