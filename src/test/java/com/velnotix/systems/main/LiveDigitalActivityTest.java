/*
 * Robolectric tests drive LiveDigitalActivity, the skin "1" live screen, in a 960x540 landscape
 * configuration. open() lets the activity load its own categories, guide and channels, while the
 * first test also starts it from the home screen. Channel rows take two clicks: the first selects
 * a row, a click on the selected row plays it. The play() method wraps this and waits for
 * playback. The tests click, long-press, type keys and idle the main looper, then check panel
 * texts, visibility, focus, track menus and the shared AppConstants lists. tearDown resets the
 * static Utils flags and the system properties that individual tests change.
 */
package com.velnotix.systems.main;

import static com.velnotix.systems.TestSession.text;
import static com.velnotix.systems.main.LiveScreens.key;
import static com.velnotix.systems.main.LiveScreens.names;
import static com.velnotix.systems.main.LiveScreens.now;
import static com.velnotix.systems.main.LiveScreens.playing;
import static com.velnotix.systems.main.LiveScreens.playingName;
import static com.velnotix.systems.main.LiveScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.adapter.ChannelMenuListAdapter;
import com.velnotix.systems.adapter.MenuListAdapter;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

// LiveDigitalActivity (skin 1) after login, against the panel stand-in (channels 1-7 in News,
// Sports, Cinema and Kids; 4, Cinéma Classique, has audio fr/en and subtitles fr/en/de; 6 no guide).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveDigitalActivityTest {
    /**
     * Context from LiveScreens.loggedIn, used for preferences and Utils.getShortTime.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = LiveScreens.loggedIn();
    }

    @After
    public void tearDown() {
        // bIsFireStick and bitmapBackground are static fields, so a value set by one test would
        // otherwise remain for the next.
        Utils.bIsFireStick = false;
        Utils.bitmapBackground = null;
        System.clearProperty("panel.guide.extra");
        System.clearProperty("panel.shortguide.extra");
        System.clearProperty("panel.guide.fail");
    }

    private LiveDigitalActivity open(String engine) {
        // Opens with the given engine and lets the activity load its lists itself, with
        // ID_LL_CONTENT as the content view.
        return LiveScreens.loadingItself(LiveDigitalActivity.class, engine, R.id.ID_LL_CONTENT);
    }

    // A first click on a row selects it, a click on the selected row plays it.
    private static void play(LiveDigitalActivity activity, int row) {
        ListView channels = activity.findViewById(R.id.ID_CHANNEL_LIST);
        // Skips the selecting click when the row is already active. For row 3 with row 0 active
        // there are two clicks; with row 3 already active, the one click below plays it.
        if (((ChannelMenuListAdapter) channels.getAdapter()).getActiveMenuIndex() != row)
            shadowOf(channels).performItemClick(row);
        shadowOf(channels).performItemClick(row);
        // Returns only once playback has started, so callers can assert on the playing channel at
        // once.
        TestSession.idleUntil(() -> playing(activity));
    }

    @Test
    public void showsTheChannelListOfTheHomeListsOrLoadsThemItself() {
        LiveDigitalActivity fromHome = LiveScreens.fromHome(LiveDigitalActivity.class, "1", "2").get();
        assertEquals(View.VISIBLE, fromHome.findViewById(R.id.ID_LL_CONTENT).getVisibility());
        // Seven channel rows, one per channel in All Channels.
        assertEquals(7, ((ListView) fromHome.findViewById(R.id.ID_CHANNEL_LIST)).getAdapter().getCount());
        // The info panel starts on the first channel and its current programme.
        assertEquals(Arrays.asList("Velnotix News", now(AppConstants.EPG_FILTERED_DATA.get(0)).m_sTitle),
                Arrays.asList(text(fromHome, R.id.ID_TEXT_CHANNEL_NAME), text(fromHome, R.id.ID_TEXT_TOPIC_NAME)));

        // a guide with programmes lacking a title, a description or a start that parses loads all the same
        System.setProperty("panel.guide.extra", LiveScreens.oddProgrammes());
        List<String> rows = Arrays.asList("All Channels 7", "Favorites 0", "News 3", "Sports 1", "Cinema 1", "Kids 2");
        LiveScreens.loadsItsLists(LiveDigitalActivity.class, R.id.ID_LL_CONTENT, R.id.ID_LIVE_CATEGORY_LIST, rows);
        // Row 5 is Town Channel, which has no guide; it gets a placeholder programme instead of an
        // empty list.
        assertEquals("Program information not available", AppConstants.EPG_FILTERED_DATA.get(5).m_arrItemTopic.get(0).m_sTitle);
        // EPG_CATCH_UP_DATA holds only these three channels.
        assertEquals(Arrays.asList("Velnotix News", "Sport Live", "Cinéma Classique"), names(AppConstants.EPG_CATCH_UP_DATA));
        // a guide that fails to load or to parse leaves the channels without programmes
        LiveScreens.loadsItsListsWithoutAGuide(LiveDigitalActivity.class, R.id.ID_LL_CONTENT, R.id.ID_LIVE_CATEGORY_LIST, rows);
    }

    @Test
    public void drawerFiltersByCategoryWithCountsLocksAndFavourites() {
        // Category "3" is Cinema, so its row shows "locked".
        AppConstants.LIVE_PARENTAL_CONTROL.add("3");
        // Drops the guide-less Town Channel, which gives All Channels 6 and Kids 1.
        Utils.setSharePreferenceValue(context, "is_all_channels", "false");
        LiveDigitalActivity activity = open("2");
        ListView categories = activity.findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        ListView channels = activity.findViewById(R.id.ID_CHANNEL_LIST);
        // without all channels, those without a guide are left out
        assertEquals(Arrays.asList("All Channels 6", "Favorites 0", "News 3", "Sports 1", "Cinema 1 locked", "Kids 1"), rows(categories));
        assertEquals(6, AppConstants.EPG_FILTERED_DATA.size());

        // a long press marks a favourite
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 1, 1);
        assertEquals("Favorites 1", rows(categories).get(1));
        shadowOf(categories).performItemClick(1);
        assertEquals(Arrays.asList("World Report"), names(AppConstants.EPG_FILTERED_DATA));
        shadowOf(categories).performItemClick(2);
        assertEquals(Arrays.asList("Velnotix News", "World Report", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
        // A category click also marks that category row active in the drawer adapter.
        assertEquals(2, ((MenuListAdapter) categories.getAdapter()).getActiveMenuIndex());
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 1, 1);
        assertEquals("Favorites 0", rows(categories).get(1));
    }

    @Test
    public void searchMatchesNamesAndKeepsThePlayingChannelMarked() {
        LiveDigitalActivity activity = open("2");
        // Row 6 is Velnotix News HD; after the search it is on row 1 and must still be the active
        // row.
        play(activity, 6);
        EditText search = activity.findViewById(R.id.ID_EDIT_SEARCH);
        search.setText("NEWS");
        assertEquals(Arrays.asList("Velnotix News", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
        ListView channels = activity.findViewById(R.id.ID_CHANNEL_LIST);
        assertEquals(1, ((ChannelMenuListAdapter) channels.getAdapter()).getActiveMenuIndex());
        // An empty search brings back all seven channels.
        search.setText("");
        assertEquals(7, AppConstants.EPG_FILTERED_DATA.size());
    }

    @Test
    public void browsingShowsTheInfoPanelAndOnFireStickTheShortGuide() {
        LiveDigitalActivity activity = open("2");
        ListView channels = activity.findViewById(R.id.ID_CHANNEL_LIST);
        // DOWN moves the selection to row 1, World Report, and idling lets the info panel refresh.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        ItemTopic report = now(AppConstants.EPG_FILTERED_DATA.get(1));
        assertEquals(Arrays.asList("2", "World Report", report.m_sTitle, report.m_sDescription,
                        Utils.getShortTime(context, report.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(context, report.m_dateTopicEnd.getTime())),
                Arrays.asList(text(activity, R.id.ID_TEXT_CHANNEL_NUMBER), text(activity, R.id.ID_TEXT_CHANNEL_NAME), text(activity, R.id.ID_TEXT_TOPIC_NAME),
                        text(activity, R.id.ID_TEXT_TOPIC_DESCRIPTION), text(activity, R.id.ID_TEXT_TOPIC_PLAY_TIME)));

        // on a Fire Stick the programme comes from the panel's short guide, its texts in base64; an
        // entry whose times don't parse is passed over
        Utils.bIsFireStick = true;
        // A short guide entry whose times fail to parse; it must be skipped, leaving the programme
        // from the guide.
        System.setProperty("panel.shortguide.extra", "{\"start\":\"bad\",\"end\":\"bad\"}");
        // Built from the current programme of channel 4 before the click, as the values the panel
        // must end up showing.
        ItemTopic cinema = new ItemTopic(now(AppConstants.EPG_FILTERED_DATA.get(3)));
        shadowOf(channels).performItemClick(3);
        assertEquals("Cinéma Classique", text(activity, R.id.ID_TEXT_CHANNEL_NAME));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The short guide answer arrives after a delay, so the test waits for the title before
        // comparing.
        TestSession.idleUntil(() -> text(activity, R.id.ID_TEXT_TOPIC_NAME).equals(cinema.m_sTitle));
        assertEquals(Arrays.asList(cinema.m_sTitle, cinema.m_sDescription,
                        Utils.getShortTime(context, cinema.m_dateTopicStart.getTime()) + " - " + Utils.getShortTime(context, cinema.m_dateTopicEnd.getTime())),
                Arrays.asList(text(activity, R.id.ID_TEXT_TOPIC_NAME), text(activity, R.id.ID_TEXT_TOPIC_DESCRIPTION), text(activity, R.id.ID_TEXT_TOPIC_PLAY_TIME)));
    }

    @Test
    public void playsWithTheNowPlayingBarTrackMenusMediaInfoAndLivePauseOnEachEngine() {
        for (String engine : new String[]{"1", "0", "2"}) {
            // Set again each iteration, before the activity is opened, so every engine starts with
            // live pause off.
            Utils.setSharePreferenceValue(context, "enable_live_pause", "false");
            LiveDigitalActivity activity = open(engine);
            // the video area and full screen button before any channel plays: nothing happens
            activity.findViewById(R.id.ID_RL_VIDEO).performClick();
            activity.findViewById(R.id.ID_IMG_FULL_SCREEN).performClick();
            play(activity, 3);
            assertTrue(engine, playing(activity));
            assertEquals("Cinéma Classique", playingName(activity));
            ItemTopic now = now(AppConstants.EPG_FILTERED_DATA.get(3));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Programme length in ms, shown as hh:mm:00. For example, 90 minutes is 5400000 ms, so
            // 5400000/3600000 = 1 and 5400000/60000 % 60 = 30, which gives "01:30:00".
            long length = now.m_dateTopicEnd.getTime() - now.m_dateTopicStart.getTime();
            assertEquals(Arrays.asList(now.m_sTitle, "live", Utils.getShortTime(context, now.m_dateTopicStart.getTime()),
                            String.format("%02d:%02d:%02d", length / 3600000, length / 60000 % 60, 0)),
                    Arrays.asList(text(activity, R.id.ID_TEXT_EPG_NAME), text(activity, R.id.ID_TEXT_GENRE),
                            text(activity, R.id.ID_TEXT_START_TIME), text(activity, R.id.ID_TEXT_VIDEO_LENGTH)));
            // Elapsed share of the programme in percent, for example 30 minutes into 90 gives 33;
            // a difference of 1 is allowed for time passing and rounding.
            int progress = (int) ((System.currentTimeMillis() - now.m_dateTopicStart.getTime()) * 100 / length);
            assertTrue(Math.abs(progress - ((ProgressBar) activity.findViewById(R.id.ID_PROGRESS_BAR)).getProgress()) <= 1);

            // full screen; left shows the details with the track buttons
            activity.findViewById(R.id.ID_IMG_FULL_SCREEN).performClick();
            // In full screen, LEFT opens the details panel with the subtitle and audio buttons
            // used next.
            key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
            // Channel 4 offers audio in fr/en and subtitles in fr/en/de.
            LiveScreens.germanSubtitlesAndEnglishSound(activity, R.id.ID_LL_DETAILS);
            LiveScreens.mediaStatusOrLivePause(activity);
        }
    }

    @Test
    public void exoPlayerStartsANewChannelLiveAndShowsWhatLittleAStreamTells() {
        LiveDigitalActivity activity = open("1");
        LiveScreens.disableListedOnce(activity.new PlayerEventListener(), activity.subTitleTrackList);

        // another channel a minute on starts at its live position, not where the one before had got to
        play(activity, 0);
        // A minute passes on channel 0, so if the next channel inherited that position it would
        // start at 60000 ms or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        play(activity, 1);
        assertTrue(activity.player.getCurrentPosition() < 30000);
        // full screen, a typed channel still opening: media information all the same
        activity.findViewById(R.id.ID_IMG_FULL_SCREEN).performClick();
        // Zaps to channel 3 by number and waits the two seconds for it to start opening.
        key(activity, KeyEvent.KEYCODE_3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LiveScreens.mediaStatusUnknownFormatOrNoNetwork(activity);
    }

    @Test
    public void lockedCategoryAsksForTheParentalPassword() {
        AppConstants.LIVE_PARENTAL_CONTROL.add("3");
        Utils.setSharePreferenceValue(context, "parental_password", "1234");
        LiveDigitalActivity activity = open("2");
        ListView channels = activity.findViewById(R.id.ID_CHANNEL_LIST);
        // The first click only selects the locked Cinéma row and shows the lock icon; the second
        // asks for the password.
        shadowOf(channels).performItemClick(3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_IMG_LOCK).getVisibility());
        shadowOf(channels).performItemClick(3);
        Dialog dialog = LiveScreens.unlock(activity, "Cinéma Classique");

        // another category locks it again
        play(activity, 0);
        shadowOf(channels).performItemClick(3);
        shadowOf(channels).performItemClick(3);
        // The Cinéma clicks do not bring back the unlocked dialog, and Velnotix News is still
        // playing, so the channel was not played without the password.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Velnotix News", playingName(activity));
    }

    @Test
    public void fullScreenRemoteKeysZapByNumberOrUpAndDownAndBackAsksTwice() {
        LiveDigitalActivity activity = open("2");
        play(activity, 0);
        ListView channels = activity.findViewById(R.id.ID_CHANNEL_LIST);
        // Full screen hides the channel list, shows the centred logo and focuses the video.
        activity.findViewById(R.id.ID_IMG_FULL_SCREEN).performClick();
        assertEquals(View.GONE, channels.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_IMG_CHANNEL_LOGO_CENTER).getVisibility());
        assertTrue(activity.findViewById(R.id.ID_FL_VIDEO_SURFACE).isFocused());

        // DOWN from channel 1 selects channel 2 and shows its details before playing it.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(Arrays.asList("2", "World Report"), Arrays.asList(text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER), text(activity, R.id.ID_TEXT_CHANNEL_NAME)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_DETAILS).getVisibility());
        LiveScreens.playsAfterTwoSeconds(activity, "World Report");

        // a number with no channel, then DEL back to one: its category, and 2 s later it plays
        key(activity, KeyEvent.KEYCODE_4);
        key(activity, KeyEvent.KEYCODE_4);
        assertEquals("44", text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        // "44" matches no channel, so the details are hidden until FORWARD_DEL brings the number
        // back to "4".
        assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_DETAILS).getVisibility());
        key(activity, KeyEvent.KEYCODE_FORWARD_DEL);
        assertEquals(Arrays.asList("4", "Cinéma Classique"), Arrays.asList(text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER), text(activity, R.id.ID_TEXT_CHANNEL_NAME)));
        assertEquals(Arrays.asList("Cinéma Classique"), names(AppConstants.EPG_FILTERED_DATA));
        // The typed channel also switches the drawer to Cinema, row 4.
        assertEquals(4, ((MenuListAdapter) ((ListView) activity.findViewById(R.id.ID_LIVE_CATEGORY_LIST)).getAdapter()).getActiveMenuIndex());
        LiveScreens.playsAfterTwoSeconds(activity, "Cinéma Classique");
        // The typed number clears once the channel plays.
        assertEquals("", text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The now-playing bar shows the current programme of the only filtered channel.
        assertEquals(now(AppConstants.EPG_FILTERED_DATA.get(0)).m_sTitle, text(activity, R.id.ID_TEXT_EPG_NAME));

        // CENTER leaves full screen and shows the list again; full screen is entered once more
        // before the back presses.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, channels.getVisibility());
        activity.findViewById(R.id.ID_IMG_FULL_SCREEN).performClick();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The first back press only shows the exit_back toast; the second finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensOnTheReminderChannelWithClockBackgroundAndLifecycle() {
        // A custom background that the root view must use as the same instance.
        Utils.bitmapBackground = new ColorDrawable(0xff203040);
        Utils.setSharePreferenceValue(context, "is_time_format_24", "true");
        // A reminder added before start; on stop the reminder list must be written to
        // "ReminderArray" as Gson JSON.
        ItemTopic reminder = new ItemTopic();
        reminder.m_sTitle = "Science Kids";
        AppConstants.REMINDER_TOPIC_ARRAY.add(reminder);
        // Built directly rather than through open(), so the engine is chosen here by preference.
        Utils.setSharePreferenceValue(context, "is_exo_player", "0");
        // Opens on channel 5, so the guide is filtered to Kids and Kids Club plays two seconds
        // later.
        Intent intent = new Intent(context, LiveDigitalActivity.class).putExtra("reminder_channel_number", "5");
        ActivityController<LiveDigitalActivity> controller = Robolectric.buildActivity(LiveDigitalActivity.class, intent).setup();
        LiveDigitalActivity activity = controller.get();
        TestSession.idleUntil(() -> text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER).equals("5"));
        assertEquals(Arrays.asList("Kids Club", "Town Channel"), names(AppConstants.EPG_FILTERED_DATA));
        LiveScreens.playsAfterTwoSeconds(activity, "Kids Club");

        assertSame(Utils.bitmapBackground, activity.findViewById(R.id.ID_FL_ROOT).getBackground());
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(activity, R.id.ID_TEXT_TIME));

        controller.pause().stop();
        assertFalse(playing(activity));
        // The stored value must equal the Gson serialisation of the whole reminder list.
        assertEquals(new Gson().toJson(AppConstants.REMINDER_TOPIC_ARRAY), Utils.getSharePreferenceValue(context, "ReminderArray", ""));
        controller.start().resume();
        TestSession.idleUntil(() -> playing(activity));
        assertEquals("Kids Club", playingName(activity));
        LiveScreens.resumesOnApi23(controller);
    }

    @Test
    public void inactivityStopsPlaybackUnlessContinuedAndErrorsReconnect() throws Exception {
        LiveDigitalActivity activity = open("1");
        play(activity, 0);
        ListView channels = activity.findViewById(R.id.ID_CHANNEL_LIST);
        LiveScreens.continuesReconnectsAndLeaves(activity, () -> {
            // Two clicks select and then play World Report, the user activity that keeps playback
            // going.
            shadowOf(channels).performItemClick(1);
            shadowOf(channels).performItemClick(1);
        });
    }
}
