// Stand-in for WeatherDownloader's model.WeatherData: the parts of the current-weather reply the app
// reads (weather[].main/description, main.temp in kelvin as text).
package studios.codelight.weatherdownloaderlibrary.model;

public class WeatherData {
    private Weather[] weather;
    private Main main;

    public Weather[] getWeather() {
        return weather;
    }

    public Main getMain() {
        return main;
    }

    public static class Weather {
        private String main;
        private String description;

        public String getMain() {
            return main;
        }

        public String getDescription() {
            return description;
        }
    }

    public static class Main {
        private String temp;

        public String getTemp() {
            return temp;
        }
    }
}
