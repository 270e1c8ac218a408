/*
 * Robolectric tests that drive LiveRetroActivity through the LiveScreens helpers. Each test logs
 * in afresh in setUp, opens the screen from the home screen of skin 2 with a chosen playback
 * engine, and then sends remote keys, clicks and main-looper time. It checks visibility, focus,
 * category rows, the filtered channel list and what the engine plays. State crosses the screens
 * through static AppConstants lists, Utils statics, shared preferences and system properties, so
 * setUp has to clear them before each open, and statics a test sets are reset in finally blocks.
 * Behaviour that depends on time (drawer slide, 2 s zap delay, 5 s hide of the bottom bar, clock)
 * is advanced with idleFor on the main looper.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.EPGView;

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

// LiveRetroActivity, opened from the home screen of skin 2 after login, against the panel stand-in
// (channels 1-7 in News, Sports, Cinema and Kids; 6, Town Channel, has no guide): the jobs where it
// differs from LiveActivity. It keeps the categories in a drawer, plays in a preview beside the
// details first, and shows the programme over the video in a bottom bar.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveRetroActivityTest {
    /**
     * Application context from loggedIn, used to write preferences and to format times the way the
     * screen does.
     */
    private Context context;

    /**
     * Runs before each test: loggedIn empties categories, guide, favourites, reminders and
     * parental locks, so one test's additions (favourite "3", lock "2") never leak into the next.
     */
    @Before
    public void setUp() throws Exception {
        context = LiveScreens.loggedIn();
    }

    /**
     * Skin is always "2"; the engine string is stored as is_exo_player, where LiveScreens.playing
     * reads "1" as ExoPlayer, "0" as ijkplayer and anything else as LibVLC. The activity comes
     * back after setup(), so it is already resumed.
     */
    private LiveRetroActivity open(String engine) {
        return LiveScreens.fromHome(LiveRetroActivity.class, "2", engine).get();
    }

    // Plays the row in the preview, then full screen.
    private static void playFullScreen(LiveRetroActivity activity, int row) {
        // The first OK on a row only starts the preview (header still visible); waiting for
        // playback and then pressing OK on the same channel is what hides the header, so callers
        // always start in full screen.
        playRow(activity, row);
        TestSession.idleUntil(() -> playing(activity));
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_HEADER).getVisibility());
    }

    // Lets the drawer slide: it moves while it is drawn.
    private static void slide(LiveRetroActivity activity) {
        // The bitmap matches the w960dp-h540dp qualifiers; the drawer advances only when drawn, so
        // five rounds of 200 ms plus a draw (1 s in all) let it finish, and the final idle runs
        // whatever it posted.
        Canvas canvas = new Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            activity.getWindow().getDecorView().draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheGuideOfTheHomeListsOrLoadsThemItself() {
        // Engine "2" falls to LibVLC; the lists come from the home screen, so the video surface
        // shows at once with focus on the categories tab.
        LiveRetroActivity fromHome = open("2");
        assertEquals(View.VISIBLE, fromHome.findViewById(R.id.ID_LL_VIDEO_SURFACE).getVisibility());
        assertTrue(fromHome.findViewById(R.id.ID_LL_CATEGORIES).isFocused());
        // "All Channels 7" matches the sum of the category counts, 3 + 1 + 1 + 2 = 7; favourites
        // are empty after setUp.
        assertEquals(Arrays.asList("All Channels 7", "Favorites 0", "News 3", "Sports 1", "Cinema 1", "Kids 2"),
                rows(fromHome.findViewById(R.id.ID_LIVE_CATEGORY_LIST)));
        // Checked now, while the guide still comes from the home screen's load.
        LiveScreens.guideStartsHalfAnHourBack();

        // loaded itself, with programmes lacking a title, a description or a start that parses
        AppConstants.LIVE_PARENTAL_CONTROL.add("2");
        // The extra programmes go into the guide feed; loadsItsLists still expects all seven
        // channels, so odd entries must not stop parsing.
        System.setProperty("panel.guide.extra", LiveScreens.oddProgrammes());
        List<String> rows = Arrays.asList("All Channels 7", "Favorites 0", "News 3", "Sports 1 locked", "Cinema 1", "Kids 2");
        try {
            LiveScreens.loadsItsLists(LiveRetroActivity.class, R.id.ID_LL_VIDEO_SURFACE, R.id.ID_LIVE_CATEGORY_LIST, rows);
            // a guide that fails to load or to parse leaves the channels without programmes
            LiveScreens.loadsItsListsWithoutAGuide(LiveRetroActivity.class, R.id.ID_LL_VIDEO_SURFACE, R.id.ID_LIVE_CATEGORY_LIST, rows);
        } finally {
            // Both properties are cleared here even when an assertion fails, so later tests get
            // the normal guide.
            System.clearProperty("panel.guide.extra");
            System.clearProperty("panel.guide.fail");
        }
    }

    @Test
    public void drawerFiltersByCategoryAndSearchesByName() {
        // Channel "3" as favourite gives "Favorites 1"; is_all_channels "false" takes one channel
        // out of Kids and of the total (Kids 2 to 1, All Channels 7 to 6).
        AppConstants.FAVORITE_CHANNEL_ARRAY.add("3");
        Utils.setSharePreferenceValue(context, "is_all_channels", "false");
        LiveRetroActivity activity = open("2");
        DrawerLayout drawer = activity.findViewById(R.id.ID_DRAWER_LAYOUT);
        ListView categories = activity.findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        TextView tab = activity.findViewById(R.id.ID_TEXT_CATEGORIES);
        // The categories tab is accent-coloured while the drawer is closed and turns white once it
        // opens and the list takes focus.
        assertEquals(activity.getResources().getColor(R.color.colorAccent), tab.getCurrentTextColor());
        activity.findViewById(R.id.ID_LL_CATEGORIES).performClick();
        slide(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertTrue(categories.hasFocus());
        assertEquals(activity.getResources().getColor(android.R.color.white), tab.getCurrentTextColor());
        assertEquals(Arrays.asList("All Channels 6", "Favorites 1", "News 3", "Sports 1", "Cinema 1", "Kids 1"), rows(categories));
        // Row 2 is News; picking it closes the drawer and hands focus to the guide.
        shadowOf(categories).performItemClick(2);
        slide(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(activity.findViewById(R.id.ID_LIVE_GUIDE).isFocused());
        assertEquals(Arrays.asList("Velnotix News", "World Report", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
        // Row 1, Favorites, holds only channel 3, which is Sport Live.
        shadowOf(categories).performItemClick(1);
        assertEquals(Arrays.asList("Sport Live"), names(AppConstants.EPG_FILTERED_DATA));
        shadowOf(categories).performItemClick(5);
        assertEquals(Arrays.asList("Kids Club"), names(AppConstants.EPG_FILTERED_DATA));

        ((EditText) activity.findViewById(R.id.ID_EDIT_SEARCH)).setText("news");
        // The search runs over all channels, not the Kids filter picked last: "news" matches both
        // names containing it, ignoring case, and leaves out World Report.
        assertEquals(Arrays.asList("Velnotix News", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
    }

    @Test
    public void playsInThePreviewThenFullScreenOnEachEngine() {
        // Each engine gets its own activity built from the home screen; the preferences carry no
        // state between rounds besides the engine.
        for (String engine : new String[]{"1", "0", "2"}) {
            LiveRetroActivity activity = open(engine);
            // Row 2 of All Channels is Sport Live.
            playRow(activity, 2);
            TestSession.idleUntil(() -> playing(activity));
            // The engine string is the failure message, so a failing round names its engine.
            assertTrue(engine, playing(activity));
            assertEquals("Sport Live", playingName(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_HEADER).getVisibility());
            // Only the view of the selected engine has to be visible: ExoPlayer's view for "1",
            // the ijkplayer view for "0", the VLC surface otherwise.
            int view = engine.equals("1") ? R.id.ID_EXO_PLAYER_VIEW : engine.equals("0") ? R.id.ID_VIDEO_VIEW : R.id.video_surface;
            assertEquals(View.VISIBLE, activity.findViewById(view).getVisibility());
            // OK again on the playing channel: full screen
            key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            // All four panels go in full screen, leaving only the video.
            for (int id : new int[]{R.id.ID_LL_HEADER, R.id.ID_LIVE_GUIDE, R.id.ID_LL_DETAIL_CONTENT, R.id.ID_LL_CATEGORIES})
                assertEquals(View.GONE, activity.findViewById(id).getVisibility());
            assertTrue(playing(activity));
        }
    }

    @Test
    public void exoPlayerStartsANewChannelLiveAndShowsWhatLittleAStreamTells() {
        LiveRetroActivity activity = open("1");
        // The inner PlayerEventListener gets the same tracks twice; the subtitle list must still
        // hold "Disable" once, plus "en".
        LiveScreens.disableListedOnce(activity.new PlayerEventListener(), activity.subTitleTrackList);

        // another channel a minute on starts at its live position, not where the one before had got to
        playRow(activity, 0);
        TestSession.idleUntil(() -> playing(activity));
        // A minute of playback moves channel 0's position to about 60000 ms; the check below
        // (under 30000) shows the new channel started at its own live point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        playFullScreen(activity, 1);
        assertTrue(activity.player.getCurrentPosition() < 30000);
        // a typed channel still opening: media information all the same
        key(activity, KeyEvent.KEYCODE_3);
        // Two seconds let the typed number take effect, so the dialog is asked for while the
        // stream is still opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LiveScreens.mediaStatusUnknownFormatOrNoNetwork(activity);
    }

    @Test
    public void videoClickOrOkTogglesTheGuide() {
        // ijkplayer ("0"), so the toggle is checked on an engine other than LibVLC.
        LiveRetroActivity activity = open("0");
        playFullScreen(activity, 0);
        View header = activity.findViewById(R.id.ID_LL_HEADER);
        // OK in full screen brings the guide back with focus on it; the clicks after it show that
        // a click on the video toggles the header both ways.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(activity.findViewById(R.id.ID_LIVE_GUIDE).isFocused());
        activity.findViewById(R.id.ID_RL_VIDEO).performClick();
        assertEquals(View.GONE, header.getVisibility());
        activity.findViewById(R.id.ID_RL_VIDEO).performClick();
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(playing(activity));
    }

    @Test
    public void zapsByTypedNumberAndUpOrDown() {
        // LibVLC; the zap begins from Velnotix News in full screen.
        LiveRetroActivity activity = open("2");
        playFullScreen(activity, 0);
        View screen = activity.getWindow().getDecorView();
        // The typed digits build "25"; FORWARD_DEL drops the last one, leaving "2".
        key(activity, KeyEvent.KEYCODE_2);
        key(activity, KeyEvent.KEYCODE_5);
        assertEquals("25", text(screen, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        key(activity, KeyEvent.KEYCODE_FORWARD_DEL);
        assertEquals("2", text(screen, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        // the bottom bar over the video, on the channel's category
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_DETAILS_BOTTOM).getVisibility());
        // Typing channel 2 filters the list to that channel's category, News.
        assertEquals(Arrays.asList("Velnotix News", "World Report", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
        LiveScreens.playsAfterTwoSeconds(activity, "World Report");
        // Once the zap has run, the typed number is cleared.
        assertEquals("", text(screen, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        // Five seconds without a key hide the bottom bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_DETAILS_BOTTOM).getVisibility());

        // Down steps through the filtered News list, so from World Report it reaches channel 7,
        // not channel 3.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(Arrays.asList("7", "Velnotix News HD"), Arrays.asList(text(screen, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER), text(screen, R.id.ID_TEXT_CHANNEL_NAME_BOTTOM)));
        LiveScreens.playsAfterTwoSeconds(activity, "Velnotix News HD");
        // Two Ups within 2 s make one zap: from channel 7 past World Report to Velnotix News,
        // which alone plays.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Velnotix News", text(screen, R.id.ID_TEXT_CHANNEL_NAME_BOTTOM));
        LiveScreens.playsAfterTwoSeconds(activity, "Velnotix News");
    }

    @Test
    public void infoBarShowsTheProgrammeOnNowAndTheDetailsTheSelectedOne() {
        // ExoPlayer, whose bottom bar also offers the audio-track button.
        LiveRetroActivity activity = open("1");
        View screen = activity.getWindow().getDecorView();
        playFullScreen(activity, 2);
        // Left in full screen opens the bottom bar on the playing channel, with the subtitle
        // button focused.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        ChannelItem sport = ((EPGView) activity.findViewById(R.id.ID_LIVE_GUIDE)).getPlayingChannelItem();
        ItemTopic now = LiveScreens.now(sport);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_DETAILS_BOTTOM).getVisibility());
        // The play time is both times through Utils.getShortTime joined with " - ", so it follows
        // the clock format setting.
        assertEquals(Arrays.asList("3", "Sport Live", now.m_sTitle, Utils.getShortTime(context, now.m_dateTopicStart.getTime()) + " - "
                        + Utils.getShortTime(context, now.m_dateTopicEnd.getTime()), now.m_sDescription),
                Arrays.asList(text(screen, R.id.ID_TEXT_CHANNEL_NUMBER_BOTTOM), text(screen, R.id.ID_TEXT_CHANNEL_NAME_BOTTOM), text(screen, R.id.ID_TEXT_TOPIC_NAME_BOTTOM),
                        text(screen, R.id.ID_TEXT_TOPIC_PLAY_TIME_BOTTOM), text(screen, R.id.ID_TEXT_TOPIC_DESCRIPTION_BOTTOM)));
        assertTrue(activity.findViewById(R.id.ID_BTN_CLOSED_CAPTION).isFocused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_BTN_AUDIO_TRACK).getVisibility());
        // After 5 s the bar hides and focus goes back to the video surface.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_DETAILS_BOTTOM).getVisibility());
        assertTrue(activity.findViewById(R.id.ID_LL_VIDEO_SURFACE).isFocused());

        // the guide again: the panel beside the video shows the selected programme
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Down moves the guide from Sport Live (row 2) to channel 4, Cinéma Classique; Right
        // selects its following programme.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        EPGView epg = activity.findViewById(R.id.ID_LIVE_GUIDE);
        // The programme is read through the guide's selected indices, the same ones the side panel
        // shows.
        ItemTopic next = AppConstants.EPG_FILTERED_DATA.get(epg.getSelectedChannelIndex()).m_arrItemTopic.get(epg.getSelectedTopicIndex());
        assertEquals(Arrays.asList("4", "Cinéma Classique", next.m_sTitle, next.m_sDescription),
                Arrays.asList(text(screen, R.id.ID_TEXT_CHANNEL_NUMBER), text(screen, R.id.ID_TEXT_CHANNEL_NAME), text(screen, R.id.ID_TEXT_TOPIC_NAME),
                        text(screen, R.id.ID_TEXT_TOPIC_DESCRIPTION)));
        assertTrue(next.m_dateTopicStart.after(now.m_dateTopicStart));
    }

    @Test
    public void favouritesAndRemindersFromTheGuideMenuAndTheReminderOpensItsChannel() {
        // The controller is kept because reminderOpensItsChannel pauses it to save the reminder.
        ActivityController<LiveRetroActivity> controller = LiveScreens.fromHome(LiveRetroActivity.class, "2", "2");
        // The returned screen is the new activity built from the reminder's intent, filtered to
        // the Kids category.
        LiveRetroActivity live = LiveScreens.reminderOpensItsChannel(controller, R.id.ID_LIVE_CATEGORY_LIST);
        // The bottom bar names the reminded channel before it starts playing.
        assertEquals("Kids Club", text(live.getWindow().getDecorView(), R.id.ID_TEXT_CHANNEL_NAME_BOTTOM));
        LiveScreens.playsAfterTwoSeconds(live, "Kids Club");
    }

    @Test
    public void clockLogoBackgroundBackAndLifecycle() {
        // Logo and GIF background are set before the screens open and read from Utils then; the
        // finally block resets them even if opening fails.
        Utils.bitmapLogo = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888));
        Utils.gifBackground = new byte[]{'G', 'I', 'F'};
        ActivityController<LiveRetroActivity> controller;
        try {
            controller = LiveScreens.fromHome(LiveRetroActivity.class, "2", "1");
        } finally {
            Utils.bitmapLogo = null;
            Utils.gifBackground = null;
        }
        LiveRetroActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        // With GIF bytes set, the GIF background shows, the GIF logo stays hidden and the bitmap
        // logo is used.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_GIF_BACKGROUND).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ID_GIF_IMG_LOGO).getVisibility());
        assertTrue(((ImageView) activity.findViewById(R.id.ID_IMG_LOGO)).getDrawable() instanceof BitmapDrawable);
        // After a second's tick the clock shows the 12-hour format; once is_time_format_24 is set,
        // the next tick uses 24-hour time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new SimpleDateFormat("h:mm a").format(new Date()), text(screen, R.id.ID_TEXT_TIME));
        Utils.setSharePreferenceValue(context, "is_time_format_24", "true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(screen, R.id.ID_TEXT_TIME));

        // Row 1 is World Report.
        playFullScreen(activity, 1);
        // Stopping halts playback; start and resume must play the same channel again.
        controller.pause().stop();
        assertFalse(playing(activity));
        controller.start().resume();
        TestSession.idleUntil(() -> playing(activity));
        assertEquals("World Report", playingName(activity));
        LiveScreens.resumesOnApi23(controller);

        // Back closes the drawer first; full screen it asks for a second Back, with the guide it leaves
        DrawerLayout drawer = activity.findViewById(R.id.ID_DRAWER_LAYOUT);
        // Back first closes an open drawer and nothing more.
        drawer.openDrawer(Gravity.START);
        slide(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        slide(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // In full screen one Back only shows the exit_back toast and the screen stays open.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A click on the video brings the guide back; with it shown, Back finishes the activity.
        activity.findViewById(R.id.ID_RL_VIDEO).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_HEADER).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
