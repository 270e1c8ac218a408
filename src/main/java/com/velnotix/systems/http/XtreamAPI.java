/*
 * Builds GET URLs for the server's player_api.php and xmltv.php and for the security check
 * endpoint, then sends each one through AppController's shared Volley queue as a string request
 * tagged with a fixed name. Usernames, passwords, codes and ids are percent-encoded with
 * Uri.encode; action names are appended unencoded. Each public method fires its request and
 * returns at once, and the result reaches only the VolleyCallback passed in.
 */
package com.velnotix.systems.http;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.velnotix.systems.R;

import java.nio.charset.StandardCharsets;

/**
 * Calls of an Xtream-style panel (server_url ends with "/") and of the licence service.
 */
public class XtreamAPI {

    /**
     * The empty action makes playerApi return the URL with credentials but no &action= parameter.
     */
    public static void loginUser(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, ""), "LOGIN USER", callback);
    }

    public static void getSecurityOption(String code, VolleyCallback callback) {
        // The check.php path is appended straight onto the security_url string resource, so that
        // resource must end where a path can follow.
        String url = AppController.getInstance().getString(R.string.security_url) + "check.php?code=" + Uri.encode(code);
        get(url, "GET SECURITY OPTION", callback);
    }

    public static void getLiveCategory(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "get_live_categories"), "GET LIVE CATEGORY", callback);
    }

    public static void getAllEpgData(String username, String password, String serverUrl, VolleyCallback callback) {
        // The EPG comes from xmltv.php rather than player_api.php, with the same encoded
        // credentials.
        String url = serverUrl + "xmltv.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
        get(url, "GET ALL EPG", callback);
    }

    // An empty categoryId asks for the streams of every category.
    public static void getLiveStreams(String username, String password, String serverUrl, String categoryId, VolleyCallback callback) {
        // categoryId must not be null, since isEmpty is called on it; with "12" the URL ends in
        // &action=get_live_streams&category_id=12.
        String url = playerApi(username, password, serverUrl, "get_live_streams");
        if (!categoryId.isEmpty())
            url += "&category_id=" + Uri.encode(categoryId);
        get(url, "GET LIVE STREAMS", callback);
    }

    public static void getSimpleDataTable(String username, String password, String serverUrl, String streamId, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "get_simple_data_table") + "&stream_id=" + Uri.encode(streamId), "GET SIMPLE DATA TABLE", callback);
    }

    public static void getAllDemandCategories(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "get_vod_categories"), "GET DEMAND CATEGORIES", callback);
    }

    public static void getAllDemands(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "get_vod_streams"), "GET ALL DEMANDS", callback);
    }

    public static void getDemandById(String username, String password, String serverUrl, String vodId, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "get_vod_info") + "&vod_id=" + Uri.encode(vodId), "GET DEMANDS BY ID", callback);
    }

    public static void getAllSeriresCategories(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "get_series_categories"), "GET SERIES CATEGORIES", callback);
    }

    public static void getAllSeries(String username, String password, String serverUrl, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "get_series"), "GET ALL SERIES", callback);
    }

    public static void getSeriesInfo(String username, String password, String serverUrl, String seriesId, VolleyCallback callback) {
        get(playerApi(username, password, serverUrl, "get_series_info") + "&series_id=" + Uri.encode(seriesId), "GET SERIES INFO", callback);
    }

    /**
     * serverUrl is used as given and must end with "/"; for example username "a b" and password
     * "p&q" give serverUrl + "player_api.php?username=a%20b&password=p%26q".
     */
    private static String playerApi(String username, String password, String serverUrl, String action) {
        String url = serverUrl + "player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
        return action.isEmpty() ? url : url + "&action=" + action;
    }

    // Volley delivers on the main thread; the body is read as UTF-8 whatever charset the reply names.
    private static void get(String url, String tag, VolleyCallback callback) {
        // The override swaps the header-named charset for UTF-8, yet still parses the cache
        // headers so Volley's disk cache follows the server's caching rules.
        StringRequest request = new StringRequest(Request.Method.GET, url, callback::onSuccess, callback::onError) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // The tag lets AppController.cancelPendingRequests drop every pending request of one kind,
        // such as all "GET LIVE STREAMS" calls.
        AppController.getInstance().addToRequestQueue(request, tag);
    }
}
