/*
 * Robolectric tests that build the home screen of skins 0 to 4 with a logged-in TestSession and
 * check its loading, menus, clock, account details, dialogs, weather, reminders, Back handling and
 * focus effects. Each test switches skin through the "current_skin_index" preference. The screen
 * fills static AppConstants lists, and the tests read those lists as shared state. start() empties
 * the lists so that the preload chain runs, loaded() waits for the overlay to go, and again()
 * builds a further screen that finds the lists already filled. TownGeocoder replaces Geocoder for
 * the whole class, and @After empties the favourite and parental lists that any test may fill.
 */
package com.velnotix.systems.main;

import static com.velnotix.systems.TestSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.main.settings.SettingsActivity;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

// The home screen of skins 0-3 (and what skin 4's shares with it) after login, against the panel and
// weather stand-ins; HomeScreensTest has skin 4's live screen and reminders.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.TownGeocoder.class)
public class MainActivityTest {
    /**
     * The Robolectric application that every test shares; preferences, permission grants and
     * started activities are all set and read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both location permissions, granted in logIn and denied or granted as a pair in the weather
     * test. The order counts, because the weather test compares the screen's request with this
     * array element by element.
     */
    private final String[] fineAndCoarse = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    // Geocoding finds the town the test names wherever the device is.
    @Implements(Geocoder.class)
    public static class TownGeocoder {
        /**
         * Static, so every Geocoder the screen creates reads the same value; a test must set it
         * before the screen asks for a locality.
         */
        static String town;

        /**
         * Ignores the coordinates and maxResults and always returns a single address whose
         * locality is town; while town is null, that locality is null.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setLocality(town);
            return Collections.singletonList(address);
        }
    }

    /**
     * Runs before each test. bIsFireStick is a static field, so a value left by an earlier test
     * would otherwise carry over into this one.
     */
    @Before
    public void logIn() throws Exception {
        TestSession.loggedIn(app);
        Utils.bIsFireStick = false;
        // The location was allowed at an earlier start (the weather test asks for it).
        shadowOf(app).grantPermissions(fineAndCoarse);
    }

    /**
     * These six static lists outlive the activity. The favourites test fills them, and if they
     * stayed filled they would lock categories and mark favourites in every later load.
     */
    @After
    public void forgetChoices() {
        for (List<String> list : Arrays.asList(AppConstants.FAVORITE_CHANNEL_ARRAY, AppConstants.FAVORITE_MOVIE_ARRAY, AppConstants.FAVORITE_SERIES_ARRAY,
                AppConstants.LIVE_PARENTAL_CONTROL, AppConstants.MOVIE_PARENTAL_CONTROL, AppConstants.SERIES_PARENTAL_CONTROL))
            list.clear();
    }

    /**
     * Returns the visibility constants in the order of the ids, so that one assertEquals can check
     * several views at once; an id missing from the layout throws a NullPointerException.
     */
    private static List<Integer> visibility(Activity activity, int... ids) {
        List<Integer> list = new ArrayList<>();
        for (int id : ids)
            list.add(activity.findViewById(id).getVisibility());
        return list;
    }

    /**
     * For example, a locked category "2" becomes "2 locked" and an open category "4" stays "4", so
     * that one list comparison checks both the order and the locks.
     */
    private static List<String> ids(List<CategoryItem> categories) {
        List<String> ids = new ArrayList<>();
        for (CategoryItem category : categories)
            ids.add(category.category_id + (category.locked ? " locked" : ""));
        return ids;
    }

