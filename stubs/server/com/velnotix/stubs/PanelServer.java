// Stands in for the Xtream-style IPTV panel the app logs in to and reads from: player_api.php
// (login and the actions the app calls), xmltv.php (a guide laid out around the current time), the
// stream paths the app builds (live/, movie/, series/, timeshift/; movies and episodes redirect to
// media/ as a panel hands them on to where the file lies) and the images its data names, all
// answered from stubs/data/panel.json. Streams are a small body whose headers tell the player
// stand-ins the duration (X-Content-Duration, seconds) and tracks (X-Audio-Tracks, X-Text-Tracks).
package com.velnotix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class PanelServer {

    private static final long HOUR = 3600_000L;
    private static final int HOURS_BEFORE = 6, HOURS_AFTER = 6;

    private record Programme(long start, long stop, String title, String desc) {}

    private final JsonObject data;
    private HttpServer server;

    public PanelServer() throws IOException {
        data = StubServers.readJson("panel.json");
    }

    public void start(int port) throws IOException {
        server = StubServers.serve(port, this::handle);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        Map<String, String> query = StubServers.query(exchange);
        if (path.equals("/player_api.php"))
            playerApi(exchange, query, base);
        else if (path.equals("/xmltv.php"))
            xmltv(exchange, query, base);
        else if (path.matches("/images/[\\w-]+\\.png"))
            image(exchange, StubServers.DATA.resolve(path.substring(1)));
        else if (path.startsWith("/media/"))
            stream(exchange, path.substring(7).split("/"), null);
        else
            stream(exchange, path.substring(1).split("/"), base);
    }

    // ---- player_api.php

    private void playerApi(HttpExchange exchange, Map<String, String> query, String base) throws IOException {
        JsonObject account = account(query.get("username"), query.get("password"));
        String action = query.getOrDefault("action", "");
        if (account == null || (!action.isEmpty() && expired(account))) {
            JsonObject userInfo = new JsonObject();
            userInfo.addProperty("auth", 0);
            JsonObject reply = new JsonObject();
            reply.add("user_info", userInfo);
            StubServers.sendJson(exchange, 200, reply);
            return;
        }
        JsonElement reply;
        switch (action) {
            case "":
                reply = login(account, base, exchange.getLocalAddress().getPort());
                break;
            case "get_live_categories":
                reply = data.get("live_categories");
                break;
            case "get_vod_categories":
                reply = data.get("vod_categories");
                break;
            case "get_series_categories":
                reply = data.get("series_categories");
                break;
            case "get_live_streams":
                reply = list("channels", query.get("category_id"), base);
                break;
            case "get_vod_streams":
                reply = list("movies", query.get("category_id"), base);
                break;
            case "get_series":
                reply = list("series", query.get("category_id"), base);
                break;
            case "get_vod_info":
                reply = vodInfo(find("movies", "stream_id", query.get("vod_id")), base);
                break;
            case "get_series_info":
                reply = seriesInfo(find("series", "series_id", query.get("series_id")), base);
                break;
            case "get_simple_data_table":
                reply = simpleDataTable(find("channels", "stream_id", query.get("stream_id")));
                break;
            default:
                reply = new JsonArray();
        }
        StubServers.sendJson(exchange, 200, reply);
    }

    private JsonObject login(JsonObject account, String base, int port) {
        JsonObject userInfo = new JsonObject();
        for (String key : new String[]{"username", "password", "message"})
            userInfo.add(key, account.get(key));
        userInfo.addProperty("auth", 1);
        userInfo.addProperty("status", expired(account) ? "Expired" : "Active");
        userInfo.add("exp_date", expDate(account));
        for (String key : new String[]{"is_trial", "active_cons", "created_at", "max_connections"})
            userInfo.add(key, account.get(key));
        JsonObject server = data.getAsJsonObject("server");
        JsonObject serverInfo = new JsonObject();
        serverInfo.addProperty("url", URI.create(base).getHost());
        serverInfo.addProperty("port", String.valueOf(port));
        serverInfo.add("https_port", server.get("https_port"));
        serverInfo.addProperty("server_protocol", "http");
        serverInfo.add("rtmp_port", server.get("rtmp_port"));
        serverInfo.add("timezone", server.get("timezone"));
        serverInfo.addProperty("timestamp_now", String.valueOf(System.currentTimeMillis() / 1000));
        serverInfo.addProperty("time_now", serverTime().format(new Date()));
        JsonObject reply = new JsonObject();
        reply.add("user_info", userInfo);
        reply.add("server_info", serverInfo);
        return reply;
    }

    // Live streams, movies or series of one category, or of all when none is named.
    private JsonArray list(String kind, String categoryId, String base) {
        JsonArray reply = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(kind)) {
            JsonObject item = element.getAsJsonObject();
            if (categoryId == null || categoryId.isEmpty() || categoryId.equals(item.get("category_id").getAsString()))
                reply.add(kind.equals("channels") ? liveStream(item, base) : kind.equals("movies") ? vodStream(item, base) : series(item, base));
        }
        return reply;
    }

    private JsonObject liveStream(JsonObject channel, String base) {
        JsonObject stream = new JsonObject();
        for (String key : new String[]{"num", "name", "stream_id", "epg_channel_id", "category_id", "added", "tv_archive", "tv_archive_duration"})
            stream.add(key, channel.get(key));
        stream.addProperty("stream_type", "live");
        stream.addProperty("stream_icon", url(base, channel.get("icon").getAsString()));
        stream.addProperty("custom_sid", "");
        stream.addProperty("direct_source", "");
        return stream;
    }

    private JsonObject vodStream(JsonObject movie, String base) {
        JsonObject stream = new JsonObject();
        for (String key : new String[]{"num", "name", "stream_id", "category_id", "container_extension", "rating"})
            stream.add(key, movie.get(key));
        stream.addProperty("stream_type", "movie");
        stream.addProperty("stream_icon", url(base, movie.get("poster").getAsString()));
        stream.addProperty("rating_5based", movie.get("rating").getAsDouble() / 2);
        long today = System.currentTimeMillis() / 1000 / 86400 * 86400;
        stream.addProperty("added", String.valueOf(today - movie.get("added_days_ago").getAsLong() * 86400));
        stream.addProperty("custom_sid", "");
        stream.addProperty("direct_source", "");
        return stream;
    }

    private JsonObject vodInfo(JsonObject movie, String base) {
        JsonObject reply = new JsonObject();
        if (movie == null)
            return reply;
        JsonObject info = new JsonObject();
        for (String key : new String[]{"name", "plot", "releasedate", "director", "genre", "cast", "youtube_trailer", "rating", "duration_secs"})
            info.add(key, movie.get(key));
        info.addProperty("duration", duration(movie.get("duration_secs").getAsInt()));
        info.addProperty("movie_image", url(base, movie.get("poster").getAsString()));
        info.add("backdrop_path", urls(base, movie.getAsJsonArray("backdrops")));
        JsonObject movieData = new JsonObject();
        for (String key : new String[]{"stream_id", "name", "container_extension"})
            movieData.add(key, movie.get(key));
        movieData.addProperty("direct_source", "");
        reply.add("info", info);
        reply.add("movie_data", movieData);
        return reply;
    }

    private JsonObject series(JsonObject series, String base) {
        JsonObject item = new JsonObject();
        for (String key : new String[]{"num", "name", "series_id", "plot", "cast", "director", "genre", "releaseDate", "last_modified", "rating", "youtube_trailer", "episode_run_time", "category_id"})
            item.add(key, series.get(key));
        item.addProperty("cover", url(base, series.get("cover").getAsString()));
        item.addProperty("rating_5based", series.get("rating").getAsDouble() / 2);
        item.add("backdrop_path", urls(base, series.getAsJsonArray("backdrops")));
        return item;
    }

    private JsonObject seriesInfo(JsonObject series, String base) {
        JsonObject reply = new JsonObject();
        if (series == null)
            return reply;
        JsonArray seasons = new JsonArray();
        JsonObject episodes = new JsonObject();
        String cover = url(base, series.get("cover").getAsString());
        for (JsonElement seasonElement : series.getAsJsonArray("seasons")) {
            JsonObject season = seasonElement.getAsJsonObject();
            JsonArray seasonEpisodes = season.getAsJsonArray("episodes");
            JsonObject seasonInfo = new JsonObject();
            seasonInfo.add("season_number", season.get("season_number"));
            seasonInfo.add("name", season.get("name"));
            seasonInfo.addProperty("episode_count", seasonEpisodes.size());
            seasonInfo.addProperty("cover", cover);
            seasons.add(seasonInfo);
            JsonArray list = new JsonArray();
            for (int i = 0; i < seasonEpisodes.size(); i++) {
                JsonObject episode = seasonEpisodes.get(i).getAsJsonObject();
                JsonObject info = new JsonObject();
                info.addProperty("movie_image", cover);
                info.add("plot", episode.get("plot"));
                info.add("duration_secs", episode.get("duration_secs"));
                info.addProperty("duration", duration(episode.get("duration_secs").getAsInt()));
                JsonObject item = new JsonObject();
                for (String key : new String[]{"id", "title", "container_extension"})
                    item.add(key, episode.get(key));
                item.addProperty("episode_num", i + 1);
                item.add("season", season.get("season_number"));
                item.addProperty("direct_source", "");
                item.add("info", info);
                list.add(item);
            }
            episodes.add(season.get("season_number").getAsString(), list);
        }
        reply.add("seasons", seasons);
        reply.add("info", series(series, base));
        reply.add("episodes", episodes);
        return reply;
    }

    // The channel's programmes, with times in the panel's time zone and texts in base64.
    private JsonObject simpleDataTable(JsonObject channel) {
        JsonArray listings = new JsonArray();
        // A listing a test puts first as it stands (system property panel.shortguide.extra, JSON): an odd one.
        if (System.getProperty("panel.shortguide.extra") != null) {
            listings.add(JsonParser.parseString(System.getProperty("panel.shortguide.extra")));
        }
        if (channel != null) {
            SimpleDateFormat format = serverTime();
            String epgId = channel.get("epg_channel_id").getAsString();
            for (Programme programme : programmes(epgId)) {
                JsonObject listing = new JsonObject();
                listing.addProperty("title", base64(programme.title()));
                listing.addProperty("description", base64(programme.desc()));
                listing.addProperty("channel_id", epgId);
                listing.addProperty("start", format.format(new Date(programme.start())));
                listing.addProperty("end", format.format(new Date(programme.stop())));
                listing.addProperty("start_timestamp", String.valueOf(programme.start() / 1000));
                listing.addProperty("stop_timestamp", String.valueOf(programme.stop() / 1000));
                listings.add(listing);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("epg_listings", listings);
        return reply;
    }

    // ---- xmltv.php

    private void xmltv(HttpExchange exchange, Map<String, String> query, String base) throws IOException {
        // A test can have the guide fail as a busy panel's does (system property panel.guide.fail).
        if (Boolean.getBoolean("panel.guide.fail")) {
            StubServers.send(exchange, 503, "text/plain", new byte[0]);
            return;
        }
        JsonObject account = account(query.get("username"), query.get("password"));
        if (account == null || expired(account)) {
            StubServers.send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in panel\">\n");
        Set<String> epgIds = new LinkedHashSet<>();
        for (JsonElement element : data.getAsJsonArray("channels")) {
            JsonObject channel = element.getAsJsonObject();
            String id = channel.get("epg_channel_id").getAsString();
            if (!id.isEmpty() && data.getAsJsonObject("schedules").has(id) && epgIds.add(id)) {
                xml.append("<channel id=\"").append(escape(id)).append("\"><display-name>").append(escape(channel.get("name").getAsString()))
                        .append("</display-name><icon src=\"").append(escape(url(base, channel.get("icon").getAsString()))).append("\"/></channel>\n");
            }
        }
        for (String id : epgIds) {
            for (Programme programme : programmes(id)) {
                xml.append("<programme start=\"").append(format.format(new Date(programme.start()))).append("\" stop=\"").append(format.format(new Date(programme.stop())))
                        .append("\" channel=\"").append(escape(id)).append("\"><title>").append(escape(programme.title()))
                        .append("</title><desc>").append(escape(programme.desc())).append("</desc></programme>\n");
            }
        }
        // Entries a test adds as they stand (system property panel.guide.extra): a feed's odd programmes.
        xml.append(System.getProperty("panel.guide.extra", ""));
        xml.append("</tv>\n");
        StubServers.send(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    // The schedule repeated end to end from some hours before the current hour to some hours after now.
    private List<Programme> programmes(String epgId) {
        List<Programme> programmes = new ArrayList<>();
        JsonArray schedule = data.getAsJsonObject("schedules").getAsJsonArray(epgId);
        if (schedule == null)
            return programmes;
        long now = System.currentTimeMillis();
        long time = now / HOUR * HOUR - HOURS_BEFORE * HOUR;
        for (int i = 0; time < now + HOURS_AFTER * HOUR; i++) {
            JsonObject entry = schedule.get(i % schedule.size()).getAsJsonObject();
            long stop = time + entry.get("minutes").getAsLong() * 60_000;
            programmes.add(new Programme(time, stop, entry.get("title").getAsString(), entry.get("desc").getAsString()));
            time = stop;
        }
        return programmes;
    }

    // ---- streams and images

    // kind/username/password/[minutes/start/]id.extension
    // redirectBase: where movies and episodes are handed on to, null once there.
    private void stream(HttpExchange exchange, String[] parts, String redirectBase) throws IOException {
        boolean timeshift = parts[0].equals("timeshift");
        if (parts.length != (timeshift ? 6 : 4)) {
            StubServers.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject account = account(parts[1], parts[2]);
        if (account == null || expired(account)) {
            StubServers.send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        String file = parts[parts.length - 1];
        String id = file.contains(".") ? file.substring(0, file.indexOf('.')) : file;
        JsonObject item = null;
        String duration = null;
        switch (parts[0]) {
            case "live":
                item = find("channels", "stream_id", id);
                break;
            case "timeshift":
                item = find("channels", "stream_id", id);
                if (item != null && item.get("tv_archive").getAsInt() != 1)
                    item = null;
                if (parts[3].matches("\\d+"))
                    duration = String.valueOf(Long.parseLong(parts[3]) * 60);
                break;
            case "movie":
                item = find("movies", "stream_id", id);
                break;
            case "series":
                item = episode(id);
                break;
        }
        if (item == null) {
            StubServers.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (redirectBase != null && (parts[0].equals("movie") || parts[0].equals("series"))) {
            exchange.getResponseHeaders().set("Location", redirectBase + "media/" + String.join("/", parts));
            StubServers.send(exchange, 302, "text/plain", new byte[0]);
            return;
        }
        if (item.has("duration_secs"))
            duration = item.get("duration_secs").getAsString();
        if (duration != null)
            exchange.getResponseHeaders().set("X-Content-Duration", duration);
        exchange.getResponseHeaders().set("X-Audio-Tracks", join(item.getAsJsonArray("audio")));
        exchange.getResponseHeaders().set("X-Text-Tracks", join(item.getAsJsonArray("text")));
        StubServers.send(exchange, 200, "video/mp2t", (parts[0] + " stream " + id + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file))
            StubServers.send(exchange, 200, "image/png", Files.readAllBytes(file));
        else
            StubServers.send(exchange, 404, "text/plain", new byte[0]);
    }

    // ---- data

    private JsonObject account(String username, String password) {
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("username").getAsString().equals(username) && account.get("password").getAsString().equals(password))
                return account;
        }
        return null;
    }

    // exp_date (null: unlimited), or for an account that expires some days from now, that date.
    private static JsonElement expDate(JsonObject account) {
        if (account.has("expires_in_days"))
            return new JsonPrimitive(String.valueOf(System.currentTimeMillis() / 1000 + account.get("expires_in_days").getAsLong() * 86400));
        return account.get("exp_date");
    }

    private static boolean expired(JsonObject account) {
        JsonElement expDate = expDate(account);
        return !expDate.isJsonNull() && expDate.getAsLong() * 1000 < System.currentTimeMillis();
    }

    private JsonObject find(String kind, String key, String value) {
        for (JsonElement element : data.getAsJsonArray(kind)) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value))
                return element.getAsJsonObject();
        }
        return null;
    }

    private JsonObject episode(String id) {
        for (JsonElement series : data.getAsJsonArray("series")) {
            for (JsonElement season : series.getAsJsonObject().getAsJsonArray("seasons")) {
                for (JsonElement episode : season.getAsJsonObject().getAsJsonArray("episodes")) {
                    if (episode.getAsJsonObject().get("id").getAsString().equals(id))
                        return episode.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private SimpleDateFormat serverTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(data.getAsJsonObject("server").get("timezone").getAsString()));
        return format;
    }

    private static String url(String base, String path) {
        return path.isEmpty() ? "" : base + path;
    }

    private static JsonArray urls(String base, JsonArray paths) {
        JsonArray urls = new JsonArray();
        for (JsonElement path : paths)
            urls.add(url(base, path.getAsString()));
        return urls;
    }

    private static String join(JsonArray values) {
        List<String> list = new ArrayList<>();
        for (JsonElement value : values)
            list.add(value.getAsString());
        return String.join(",", list);
    }

    private static String duration(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
