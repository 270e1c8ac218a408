/*
 * Builds the state a login leaves without going through the splash. It starts the stub servers,
 * stores the credentials and server URL in shared preferences, sends the real login request to
 * localhost, and copies the reply's user_info and server_info fields into the static Utils
 * objects. The other helpers pump the main looper until a condition holds, or read a view's text
 * or visibility by id.
 */
package com.velnotix.systems;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.velnotix.stubs.StubServers;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.model.SecurityInfo;
import com.velnotix.systems.model.ServerInfo;
import com.velnotix.systems.model.UserInfo;
import com.velnotix.systems.utils.Utils;

import org.json.JSONObject;

import java.util.function.BooleanSupplier;

// Test helper: the state a successful login leaves, since the licence stand-in refuses every code
// and the splash can't get past it. The account is the panel stand-in's active demo account, or the one given.
// Also what the screens' tests share to read a screen: waiting on the main looper, a view's text
// and visibility.
public final class TestSession {
    /**
     * Used both as the stored server_url and as the base URL of the login request.
     */
    public static final String SERVER = "http://localhost:8880/";

    private TestSession() {
    }

    public static void loggedIn(Context context) throws Exception {
        loggedIn(context, "demo", "demo1234");
    }

    public static void loggedIn(Context context, String username, String password) throws Exception {
        StubServers.ensureStarted();
        Utils.setSharePreferenceValue(context, "username", username);
        Utils.setSharePreferenceValue(context, "password", password);
        Utils.setSharePreferenceValue(context, "server_url", SERVER);
        // A one-element array lets the anonymous callback set a value this method reads
        // afterwards; null means no reply yet.
        String[] reply = new String[1];
        XtreamAPI.loginUser(username, password, SERVER, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
            }

            @Override
            public void onError(Object error) {
                // An error also fills the slot, which ends the wait; the parse below then throws,
                // failing the calling test.
                reply[0] = "";
            }
        });
        // idleUntil returns after its limit even if no callback fired, without failing on its own.
        idleUntil(() -> reply[0] != null);
        // Each getString throws JSONException when its key is missing, so the reply must carry
        // every field copied below.
        JSONObject user = new JSONObject(reply[0]).getJSONObject("user_info");
        JSONObject server = new JSONObject(reply[0]).getJSONObject("server_info");
        Utils.userInfo = new UserInfo();
        Utils.userInfo.auth = user.getString("auth");
        Utils.userInfo.username = user.getString("username");
        Utils.userInfo.password = user.getString("password");
        Utils.userInfo.message = user.getString("message");
        Utils.userInfo.status = user.getString("status");
        Utils.userInfo.exp_date = user.getString("exp_date");
        Utils.userInfo.is_trial = user.getString("is_trial");
        Utils.userInfo.active_cons = user.getString("active_cons");
        Utils.userInfo.created_at = user.getString("created_at");
        Utils.userInfo.max_connections = user.getString("max_connections");
        Utils.serverInfo = new ServerInfo();
        Utils.serverInfo.url = server.getString("url");
        Utils.serverInfo.port = server.getString("port");
        Utils.serverInfo.timezone = server.getString("timezone");
        Utils.serverInfo.timestamp_now = server.getString("timestamp_now");
        Utils.serverInfo.time_now = server.getString("time_now");
        // Security info is not part of the login reply, so its fields are set explicitly rather
        // than left null.
        Utils.securityInfo = new SecurityInfo();
        Utils.securityInfo.message = "";
        Utils.securityInfo.introYoutubeUrl = "";
        Utils.securityInfo.helpYoutubeUrl = "";
        Utils.UserName = username;
    }

    // Idles the main looper, where Volley and the stand-ins deliver, until the condition holds (10 s at most).
    public static void idleUntil(BooleanSupplier condition) {
        // This runs at most 1000 rounds of idling plus a 10 ms sleep, roughly 10 s of sleeping.
        // The condition is checked before each round, so one that already holds costs nothing. A
        // timeout returns quietly and leaves the caller's assertion to fail.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The cast means the id must name a text view; an id not found in the layout gives a
     * NullPointerException.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }
}