    // The home screen of a skin as a new process opens it: its preload chain starts.
    private ActivityController<MainActivity> start(String skin) {
        // The skin is written before the activity is built, so that the screen built next finds
        // it.
        Utils.setSharePreferenceValue(app, "current_skin_index", skin);
        // Emptying the category, guide and map lists is what sets start() apart from again(),
        // which leaves them as they are. EPGDATA is not among them, so the guide test clears it
        // itself.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        AppConstants.MOVIE_CATEGORY_LIST.clear();
        AppConstants.SERIES_CATEGORY_LIST.clear();
        AppConstants.EPG_CATCH_UP_DATA.clear();
        AppConstants.MOVIE_MAP.clear();
        AppConstants.SERIES_MAP.clear();
        // setup() returns without idling the main looper, so the caller still sees the overlay
        // that the chain shows while it runs.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // The loading overlay stays up from the chain's first step to its end or its failure.
    private static <T extends Activity> T loaded(T activity) {
        // Once the overlay is GONE, the chain has ended, whether it succeeded or failed, and the
        // lists it filled can be read.
        TestSession.idleUntil(() -> activity.findViewById(R.id.ID_LL_LOADING).getVisibility() == View.GONE);
        return activity;
    }

    private MainActivity home(String skin) {
        return loaded(start(skin).get());
    }

    // The home screen of a skin opened again, with the lists loaded.
    private <T extends Activity> T again(Class<T> screen, String skin) {
        // Nothing is cleared here, so this expects an earlier home() or start() in the same test
        // to have filled the lists.
        Utils.setSharePreferenceValue(app, "current_skin_index", skin);
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static String opens(Activity activity, int id) {
        // A click that starts nothing gives null, as Radios does on skin 4. getNextStartedActivity
        // consumes the intent, so each call sees only the intent from its own click.
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Joins the AppCompat alert title and message, giving for example "Warning: Your subscription
     * expires on …".
     */
    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void preloadChainFillsTheListsBehindTheLoadingOverlayAndTheMenuShowsWhatArrived() {
        // Row 0 holds the menu rows of skins 0 and 2, and row 1 holds the text items of skin 3.
        // The check after loading picks the row by skin.
        int[][] menus = {{R.id.ID_LL_MOVIES, R.id.ID_LL_SERIES, R.id.ID_LL_CATCH_UP}, {R.id.ID_TEXT_MOVIES, R.id.ID_TEXT_SERIES, R.id.ID_TEXT_CATCH_UP}};
        int gone = View.GONE, shown = View.VISIBLE;
        for (String skin : new String[]{"0", "2", "3"}) {
            MainActivity activity = start(skin).get();
            // This check runs before any idling: the overlay is up while the top bar and the main
            // area are still hidden.
            assertEquals(Arrays.asList(shown, gone, gone), visibility(activity, R.id.ID_LL_LOADING, R.id.ID_LL_TOP_BAR, R.id.ID_LL_MAIN));
            loaded(activity);
            assertEquals(Arrays.asList(gone, shown, shown), visibility(activity, R.id.ID_LL_LOADING, R.id.ID_LL_TOP_BAR, R.id.ID_LL_MAIN));
            assertEquals(Arrays.asList(shown, shown, shown), visibility(activity, menus[skin.equals("3") ? 1 : 0]));
        }

        // This runs after the loop, so the lists are those of the last run, skin "3". The two
        // pseudo ids come first, followed by the panel's own categories.
        assertEquals(Arrays.asList("0", "-1", "1", "2", "3", "4"), ids(AppConstants.CHANNEL_CATEGORY_LIST));
        // Channels in number order, those with a guide entry carrying its programmes; archived ones
        // with a guide are the catch-up channels.
        List<String> channels = new ArrayList<>();
        // Only the first topic of each channel is read, so every channel needs at least one topic.
        // A placeholder title means that the channel has no guide entry; in the expected list,
        // channel 6 is the only one without a guide.
        for (ChannelItem channel : AppConstants.EPGDATA)
            channels.add(channel.m_sTvNum + " " + channel.m_arrItemTopic.get(0).m_sTitle.equals("Program information not available"));
        assertEquals(Arrays.asList("1 false", "2 false", "3 false", "4 false", "5 false", "6 true", "7 false"), channels);
        List<String> catchUp = new ArrayList<>();
        for (ChannelItem channel : AppConstants.EPG_CATCH_UP_DATA)
            catchUp.add(channel.m_sTvName);
        assertEquals(Arrays.asList("Velnotix News", "Sport Live", "Cinéma Classique"), catchUp);
        // Empty categories are dropped; recently added: the last 15 days, newest first.
        assertEquals(Arrays.asList("0", "-1", "-2", "10", "11"), ids(AppConstants.MOVIE_CATEGORY_LIST));
        List<String> recent = new ArrayList<>();
        for (DemandItem movie : AppConstants.MOVIE_MAP.get("-2"))
            recent.add(movie.name);
        assertEquals(Arrays.asList("Harbor Lights", "Paper Moon Street"), recent);
        assertEquals(Arrays.asList("0", "-1", "20", "21"), ids(AppConstants.SERIES_CATEGORY_LIST));
        // Counts the keys of SERIES_MAP, not the number of series.
        assertEquals(2, AppConstants.SERIES_MAP.size());
    }

    // Guide programmes without a title or description, or whose start doesn't parse: the rest loads;
    // a guide that fails to load or to parse: the channels, movies and series load all the same.
    @Test
    public void guideProgrammeWithABadTimeIsSkippedAndTheChainGoesOn() {
        // The guide is altered through a system property, so the property must be set before
        // home() builds the screen and cleared in finally so that later tests get the plain guide.
        System.setProperty("panel.guide.extra", LiveScreens.oddProgrammes());
        try {
            MainActivity activity = home("0");
            assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), visibility(activity, R.id.ID_LL_CATCH_UP, R.id.ID_LL_MOVIES));
            // Despite the odd programmes, all three catch-up channels still load.
            assertEquals(3, AppConstants.EPG_CATCH_UP_DATA.size());
            // Each entry is a property name followed by its value. The entry is set, the screen is
            // reloaded and the property is cleared before the next entry, so that each failure is
            // tested on its own.
            for (String[] guide : LiveScreens.FAILING_GUIDES) {
                System.setProperty(guide[0], guide[1]);
                // start() leaves EPGDATA alone, so it is cleared here; otherwise the count of 7
                // could come from the previous run.
                AppConstants.EPGDATA.clear();
                activity = home("0");
                assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), visibility(activity, R.id.ID_LL_MOVIES, R.id.ID_LL_SERIES));
                assertEquals(7, AppConstants.EPGDATA.size());
                System.clearProperty(guide[0]);
            }
        } finally {
            System.clearProperty("panel.guide.extra");
            // Also cleared here in case an assertion stops the loop before the loop's own clear
            // runs.
            System.clearProperty("panel.guide.fail");
        }
    }

