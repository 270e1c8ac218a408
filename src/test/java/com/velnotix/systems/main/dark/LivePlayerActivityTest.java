/*
 * Exercises LivePlayerActivity as reached from the MainDarkActivity home under Robolectric, for
 * each engine the is_exo_player preference selects. open logs in, stores the engine and a parental
 * password of 1234, marks category 3 as locked, builds the home and waits for its preload to fill
 * the series map. It then clicks Live TV and waits until the chosen engine reports playback. A
 * single controller field holds the current player activity, so each new open or live call first
 * tears down the previous one. Static lists in AppConstants carry data between the home, the
 * player and the assertions.
 */
package com.velnotix.systems.main.dark;

import static com.velnotix.systems.TestSession.text;
import static com.velnotix.systems.TestSession.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.main.LiveScreens;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.DarkEPGView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// The dark live player as the skin-4 home's Live TV opens it after login, against the panel
// stand-in (category 3, Cinema, is parentally locked), on each engine where playback is involved:
// "1" ExoPlayer, "0" ijkplayer, "2" LibVLC (the default).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LivePlayerActivityTest {
    /**
     * Tests that loop over engines open them one after another in this order within the same test.
     * Preferences set in one iteration, such as enable_live_pause, are still set in the next.
     */
    private static final String[] ENGINES = {"1", "0", "2"};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The home from the last open. live() clicks its Live TV row again to open a fresh player.
     */
    private MainDarkActivity home;
    /**
     * The intent the home started for a result. It is kept so a test can deliver the player's
     * result back to the home.
     */
    private Intent liveIntent;
    /**
     * Controller of the current player activity. Each live() call replaces it after destroying the
     * previous one.
     */
    private ActivityController<LivePlayerActivity> controller;

    // The home screen after login and its preload, then its Live TV.
    private LivePlayerActivity open(String engine) throws Exception {
        // A player left by an earlier engine in the same test is torn down first, and controller
        // is then cleared so that live() does not destroy it a second time.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
        LiveScreens.loggedIn();
        Utils.setSharePreferenceValue(context, "is_exo_player", engine);
        Utils.setSharePreferenceValue(context, "parental_password", "1234");
        // Category id 3 is added to the parentally locked ids, which the locked Cinema tab and the
        // password dialog in the tuning test depend on.
        AppConstants.LIVE_PARENTAL_CONTROL.add("3");
        home = Robolectric.buildActivity(MainDarkActivity.class).setup().get();
        // The home's preload fills SERIES_MAP; waiting for it makes sure the preload has finished
        // before Live TV is opened.
        TestSession.idleUntil(() -> !AppConstants.SERIES_MAP.isEmpty());
        LivePlayerActivity activity = live();
        // Returns only once the chosen engine reports playback, so every test starts from a
        // channel that is already playing.
        TestSession.idleUntil(() -> playing(activity));
        return activity;
    }

    private LivePlayerActivity live() {
        if (controller != null)
            controller.pause().stop().destroy();
        home.findViewById(R.id.ID_RL_LIVE_TV).performClick();
        // The home starts the player with startActivityForResult. Its intent is reused to build
        // the activity, so it carries whatever category the home hands over.
        liveIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(LivePlayerActivity.class, liveIntent).setup();
        return controller.get();
    }

    /**
     * Reads the engine from the same preference, with "2" as the default. ExoPlayer counts as
     * playing at STATE_READY, ijkplayer through its video view's isPlaying, and LibVLC through the
     * private mMediaPlayer field, which may still be null.
     */
    private static boolean playing(LivePlayerActivity activity) {
        String engine = Utils.getSharePreferenceValue(activity, "is_exo_player", "2");
        if (engine.equals("1"))
            return activity.player != null && activity.player.getPlaybackState() == Player.STATE_READY;
        if (engine.equals("0"))
            return ((IjkVideoView) activity.findViewById(R.id.ID_VIDEO_VIEW)).isPlaying();
        MediaPlayer player = (MediaPlayer) LiveScreens.field(activity, "mMediaPlayer");
        return player != null && player.isPlaying();
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The name of the channel the guide marks as playing, which is not necessarily the row that is
     * highlighted.
     */
    private static String playingName(Activity activity) {
        return ((DarkEPGView) activity.findViewById(R.id.ID_LIVE_GUIDE)).getPlayingChannelItem().m_sTvName;
    }

    // The titles of a popup menu.
    private static List<String> titles(PopupMenu popup) {
        // Collects titles in menu order, so assertions also check the order of the items.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++)
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void opensOnTheCategoryHandedAndBackHidesTheGuideThenHandsItBack() throws Exception {
        // The first visit selects tab 2, News, then presses Back until the activity finishes,
        // since the first presses hide the guide and ask for confirmation before leaving.
        LivePlayerActivity first = open("2");
        ((TabLayout) first.findViewById(R.id.ID_TAB_LAYOUT)).getTabAt(2).select();
        while (!first.isFinishing())
            first.onBackPressed();
        // Delivering the player's result to the home makes the next Live TV open on the category
        // that was returned.
        shadowOf(home).receiveResult(liveIntent, Activity.RESULT_OK, shadowOf(first).getResultIntent());

        LivePlayerActivity activity = live();
        TabLayout tabs = activity.findViewById(R.id.ID_TAB_LAYOUT);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            labels.add(tabs.getTabAt(i).getText() + (tabs.getTabAt(i).getIcon() != null ? " (locked)" : ""));
        // Each tab label is a category name with its channel count, and the locked category also
        // carries an icon. The counts add up: 3 + 1 + 1 + 2 = 7 for All Channels.
        assertEquals(Arrays.asList("All Channels 7", "Favorites 0", "News 3", "Sports 1", "Cinema 1 (locked)", "Kids 2"), labels);
        assertEquals(2, tabs.getSelectedTabPosition());
        // Only the three News channels remain in the filtered guide, and the first of them is
        // shown with number 1.
        assertEquals(Arrays.asList("Velnotix News", "World Report", "Velnotix News HD"), LiveScreens.names(AppConstants.EPG_FILTERED_DATA));
        assertEquals(Arrays.asList("1", "Velnotix News"), Arrays.asList(text(activity, R.id.ID_TEXT_CHANNEL_NUMBER), text(activity, R.id.ID_TEXT_CHANNEL_NAME)));
        // The root background is created from the background drawable resource.
        assertEquals(R.drawable.background, shadowOf(activity.findViewById(R.id.ID_FL_ROOT).getBackground()).getCreatedFromResId());

        // The guide shows over the video; Back hides it, a click on the video shows it again.
        assertEquals(View.VISIBLE, visibility(activity, R.id.ID_LL_CONTENT));
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(activity, R.id.ID_LL_CONTENT));
        activity.findViewById(R.id.ID_FL_ROOT).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.ID_LL_CONTENT));
        // Showing the guide again also gives it focus, so remote keys reach it.
        assertTrue(activity.findViewById(R.id.ID_LIVE_GUIDE).isFocused());
        activity.onBackPressed();
        // Waits for playback again, because the exit toast below appears only while a channel
        // plays.
        TestSession.idleUntil(() -> playing(activity));

        // While playing, leaving takes a second Back; it hands back the category shown.
        activity.onBackPressed();
        assertEquals(context.getString(R.string.exit_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // categoryIndex 2 is the tab that was selected, which is the same index the home used to
        // open this run.
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("categoryIndex", -1));
    }

    @Test
    public void tunesFromTheGuideBehindTheParentalLock() throws Exception {
        LivePlayerActivity activity = open("1");
        // Centre and three Downs move from the playing channel to the channel in the locked
        // category, and the second Centre tries to tune it.
        LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        for (int i = 0; i < 3; i++)
            LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);

        // Cinéma Classique is in the locked category: its password first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.ID_EDIT_PASSWORD);
        // A wrong password shows a toast, keeps the previous channel playing and leaves the dialog
        // open.
        password.setText("0000");
        dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
        assertEquals("Password is incorrect!", ShadowToast.getTextOfLatestToast());
        assertEquals("Velnotix News", playingName(activity));
        // The password stored by open, 1234, closes the dialog and hides the guide. Both the
        // guide's playing mark and the on-screen name then switch to the new channel.
        password.setText("1234");
        dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, visibility(activity, R.id.ID_LL_CONTENT));
        assertEquals(Arrays.asList("Cinéma Classique", "Cinéma Classique"), Arrays.asList(playingName(activity), text(activity, R.id.ID_TEXT_CHANNEL_NAME)));

        // The spinner shows while the new stream buffers.
        assertEquals(View.VISIBLE, visibility(activity, R.id.ID_PROGRESS));
        TestSession.idleUntil(() -> playing(activity));
        assertEquals(View.GONE, visibility(activity, R.id.ID_PROGRESS));
    }

    @Test
    public void searchFiltersTheGuideByName() throws Exception {
        LivePlayerActivity activity = open("2");
        // The search icon shows the field and gives it focus.
        activity.findViewById(R.id.ID_IMG_SEARCH).performClick();
        EditText search = activity.findViewById(R.id.ID_EDIT_SEARCH);
        assertTrue(search.isFocused());
        // Matching ignores case: NEWS keeps the two channels with News in their names and drops
        // World Report.
        search.setText("NEWS");
        assertEquals(Arrays.asList("Velnotix News", "Velnotix News HD"), LiveScreens.names(AppConstants.EPG_FILTERED_DATA));
        // Moving focus back to the guide hides the search field again.
        activity.findViewById(R.id.ID_LIVE_GUIDE).requestFocus();
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void longPressMenuTogglesFavouriteAndReminder() throws Exception {
        LivePlayerActivity activity = open("2");
        // The menu's labels follow the current state. Its first choice, Add to Favorites, stores
        // channel id 1 and raises the Favorites tab count to 1.
        LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        LiveScreens.longPress(activity);
        assertEquals(Arrays.asList("Add to Favorites", "Add to reminder"), chooseInMenu(0));
        assertEquals(Arrays.asList("1"), AppConstants.FAVORITE_CHANNEL_ARRAY);
        assertEquals("Favorites 1", ((TabLayout) activity.findViewById(R.id.ID_TAB_LAYOUT)).getTabAt(1).getText());

        // Row 1 adds a reminder. Its title is kept so that persistence can be checked after pause.
        LiveScreens.longPress(activity);
        assertEquals(Arrays.asList("Remove from Favorites", "Add to reminder"), chooseInMenu(1));
        String title = AppConstants.REMINDER_TOPIC_ARRAY.get(0).m_sTitle;
        // Row 0 now removes the favourite, which empties the list.
        LiveScreens.longPress(activity);
        assertEquals(Arrays.asList("Remove from Favorites", "Remove from reminder"), chooseInMenu(0));
        assertEquals(0, AppConstants.FAVORITE_CHANNEL_ARRAY.size());

        // The reminders are kept in the preferences when the screen pauses.
        controller.pause();
        assertTrue(Utils.getSharePreferenceValue(context, "ReminderArray", "").contains(title));
    }

    // Clicks the menu's row at index and gives all rows' labels.
    private static List<String> chooseInMenu(int index) {
        // Reads every label through the adapter, clicks the row at index with a view the adapter
        // builds, and requires the dialog to close after the click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.ID_CONTEXT_MENU);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            labels.add((String) list.getAdapter().getItem(i));
        View row = list.getAdapter().getView(index, null, list);
        list.performItemClick(row, index, index);
        assertFalse(dialog.isShowing());
        return labels;
    }

    @Test
    public void zapsByChannelKeysAndNumber() throws Exception {
        LivePlayerActivity activity = open("2");
        // Back hides the guide, so the following keys zap channels instead of moving through the
        // guide.
        activity.onBackPressed();
        // Down immediately shows channel 2's number and name. The tune itself waits 2 s, and the
        // typed number clears once it happens.
        LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(Arrays.asList(View.VISIBLE, "2", "World Report"), Arrays.asList(visibility(activity, R.id.ID_LL_DETAILS),
                text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER), text(activity, R.id.ID_TEXT_CHANNEL_NAME)));
        idle(2);
        assertEquals("World Report", playingName(activity));
        assertEquals("", text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));

        // Digits 3 then 1 make 31, and no details are shown for it. FORWARD_DEL drops the last
        // digit, leaving 3, which shows Sport Live and tunes it 2 s later.
        LiveScreens.key(activity, KeyEvent.KEYCODE_3);
        LiveScreens.key(activity, KeyEvent.KEYCODE_1);
        assertEquals(View.GONE, visibility(activity, R.id.ID_LL_DETAILS));
        LiveScreens.key(activity, KeyEvent.KEYCODE_FORWARD_DEL);
        assertEquals(Arrays.asList(View.VISIBLE, "3", "Sport Live"), Arrays.asList(visibility(activity, R.id.ID_LL_DETAILS),
                text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER), text(activity, R.id.ID_TEXT_CHANNEL_NAME)));
        idle(2);
        assertEquals("Sport Live", playingName(activity));
        TestSession.idleUntil(() -> playing(activity));
        // Five seconds after playback starts, the details panel hides again.
        idle(5);
        assertEquals(View.GONE, visibility(activity, R.id.ID_LL_DETAILS));
    }

    @Test
    public void leftShowsTheInfoPanelWithTheTrackMenusAndSubtitlesHaveTheSetSize() throws Exception {
        // Font size 20 applies to every engine in the loop.
        Utils.setSharePreferenceValue(context, "preferred_font_size", "20");
        for (String engine : ENGINES) {
            LivePlayerActivity activity = open(engine);
            // ExoPlayer's subtitles take the size in sp, LibVLC's in pixels.
            if (engine.equals("1"))
                assertEquals(20f, (float) LiveScreens.field(activity.playerView.getSubtitleView(), "textSize"), 0);
            // LibVLC gets the sp size converted to pixels for this display and passed as a
            // freetype option; for example, 20 sp at a scaled density of 2 would be 40 px.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics());
            if (engine.equals("2"))
                assertTrue(((List<?>) LiveScreens.field(LiveScreens.field(activity, "mLibVLC"), "options")).contains("--freetype-fontsize=" + pixels));
            // Back hides the guide, and Left then shows the details panel together with both track
            // buttons.
            activity.onBackPressed();
            LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE), Arrays.asList(visibility(activity, R.id.ID_LL_DETAILS),
                    visibility(activity, R.id.ID_BTN_CLOSED_CAPTION), visibility(activity, R.id.ID_BTN_AUDIO_TRACK)));

            // Velnotix News has English and French sound and English subtitles.
            boolean vlc = engine.equals("2");
            activity.findViewById(R.id.ID_BTN_CLOSED_CAPTION).performClick();
            PopupMenu subtitles = ShadowPopupMenu.getLatestPopupMenu();
            // LibVLC lists raw language codes and the other engines list display names; both lists
            // start with Disable.
            assertEquals(vlc ? Arrays.asList("Disable", "en") : Arrays.asList("Disable", "English"), titles(subtitles));
            // Item 1 picks English subtitles. For ExoPlayer this sets the track selector's
            // preferred text language to en.
            shadowOf(subtitles).getOnMenuItemClickListener().onMenuItemClick(subtitles.getMenu().getItem(1));
            if (engine.equals("1"))
                assertEquals("en", activity.trackSelector.getParameters().preferredTextLanguage);
            activity.findViewById(R.id.ID_BTN_AUDIO_TRACK).performClick();
            PopupMenu audio = ShadowPopupMenu.getLatestPopupMenu();
            // Only LibVLC offers Disable for sound. The last item, French, is picked, and
            // ExoPlayer then prefers fr.
            assertEquals(vlc ? Arrays.asList("Disable", "en", "fr") : Arrays.asList("English", "Français"), titles(audio));
            shadowOf(audio).getOnMenuItemClickListener().onMenuItemClick(audio.getMenu().getItem(audio.getMenu().size() - 1));
            if (engine.equals("1"))
                assertEquals("fr", activity.trackSelector.getParameters().preferredAudioLanguage);

            // After five idle seconds the panel and both buttons hide again.
            idle(5);
            assertEquals(Arrays.asList(View.GONE, View.GONE, View.GONE), Arrays.asList(visibility(activity, R.id.ID_LL_DETAILS),
                    visibility(activity, R.id.ID_BTN_CLOSED_CAPTION), visibility(activity, R.id.ID_BTN_AUDIO_TRACK)));
        }
    }

    @Test
    public void rightShowsTheMediaInfoOrPausesTheLiveStream() throws Exception {
        for (String engine : ENGINES) {
            LivePlayerActivity activity = open(engine);
            activity.onBackPressed();
            // Every shown line is checked: the engine's name, fr and CONNECTED must all appear,
            // and the message lists every line if one is missing.
            List<String> shown = Arrays.asList(LiveScreens.mediaStatusOrLivePause(activity).split("\n"));
            assertTrue(shown.toString(), shown.containsAll(Arrays.asList(engine.equals("1") ? "ExoPlayer" : engine.equals("0") ? "IjkPlayer" : "VLC", "fr", "CONNECTED")));
            // Live pause is turned off for the later engines. The setting stays off for the
            // ExoPlayer run after the loop as well.
            Utils.setSharePreferenceValue(context, "enable_live_pause", "false");
        }
        // ExoPlayer while World Report, chosen in the guide, still opens, then with no network
        LivePlayerActivity activity = open("1");
        // Centre, Down and Centre choose World Report in the guide before the status checks.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER})
            LiveScreens.key(activity, key);
        LiveScreens.mediaStatusUnknownFormatOrNoNetwork(activity);
    }

    @Test
    public void reconnectsFiveSecondsAfterAnError() throws Exception {
        for (String engine : ENGINES) {
            LivePlayerActivity activity = open(engine);
            // For each engine, the step passed in hides the guide and zaps down to World Report.
            // The playing check tells the helper when playback is back.
            LiveScreens.reconnectsThroughRelay(context, () -> playing(activity), () -> {
                activity.onBackPressed();
                LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
                idle(2);
                assertEquals("World Report", playingName(activity));
            });
        }
    }

    @Test
    public void inactivityStopsPlaybackAndAsksToGoOn() throws Exception {
        for (String engine : ENGINES) {
            LivePlayerActivity activity = open(engine);
            // Up counts as user activity. Four hours, 4 × 3600 s, of idling then bring up the
            // inactivity prompt, and its OK button starts playback again.
            LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_UP);
            LiveScreens.inactive(activity, () -> idle(4 * 3600)).findViewById(R.id.ID_BUTTON_OK).performClick();
            TestSession.idleUntil(() -> playing(activity));
            assertTrue(playing(activity));
        }
    }

    @Test
    public void playsOnlyWhileStarted() throws Exception {
        for (String engine : ENGINES) {
            LivePlayerActivity activity = open(engine);
            // Stopping the activity stops every engine's playback; restart and resume start it
            // again.
            controller.pause().stop();
            assertFalse(playing(activity));
            controller.restart().resume();
            TestSession.idleUntil(() -> playing(activity));
            assertTrue(playing(activity));
        }
    }

    // Whether the LibVLC player playing now has since been taken off the surface.
    private static AtomicBoolean detached(LivePlayerActivity activity) {
        // Registers a callback on the LibVLC player current at the time of the call. The flag
        // turns true when that player's surfaces are destroyed, so it must be set up before the
        // action that replaces the player.
        AtomicBoolean detached = new AtomicBoolean();
        ((MediaPlayer) LiveScreens.field(activity, "mMediaPlayer")).getVLCVout().addCallback(new IVLCVout.Callback() {
            @Override
            public void onSurfacesCreated(IVLCVout vout) {
            }

            @Override
            public void onSurfacesDestroyed(IVLCVout vout) {
                detached.set(true);
            }
        });
        return detached;
    }

    // LibVLC: Play after a live pause, Yes to go on after inactivity and the retry after an error
    // each take the old player off the surface before a new one plays.
    @Test
    public void vlcLetsTheOldPlayerGoBeforeANewOne() throws Exception {
        LivePlayerActivity activity = open("2");
        activity.onBackPressed();
        // Each flag watches the player current at that moment: before the pause helper, before the
        // inactivity prompt, and after the zap inside the error run.
        AtomicBoolean paused = detached(activity);
        LiveScreens.mediaStatusOrLivePause(activity);
        AtomicBoolean inactive = detached(activity);
        LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        LiveScreens.inactive(activity, () -> idle(4 * 3600)).findViewById(R.id.ID_BUTTON_OK).performClick();
        TestSession.idleUntil(() -> playing(activity));
        AtomicBoolean[] failed = new AtomicBoolean[1];
        LiveScreens.reconnectsThroughRelay(context, () -> playing(activity), () -> {
            LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            idle(2);
            // The flag is created after tuning World Report, so it watches the player that the
            // error and retry replace.
            failed[0] = detached(activity);
        });
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(paused.get(), inactive.get(), failed[0].get()));
    }

    // A server on a free port of this machine that answers every request with the handler.
    private static HttpServer server(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, the loopback address keeps the server local,
        // and a backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    // Down from the first channel to World Report, its stream taken from the server given.
    private void tuneFrom(LivePlayerActivity activity, HttpServer server) {
        // The panel URL points at the given server, so the next tuned channel's stream is
        // requested from it.
        Utils.setSharePreferenceValue(context, "server_url", "http://localhost:" + server.getAddress().getPort() + "/");
        activity.onBackPressed();
        LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // Two seconds cover the delayed tune, then the helper waits for playback.
        idle(2);
        TestSession.idleUntil(() -> playing(activity));
    }

    // ExoPlayer: another channel, and the retry after an error, start at the stream's default
    // position, not where the stream before had got to.
    @Test
    public void exoPlayerStartsANewChannelAndARetryAtTheDefaultPosition() throws Exception {
        LivePlayerActivity activity = open("1");
        // A minute of playback puts the old stream's position well past the 30 s bound checked
        // later.
        idle(60);
        AtomicBoolean down = new AtomicBoolean();
        // The relay redirects each path with 302 to the same path on TestSession.SERVER, or
        // answers 503 while down is set.
        HttpServer relay = server(exchange -> {
            exchange.getResponseHeaders().set("Location", TestSession.SERVER + exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(down.get() ? 503 : 302, -1);
            exchange.close();
        });
        try {
            tuneFrom(activity, relay);
            // Under 30 s after 60 s of earlier playback shows that the new channel began at its
            // default position.
            assertTrue(activity.player.getCurrentPosition() < 30000);
            // A minute on, the stream fails as the screen starts again where it was; the retry 5 s
            // later plays it.
            idle(60);
            down.set(true);
            // Restarting while the relay is down makes the stream fail. Waiting for STATE_IDLE
            // confirms the error before the relay comes back.
            controller.pause().stop().restart().resume();
            TestSession.idleUntil(() -> activity.player.getPlaybackState() == Player.STATE_IDLE);
            down.set(false);
            idle(5);
            TestSession.idleUntil(() -> playing(activity));
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            relay.stop(0);
        }
        assertTrue(activity.player.getCurrentPosition() < 30000);
    }

    // ExoPlayer on a stream whose sound has no language tag: choosing a subtitle keeps one Disable.
    @Test
    public void subtitleMenuOfAStreamWithoutAudioLanguagesKeepsOneDisable() throws Exception {
        LivePlayerActivity activity = open("1");
        HttpServer panel = server(exchange -> {
            // Answers every request with 200, no body, and an X-Text-Tracks header of en.
            exchange.getResponseHeaders().set("X-Text-Tracks", "en");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            tuneFrom(activity, panel);
        } finally {
            panel.stop(0);
        }
        idle(5);
        LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // Choosing English twice checks that the list, rebuilt on each open, still holds a single
        // Disable.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.ID_BTN_CLOSED_CAPTION).performClick();
            assertEquals(Arrays.asList("Disable", "English"), LiveScreens.choose("English"));
        }
    }

    // A number typed just before leaving tunes no channel once the screen is gone.
    @Test
    public void aNumberTypedJustBeforeLeavingStartsNoPlayer() throws Exception {
        LivePlayerActivity activity = open("2");
        activity.onBackPressed();
        // Digit 2 would tune channel 2 after the 2 s delay. Destroying the screen first leaves
        // mMediaPlayer null once that time has passed.
        LiveScreens.key(activity, KeyEvent.KEYCODE_2);
        controller.pause().stop().destroy();
        idle(2);
        assertNull(LiveScreens.field(activity, "mMediaPlayer"));
    }
}
