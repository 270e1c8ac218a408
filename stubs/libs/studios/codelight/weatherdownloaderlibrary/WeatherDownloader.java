// Stand-in for WeatherDownloader (studios.codelight.weatherdownloaderlibrary): fetches the current
// weather by city name off the main thread from {weather.url}data/2.5/weather?q=<city>&appid=<key>
// (system property weather.url, default http://localhost:8882/) and parses the JSON reply into
// WeatherData. Any failure (not 200, no connection, bad JSON) calls onWeatherDownloadFailed.
// Results come on the main thread.
package studios.codelight.weatherdownloaderlibrary;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import studios.codelight.weatherdownloaderlibrary.model.WeatherData;

public class WeatherDownloader {
    public enum Mode {
        CITYNAME
    }

    public interface WeatherDataDownloadListener {
        void onWeatherDownloadComplete(WeatherData data, Mode mode);

        void onWeatherDownloadFailed(Exception e);
    }

    private final WeatherDataDownloadListener listener;
    private final Mode mode;

    public WeatherDownloader(WeatherDataDownloadListener listener, Mode mode) {
        this.listener = listener;
        this.mode = mode;
    }

    public void getCurrentWeatherData(String apiKey, String query) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                URL url = new URL(System.getProperty("weather.url", "http://localhost:8882/") + "data/2.5/weather?q="
                        + URLEncoder.encode(query, "UTF-8") + "&appid=" + URLEncoder.encode(apiKey, "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    if (connection.getResponseCode() != 200) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + query);
                    }
                    WeatherData data;
                    try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                        data = new Gson().fromJson(reader, WeatherData.class);
                    }
                    if (data == null) {
                        throw new IOException("empty reply for " + query);
                    }
                    main.post(() -> listener.onWeatherDownloadComplete(data, mode));
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                main.post(() -> listener.onWeatherDownloadFailed(e));
            }
        }, "weather-download").start();
    }
}
