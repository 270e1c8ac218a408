/*
 * Collects static helpers and state shared by the screens: string preferences in the default
 * SharedPreferences, XML child text, time formatting, the panel's live and timeshift stream URLs,
 * URL and device checks, and image loading through one lazily built Picasso. The URL builders read
 * server_url, username and password from the same preferences the settings screens use.
 * makeCatchUpTVURL also reads the static serverInfo, which is the only public static field this
 * class reads.
 */
package com.velnotix.systems.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.velnotix.systems.R;
import com.velnotix.systems.model.SecurityInfo;
import com.velnotix.systems.model.ServerInfo;
import com.velnotix.systems.model.UserInfo;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    /**
     * -1 stays clear of ConnectivityManager's network types, which start at 0.
     */
    public static final int TYPE_NOT_CONNECTED = -1;

    public static UserInfo userInfo;
    public static ServerInfo serverInfo;
    public static SecurityInfo securityInfo;
    public static String UserName;
    public static boolean bIsFireStick;
    public static Drawable bitmapBackground;
    public static BitmapDrawable bitmapLogo;
    public static byte[] gifBackground;
    public static byte[] gifLogo;

    /**
     * picasso and picassoContext always change together, under the class lock taken by picasso().
     */
    private static Picasso picasso;
    private static Context picassoContext;

    /**
     * Every value is stored as a string, booleans included, so readers must parse it.
     */
    public static String getSharePreferenceValue(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void setSharePreferenceValue(Context context, String key, String value) {
        // apply writes to disk in the background, but the next read in this process already sees
        // the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // The text of an element's first child named tag, or "" where a guide entry has none.
    public static String getChildText(Element element, String tag) {
        // getElementsByTagName searches all descendants in document order, not only direct
        // children, so a deeper element with the same name can be the one returned.
        NodeList children = element.getElementsByTagName(tag);
        return children.getLength() > 0 ? children.item(0).getTextContent() : "";
    }

    public static Date CurrentTime() {
        return new Date();
    }

    // A time of day, such as "8:00 PM", or "20:00" with the 24-hour setting.
    public static String getShortTime(Context context, long millis) {
        // Only the text "true", in any case, selects 24 hours.
        boolean is24 = Boolean.parseBoolean(getSharePreferenceValue(context, "is_time_format_24", "false"));
        // A new formatter on each call, in the device's time zone; 20:05 gives "20:05" or, in an
        // English locale, "8:05 PM".
        return new SimpleDateFormat(is24 ? "HH:mm" : "h:mm a", Locale.getDefault()).format(new Date(millis));
    }

    // The date of a Unix time in seconds.
    public static String convertTime(Context context, long seconds) {
        // seconds * 1000 gives the milliseconds Date expects; the pattern follows the device's
        // date setting.
        return android.text.format.DateFormat.getDateFormat(context).format(new Date(seconds * 1000));
    }

    // {server_url}live/{username}/{password}/{stream_id}.ts
    public static String makeStreamURL(Context context, String streamId) {
        return serverPath(context, "live") + streamId + ".ts";
    }

    // {server_url}timeshift/{username}/{password}/{minutes}/{yyyy-MM-dd:HH-mm}/{stream_id}.ts, the start
    // in the panel's time zone.
    public static String makeCatchUpTVURL(Context context, String streamId, Date start, Date end) {
        // Rounds the length up to whole minutes: 90 000 ms gives (90 000 + 59 999) / 60 000 = 2,
        // and exactly 60 000 ms gives 1.
        long minutes = (end.getTime() - start.getTime() + 59999) / 60000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        // Without a panel time zone the formatter keeps the device's zone.
        if (serverInfo != null && serverInfo.timezone != null && !serverInfo.timezone.isEmpty()) {
            format.setTimeZone(TimeZone.getTimeZone(serverInfo.timezone));
        }
        return serverPath(context, "timeshift") + minutes + "/" + format.format(start) + "/" + streamId + ".ts";
    }

    private static String serverPath(Context context, String kind) {
        // Defaults are the base_url string resource for the server and empty credentials, which
        // leave empty path segments.
        return getSharePreferenceValue(context, "server_url", context.getString(R.string.base_url)) + kind + "/"
                + getSharePreferenceValue(context, "username", "") + "/"
                + getSharePreferenceValue(context, "password", "") + "/";
    }

    // Makes a stream URL parseable as a Uri: no surrounding blanks, spaces escaped.
    public static String makeAvaiableUrl(String url) {
        // Only spaces are escaped and other characters pass through unchanged; a null url throws.
        return url.trim().replace(" ", "%20");
    }

    public static boolean isValidUrl(String url) {
        // null is rejected before the matcher runs; matches() requires the whole string to fit the
        // pattern.
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean checkIsTelevision(Context context) {
        // If the service is missing, the device counts as not a television.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    // The connected network's ConnectivityManager type, or TYPE_NOT_CONNECTED.
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // On Wi-Fi this returns ConnectivityManager.TYPE_WIFI; a network that is present but not
        // connected counts as none.
        return info != null && info.isConnected() ? info.getType() : TYPE_NOT_CONNECTED;
    }

    public static void loadImageInto(Context context, String url, int width, int height, Target target) {
        // Picasso holds targets weakly, so callers must keep their own reference until the load
        // ends.
        picasso(context).load(url).resize(width, height).into(target);
    }

    public static void loadImageNoResizeInto(Context context, String url, Target target) {
        picasso(context).load(url).into(target);
    }

    // Loads url into the view, showing placeholder meanwhile and on failure; a failed load is
    // tried again until tries run out.
    public static void setNetworkImage(final ImageView imageView, final String url, final int placeholder, final int tries, final String tag) {
        // The placeholder also serves as the error image, so a failed attempt shows it until a
        // retry succeeds.
        RequestCreator request = picasso(imageView.getContext()).load(url).placeholder(placeholder).error(placeholder);
        // A tag lets callers pause, resume or cancel a group of requests through Picasso's tag
        // calls.
        if (tag != null) {
            request.tag(tag);
        }
        request.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                // tries includes this attempt: 3 allows up to three loads, and 1 or less means no
                // retry.
                if (tries > 1) {
                    setNetworkImage(imageView, url, placeholder, tries - 1, tag);
                }
            }
        });
    }

    // One Picasso per Application, built from it (Picasso's own provider is not always started).
    // An earlier Application's instance is dropped, not shut down: its receiver went with it.
    private static synchronized Picasso picasso(Context context) {
        // Keyed on the application context, so any activity context maps to the same instance and
        // none is held.
        Context application = context.getApplicationContext();
        if (picasso == null || picassoContext != application) {
            picasso = new Picasso.Builder(application).build();
            picassoContext = application;
        }
        return picasso;
    }
}
