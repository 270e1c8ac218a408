// Stands in for the current-weather service WeatherDownloader reads (OpenWeatherMap style):
// GET /data/2.5/weather?q=<city>&appid=<key>, answered from stubs/data/weather.json.
package com.velnotix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

public class WeatherServer {

    private final JsonArray cities;
    private HttpServer server;

    public WeatherServer() throws IOException {
        cities = StubServers.readJson("weather.json").getAsJsonArray("cities");
    }

    public void start(int port) throws IOException {
        server = StubServers.serve(port, this::handle);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange);
        if (!exchange.getRequestURI().getPath().equals("/data/2.5/weather")) {
            StubServers.sendJson(exchange, 404, error("404", "Internal error"));
            return;
        }
        if (query.getOrDefault("appid", "").isEmpty()) {
            StubServers.sendJson(exchange, 401, error("401", "Invalid API key."));
            return;
        }
        for (JsonElement element : cities) {
            JsonObject city = element.getAsJsonObject();
            if (city.get("name").getAsString().equalsIgnoreCase(query.getOrDefault("q", "").trim())) {
                JsonObject weather = new JsonObject();
                weather.add("main", city.get("main"));
                weather.add("description", city.get("description"));
                JsonArray weatherArray = new JsonArray();
                weatherArray.add(weather);
                JsonObject main = new JsonObject();
                main.add("temp", city.get("temp"));
                JsonObject reply = new JsonObject();
                reply.add("name", city.get("name"));
                reply.add("weather", weatherArray);
                reply.add("main", main);
                StubServers.sendJson(exchange, 200, reply);
                return;
            }
        }
        StubServers.sendJson(exchange, 404, error("404", "city not found"));
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("cod", code);
        error.addProperty("message", message);
        return error;
    }
}
