/*
 * Opens the catch-up screen the way a user reaches it, from a skin's home screen after login, and
 * drives it with clicks, key events and simulated looper time in a 960×540 landscape
 * configuration. open tears down the previous controller before building a new
 * SimpleCatchUpTvActivity from the intent the home screen started, so only one screen holds a
 * player at a time. The controller is kept so tests can pause, stop and restart the screen. Shared
 * state is kept in static AppConstants lists and Utils fields, which the tests read to check the
 * filtered channels. Tests that set backgrounds or guide properties reset them in finally blocks.
 */
package com.velnotix.systems.main;

import static com.velnotix.systems.TestSession.text;
import static com.velnotix.systems.TestSession.visibility;
import static com.velnotix.systems.main.LiveScreens.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.adapter.MenuListAdapter;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.CatchUpEPGView;
import com.velnotix.systems.view.EPGView;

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

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

// Catch-up TV as the home screens open it after login, against the panel stand-in, whose archived
// channels are 1 Velnotix News (News), 3 Sport Live (Sports) and 4 Cinéma Classique (Cinema,
// parentally locked here). SimpleCatchUpTvActivity (skin 3) holds the screen; CatchUpTvActivity
// (the other skins) is the same screen. The engines: "1" ExoPlayer, any other ijkplayer.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class CatchUpTvActivityTest {
    /**
     * Looping tests run first with ExoPlayer and then with ijkplayer, on a newly opened screen
     * each time.
     */
    private static final String[] ENGINES = {"1", "0"};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept between calls to open so the previous screen can be paused, stopped and destroyed
     * before the next one starts.
     */
    private ActivityController<SimpleCatchUpTvActivity> controller;

    // The home screen of the skin after login and its preload, then its Catch-up.
    private Intent fromHome(String skin, String engine) throws Exception {
        LiveScreens.loggedIn();
        Utils.setSharePreferenceValue(context, "current_skin_index", skin);
        Utils.setSharePreferenceValue(context, "is_exo_player", engine);
        // The parental password that the lock dialogs below accept.
        Utils.setSharePreferenceValue(context, "parental_password", "1234");
        // This entry is what puts the Cinema channel behind the parental lock in the tests below.
        AppConstants.LIVE_PARENTAL_CONTROL.add("3");
        // Skin "4" uses the dark home screen and its own Catch-up button id; any other skin uses
        // MainActivity.
        Class<? extends MainActivity> homeClass = skin.equals("4") ? MainDarkActivity.class : MainActivity.class;
        Activity home = Robolectric.buildActivity(homeClass).setup().get();
        // Waits until the home preload has filled SERIES_MAP, so the catch-up screen finds the
        // lists already loaded.
        TestSession.idleUntil(() -> !AppConstants.SERIES_MAP.isEmpty());
        home.findViewById(skin.equals("4") ? R.id.ID_RL_CATCH_UP : R.id.ID_TEXT_CATCH_UP).performClick();
        // Returns the intent the home screen started, without starting it, so the caller can build
        // the activity under its own controller.
        return shadowOf(home).getNextStartedActivity();
    }

    private SimpleCatchUpTvActivity open(String engine) throws Exception {
        // Lifecycle calls run in order, so the old screen stops its playback before a new one
        // opens.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(SimpleCatchUpTvActivity.class, fromHome("3", engine)).setup();
        return controller.get();
    }

    // Finds the channel, moves to the grid (on the programme on now), goes back through `earlier`
    // programmes and chooses that one.
    private static void choose(SimpleCatchUpTvActivity activity, String channel, int earlier) {
        EditText search = activity.findViewById(R.id.ID_EDIT_SEARCH);
        // The search field is focused while the text is typed, then focus moves to the grid, which
        // starts on the programme on now.
        search.requestFocus();
        search.setText(channel);
        activity.findViewById(R.id.ID_LIVE_GUIDE).requestFocus();
        for (int i = 0; i < earlier; i++)
            LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static void play(SimpleCatchUpTvActivity activity, String channel, int earlier) {
        choose(activity, channel, earlier);
        // Waits for playback because the stream opens asynchronously after the programme is
        // chosen.
        TestSession.idleUntil(() -> playing(activity));
    }

    private static ItemTopic playingProgramme(SimpleCatchUpTvActivity activity) {
        CatchUpEPGView guide = activity.findViewById(R.id.ID_LIVE_GUIDE);
        // The programme is looked up by the index the guide reports, so the result is the same
        // ItemTopic object the grid holds.
        return guide.getPlayingChannelItem().m_arrItemTopic.get(guide.getCurrentPlayingEventIndex());
    }

    private static void idle(long millis) {
        // Moves the looper's clock forward and runs the tasks due within that span, without any
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Lets playback run that many minutes, waiting for each stream to open.
    private static void playFor(SimpleCatchUpTvActivity activity, int minutes) {
        for (int i = 0; i < minutes; i++) {
            idle(60 * 1000);
            TestSession.idleUntil(() -> playing(activity));
            // Checked after every minute, so a stop partway through fails at the minute where it
            // happened.
            assertTrue(playing(activity));
        }
    }

    private static List<String> titles(PopupMenu popup) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++)
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
        return titles;
    }

    // The drawer's animation frames, which Robolectric doesn't draw.
    private static void settle(DrawerLayout drawer) {
        // Twenty rounds of 50 ms give one second of clock time, and each computeScroll moves the
        // drawer one step further.
        for (int i = 0; i < 20; i++) {
            idle(50);
            drawer.computeScroll();
        }
    }

    /**
     * Collects the texts of every TextView in the tree depth first, parents before children, which
     * is the order the menu rows are joined in.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    // The rows of the category menu as they show.
    private static List<String> menu(Activity activity) {
        ListView list = activity.findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        return rows;
    }

    @Test
    public void loadsTheCatalogueOfTheArchivedChannelsFromEitherHome() throws Exception {
        SimpleCatchUpTvActivity activity = open("0");
        // "All Channels 3" counts the three archived channels, and Favorites is 0 because no
        // favourites have been added yet.
        assertEquals(Arrays.asList("All Channels 3", "Favorites 0", "News 1", "Sports 1", "Cinema 1"), menu(activity));
        assertEquals(Arrays.asList("Velnotix News", "Sport Live", "Cinéma Classique"), LiveScreens.names(AppConstants.EPG_CATCH_UP_FILTERED_DATA));
        // Past programmes only: the one on now is cut at the time the screen opened.
        Date now = new Date();
        for (ChannelItem channel : AppConstants.EPG_CATCH_UP_FILTERED_DATA) {
            // The last item of each channel is the programme on now; it ends no later than the
            // moment the screen opened and starts exactly where the previous programme ends.
            ItemTopic last = channel.m_arrItemTopic.get(channel.m_arrItemTopic.size() - 1);
            assertEquals("Now Catching", last.m_sTitle);
            assertFalse(last.m_dateTopicEnd.after(now));
            assertTrue(channel.m_arrItemTopic.get(channel.m_arrItemTopic.size() - 2).m_dateTopicEnd.equals(last.m_dateTopicStart));
        }
        assertEquals(View.VISIBLE, visibility(activity, R.id.ID_LL_CONTENT));

        // The other skins' home opens CatchUpTvActivity, the same screen.
        Intent intent = fromHome("4", "0");
        assertEquals(CatchUpTvActivity.class.getName(), intent.getComponent().getClassName());
        // Building the other screen refills the same static filtered list, which is why the
        // channel names are checked again.
        Robolectric.buildActivity(CatchUpTvActivity.class, intent).setup();
        assertEquals(Arrays.asList("Velnotix News", "Sport Live", "Cinéma Classique"), LiveScreens.names(AppConstants.EPG_CATCH_UP_FILTERED_DATA));
    }

    // Opened with no lists, it parses the guide itself, past a programme with no title or description
    // and one whose start doesn't parse; a guide that fails to load or to parse leaves it without archives.
    @Test
    public void loadsItsOwnGuidePastAProgrammeWithoutTextsAndOneWithABadStart() throws Exception {
        LiveScreens.loggedIn();
        // With the filtered list cleared and no intent from a home screen, the screen has to load
        // and parse the guide itself.
        AppConstants.EPG_CATCH_UP_FILTERED_DATA.clear();
        System.setProperty("panel.guide.extra", LiveScreens.oddProgrammes());
        try {
            Robolectric.buildActivity(SimpleCatchUpTvActivity.class).setup();
            TestSession.idleUntil(() -> AppConstants.EPG_CATCH_UP_FILTERED_DATA.size() == 3);
        } finally {
            // Cleared in finally, so the property does not outlast this load even if the wait
            // fails.
            System.clearProperty("panel.guide.extra");
        }
        assertEquals(Arrays.asList("Velnotix News", "Sport Live", "Cinéma Classique"), LiveScreens.names(AppConstants.EPG_CATCH_UP_FILTERED_DATA));
        // Each entry is a system property name and value, set only while one screen loads.
        for (String[] guide : LiveScreens.FAILING_GUIDES) {
            // The category list is emptied, so each new screen loads its lists again instead of
            // reusing the last ones.
            AppConstants.CHANNEL_CATEGORY_LIST.clear();
            System.setProperty(guide[0], guide[1]);
            try {
                SimpleCatchUpTvActivity activity = Robolectric.buildActivity(SimpleCatchUpTvActivity.class).setup().get();
                // Only the two fixed rows remain, and both counts must be 0.
                TestSession.idleUntil(() -> menu(activity).size() == 2);
                assertEquals(Arrays.asList("All Channels 0", "Favorites 0"), menu(activity));
            } finally {
                System.clearProperty(guide[0]);
            }
        }
    }

    @Test
    public void filtersByCategoryAndSearchesByName() throws Exception {
        SimpleCatchUpTvActivity activity = open("0");
        DrawerLayout drawer = activity.findViewById(R.id.ID_DRAWER_LAYOUT);
        activity.findViewById(R.id.ID_LL_CATEGORIES).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        ListView list = activity.findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        // Position 3 is the Sports row (after All Channels, Favorites and News); the click filters
        // the channels, closes the drawer and moves focus to the grid.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(Arrays.asList("Sport Live"), LiveScreens.names(AppConstants.EPG_CATCH_UP_FILTERED_DATA));
        assertTrue(activity.findViewById(R.id.ID_LIVE_GUIDE).isFocused());

        // A search looks through every category.
        ((EditText) activity.findViewById(R.id.ID_EDIT_SEARCH)).setText("CIN");
        // The upper-case "CIN" still finds Cinéma Classique, so matching ignores case, and it
        // finds it even though Sports was the chosen category.
        assertEquals(Arrays.asList("Cinéma Classique"), LiveScreens.names(AppConstants.EPG_CATCH_UP_FILTERED_DATA));
    }

    @Test
    public void playsAPastProgrammeBehindTheParentalLockButNoPlaceholder() throws Exception {
        for (String engine : ENGINES) {
            SimpleCatchUpTvActivity activity = open(engine);
            // With no steps back, the programme chosen is the one on now; it has no recording, so
            // the screen shows the catup_data_error toast and plays nothing.
            choose(activity, "velnotix", 0);
            assertEquals(context.getString(R.string.catup_data_error), ShadowToast.getTextOfLatestToast());

            choose(activity, "cinéma", 1);
            ChannelItem cinema = AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(0);
            // One step back from the programme on now selects index size - 2 of the only channel
            // left after the search.
            ItemTopic programme = cinema.m_arrItemTopic.get(cinema.m_arrItemTopic.size() - 2);
            // The guide previews the programme chosen, with the channel's lock.
            assertEquals(Arrays.asList("4", "Cinéma Classique", programme.m_sTitle), Arrays.asList(text(activity, R.id.ID_TEXT_CHANNEL_NUMBER),
                    text(activity, R.id.ID_TEXT_CHANNEL_NAME), text(activity, R.id.ID_TEXT_TOPIC_NAME_BOTTOM)));
            assertEquals(View.VISIBLE, visibility(activity, R.id.ID_IMG_LOCK));

            // Choosing a locked channel's programme opens the parental dialog, which is the most
            // recent dialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText password = dialog.findViewById(R.id.ID_EDIT_PASSWORD);
            EditText confirm = dialog.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD);
            password.setText("0000");
            dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
            // A password without its confirmation is rejected first; the matching pair "0000" is
            // then rejected as wrong; only the right password, entered twice, closes the dialog.
            assertEquals("Please confirm password!", ShadowToast.getTextOfLatestToast());
            confirm.setText("0000");
            dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
            assertEquals("Password is incorrect!", ShadowToast.getTextOfLatestToast());
            password.setText("1234");
            confirm.setText("1234");
            dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
            assertFalse(dialog.isShowing());
            TestSession.idleUntil(() -> playing(activity));

            // The timeshift stream of the programme plays full screen: its length is the programme's.
            long length = programme.m_dateTopicEnd.getTime() - programme.m_dateTopicStart.getTime();
            assertEquals(length, engine.equals("1") ? activity.player.getDuration() : ((IjkVideoView) activity.findViewById(R.id.ID_VIDEO_VIEW)).getDuration());
            // A hidden content layout means playback is full screen.
            assertEquals(View.GONE, visibility(activity, R.id.ID_LL_CONTENT));
            assertEquals(programme.m_sTitle, text(activity, R.id.ID_IJK_TV_TITLE));
        }
    }

    @Test
    public void tunesByNumberWithTheInfoBannerOnThatProgramme() throws Exception {
        SimpleCatchUpTvActivity activity = open("0");
        activity.findViewById(R.id.ID_LIVE_GUIDE).requestFocus();
        LiveScreens.key(activity, KeyEvent.KEYCODE_3);
        LiveScreens.key(activity, KeyEvent.KEYCODE_1);
        // The delete key removes the last digit, so the typed "31" becomes "3".
        LiveScreens.key(activity, KeyEvent.KEYCODE_FORWARD_DEL);
        assertEquals("3", text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        // About 2 s after the last key, the number tunes to channel 3 and the number field is
        // cleared.
        idle(2000);
        TestSession.idleUntil(() -> playing(activity));
        assertEquals("", text(activity, R.id.ID_TEXT_SELECTED_CHANNEL_NUMBER));
        // Tuning switches the menu to the channel's category, Sports at index 3, and filters the
        // list down to that channel.
        assertEquals(3, ((MenuListAdapter) ((ListView) activity.findViewById(R.id.ID_LIVE_CATEGORY_LIST)).getAdapter()).getActiveMenuIndex());
        assertEquals(Arrays.asList("Sport Live"), LiveScreens.names(AppConstants.EPG_CATCH_UP_FILTERED_DATA));
        String title = playingProgramme(activity).m_sTitle;
        assertEquals(title, text(activity, R.id.ID_IJK_TV_TITLE));

        // Left, while it plays full screen, shows the banner of the programme playing for 5 s.
        activity.onBackPressed();
        LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, visibility(activity, R.id.ID_LL_DETAILS_BOTTOM));
        assertEquals(title, text(activity, R.id.ID_TEXT_TOPIC_NAME_BOTTOM));
        // After 5 s the banner hides again.
        idle(5000);
        assertEquals(View.GONE, visibility(activity, R.id.ID_LL_DETAILS_BOTTOM));

        // The number of a locked channel asks for the parental password; until it is right, this one plays on.
        activity.findViewById(R.id.ID_LL_VIDEO_SURFACE).performClick();
        // Channel 4 is Cinéma Classique, whose category is locked.
        LiveScreens.key(activity, KeyEvent.KEYCODE_4);
        idle(2000);
        // While the dialog is open, the channel that was already playing keeps playing.
        assertEquals("Sport Live", LiveScreens.playingName(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A wrong password first, then the right one; before each attempt the dialog must still be
        // open and the old channel still playing.
        for (String password : new String[]{"0000", "1234"}) {
            assertTrue(dialog.isShowing());
            assertTrue(playing(activity));
            ((EditText) dialog.findViewById(R.id.ID_EDIT_PASSWORD)).setText(password);
            ((EditText) dialog.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD)).setText(password);
            dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
        }
        assertFalse(dialog.isShowing());
        TestSession.idleUntil(() -> playing(activity));
        assertEquals("Cinéma Classique", LiveScreens.playingName(activity));
    }

    @Test
    public void longPressMakesTheChannelAFavourite() throws Exception {
        SimpleCatchUpTvActivity activity = open("0");
        activity.findViewById(R.id.ID_LIVE_GUIDE).requestFocus();
        // One row down from News (channel 1) is Sport Live (channel 3), whose number the long
        // press adds to the favourites.
        LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        LiveScreens.longPress(activity);
        assertEquals(Arrays.asList("3"), AppConstants.FAVORITE_CHANNEL_ARRAY);
        assertEquals("Favorites 1", menu(activity).get(1));
        ListView list = activity.findViewById(R.id.ID_LIVE_CATEGORY_LIST);
        // Position 1 is the Favorites row, which now lists only Sport Live.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Arrays.asList("Sport Live"), LiveScreens.names(AppConstants.EPG_CATCH_UP_FILTERED_DATA));
    }

    @Test
    public void controllerShowsProgressSeeksSkipsPausesAndHasTheTrackMenus() throws Exception {
        for (String engine : ENGINES) {
            SimpleCatchUpTvActivity activity = open(engine);
            if (engine.equals("1")) {
                LiveScreens.disableListedOnce(activity.new PlayerEventListener(), LiveScreens.field(activity, "subTitleTrackList"));
            }
            play(activity, "sport", 1);
            // Sport Live's programme before the one on now is Sports Desk, 30 min.
            LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(View.VISIBLE, visibility(activity, R.id.ID_LL_CONTROLLER));
            assertTrue(activity.findViewById(R.id.ID_IJK_BTN_PLAY).isFocused());
            List<Integer> shown = new ArrayList<>();
            for (int id : new int[]{R.id.ID_IJK_BTN_PREV, R.id.ID_IJK_BTN_REPLAY, R.id.ID_IJK_BTN_PLAY, R.id.ID_IJK_BTN_FORWARD,
                    R.id.ID_IJK_BTN_NEXT, R.id.ID_IJK_BTN_CLOSED_CAPTION, R.id.ID_IJK_BTN_AUDIO_TRACK, R.id.ID_IJK_BTN_SHOW_GUIDE})
                shown.add(visibility(activity, id));
            // Of the eight buttons, only Play and Show Guide are visible during catch-up playback.
            assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE), shown);
            // The hidden track buttons' clicks still open the menus: English and Spanish sound and subtitles.
            activity.findViewById(R.id.ID_IJK_BTN_CLOSED_CAPTION).performClick();
            assertEquals(Arrays.asList("Disable", "English", "Español"), titles(ShadowPopupMenu.getLatestPopupMenu()));
            activity.findViewById(R.id.ID_IJK_BTN_AUDIO_TRACK).performClick();
            PopupMenu audio = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals(Arrays.asList("English", "Español"), titles(audio));
            // Index 1 is Español; with ExoPlayer this sets the track selector's preferred audio
            // language to "es".
            shadowOf(audio).getOnMenuItemClickListener().onMenuItemClick(audio.getMenu().getItem(1));
            if (engine.equals("1"))
                assertEquals("es", activity.trackSelector.getParameters().preferredAudioLanguage);
            idle(10000);
            assertEquals(View.GONE, visibility(activity, R.id.ID_LL_CONTROLLER));
            // After 10 s the controller hides, and the position is 9 or 10 s into the 30:00
            // programme, depending on how the start timing falls.
            assertTrue(text(activity, R.id.ID_IJK_TV_DURATION).matches("00:(09|10) / 30:00"));

            SeekBar seekBar = activity.findViewById(R.id.ID_IJK_SEEKBAR);
            // A progress of 50, passed as a user change, seeks to half of 30:00, which is 15:00.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
            idle(2000);
            assertEquals("15:00 / 30:00", text(activity, R.id.ID_IJK_TV_DURATION));
            assertEquals(50, seekBar.getProgress());
            LiveScreens.key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
            idle(500);
            // One fast-forward moves from 15:00 to 15:10, 10 s ahead; the two rewinds below bring
            // it back to 14:51.
            assertEquals("15:10 / 30:00", text(activity, R.id.ID_IJK_TV_DURATION));
            LiveScreens.key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
            LiveScreens.key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
            idle(500);
            assertEquals("14:51 / 30:00", text(activity, R.id.ID_IJK_TV_DURATION));

            // Pause leaves the focus on Play, which resumes.
            LiveScreens.key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            assertFalse(playing(activity));
            ImageButton playButton = activity.findViewById(R.id.ID_IJK_BTN_PLAY);
            // getCreatedFromResId shows which drawable resource the button is displaying, so a
            // paused player shows the Play icon.
            assertEquals(R.drawable.player_play, shadowOf(playButton.getDrawable()).getCreatedFromResId());
            LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(playing(activity));
            assertEquals(R.drawable.player_pause, shadowOf(playButton.getDrawable()).getCreatedFromResId());

            // A programme of another channel lists that channel's sound: English and French.
            play(activity, "velnotix", 1);
            activity.findViewById(R.id.ID_IJK_BTN_AUDIO_TRACK).performClick();
            assertEquals(Arrays.asList("English", "Français"), titles(ShadowPopupMenu.getLatestPopupMenu()));
        }
    }

    @Test
    public void advancesToTheNextProgrammeAtTheEndUntilThereIsNone() throws Exception {
        for (String engine : ENGINES) {
            SimpleCatchUpTvActivity activity = open(engine);
            // Two steps back from the programme on now selects index size - 3, which is the index
            // checked next.
            play(activity, "velnotix", 2);
            ChannelItem news = AppConstants.EPG_CATCH_UP_FILTERED_DATA.get(0);
            int index = news.m_arrItemTopic.size() - 3;
            assertEquals(news.m_arrItemTopic.get(index), playingProgramme(activity));

            idle(1000);
            SeekBar seekBar = activity.findViewById(R.id.ID_IJK_SEEKBAR);
            // Seeking to 100 jumps to the end of the programme, so completion starts the next one,
            // at index + 1.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
            idle(2000);
            TestSession.idleUntil(() -> playingProgramme(activity) != news.m_arrItemTopic.get(index) && playing(activity));
            assertEquals(news.m_arrItemTopic.get(index + 1), playingProgramme(activity));
            assertEquals(news.m_arrItemTopic.get(index + 1).m_sTitle, text(activity, R.id.ID_IJK_TV_TITLE));

            // The programme on now is no recording: the end of the one before goes back to the guide.
            idle(1000);
            // Index + 1 is size - 2; the programme after it is the one on now, which has no
            // recording, so the screen returns to the guide and stops.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
            idle(2000);
            TestSession.idleUntil(() -> visibility(activity, R.id.ID_LL_CONTENT) == View.VISIBLE);
            assertEquals(View.VISIBLE, visibility(activity, R.id.ID_LL_CONTENT));
            assertFalse(playing(activity));
        }
    }

    @Test
    public void reconnectsFiveSecondsAfterAnError() throws Exception {
        for (String engine : ENGINES) {
            SimpleCatchUpTvActivity activity = open(engine);
            LiveScreens.reconnectsThroughRelay(context, () -> playing(activity), () -> choose(activity, "sport", 1));
        }
    }

    @Test
    public void inactivityPausesAndAsksToGoOn() throws Exception {
        for (String engine : ENGINES) {
            SimpleCatchUpTvActivity activity = open(engine);
            // The first programme of the day, so that the channel's past programmes outlast the 4 h.
            ChannelItem news = AppConstants.EPG_CATCH_UP_DATA.get(0);
            // The programme on now is at size - 1, so size - 1 steps back reach index 0, the first
            // programme of the day.
            play(activity, "velnotix", news.m_arrItemTopic.size() - 1);
            LiveScreens.key(activity, KeyEvent.KEYCODE_DPAD_UP);
            // 4 × 60 = 240 minutes of playback, after which the inactivity dialog appears; its OK
            // button resumes playback.
            LiveScreens.inactive(activity, () -> playFor(activity, 4 * 60)).findViewById(R.id.ID_BUTTON_OK).performClick();
            TestSession.idleUntil(() -> playing(activity));
            assertTrue(playing(activity));
        }
    }

    @Test
    public void backClosesTheMenuHidesTheGuideThenLeaves() throws Exception {
        SimpleCatchUpTvActivity activity = open("0");
        DrawerLayout drawer = activity.findViewById(R.id.ID_DRAWER_LAYOUT);
        activity.findViewById(R.id.ID_LL_CATEGORIES).performClick();
        settle(drawer);
        // With the drawer open, Back only closes the drawer.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        play(activity, "sport", 1);
        // Clicking the video shows the guide with the focus on it; then Back hides the guide, the
        // next Back shows the exit toast, and the one after that finishes the screen.
        activity.findViewById(R.id.ID_LL_VIDEO_SURFACE).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.ID_LL_CONTENT));
        assertTrue(activity.findViewById(R.id.ID_LIVE_GUIDE).isFocused());
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(activity, R.id.ID_LL_CONTENT));
        activity.onBackPressed();
        assertEquals(context.getString(R.string.exit_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Still loading its own lists (the home had none yet), Back stops the loading and leaves.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        SimpleCatchUpTvActivity loading = Robolectric.buildActivity(SimpleCatchUpTvActivity.class).setup().get();
        assertEquals(View.VISIBLE, visibility(loading, R.id.ID_LL_LOADING));
        loading.onBackPressed();
        assertTrue(loading.isFinishing());
    }

    @Test
    public void playsOnlyWhileStartedWhateverTheGuideShows() throws Exception {
        for (String engine : ENGINES) {
            SimpleCatchUpTvActivity activity = open(engine);
            play(activity, "sport", 1);
            String title = text(activity, R.id.ID_IJK_TV_TITLE);
            activity.findViewById(R.id.ID_LL_VIDEO_SURFACE).performClick();
            ((EditText) activity.findViewById(R.id.ID_EDIT_SEARCH)).setText("velnotix");
            // Stopping the screen stops playback, and restart followed by resume starts it again.
            controller.pause().stop();
            assertFalse(playing(activity));
            controller.restart().resume();
            TestSession.idleUntil(() -> playing(activity));
            assertTrue(playing(activity));
            assertEquals(title, text(activity, R.id.ID_IJK_TV_TITLE));

            LiveScreens.resumesOnApi23(controller);

            // Another programme chosen a minute on starts at its beginning.
            idle(60 * 1000);
            play(activity, "sport", 2);
            // Under 5 s means the newly chosen programme starts from its beginning, not from an
            // offset carried over from the programme played before.
            assertTrue((engine.equals("1") ? activity.player.getCurrentPosition() : ((IjkVideoView) activity.findViewById(R.id.ID_VIDEO_VIEW)).getCurrentPosition()) < 5000);
        }
    }

    // The grid's time axis, in pixels from its start.
    private static int scrolled(CatchUpEPGView guide) throws ReflectiveOperationException {
        // The field is declared in EPGView, the superclass, so it has to be looked up there;
        // getDeclaredField does not search superclasses.
        Field field = EPGView.class.getDeclaredField("scrollXPx");
        field.setAccessible(true);
        return field.getInt(guide);
    }

    private static void touch(View view, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same and the meta state is 0, enough for the guide's
        // touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void theGuideCornerResetsTheGridToNow() throws Exception {
        SimpleCatchUpTvActivity activity = open("0");
        CatchUpEPGView guide = activity.findViewById(R.id.ID_LIVE_GUIDE);
        // The scroll position right after opening is the position for now, which the corner tap
        // has to restore.
        int now = scrolled(guide);
        // dragged back in time
        int y = guide.getHeight() / 2;
        // A drag to the right of 4 × 100 = 400 px moves the grid to earlier times, which lowers
        // scrollXPx.
        touch(guide, MotionEvent.ACTION_DOWN, guide.getWidth() / 2, y);
        for (int step = 1; step <= 4; step++)
            touch(guide, MotionEvent.ACTION_MOVE, guide.getWidth() / 2 + step * 100, y);
        touch(guide, MotionEvent.ACTION_UP, guide.getWidth() / 2 + 400, y);
        assertTrue(scrolled(guide) < now);

        // A tap at (2, 2), in the grid's top-left corner, resets the grid to now.
        touch(guide, MotionEvent.ACTION_DOWN, 2, 2);
        touch(guide, MotionEvent.ACTION_UP, 2, 2);
        assertEquals(now, scrolled(guide));
    }

    @Test
    public void showsTheClockAndTheSkinBackground() throws Exception {
        SimpleCatchUpTvActivity activity = open("0");
        // One second lets the clock update before its text is read.
        idle(1000);
        assertEquals(new SimpleDateFormat("h:mm a").format(new Date()), text(activity, R.id.ID_TEXT_TIME));
        Utils.setSharePreferenceValue(context, "is_time_format_24", "true");
        // The next update after the preference changes uses the 24-hour format.
        idle(1000);
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(activity, R.id.ID_TEXT_TIME));
        Utils.setSharePreferenceValue(context, "is_time_format_24", "false");

        // The skin's own background: a picture, else an animated one, else skin 0's drawable.
        assertTrue(activity.findViewById(R.id.ID_FL_ROOT).getBackground() instanceof ColorDrawable);
        try {
            // The bytes of a PNG image are enough for the animated-background view to show a
            // drawable.
            Utils.gifBackground = Files.readAllBytes(Paths.get("stubs/data/images/logo_news.png"));
            activity = Robolectric.buildActivity(SimpleCatchUpTvActivity.class).setup().get();
            assertEquals(View.VISIBLE, visibility(activity, R.id.ID_GIF_BACKGROUND));
            assertTrue(((ImageView) activity.findViewById(R.id.ID_GIF_BACKGROUND)).getDrawable() != null);
            // gifBackground is still set at this point, so a set bitmapBackground takes priority
            // over it and the animated view is hidden.
            Utils.bitmapBackground = new ColorDrawable(0xff203040);
            activity = Robolectric.buildActivity(SimpleCatchUpTvActivity.class).setup().get();
            assertEquals(Utils.bitmapBackground, activity.findViewById(R.id.ID_FL_ROOT).getBackground());
            assertEquals(View.GONE, visibility(activity, R.id.ID_GIF_BACKGROUND));
        } finally {
            // Both static backgrounds are reset, so later screens fall back to the skin's own
            // background.
            Utils.gifBackground = null;
            Utils.bitmapBackground = null;
        }
        // Skin 0, with neither static background set, uses R.drawable.background on the root.
        Utils.setSharePreferenceValue(context, "current_skin_index", "0");
        activity = Robolectric.buildActivity(SimpleCatchUpTvActivity.class).setup().get();
        assertEquals(R.drawable.background, shadowOf(activity.findViewById(R.id.ID_FL_ROOT).getBackground()).getCreatedFromResId());
    }
}
