/*
 * Sends each XtreamAPI request to the local servers that StubServers starts on port 8880 and
 * checks that the JSON or XMLTV replies have the fields and values the screens read. Every request
 * goes through call, which hands XtreamAPI a VolleyCallback that stores whatever reaches onSuccess
 * or onError, then runs the main looper in 10 ms steps until something arrives or about 5 s have
 * passed. The tests cover the live categories, streams, full guide and short EPG; films and
 * series; login with valid, wrong and expired accounts; the licence check; and cancelling a
 * request that is still pending.
 */
package com.velnotix.systems.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.velnotix.stubs.StubServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class XtreamAPITest {
    /**
     * Every request targets this base URL; it ends with a slash, so the series test can build the
     * expected image prefix as SERVER + "images/".
     */
    private static final String SERVER = "http://localhost:8880/";

    @BeforeClass
    public static void startServers() {
        // Runs once before any test in the class, so the servers are listening before the first
        // request is queued.
        StubServers.ensureStarted();
    }

    // Runs one call through AppController's queue and returns what reaches onSuccess (or onError).
    private static Object call(Consumer<VolleyCallback> request) {
        // A one-element array lets the anonymous callback store its result, because a captured
        // local variable would have to be effectively final.
        Object[] result = new Object[1];
        request.accept(new VolleyCallback() {
            @Override
            public void onSuccess(String body) {
                // Successful replies must be delivered on the main thread; the assertion fails if
                // a body arrives on any other thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result[0] = body;
            }

            @Override
            public void onError(Object error) {
                result[0] = error;
            }
        });
        // At most 500 rounds of about 10 ms each, roughly 5 s; if nothing arrives in that time the
        // method returns null, and ok then fails on it.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            // Runs the tasks posted to the main looper, which is where replies are delivered under
            // Robolectric; without this the callback would never run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interruption into a test failure instead of letting the loop carry on
                // with a result that may be missing.
                throw new AssertionError(e);
            }
        }
        return result[0];
    }

    /**
     * Fails with the received object in the message when it is not a String, for example an error
     * object or null after the timeout.
     */
    private static String ok(Consumer<VolleyCallback> request) {
        Object result = call(request);
        assertTrue("no text reply: " + result, result instanceof String);
        return (String) result;
    }

    @Test
    public void liveCallsGiveCategoriesStreamsGuideAndShortEpg() throws Exception {
        JSONArray categories = new JSONArray(ok(cb -> XtreamAPI.getLiveCategory("demo", "demo1234", SERVER, cb)));
        JSONObject category = categories.getJSONObject(0);
        assertEquals("1", category.getString("category_id"));
        // getString and getInt throw JSONException when the key is missing or the value has the
        // wrong type, so these bare calls check that the fields exist.
        category.getString("category_name");
        category.getInt("parent_id");

        // An empty category id returns every stream, while "1" returns only category 1, so the
        // next line checks that the filter returns fewer streams but not none.
        JSONArray streams = new JSONArray(ok(cb -> XtreamAPI.getLiveStreams("demo", "demo1234", SERVER, "", cb)));
        JSONArray news = new JSONArray(ok(cb -> XtreamAPI.getLiveStreams("demo", "demo1234", SERVER, "1", cb)));
        assertTrue(news.length() > 0 && news.length() < streams.length());
        // The fourth stream is used below to check its field set, its UTF-8 name and its link to
        // the guide.
        JSONObject stream = streams.getJSONObject(3);
        for (String key : new String[]{"name", "epg_channel_id", "num", "stream_type", "stream_id", "stream_icon", "added", "category_id", "custom_sid", "tv_archive", "direct_source", "tv_archive_duration"})
            stream.getString(key);
        // the reply names no charset: the text still arrives as UTF-8
        assertEquals("Cinéma Classique", stream.getString("name"));

        // XMLTV as the screens parse it: channels joined to streams by epg id, programmes around now
        String xml = ok(cb -> XtreamAPI.getAllEpgData("demo", "demo1234", SERVER, cb));
        // The text is turned back into UTF-8 bytes before it is parsed, so accented titles survive
        // the trip through the DOM parser.
        org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The fourth channel element's id must equal the fourth stream's epg_channel_id, so both
        // lists come in the same order.
        assertEquals(stream.getString("epg_channel_id"), ((Element) document.getElementsByTagName("channel").item(3)).getAttribute("id"));
        NodeList programmes = document.getElementsByTagName("programme");
        // The pattern reads fourteen digits, a space and a numeric zone offset, the form of the
        // XMLTV start and stop attributes.
        SimpleDateFormat xmltvTime = new SimpleDateFormat("yyyyMMddHHmmss Z");
        long now = System.currentTimeMillis();
        String newsNow = null;
        boolean past = false;
        for (int i = 0; i < programmes.getLength(); i++) {
            Element programme = (Element) programmes.item(i);
            long start = xmltvTime.parse(programme.getAttribute("start")).getTime();
            long stop = xmltvTime.parse(programme.getAttribute("stop")).getTime();
            // Becomes true once any programme has already ended, so the guide must include past
            // programmes as well as current ones.
            past |= stop < now;
            // Start is inclusive and stop exclusive, so at most one programme of a continuous
            // schedule matches the current time.
            if (programme.getAttribute("channel").equals("news.vn") && start <= now && now < stop)
                newsNow = programme.getElementsByTagName("title").item(0).getTextContent();
            // Each programme must have a desc element; if it has none, item(0) returns null and
            // the call throws.
            programme.getElementsByTagName("desc").item(0).getTextContent();
        }
        assertTrue(past);

        // the short EPG: base64 texts, times read as UTC-05:00 the way LiveDigitalActivity reads them
        JSONArray listings = new JSONObject(ok(cb -> XtreamAPI.getSimpleDataTable("demo", "demo1234", SERVER, "101", cb))).getJSONArray("epg_listings");
        String shortNow = null;
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.getJSONObject(i);
            // Removing dashes, spaces and colons from a "yyyy-MM-dd HH:mm:ss" value leaves
            // fourteen digits, and adding " -0500" lets the same formatter read it as UTC-05:00.
            Date start = xmltvTime.parse(listing.getString("start").replaceAll("[- :]", "") + " -0500");
            Date end = xmltvTime.parse(listing.getString("end").replaceAll("[- :]", "") + " -0500");
            assertEquals("news.vn", listing.getString("channel_id"));
            if (start.getTime() <= now && now < end.getTime())
                shortNow = new String(Base64.decode(listing.getString("title"), Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        // The programme running now must have the same title in the full guide and in the short
        // EPG for stream 101.
        assertTrue(newsNow != null && newsNow.equals(shortNow));
    }

    @Test
    public void moviesAndSeriesGiveWhatTheMenusAndDetailsRead() throws Exception {
        JSONObject vodCategory = new JSONArray(ok(cb -> XtreamAPI.getAllDemandCategories("demo", "demo1234", SERVER, cb))).getJSONObject(0);
        vodCategory.getInt("parent_id");
        JSONArray movies = new JSONArray(ok(cb -> XtreamAPI.getAllDemands("demo", "demo1234", SERVER, cb)));
        boolean recent = false;
        for (int i = 0; i < movies.length(); i++) {
            JSONObject movie = movies.getJSONObject(i);
            movie.getInt("num");
            for (String key : new String[]{"name", "stream_type", "stream_icon", "stream_id", "rating", "rating_5based", "category_id", "container_extension", "custom_sid", "direct_source"})
                movie.getString(key);
            // "added" is in seconds, so it is multiplied by 1000; the window is 15*24*3600 =
            // 1,296,000 s, which still fits in an int, and multiplying by 1000L makes it
            // 1,296,000,000 ms as a long.
            recent |= System.currentTimeMillis() - Long.parseLong(movie.getString("added")) * 1000 < 15 * 24 * 3600 * 1000L;
        }
        assertTrue(recent);

        // The first movie's id is used for the detail request, and its name and id are compared
        // with the detail reply.
        String vodId = movies.getJSONObject(0).getString("stream_id");
        JSONObject detail = new JSONObject(ok(cb -> XtreamAPI.getDemandById("demo", "demo1234", SERVER, vodId, cb)));
        assertEquals(movies.getJSONObject(0).getString("name"), detail.getJSONObject("info").getString("name"));
        assertEquals(1, detail.getJSONObject("info").getJSONArray("backdrop_path").length());
        assertEquals(vodId, detail.getJSONObject("movie_data").getString("stream_id"));
        assertEquals("mp4", detail.getJSONObject("movie_data").getString("container_extension"));

        new JSONArray(ok(cb -> XtreamAPI.getAllSeriresCategories("demo", "demo1234", SERVER, cb))).getJSONObject(0).getInt("parent_id");
        JSONObject series = new JSONArray(ok(cb -> XtreamAPI.getAllSeries("demo", "demo1234", SERVER, cb))).getJSONObject(0);
        series.getInt("num");
        for (String key : new String[]{"name", "series_id", "cover", "plot", "cast", "director", "genre", "releaseDate", "last_modified", "rating", "rating_5based", "youtube_trailer", "episode_run_time", "category_id"})
            series.getString(key);
        // Backdrop URLs must point at the same server's images path, so pictures load from the
        // base URL the app was given.
        assertTrue(series.getJSONArray("backdrop_path").getString(0).startsWith(SERVER + "images/"));
    }

    @Test
    public void loginReportsAccountsAndRefusesWrongOrExpiredOnes() throws Exception {
        JSONObject login = new JSONObject(ok(cb -> XtreamAPI.loginUser("demo", "demo1234", SERVER, cb)));
        assertEquals("1", login.getJSONObject("user_info").getString("auth"));
        assertEquals("Active", login.getJSONObject("user_info").getString("status"));
        for (String key : new String[]{"username", "password", "message", "exp_date", "is_trial", "active_cons", "created_at", "max_connections"})
            login.getJSONObject("user_info").getString(key);
        for (String key : new String[]{"url", "port", "https_port", "server_protocol", "rtmp_port", "timezone", "timestamp_now", "time_now"})
            login.getJSONObject("server_info").getString(key);

        // A wrong password still gets a text reply, with auth "0", rather than going to onError.
        JSONObject wrong = new JSONObject(ok(cb -> XtreamAPI.loginUser("demo", "wrong", SERVER, cb)));
        assertEquals("0", wrong.getJSONObject("user_info").getString("auth"));
        // A list request with the wrong password returns text that is not a JSON array, which is
        // why it does not start with "[".
        assertFalse(ok(cb -> XtreamAPI.getLiveCategory("demo", "wrong", SERVER, cb)).startsWith("["));

        JSONObject expired = new JSONObject(ok(cb -> XtreamAPI.loginUser("olduser", "old1234", SERVER, cb)));
        assertTrue(expired.getJSONObject("user_info").getString("status").contains("Expired"));
        // An expired account gets a user_info object with auth "0" in place of the film array.
        assertEquals("0", new JSONObject(ok(cb -> XtreamAPI.getAllDemands("olduser", "old1234", SERVER, cb))).getJSONObject("user_info").getString("auth"));
        // call is used rather than ok, because the guide for an expired account must end in an
        // error or in nothing at all, not in a text body.
        assertFalse(call(cb -> XtreamAPI.getAllEpgData("olduser", "old1234", SERVER, cb)) instanceof String);

        // the licence service refuses every activation code, with a message
        JSONObject licence = new JSONObject(ok(cb -> XtreamAPI.getSecurityOption("123456", cb)));
        // optString gives "" when the key is missing, and toUpperCase makes the comparison with
        // "OK" ignore case.
        assertNotEquals("OK", licence.optString("token").toUpperCase());
        assertFalse(licence.optString("message").isEmpty());
    }

    @Test
    public void cancelledRequestsDeliverNothing() throws Exception {
        // Stays null unless one of the callbacks runs, which is what the final assertion relies
        // on.
        Object[] result = new Object[1];
        XtreamAPI.getDemandById("demo", "demo1234", SERVER, "201", new VolleyCallback() {
            @Override
            public void onSuccess(String body) {
                result[0] = body;
            }

            @Override
            public void onError(Object error) {
                result[0] = error;
            }
        });
        // The cancel happens before the looper has been idled even once, so the reply for 201
        // cannot have been delivered yet.
        AppController.getInstance().cancelPendingRequests("GET DEMANDS BY ID");
        // a later request on the same queue is answered, the cancelled one never
        ok(cb -> XtreamAPI.getDemandById("demo", "demo1234", SERVER, "202", cb));
        assertNull(result[0]);
    }
}