    @Test
    public void unreachablePanelOrBadReplyEndsTheLoadingWithoutTheContentEntries() {
        // The order of these values matches the ids passed to visibility() below: the overlay is
        // gone, the main area is shown, and the movie, series and catch-up entries are hidden.
        List<Integer> bare = Arrays.asList(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
        // Nothing listens on port 1 of this machine.
        Utils.setSharePreferenceValue(app, "server_url", "http://localhost:1/");
        // server_url is read when the screen loads, so it must be set before home().
        MainActivity activity = home("0");
        assertEquals(bare, visibility(activity, R.id.ID_LL_LOADING, R.id.ID_LL_MAIN, R.id.ID_LL_MOVIES, R.id.ID_LL_SERIES, R.id.ID_LL_CATCH_UP));
        assertTrue(AppConstants.CHANNEL_CATEGORY_LIST.isEmpty());

        // A wrong password: the panel answers with an account object where the categories should be.
        Utils.setSharePreferenceValue(app, "server_url", TestSession.SERVER);
        // The panel address is restored first, so that in this case only the password is wrong.
        Utils.setSharePreferenceValue(app, "password", "wrong");
        activity = home("0");
        assertEquals(bare, visibility(activity, R.id.ID_LL_LOADING, R.id.ID_LL_MAIN, R.id.ID_LL_MOVIES, R.id.ID_LL_SERIES, R.id.ID_LL_CATCH_UP));
        assertTrue(AppConstants.CHANNEL_CATEGORY_LIST.isEmpty());
    }

    @Test
    public void clearEmptiesTheListsAndRunsTheChainAgain() {
        // Skin 3 is used because it has the text Clear item.
        MainActivity activity = home("3");
        activity.findViewById(R.id.ID_TEXT_CLEAR).performClick();
        // Both checks run before any idling, so the click itself shows the overlay and empties all
        // three lists synchronously.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_LOADING).getVisibility());
        assertTrue(AppConstants.CHANNEL_CATEGORY_LIST.isEmpty() && AppConstants.MOVIE_CATEGORY_LIST.isEmpty() && AppConstants.SERIES_CATEGORY_LIST.isEmpty());

        loaded(activity);
        // Once the chain has run again, the lists reach the same sizes as in the first test: 6
        // channel categories, 5 movie categories and 4 series categories.
        assertEquals(Arrays.asList(6, 5, 4), Arrays.asList(AppConstants.CHANNEL_CATEGORY_LIST.size(), AppConstants.MOVIE_CATEGORY_LIST.size(), AppConstants.SERIES_CATEGORY_LIST.size()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_TEXT_SERIES).getVisibility());
    }

    // The clock's text at its next tick, against the time just before and just after it.
    private static void assertClock(Activity activity, String pattern) {
        // before is taken ahead of the tick, so if the minute changes during the idle, either
        // minute's text is accepted.
        Date before = new Date();
        // Advancing the main looper's clock by a second lets the clock's scheduled update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String time = text(activity, R.id.ID_TEXT_TIME);
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        assertTrue(time, time.equals(format.format(before)) || time.equals(format.format(new Date())));
    }

    @Test
    public void clockDateAccountAndExpiryOrUnlimited() throws Exception {
        MainActivity activity = home("0");
        // In a zone where it is afternoon now, 12- and 24-hour clocks differ.
        TimeZone zone = TimeZone.getDefault();
        // The offset is 15 minus the current UTC hour, which puts local time in the 15:00 hour.
        // For example, at 09:xx UTC the offset is +6, so the two clocks show "3:xx PM" against
        // "15:xx". Offsets stay within -8 to +15.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - Instant.now().atOffset(ZoneOffset.UTC).getHour())));
        try {
            assertClock(activity, "h:mm a");
            // The preference holds the string "true", not a boolean.
            Utils.setSharePreferenceValue(app, "is_time_format_24", "true");
            assertClock(activity, "HH:mm");
        } finally {
            // The default zone is global to the JVM, so it must be restored even if an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
        Date now = new Date();
        // The expected expiry goes through the same Utils.convertTime as the screen's text, so the
        // date format is not fixed by this test.
        assertEquals(Arrays.asList(new SimpleDateFormat("d MMMM yyyy").format(now), new SimpleDateFormat("EEEE").format(now), "0", Utils.convertTime(app, 2524608000L)),
                Arrays.asList(text(activity, R.id.ID_TEXT_DATE), text(activity, R.id.ID_TEXT_DAY), text(activity, R.id.ID_TEXT_EXISTING_CONNECTIONS), text(activity, R.id.ID_TEXT_EXPIRATION_DATE)));
        // No dialog appears, because this account's expiry is not within five days.
        assertNull(ShadowDialog.getLatestDialog());

        // An account without an end date, with two connections open.
        TestSession.loggedIn(app, "forever", "forever1234");
        // again() keeps the lists from the first load, so only the account shown changes.
        MainActivity unlimited = again(MainActivity.class, "0");
        assertEquals(Arrays.asList("2", "Unlimited"), Arrays.asList(text(unlimited, R.id.ID_TEXT_EXISTING_CONNECTIONS), text(unlimited, R.id.ID_TEXT_EXPIRATION_DATE)));
        assertNull(ShadowDialog.getLatestDialog());

        // Skin 4 dates its home screen in another form (its user name: HomeScreensTest).
        MainDarkActivity dark = again(MainDarkActivity.class, "4");
        assertEquals(new SimpleDateFormat("E, MMM d, yyyy").format(new Date()), text(dark, R.id.ID_TEXT_DATE));
    }

    @Test
    public void expiryWarningWithinFiveDaysAndTheEventMessageOncePerText() throws Exception {
        TestSession.loggedIn(app, "soon", "soon1234");
        // The controller is kept so that the test can later pause and resume the same screen.
        ActivityController<MainActivity> controller = start("0");
        loaded(controller.get());
        // Built from the user info that the session loaded, so the expected text follows whatever
        // expiry the panel returned.
        String expiry = Utils.convertTime(app, Long.parseLong(Utils.userInfo.exp_date));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Warning: Your subscription expires on " + expiry, dialogText(warning));
        assertEquals(expiry, text(controller.get(), R.id.ID_TEXT_EXPIRATION_DATE));

        // Set directly on the static security info, so the next resume sees it without a reload.
        Utils.securityInfo.message = "Maintenance tonight";
        controller.pause().resume();
        Dialog event = ShadowDialog.getLatestDialog();
        assertEquals("Event: Maintenance tonight", dialogText(event));
        // Resuming with an unchanged text opens no new dialog, so the latest dialog is still the
        // same object.
        controller.pause().resume();
        assertSame(event, ShadowDialog.getLatestDialog());
        Utils.securityInfo.message = "New films added";
        controller.pause().resume();
        assertEquals("Event: New films added", dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void weatherOfTheTownTheDeviceIsInOnSkinsZeroToThree() {
        // A last known network location gives the screen a position; its coordinates do not
        // matter, because TownGeocoder ignores them.
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // Skin 0 asks for the location; once allowed, the weather service's reply for London shows.
        TownGeocoder.town = "London";
        // Denied before the screen starts, so that skin 0 has to ask for the permissions.
        shadowOf(app).denyPermissions(fineAndCoarse);
        MainActivity activity = home("0");
        assertEquals(Arrays.asList(fineAndCoarse), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(fineAndCoarse);
        // Called directly with the request code, as the system would call it after the prompt; the
        // grant is set first so that the screen's own check agrees with the results.
        activity.onRequestPermissionsResult(MainActivity.LOCATION_PERMISSION, fineAndCoarse, new int[]{granted, granted});
        // The weather arrives asynchronously, so the test waits until a temperature is shown.
        TestSession.idleUntil(() -> !text(activity, R.id.ID_TEXT_TEMPERATURE).isEmpty());
        assertEquals(Arrays.asList("London", "53.87°F", "light rain"),
                Arrays.asList(text(activity, R.id.ID_TEXT_CITY), text(activity, R.id.ID_TEXT_TEMPERATURE), text(activity, R.id.ID_TEXT_WEATHER)));
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.ID_IMG_WEATHER)).getDrawable();
        // The icon is matched by the drawable resource its bitmap was created from.
        assertEquals(R.drawable.rain, shadowOf(icon.getBitmap()).getCreatedFromResId());

        // Skin 2, refused: a hint and no weather.
        shadowOf(app).denyPermissions(fineAndCoarse);
        // With the permissions denied, the skin 2 screen starts without a location.
        MainActivity refused = again(MainActivity.class, "2");
        // the prompt dismissed: empty results, the same hint
        refused.onRequestPermissionsResult(MainActivity.LOCATION_PERMISSION, new String[0], new int[0]);
        assertEquals("Location permission is a must", ShadowToast.getTextOfLatestToast());
        refused.onRequestPermissionsResult(MainActivity.LOCATION_PERMISSION, fineAndCoarse, new int[]{denied, denied});
        assertEquals("Location permission is a must", ShadowToast.getTextOfLatestToast());
        // Both texts are joined, so a single empty result means that both are empty.
        assertEquals("", text(refused, R.id.ID_TEXT_CITY) + text(refused, R.id.ID_TEXT_TEMPERATURE));

        // Skin 3, allowed before, in a town the weather service doesn't know: the town and no weather.
        shadowOf(app).grantPermissions(fineAndCoarse);
        TownGeocoder.town = "Atlantis";
        MainActivity unknown = again(MainActivity.class, "3");
        // No text is expected to appear, so there is nothing to wait for; the test instead idles
        // through one second of real time before it checks.
        long end = System.currentTimeMillis() + 1000;
        TestSession.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(Arrays.asList("Atlantis", ""), Arrays.asList(text(unknown, R.id.ID_TEXT_CITY), text(unknown, R.id.ID_TEXT_TEMPERATURE)));
        // The image keeps a BitmapDrawable, but that drawable holds no bitmap.
        assertNull(((BitmapDrawable) ((ImageView) unknown.findViewById(R.id.ID_IMG_WEATHER)).getDrawable()).getBitmap());
    }

    // Reading the saved lists back is the splash's login, which runs only after the licence service
    // accepts a code (its stand-in never does); the home screen locks the categories the lists name.
    @Test
    public void favouritesAndParentalLocksAreSavedOnPauseAndLockTheLoadedCategories() {
        // Paired with chosen by position: list i receives the ids in chosen[i]. For example,
        // LIVE_PARENTAL_CONTROL receives "2", which shows up as "2 locked" among the channel
        // categories.
        List<List<String>> lists = Arrays.asList(AppConstants.FAVORITE_CHANNEL_ARRAY, AppConstants.FAVORITE_MOVIE_ARRAY, AppConstants.FAVORITE_SERIES_ARRAY,
                AppConstants.LIVE_PARENTAL_CONTROL, AppConstants.MOVIE_PARENTAL_CONTROL, AppConstants.SERIES_PARENTAL_CONTROL);
        List<List<String>> chosen = Arrays.asList(Arrays.asList("1", "3"), Arrays.asList("202"), Arrays.asList("301"),
                Arrays.asList("2"), Arrays.asList("11"), Arrays.asList("21"));
        for (int i = 0; i < lists.size(); i++)
            lists.get(i).addAll(chosen.get(i));
        // start() clears the category lists but not these six lists, so the load sees the choices
        // and locks the categories accordingly.
        ActivityController<MainActivity> controller = start("0");
        loaded(controller.get());
        assertEquals(Arrays.asList("0", "-1", "1", "2 locked", "3", "4"), ids(AppConstants.CHANNEL_CATEGORY_LIST));
        assertEquals(Arrays.asList("0", "-1", "-2", "10", "11 locked"), ids(AppConstants.MOVIE_CATEGORY_LIST));
        assertEquals(Arrays.asList("0", "-1", "20", "21 locked"), ids(AppConstants.SERIES_CATEGORY_LIST));

        // Pausing writes the lists to preferences. The key names are given as the screen writes
        // them.
        controller.pause();
        List<String> saved = new ArrayList<>();
        for (String key : new String[]{"FavoriteChannelArray", "FavoriteMoiveArray", "FavoriteSeriesArray", "live_parental", "movie_parental", "series_parental"})
            saved.add(Utils.getSharePreferenceValue(app, key, ""));
        // Each list is stored as its items, each followed by a comma; for example, ["1", "3"]
        // becomes "1,3,".
        assertEquals(Arrays.asList("1,3,", "202,", "301,", "2,", "11,", "21,"), saved);
    }

    @Test
    public void menuOpensTheScreensOfTheSkinAndDoubleBackLeavesTheApp() {
        MainActivity nora = home("0");
        assertEquals(Arrays.asList(LiveActivity.class.getName(), CatchUpTvActivity.class.getName(), MoviesActivity.class.getName(),
                        SeriesActivity.class.getName(), SettingsActivity.class.getName(), SwitchUserActivity.class.getName()),
                Arrays.asList(opens(nora, R.id.ID_RL_LIVE_TV), opens(nora, R.id.ID_RL_CATCH_UP), opens(nora, R.id.ID_RL_MOVIES),
                        opens(nora, R.id.ID_RL_SERIES), opens(nora, R.id.ID_RL_SETTINGS), opens(nora, R.id.ID_RL_LOG_OUT)));
        // The screen is finishing only after log out, the last of the six clicks.
        assertTrue(nora.isFinishing());
        // Skin 1 gets its own live screen; its other entries are not clicked here.
        assertEquals(LiveDigitalActivity.class.getName(), opens(again(MainActivity.class, "1"), R.id.ID_RL_LIVE_TV));
        MainActivity retro = again(MainActivity.class, "2");
        assertEquals(Arrays.asList(LiveRetroActivity.class.getName(), CatchUpTvActivity.class.getName()),
                Arrays.asList(opens(retro, R.id.ID_LL_LIVE_TV), opens(retro, R.id.ID_LL_CATCH_UP)));
        MainActivity simple = again(MainActivity.class, "3");
        assertEquals(Arrays.asList(LiveSimpleActivity.class.getName(), SimpleCatchUpTvActivity.class.getName(), MoviesActivity.class.getName(), SwitchUserActivity.class.getName()),
                Arrays.asList(opens(simple, R.id.ID_TEXT_LIVE_TV), opens(simple, R.id.ID_TEXT_CATCH_UP), opens(simple, R.id.ID_TEXT_MOVIES), opens(simple, R.id.ID_TEXT_LOGOUT)));
        // Skin 4's icon bar (its account and messages icons: HomeScreensTest); Radios opens nothing.
        MainDarkActivity dark = again(MainDarkActivity.class, "4");
        // Radios starts nothing, so opens() returns null in its place.
        assertEquals(Arrays.asList(SettingsActivity.class.getName(), null, SwitchUserActivity.class.getName()),
                Arrays.asList(opens(dark, R.id.ID_IMG_SETTINGS), opens(dark, R.id.ID_RL_RADIOS), opens(dark, R.id.ID_IMG_SWITCH_USER)));

        // Back twice within two seconds sends the app to the background; a lone Back only hints.
        MainActivity home = again(MainActivity.class, "0");
        // A lone Back shows the exit hint as a toast.
        home.onBackPressed();
        assertEquals(home.getString(R.string.exit_back), ShadowToast.getTextOfLatestToast());
        // 2100 ms is longer than the two-second window, so the next Back counts as a lone press
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertFalse(shadowOf(home).isTaskMovedToBack());
        // The third Back falls within two seconds of the second, so the task moves to the back
        // while the activity itself keeps running.
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertFalse(home.isFinishing());
    }

    @Test
    public void dueReminderOpensTheLiveScreenOfSkinsZeroToThree() {
        // Loads the lists once, so that each again() in the loop finds them filled.
        home("0");
        String[][] liveScreens = {{"0", LiveActivity.class.getName()}, {"1", LiveDigitalActivity.class.getName()},
                {"2", LiveRetroActivity.class.getName()}, {"3", LiveSimpleActivity.class.getName()}};
        for (String[] skin : liveScreens) {
            again(MainActivity.class, skin[0]);
            // Starts 10 minutes ahead and ends 40 minutes ahead. Within 30 idled seconds, the
            // screen's check finds the reminder due, opens the skin's live screen with channel "3"
            // and empties the list.
            ItemTopic due = new ItemTopic();
            due.m_sChannelNumber = "3";
            due.m_dateTopicStart = new Date(System.currentTimeMillis() + 10 * 60 * 1000);
            due.m_dateTopicEnd = new Date(System.currentTimeMillis() + 40 * 60 * 1000);
            AppConstants.REMINDER_TOPIC_ARRAY.add(due);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // Read from the application, not from the activity.
            Intent live = shadowOf(app).getNextStartedActivity();
            assertEquals(Arrays.asList(skin[1], "3"), Arrays.asList(live.getComponent().getClassName(), live.getStringExtra("reminder_channel_number")));
            assertTrue(AppConstants.REMINDER_TOPIC_ARRAY.isEmpty());
        }
    }

    // Once the home screen is destroyed its clock stops and it checks no reminder.
    @Test
    public void destroyedHomeNeitherTicksNorReminds() {
        ActivityController<MainActivity> controller = start("0");
        TextView clock = loaded(controller.get()).findViewById(R.id.ID_TEXT_TIME);
        // Runs through the whole teardown, so that any tick or check still scheduled after destroy
        // would show.
        controller.pause().stop().destroy();
        // The clock is blanked, so any later tick would write text and fail the check.
        clock.setText("");
        ItemTopic due = new ItemTopic();
        due.m_dateTopicStart = new Date(System.currentTimeMillis() + 10 * 60 * 1000);
        due.m_dateTopicEnd = new Date(System.currentTimeMillis() + 40 * 60 * 1000);
        AppConstants.REMINDER_TOPIC_ARRAY.add(due);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The list is cleared before the assertions, so that a failure cannot leave the reminder
        // for later tests.
        AppConstants.REMINDER_TOPIC_ARRAY.clear();
        assertEquals("", clock.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void televisionFocusHighlightsTheMenuItemOfEachLayout() {
        // Television mode is what the focus effects below respond to.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity nora = home("0");
        View tile = nora.findViewById(R.id.ID_RL_MOVIES);
        tile.requestFocus();
        // 300 ms lets the scale animation finish before the scale is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1.03f, tile.getScaleX(), 0.001);
        nora.findViewById(R.id.ID_RL_SERIES).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Moving the focus away returns the tile to its normal size.
        assertEquals(1.0f, tile.getScaleX(), 0.001);

        // Skin 2: the focused row grows and so do its strip and label.
        MainActivity retro = again(MainActivity.class, "2");
        View row = retro.findViewById(R.id.ID_LL_SERIES);
        row.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The row's layout weight, the row's scaleY, the strip's scaleX and the label's scaleX all
        // become 1.3 after the 100 ms idle.
        assertEquals(Arrays.asList(1.3f, 1.3f, 1.3f, 1.3f), Arrays.asList(((LinearLayout.LayoutParams) row.getLayoutParams()).weight, row.getScaleY(),
                retro.findViewById(R.id.ID_RL_SERIES).getScaleX(), retro.findViewById(R.id.ID_TEXT_SERIES).getScaleX()));

        // Skin 3: the focused item is larger and in the accent colour.
        MainActivity simple = again(MainActivity.class, "3");
        TextView item = simple.findViewById(R.id.ID_TEXT_SERIES);
        item.requestFocus();
        // Read without idling, so the colour change is immediate, unlike the scale effects of the
        // other skins.
        assertEquals(simple.getResources().getColor(R.color.colorAccent), item.getCurrentTextColor());
        simple.findViewById(R.id.ID_TEXT_LIVE_TV).requestFocus();
        assertEquals(simple.getResources().getColor(android.R.color.white), item.getCurrentTextColor());

        // Skin 4: icons grow by half.
        MainDarkActivity dark = again(MainDarkActivity.class, "4");
        View icon = dark.findViewById(R.id.ID_IMG_ACCOUNT);
        icon.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Focusing the icon scales it to 1.5.
        assertEquals(1.5f, icon.getScaleX(), 0.001);
    }
}
