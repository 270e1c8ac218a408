/*
 * Robolectric tests drive LiveActivity in a 960x540 landscape configuration against the channels
 * and guide served to the logged-in session. setUp logs in and keeps the returned context for
 * preference writes and time formatting. open() launches the activity from the home screen with
 * skin "0" and a player engine string. Each test then clicks list rows, sends remote keys and
 * idles the main looper. It checks view visibility, focus, texts and the shared AppConstants
 * lists, above all EPG_FILTERED_DATA, which holds the channels of the active category or search.
 * tearDown clears the JVM-wide system properties some tests set to alter or fail the guide.
 */
package com.velnotix.systems.main;

import static com.velnotix.systems.main.LiveScreens.key;
import static com.velnotix.systems.main.LiveScreens.names;
import static com.velnotix.systems.main.LiveScreens.playRow;
import static com.velnotix.systems.main.LiveScreens.playing;
import static com.velnotix.systems.main.LiveScreens.playingName;
import static com.velnotix.systems.main.LiveScreens.rows;
import static com.velnotix.systems.main.LiveScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.EPGView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

// LiveActivity, opened from the home screen of skin 0 after login, against the panel stand-in
// (channels 1-7 in News, Sports, Cinema and Kids; 6, Town Channel, has no guide).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveActivityTest {
    /**
     * Context returned by LiveScreens.loggedIn; it is used for shared preference writes and for
     * Utils.getShortTime formatting.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = LiveScreens.loggedIn();
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so an extra or failing guide set by one test
        // would otherwise reach every later test.
        System.clearProperty("panel.guide.extra");
        System.clearProperty("panel.guide.fail");
    }

    /**
     * The engine string picks the player. Here "1" shows ID_EXO_PLAYER_VIEW, "0" shows
     * ID_VIDEO_VIEW and "2" shows video_surface, the engine whose media information and track
     * labels are checked as VLC's.
     */
    private LiveActivity open(String engine) {
        return LiveScreens.fromHome(LiveActivity.class, "0", engine).get();
    }

    @Test
    public void showsTheGuideOfTheHomeListsOrLoadsThemItself() {
        // Opened from home, the activity reuses the lists the home screen already loaded.
        LiveActivity fromHome = open("2");
        assertEquals(View.VISIBLE, fromHome.findViewById(R.id.ID_LL_CONTENT).getVisibility());
        // Each row is a category name and its channel count; All Channels 7 equals News 3 + Sports
        // 1 + Cinema 1 + Kids 2.
        assertEquals(Arrays.asList("All Channels 7", "Favorites 0", "News 3", "Sports 1", "Cinema 1", "Kids 2"),
                rows(fromHome.findViewById(R.id.ID_CHANNEL_LIST)));
        assertEquals(7, AppConstants.EPG_FILTERED_DATA.size());
        LiveScreens.guideStartsHalfAnHourBack();

        // with the lists empty the screen loads categories, guide and channels; Sports is locked;
        // programmes lacking a title, a description or a start that parses are passed over
        AppConstants.LIVE_PARENTAL_CONTROL.add("2");
        // Adds malformed programmes to the guide, which must be skipped rather than break loading.
        System.setProperty("panel.guide.extra", LiveScreens.oddProgrammes());
        List<String> rows = Arrays.asList("All Channels 7", "Favorites 0", "News 3", "Sports 1 locked", "Cinema 1", "Kids 2");
        // Same rows as from home, except for the lock, now built by the activity itself from empty
        // lists.
        LiveScreens.loadsItsLists(LiveActivity.class, R.id.ID_LL_CONTENT, R.id.ID_CHANNEL_LIST, rows);
        // a guide that fails to load or to parse leaves the channels without programmes
        LiveScreens.loadsItsListsWithoutAGuide(LiveActivity.class, R.id.ID_LL_CONTENT, R.id.ID_CHANNEL_LIST, rows);
    }

    @Test
    public void filtersByCategoryAndSearchesByName() {
        // Channel 3 is Sport Live, so Favorites counts 1 and its row later lists only Sport Live.
        AppConstants.FAVORITE_CHANNEL_ARRAY.add("3");
        // With is_all_channels off, Town Channel (channel 6, no guide) is dropped, which gives 6
        // in all and Kids 1.
        Utils.setSharePreferenceValue(context, "is_all_channels", "false");
        LiveActivity activity = open("2");
        ListView categories = activity.findViewById(R.id.ID_CHANNEL_LIST);
        // without all channels, those without a guide are left out
        assertEquals(Arrays.asList("All Channels 6", "Favorites 1", "News 3", "Sports 1", "Cinema 1", "Kids 1"), rows(categories));
        // Row indexes follow the category list: 0 All, 1 Favorites, 2 News, 3 Sports, 4 Cinema, 5
        // Kids.
        shadowOf(categories).performItemClick(2);
        assertEquals(Arrays.asList("Velnotix News", "World Report", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
        shadowOf(categories).performItemClick(1);
        assertEquals(Arrays.asList("Sport Live"), names(AppConstants.EPG_FILTERED_DATA));
        shadowOf(categories).performItemClick(5);
        assertEquals(Arrays.asList("Kids Club"), names(AppConstants.EPG_FILTERED_DATA));
        shadowOf(categories).performItemClick(0);
        // Back on All Channels the count stays 6, because the channel without a guide remains
        // excluded.
        assertEquals(6, AppConstants.EPG_FILTERED_DATA.size());

        // the search looks through every category
        shadowOf(categories).performItemClick(5);
        ((EditText) activity.findViewById(R.id.ID_EDIT_SEARCH)).setText("NEWS");
        // The search runs while Kids is active yet finds News channels. "NEWS" matches "News"
        // regardless of case, and World Report is absent, so the match is on the channel name, not
        // on the category.
        assertEquals(Arrays.asList("Velnotix News", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
    }

    @Test
    public void playsTheChosenChannelOnEachEngine() {
        // A fresh activity is opened for every engine, so each one starts from nothing playing.
        for (String engine : new String[]{"1", "0", "2"}) {
            LiveActivity activity = open(engine);
            // Channel rows are zero-based in channel order: 0 Velnotix News, 1 World Report, 2
            // Sport Live, 3 Cinéma Classique, and so on.
            playRow(activity, 2);
            // Idles the looper until playback reports started; the assertion below names the
            // engine if it never does.
            TestSession.idleUntil(() -> playing(activity));
            assertTrue(engine, playing(activity));
            assertEquals("Sport Live", playingName(activity));
            // full screen at once
            assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_CONTENT).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_LOADING).getVisibility());
            // Only the view of the engine in use must be visible.
            int view = engine.equals("1") ? R.id.ID_EXO_PLAYER_VIEW : engine.equals("0") ? R.id.ID_VIDEO_VIEW : R.id.video_surface;
            assertEquals(View.VISIBLE, activity.findViewById(view).getVisibility());

            // another channel replaces it
            activity.findViewById(R.id.ID_FL_VIDEO_SURFACE).performClick();
            // After the click on the video frame brings the guide back, UP moves from Sport Live
            // (row 2) to World Report (row 1), and CENTER plays it.
            key(activity, KeyEvent.KEYCODE_DPAD_UP);
            key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            TestSession.idleUntil(() -> playing(activity));
            assertEquals("World Report", playingName(activity));
        }
    }

    @Test
    public void lockedCategoryAsksForTheParentalPassword() {
        // Locks Sports, the category of Sport Live on row 2.
        AppConstants.LIVE_PARENTAL_CONTROL.add("2");
        // Stores the parental password for the unlock done by LiveScreens.unlock.
        Utils.setSharePreferenceValue(context, "parental_password", "1234");
        LiveActivity activity = open("0");
        playRow(activity, 2);
        // an unlocked channel locks the category again, also for zapping by number
        LiveScreens.relocksOnZap(activity, LiveScreens.unlock(activity, "Sport Live"), KeyEvent.KEYCODE_3);
    }

    @Test
    public void guideShowsOverTheVideoAndBackHidesIt() {
        LiveActivity activity = open("2");
        playRow(activity, 0);
        TestSession.idleUntil(() -> playing(activity));
        View content = activity.findViewById(R.id.ID_LL_CONTENT);
        View frame = activity.findViewById(R.id.ID_FL_VIDEO_SURFACE);
        assertEquals(View.GONE, content.getVisibility());
        // Once playback starts the guide hides and the video frame takes focus, so CENTER reaches
        // the frame.
        assertTrue(frame.isFocused());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertTrue(activity.findViewById(R.id.ID_LIVE_GUIDE).isFocused());
        // With the guide shown, the first back press only hides it; the activity keeps running and
        // playing.
        activity.onBackPressed();
        assertEquals(View.GONE, content.getVisibility());
        assertFalse(activity.isFinishing());
        frame.performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertTrue(playing(activity));
    }

    @Test
    public void zapsByTypedNumberAndUpOrDown() {
        LiveActivity activity = open("1");
        playRow(activity, 0);
        TestSession.idleUntil(() -> playing(activity));
        key(activity, KeyEvent.KEYCODE_2);
        // Typed digits build the channel number: 2 then 5 gives "25", and FORWARD_DEL drops the
        // last digit, leaving "2".
        key(activity, KeyEvent.KEYCODE_5);
        assertEquals("25", text(activity.getWindow().getDecorView(), R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        key(activity, KeyEvent.KEYCODE_FORWARD_DEL);
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        // the guide's details over the video, on the channel's category
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_CONTENT).getVisibility());
        // Over the video the guide shows its details without the header, already filtered to News,
        // the category of channel 2.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ID_RL_HEADER).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_DETAILS).getVisibility());
        assertEquals(Arrays.asList("Velnotix News", "World Report", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
        LiveScreens.playsAfterTwoSeconds(activity, "World Report");
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        // Five more seconds without input hide the overlay again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_CONTENT).getVisibility());

        // Zapping stays inside the filtered News list of channels 1, 2 and 7, so DOWN from 2 gives
        // 7.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("7", text(activity.getWindow().getDecorView(), R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        LiveScreens.playsAfterTwoSeconds(activity, "Velnotix News HD");
        // Two UPs from 7 pass 2 and land on 1, Velnotix News.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        LiveScreens.playsAfterTwoSeconds(activity, "Velnotix News");
    }

    @Test
    public void infoBannerShowsTheProgrammeOnNowAndTheGuideTheSelectedOne() {
        Utils.setSharePreferenceValue(context, "skin_epg", "false");
        LiveActivity activity = open("0");
        View screen = activity.getWindow().getDecorView();
        playRow(activity, 2);
        TestSession.idleUntil(() -> playing(activity));
        // LEFT while playing opens the info banner for the playing channel, with focus on the
        // closed caption button.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        ChannelItem sport = ((EPGView) activity.findViewById(R.id.ID_LIVE_GUIDE)).getPlayingChannelItem();
        ItemTopic now = LiveScreens.now(sport);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_DETAILS).getVisibility());
        // Play time is formatted as "start - end", each part passed through Utils.getShortTime.
        assertEquals(Arrays.asList("3", "Sport Live", now.m_sTitle, Utils.getShortTime(context, now.m_dateTopicStart.getTime()) + " - "
                        + Utils.getShortTime(context, now.m_dateTopicEnd.getTime()), now.m_sDescription),
                Arrays.asList(text(screen, R.id.ID_TEXT_CHANNEL_NUMBER), text(screen, R.id.ID_TEXT_CHANNEL_NAME), text(screen, R.id.ID_TEXT_TOPIC_NAME),
                        text(screen, R.id.ID_TEXT_TOPIC_PLAY_TIME), text(screen, R.id.ID_TEXT_TOPIC_DESCRIPTION)));
        assertTrue(activity.findViewById(R.id.ID_BTN_CLOSED_CAPTION).isFocused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_BTN_AUDIO_TRACK).getVisibility());
        // After five idle seconds the banner and its track buttons are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_CONTENT).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ID_BTN_CLOSED_CAPTION).getVisibility());

        // browsing the guide: the details of the selected programme
        activity.findViewById(R.id.ID_FL_VIDEO_SURFACE).performClick();
        // DOWN moves the guide from Sport Live to Cinéma Classique (channel 4), and RIGHT steps to
        // a later programme on it.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        EPGView epg = activity.findViewById(R.id.ID_LIVE_GUIDE);
        // The selected programme is read through the EPGView's channel and topic indexes into
        // EPG_FILTERED_DATA.
        ItemTopic next = AppConstants.EPG_FILTERED_DATA.get(epg.getSelectedChannelIndex()).m_arrItemTopic.get(epg.getSelectedTopicIndex());
        assertEquals(Arrays.asList("4 | Cinéma Classique", next.m_sTitle, next.m_sDescription),
                Arrays.asList(text(screen, R.id.ID_TEXT_CHANNEL_INFO), text(screen, R.id.ID_TEXT_TOPIC_NAME), text(screen, R.id.ID_TEXT_TOPIC_DESCRIPTION)));
        assertTrue(next.m_dateTopicStart.after(now.m_dateTopicStart));
    }

    @Test
    public void rightPausesLiveOrShowsMediaAndNetworkInformation() {
        LiveActivity activity = open("2");
        playRow(activity, 0);
        TestSession.idleUntil(() -> playing(activity));
        // Keeps the player in use before the live pause, so the check below can inspect it once it
        // has been replaced.
        Object paused = LiveScreens.field(activity, "mMediaPlayer");
        String shown = LiveScreens.mediaStatusOrLivePause(activity);
        // On engine "2" the media information names VLC.
        assertTrue(shown, shown.contains("VLC"));
        assertTrue(activity.findViewById(R.id.ID_FL_VIDEO_SURFACE).isFocused());
        // Play after the live pause built a new player and released the one before
        assertNull(LiveScreens.field(paused, "listener"));
    }

    @Test
    public void mediaInformationWhileTheStreamOpensOrWithoutNetwork() {
        LiveActivity activity = open("1");
        // activity.new builds the inner listener bound to this activity instance.
        LiveScreens.disableListedOnce(activity.new PlayerEventListener(), activity.subTitleTrackList);
        playRow(activity, 0);
        LiveScreens.mediaStatusUnknownFormatOrNoNetwork(activity);
    }

    @Test
    public void subtitleAndAudioMenusListTheZappedChannelsTracksOnEachEngine() {
        for (String engine : new String[]{"1", "0", "2"}) {
            LiveActivity activity = open(engine);
            // the menus list the languages of the channel zapped to, not of the one before
            playRow(activity, 3);
            TestSession.idleUntil(() -> playing(activity));
            key(activity, KeyEvent.KEYCODE_3);
            LiveScreens.playsAfterTwoSeconds(activity, "Sport Live");
            key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
            // Engine "2" labels tracks by language code, and its audio menu also offers Disable;
            // the other engines show language names.
            boolean vlc = engine.equals("2");
            String spanish = vlc ? "es" : "Español";
            activity.findViewById(R.id.ID_BTN_CLOSED_CAPTION).performClick();
            assertEquals(Arrays.asList("Disable", vlc ? "en" : "English", spanish), LiveScreens.choose(spanish));
            // The boolean selects the subtitle choice (true) or the audio choice (false); both
            // must end up on "es".
            assertEquals("es", LiveScreens.chosen(activity, true));
            activity.findViewById(R.id.ID_BTN_AUDIO_TRACK).performClick();
            assertEquals(vlc ? Arrays.asList("Disable", "en", "es") : Arrays.asList("English", spanish), LiveScreens.choose(spanish));
            assertEquals("es", LiveScreens.chosen(activity, false));
        }
    }

    @Test
    public void favouritesAndRemindersFromTheGuideMenuAndTheReminderOpensItsChannel() {
        ActivityController<LiveActivity> controller = LiveScreens.fromHome(LiveActivity.class, "0", "0");
        // the home screen's reminder check opens the screen on the channel, which plays
        LiveActivity live = LiveScreens.reminderOpensItsChannel(controller, R.id.ID_CHANNEL_LIST);
        // The reminder's channel is the first row of the filtered guide.
        assertEquals(0, ((EPGView) live.findViewById(R.id.ID_LIVE_GUIDE)).getSelectedChannelIndex());
        LiveScreens.playsAfterTwoSeconds(live, "Kids Club");
    }

    @Test
    public void inactivityStopsPlaybackUnlessContinuedAndErrorsReconnect() throws Exception {
        LiveActivity activity = open("1");
        playRow(activity, 0);
        TestSession.idleUntil(() -> playing(activity));
        // The runnable is the user activity that keeps playback going: typing 2 and waiting two
        // seconds zaps to channel 2.
        LiveScreens.continuesReconnectsAndLeaves(activity, () -> {
            key(activity, KeyEvent.KEYCODE_2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        });
    }

    @Test
    public void clockSkinBackgroundBackAndLifecycle() {
        ActivityController<LiveActivity> controller = LiveScreens.fromHome(LiveActivity.class, "0", "0");
        LiveActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        // The root background must come from the R.drawable.background resource.
        assertEquals(R.drawable.background, shadowOf(activity.findViewById(R.id.ID_FL_ROOT).getBackground()).getCreatedFromResId());
        // A second of idling lets the clock refresh; the default is 12-hour "h:mm a", and after
        // is_time_format_24 is set it is "HH:mm".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new SimpleDateFormat("h:mm a").format(new Date()), text(screen, R.id.ID_TEXT_TIME));
        Utils.setSharePreferenceValue(context, "is_time_format_24", "true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(screen, R.id.ID_TEXT_TIME));

        playRow(activity, 1);
        TestSession.idleUntil(() -> playing(activity));
        // Stopping halts playback; start and resume must bring back the same channel, World Report
        // on row 1.
        controller.pause().stop();
        assertFalse(playing(activity));
        controller.start().resume();
        TestSession.idleUntil(() -> playing(activity));
        assertEquals("World Report", playingName(activity));

        // The first back press only shows the exit_back toast; the second finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
