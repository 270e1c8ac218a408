/*
 * Robolectric tests drive LiveSimpleActivity on a 960x540 landscape screen after login, mostly
 * through LiveScreens helpers. Each test first seeds shared static state (AppConstants lists,
 * Utils fields) and preferences, then opens the activity. It acts through remote keys, list clicks
 * or ActivityController lifecycle steps, and asserts on views, the static channel lists, toasts
 * and saved preferences. Because that static state and the panel.guide system properties outlive a
 * single test, tearDown resets them after each one.
 */
package com.velnotix.systems.main;

import static com.velnotix.systems.TestSession.text;
import static com.velnotix.systems.main.LiveScreens.key;
import static com.velnotix.systems.main.LiveScreens.menu;
import static com.velnotix.systems.main.LiveScreens.names;
import static com.velnotix.systems.main.LiveScreens.now;
import static com.velnotix.systems.main.LiveScreens.playRow;
import static com.velnotix.systems.main.LiveScreens.playing;
import static com.velnotix.systems.main.LiveScreens.playingName;
import static com.velnotix.systems.main.LiveScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.EPGView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

// LiveSimpleActivity (skin 3) after login, against the panel stand-in (channels 1-7 in News,
// Sports, Cinema and Kids; 4, Cinéma Classique, has audio fr/en and subtitles fr/en/de; 6 no guide).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveSimpleActivityTest {
    /**
     * Context returned by LiveScreens.loggedIn; tests use it to write preferences and build
     * intents before the activity starts.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = LiveScreens.loggedIn();
    }

    /**
     * Static fields and system properties persist across tests in the same JVM, so this keeps one
     * test's background image or guide settings from changing the next test's results.
     */
    @After
    public void tearDown() {
        Utils.gifBackground = null;
        System.clearProperty("panel.guide.extra");
        System.clearProperty("panel.guide.fail");
    }

    /**
     * Opens the activity with the given engine string, waiting on the video surface id; the tests
     * call it with "0", "1" and "2".
     */
    private LiveSimpleActivity open(String engine) {
        return LiveScreens.loadingItself(LiveSimpleActivity.class, engine, R.id.ID_LL_VIDEO_SURFACE);
    }

    @Test
    public void showsTheGuideOfTheHomeListsOrLoadsThemItself() {
        LiveSimpleActivity fromHome = LiveScreens.fromHome(LiveSimpleActivity.class, "3", "2").get();
        assertEquals(View.VISIBLE, fromHome.findViewById(R.id.ID_LL_VIDEO_SURFACE).getVisibility());
        // All seven channels are in the filtered list because nothing is locked, favourited or
        // searched yet.
        assertEquals(7, AppConstants.EPG_FILTERED_DATA.size());
        LiveScreens.guideStartsHalfAnHourBack();

        // programmes lacking a title, a description or a start that parses are passed over
        System.setProperty("panel.guide.extra", LiveScreens.oddProgrammes());
        // The counts add up: News 3 + Sports 1 + Cinema 1 + Kids 2 = All Channels 7, and Favorites
        // is 0 because this test adds none.
        List<String> rows = Arrays.asList("All Channels 7", "Favorites 0", "News 3", "Sports 1", "Cinema 1", "Kids 2");
        LiveScreens.loadsItsLists(LiveSimpleActivity.class, R.id.ID_LL_VIDEO_SURFACE, R.id.ID_LIVE_CATEGORY_LIST, rows);
        assertEquals(Arrays.asList("Velnotix News", "Sport Live", "Cinéma Classique"), names(AppConstants.EPG_CATCH_UP_DATA));
        // a guide that fails to load or to parse leaves the channels without programmes
        LiveScreens.loadsItsListsWithoutAGuide(LiveSimpleActivity.class, R.id.ID_LL_VIDEO_SURFACE, R.id.ID_LIVE_CATEGORY_LIST, rows);
    }

    @Test
    public void drawerFiltersByCategoryWithCountsAndLocksAndSearchFindsByName() {
        // Category "3" is locked and channel 2 favourited before opening, so the drawer shows
        // "Cinema 1 locked" and "Favorites 1".
        AppConstants.LIVE_PARENTAL_CONTROL.add("3");
        AppConstants.FAVORITE_CHANNEL_ARRAY.add("2");
        Utils.setSharePreferenceValue(context, "is_all_channels", "false");
        LiveSimpleActivity activity = open("2");
        ListView categories = activity.findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        // without all channels, those without a guide are left out
        assertEquals(Arrays.asList("All Channels 6", "Favorites 1", "News 3", "Sports 1", "Cinema 1 locked", "Kids 1"), rows(categories));
        // Row indexes follow the drawer order: 0 All Channels, 1 Favorites, 2 News, 3 Sports, 4
        // Cinema, 5 Kids.
        shadowOf(categories).performItemClick(2);
        assertEquals(Arrays.asList("Velnotix News", "World Report", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
        shadowOf(categories).performItemClick(1);
        assertEquals(Arrays.asList("World Report"), names(AppConstants.EPG_FILTERED_DATA));
        shadowOf(categories).performItemClick(5);
        // Kids drops from 2 to 1 here because is_all_channels is false, which leaves out the
        // channel without a guide; that also makes All Channels 6 instead of 7.
        assertEquals(Arrays.asList("Kids Club"), names(AppConstants.EPG_FILTERED_DATA));

        ((EditText) activity.findViewById(R.id.ID_EDIT_SEARCH)).setText("NEWS");
        assertEquals(Arrays.asList("Velnotix News", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
    }

    @Test
    public void guideHeaderAndItsMenuOfFavouritesAndReminders() {
        // Built with a controller instead of open so the test can pause it later.
        ActivityController<LiveSimpleActivity> controller = Robolectric.buildActivity(LiveSimpleActivity.class).setup();
        LiveSimpleActivity activity = controller.get();
        TestSession.idleUntil(() -> activity.findViewById(R.id.ID_LL_VIDEO_SURFACE).getVisibility() == View.VISIBLE);
        ItemTopic next = LiveScreens.favouriteAndReminder(activity, R.id.ID_LIVE_CATEGORY_LIST);
        assertEquals(Arrays.asList("5", "Kids Club"), Arrays.asList(text(activity, R.id.ID_TEXT_CHANNEL_NUMBER), text(activity, R.id.ID_TEXT_CHANNEL_NAME)));
        // The assertion after pausing shows the reminder title is in the ReminderArray preference
        // by then.
        controller.pause();
        assertTrue(Utils.getSharePreferenceValue(context, "ReminderArray", "").contains(next.m_sTitle));
        // menu(activity, 1) returns the two labels, and afterwards the reminder list is empty;
        // menu(activity, 0) then empties the favourites.
        assertEquals(Arrays.asList("Remove from Favorites", "Remove from reminder"), menu(activity, 1));
        assertTrue(AppConstants.REMINDER_TOPIC_ARRAY.isEmpty());
        menu(activity, 0);
        assertTrue(AppConstants.FAVORITE_CHANNEL_ARRAY.isEmpty());
    }

    @Test
    public void playsWithTheDetailsTrackMenusMediaInfoAndLivePauseOnEachEngine() {
        // Each engine gets a fresh activity, and live pause is switched off again before each run.
        for (String engine : new String[]{"1", "0", "2"}) {
            Utils.setSharePreferenceValue(context, "enable_live_pause", "false");
            LiveSimpleActivity activity = open(engine);
            // Row 3 is channel 4, Cinéma Classique, the channel with several audio and subtitle
            // tracks that the track menus need.
            playRow(activity, 3);
            TestSession.idleUntil(() -> playing(activity));
            assertTrue(engine, playing(activity));
            assertEquals("Cinéma Classique", playingName(activity));
            // While playing full screen the guide content is hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_CONTENT).getVisibility());

            // left shows the details with the track buttons
            key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
            // The expected title and description come from the programme now airing on the playing
            // channel, so the test does not hard-code them.
            ItemTopic now = now(((EPGView) activity.findViewById(R.id.ID_LIVE_GUIDE)).getPlayingChannelItem());
            assertEquals(Arrays.asList("4", "Cinéma Classique", now.m_sTitle, now.m_sDescription),
                    Arrays.asList(text(activity, R.id.ID_TEXT_CHANNEL_NUMBER_BOTTOM), text(activity, R.id.ID_TEXT_CHANNEL_NAME_BOTTOM),
                            text(activity, R.id.ID_TEXT_TOPIC_NAME_BOTTOM), text(activity, R.id.ID_TEXT_TOPIC_DESCRIPTION_BOTTOM)));
            LiveScreens.germanSubtitlesAndEnglishSound(activity, R.id.ID_LL_DETAILS_BOTTOM);
            // Read before mediaStatusOrLivePause so the old player can still be inspected
            // afterwards; it is null on engines that leave this field unset.
            Object vlc = LiveScreens.field(activity, "mMediaPlayer");
            LiveScreens.mediaStatusOrLivePause(activity);
            // with LibVLC, Play after the live pause builds a new player and releases the one before
            assertTrue(vlc == null || LiveScreens.field(vlc, "listener") == null);
        }
    }

    @Test
    public void mediaInformationAndTrackListsOfStreamsTellingLittle() {
        LiveSimpleActivity activity = open("1");
        // PlayerEventListener is an inner class, so it is created on this activity instance.
        LiveScreens.disableListedOnce(activity.new PlayerEventListener(), activity.subTitleTrackList);

        playRow(activity, 0);
        LiveScreens.mediaStatusUnknownFormatOrNoNetwork(activity);
    }

    @Test
    public void lockedCategoryAsksForTheParentalPassword() {
        AppConstants.LIVE_PARENTAL_CONTROL.add("3");
        Utils.setSharePreferenceValue(context, "parental_password", "1234");
        LiveSimpleActivity activity = open("0");
        // Row 3 belongs to Cinema, the category locked just above, so playing it asks for the
        // password.
        playRow(activity, 3);
        // another channel locks the category again, also for zapping by number
        LiveScreens.relocksOnZap(activity, LiveScreens.unlock(activity, "Cinéma Classique"), KeyEvent.KEYCODE_4);
    }

    @Test
    public void fullScreenRemoteKeysZapByNumberOrUpAndDownAndBackStepsOut() {
        LiveSimpleActivity activity = open("2");
        playRow(activity, 0);
        TestSession.idleUntil(() -> playing(activity));
        // Focus on the video surface is what routes the following remote keys to the full-screen
        // handling.
        assertTrue(activity.findViewById(R.id.ID_LL_VIDEO_SURFACE).isFocused());

        // a number with no channel, then DEL back to one: its details, and 2 s later it plays
        key(activity, KeyEvent.KEYCODE_2);
        key(activity, KeyEvent.KEYCODE_9);
        assertEquals("29", text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_DETAILS_BOTTOM).getVisibility());
        // FORWARD_DEL removes the last digit, leaving "2", which matches World Report and shows
        // its details.
        key(activity, KeyEvent.KEYCODE_FORWARD_DEL);
        assertEquals(Arrays.asList("2", "World Report"), Arrays.asList(text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER), text(activity, R.id.ID_TEXT_CHANNEL_NAME_BOTTOM)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_DETAILS_BOTTOM).getVisibility());
        // The filtered list becomes the News category that channel 2 belongs to.
        assertEquals(Arrays.asList("Velnotix News", "World Report", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
        LiveScreens.playsAfterTwoSeconds(activity, "World Report");
        // The typed number is cleared once the channel starts playing.
        assertEquals("", text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));

        // DOWN moves to the next channel in the filtered News list: after World Report (2) comes
        // Velnotix News HD (7).
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(Arrays.asList("7", "Velnotix News HD"), Arrays.asList(text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER), text(activity, R.id.ID_TEXT_CHANNEL_NAME_BOTTOM)));
        LiveScreens.playsAfterTwoSeconds(activity, "Velnotix News HD");

        // centre shows the guide; Back hides it, then asks twice before leaving
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_CONTENT).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_CONTENT).getVisibility());
        // The first Back with the guide hidden only shows the exit toast; the second one finishes
        // the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensOnTheReminderChannelWithClockBackgroundAndLifecycle() throws Exception {
        // Read from a file so the background view has real image bytes to decode; tearDown clears
        // it.
        Utils.gifBackground = Files.readAllBytes(Paths.get("stubs/data/images/logo_news.png"));
        Utils.setSharePreferenceValue(context, "is_exo_player", "0");
        // The reminder extra makes the activity start on channel 5 instead of the usual first row.
        Intent intent = new Intent(context, LiveSimpleActivity.class).putExtra("reminder_channel_number", "5");
        ActivityController<LiveSimpleActivity> controller = Robolectric.buildActivity(LiveSimpleActivity.class, intent).setup();
        LiveSimpleActivity activity = controller.get();
        TestSession.idleUntil(() -> text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER).equals("5"));
        // Opening on channel 5 filters to its Kids category, and Kids Club is at index 0 of that
        // list.
        assertEquals(Arrays.asList("Kids Club", "Town Channel"), names(AppConstants.EPG_FILTERED_DATA));
        assertEquals(0, ((EPGView) activity.findViewById(R.id.ID_LIVE_GUIDE)).getSelectedChannelIndex());
        LiveScreens.playsAfterTwoSeconds(activity, "Kids Club");

        ImageView gif = activity.findViewById(R.id.ID_GIF_BACKGROUND);
        assertEquals(View.VISIBLE, gif.getVisibility());
        assertTrue(gif.getDrawable() != null);
        // The clock uses the h:mm a pattern, for example 9:05 PM.
        assertEquals(new SimpleDateFormat("h:mm a").format(new Date()), text(activity, R.id.ID_TEXT_TIME));

        // Stopping halts playback, and starting and resuming again plays the same channel.
        controller.pause().stop();
        assertFalse(playing(activity));
        controller.start().resume();
        TestSession.idleUntil(() -> playing(activity));
        assertEquals("Kids Club", playingName(activity));
        LiveScreens.resumesOnApi23(controller);
    }

    @Test
    public void inactivityStopsPlaybackUnlessContinuedAndErrorsReconnect() throws Exception {
        LiveSimpleActivity activity = open("1");
        playRow(activity, 0);
        TestSession.idleUntil(() -> playing(activity));
        // The runnable types 2 and waits two seconds, long enough for a zap by number to start
        // playing.
        LiveScreens.continuesReconnectsAndLeaves(activity, () -> {
            key(activity, KeyEvent.KEYCODE_2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        });
    }
}
