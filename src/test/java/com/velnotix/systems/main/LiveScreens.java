package com.velnotix.systems.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.velnotix.stubs.PanelServer;
import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.adapter.ChannelMenuListAdapter;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.EPGView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

// Test helper for the live screens' tests: the live screen of a skin opened from that skin's home
// screen after login, keys as a remote sends them, the state of the engine that plays, and the
// menus and dialogs the screens share, and the relay the catch-up and dark player tests reconnect through.
public final class LiveScreens {
    /**
     * Static helpers only.
     */
    private LiveScreens() {
    }

    // The state a login leaves, with none of the lists the home screen loads.
    public static Context loggedIn() throws Exception {
        // Clears every list the home screen and the live screens fill, so no favourites, reminders
        // or locks carry over from an earlier test.
        Context context = RuntimeEnvironment.getApplication();
        TestSession.loggedIn(context);
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_FILTERED_DATA.clear();
        // SERIES_MAP must start empty because fromHome takes its filling as the end of the preload
        // chain.
        AppConstants.SERIES_MAP.clear();
        AppConstants.FAVORITE_CHANNEL_ARRAY.clear();
        AppConstants.REMINDER_TOPIC_ARRAY.clear();
        AppConstants.LIVE_PARENTAL_CONTROL.clear();
        return context;
    }

    // The home screen of the skin once its preload chain has run, then its Live entry.
    public static <T extends Activity> ActivityController<T> fromHome(Class<T> screen, String skin, String engine) {
        Context context = RuntimeEnvironment.getApplication();
        // Both preferences are read when the screens are created, so they are set before the home
        // screen is built.
        Utils.setSharePreferenceValue(context, "current_skin_index", skin);
        Utils.setSharePreferenceValue(context, "is_exo_player", engine);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The series map fills last in the home screen's preload chain; waiting for it means every
        // list is loaded.
        TestSession.idleUntil(() -> !AppConstants.SERIES_MAP.isEmpty());
        // Skin "3" has its Live entry in a text view; the other skins have it in a layout.
        home.findViewById(skin.equals("3") ? R.id.ID_TEXT_LIVE_TV : R.id.ID_RL_LIVE_TV).performClick();
        Intent live = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), live.getComponent().getClassName());
        // Building with the started intent keeps any extras the home screen put on it.
        return Robolectric.buildActivity(screen, live).setup();
    }

    // The screen opened with the lists empty, as after login, once it has loaded them itself and
    // shows the view given.
    public static <T extends Activity> T loadingItself(Class<T> screen, String engine, int shown) {
        // Clears nothing; the caller is expected to have emptied the lists, as loggedIn does.
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "is_exo_player", engine);
        T activity = Robolectric.buildActivity(screen).setup().get();
        TestSession.idleUntil(() -> activity.findViewById(shown).getVisibility() == View.VISIBLE);
        return activity;
    }

    // The screen opened with the lists emptied once it has loaded categories, guide and channels
    // itself: it shows the view given, the category rows given in its category list and all seven
    // channels.
    public static <T extends Activity> T loadsItsLists(Class<T> screen, int shown, int categoryList, List<String> categoryRows) {
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_FILTERED_DATA.clear();
        // The catch-up data is cleared too, so the screen cannot reuse any of it.
        AppConstants.EPG_CATCH_UP_DATA.clear();
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Seven filtered channels, Town Channel included, shows the channel list has loaded, not
        // just the categories.
        TestSession.idleUntil(() -> AppConstants.EPG_FILTERED_DATA.size() == 7 && activity.findViewById(shown).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ID_LL_LOADING).getVisibility());
        assertEquals(categoryRows, rows(activity.findViewById(categoryList)));
        assertEquals(Arrays.asList("Velnotix News", "World Report", "Sport Live", "Cinéma Classique", "Kids Club", "Town Channel", "Velnotix News HD"),
                names(AppConstants.EPG_FILTERED_DATA));
        return activity;
    }

    // Panel settings (system property, value) for a guide that fails to load and one that fails to parse.
    public static final String[][] FAILING_GUIDES = {{"panel.guide.fail", "true"}, {"panel.guide.extra", "<broken>"}};

    // With each failing guide the screen loads its lists all the same, the channels without programmes.
    public static void loadsItsListsWithoutAGuide(Class<? extends Activity> screen, int shown, int categoryList, List<String> categoryRows) {
        for (String[] guide : FAILING_GUIDES) {
            System.setProperty(guide[0], guide[1]);
            try {
                loadsItsLists(screen, shown, categoryList, categoryRows);
                // With no usable guide, a channel's first programme is given this placeholder
                // title.
                assertEquals("Program information not available", AppConstants.EPG_FILTERED_DATA.get(0).m_arrItemTopic.get(0).m_sTitle);
            } finally {
                System.clearProperty(guide[0]);
            }
        }
    }

    // The guide of the first five channels (6 has none) starts half an hour back.
    public static void guideStartsHalfAnHourBack() {
        // Expects a start within a minute of 30 min ago: at 12:00:00, between 11:29 and 11:31.
        // Indices 0 to 4 are channels 1 to 5.
        long start = System.currentTimeMillis() - 30 * 60 * 1000;
        for (ChannelItem channel : AppConstants.EPG_FILTERED_DATA.subList(0, 5))
            assertTrue(Math.abs(channel.m_arrItemTopic.get(0).m_dateTopicStart.getTime() - start) < 60 * 1000);
    }

    // Programmes a feed may hold (for panel.guide.extra), on channel 1 and shown nowhere: one without
    // a title, one without a description and one whose start doesn't parse.
    public static String oddProgrammes() {
        // Start and stop are both now, so every programme lasts zero seconds. The third programme
        // replaces its start with "bad".
        String now = new SimpleDateFormat("yyyyMMddHHmmss Z").format(new Date());
        String programme = "<programme start=\"%s\" stop=\"" + now + "\" channel=\"news.vn\">%s</programme>\n";
        return String.format(programme, now, "<desc>D</desc>") + String.format(programme, now, "<title>T</title>")
                + String.format(programme, "bad", "<title>T</title><desc>D</desc>");
    }

    // A stream whose audio carries no language: each change of its tracks lists "Disable" once.
    public static void disableListedOnce(Player.EventListener listener, Object subTitles) {
        // The first group carries no language. The same tracks are reported twice, and "Disable"
        // must still appear only once.
        TrackGroupArray tracks = new TrackGroupArray(new TrackGroup(Format.createTextSampleFormat(null, "audio/x-unknown", 0, null)),
                new TrackGroup(Format.createTextSampleFormat(null, "application/x-subrip", 0, "en")));
        listener.onTracksChanged(tracks, null);
        listener.onTracksChanged(tracks, null);
        assertEquals(Arrays.asList("Disable", "en"), subTitles);
    }

    // On API 23, where the screen releases its player on pause: after resume the channel plays again.
    public static void resumesOnApi23(ActivityController<? extends Activity> controller) {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static final, so it is set by reflection and restored in finally; otherwise
        // later tests would run as API 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            controller.pause();
            assertFalse(playing(controller.get()));
            controller.resume();
            TestSession.idleUntil(() -> playing(controller.get()));
            assertTrue(playing(controller.get()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    public static void key(Activity activity, int keyCode) {
        // Sends both down and up, as a remote does, so handlers on either edge fire.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    // OK held down on the guide: its context menu.
    public static void longPress(Activity activity) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        activity.dispatchKeyEvent(down);
        // A repeat 600 ms after the down with FLAG_LONG_PRESS marks a long press; the up then ends
        // it.
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    // Moves down the focused guide to the row and presses OK.
    public static void playRow(Activity activity, int row) {
        EPGView epg = activity.findViewById(R.id.ID_LIVE_GUIDE);
        // Focus makes the keys reach the guide. The assertion below checks the selection really
        // started at row 0.
        epg.requestFocus();
        for (int i = 0; i < row; i++)
            key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(row, epg.getSelectedChannelIndex());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    // The channel the guide, or Digital's channel list, marks as playing.
    public static String playingName(Activity activity) {
        EPGView guide = activity.findViewById(R.id.ID_LIVE_GUIDE);
        // Digital's screen has no guide and marks the channel in its list adapter instead. Returns
        // null when nothing plays.
        ChannelItem playing = guide != null ? guide.getPlayingChannelItem()
                : ((ChannelMenuListAdapter) ((ListView) activity.findViewById(R.id.ID_CHANNEL_LIST)).getAdapter()).getCurrentPlayingChannel();
        return playing == null ? null : playing.m_sTvName;
    }

    public static Object field(Object object, String name) {
        try {
            // Only fields declared on the activity's own class are found; a name the class doesn't
            // declare fails the test.
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Whether the engine that is_exo_player selects plays: ExoPlayer ready and playing, ijkplayer's
    // view or LibVLC's player playing.
    public static boolean playing(Activity activity) {
        // LibVLC is the engine when the preference is unset.
        String engine = Utils.getSharePreferenceValue(activity, "is_exo_player", "2");
        if (engine.equals("1")) {
            SimpleExoPlayer player = (SimpleExoPlayer) field(activity, "player");
            // Buffering doesn't count: the player must want to play and be ready.
            return player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
        }
        if (engine.equals("0"))
            return ((IjkVideoView) activity.findViewById(R.id.ID_VIDEO_VIEW)).isPlaying();
        org.videolan.libvlc.MediaPlayer player = (org.videolan.libvlc.MediaPlayer) field(activity, "mMediaPlayer");
        return player != null && player.isPlaying();
    }

    // A typed number or a zap takes effect 2 s after the last key: then the channel named plays.
    public static void playsAfterTwoSeconds(Activity activity, String channel) {
        // The 2 s runs the delayed zap; the wait then lets the engine start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSession.idleUntil(() -> playing(activity));
        assertEquals(channel, playingName(activity));
    }

    // The programme on now on the channel.
    public static ItemTopic now(ChannelItem channel) {
        return channel.m_arrItemTopic.get(channel.getCurrentTopicIndex());
    }

    public static List<String> names(List<ChannelItem> channels) {
        List<String> names = new ArrayList<>();
        for (ChannelItem channel : channels)
            names.add(channel.m_sTvName);
        return names;
    }

    // The category rows as shown: name, channel count, and a lock on locked ones.
    public static List<String> rows(ListView list) {
        // Runs posted adapter updates first. Only the rows the list has laid out are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // For example "Sports 1 locked".
            rows.add(text(row, R.id.ID_ITEM_NAME) + " " + text(row, R.id.ID_ITEM_COUNT)
                    + (row.findViewById(R.id.ID_ITEM_LOCK).getVisibility() == View.VISIBLE ? " locked" : ""));
        }
        return rows;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String texts(View view) {
        // A TextView is taken whole and not searched further; the rest is read depth-first, one
        // line per text.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    // Holds OK on the guide's selection and picks an entry of its menu; the entries shown.
    public static List<String> menu(Activity activity, int entry) {
        longPress(activity);
        // The dialog is shown through the looper, so it is idled before being read. The entries
        // are read before the pick and the dialog must close on it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.ID_CONTEXT_MENU);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            entries.add(texts(list.getChildAt(i)).trim());
        shadowOf(list).performItemClick(entry);
        assertFalse(dialog.isShowing());
        return entries;
    }

    // The titles of the popup menu shown last; chooses the one given.
    public static List<String> choose(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        MenuItem chosen = null;
        for (int i = 0; i < popup.getMenu().size(); i++) {
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
            if (titles.get(i).equals(title))
                chosen = popup.getMenu().getItem(i);
        }
        // If the title is absent, the failure message lists the titles shown.
        assertNotNull(titles.toString(), chosen);
        // Calls the listener directly, as a pick would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(chosen);
        return titles;
    }

    // The subtitle or audio language the engine was set to.
    public static String chosen(Activity activity, boolean subtitle) {
        String engine = Utils.getSharePreferenceValue(activity, "is_exo_player", "2");
        if (engine.equals("1")) {
            // ExoPlayer keeps the choice as preferred languages; ijkplayer as indexes into its
            // track info; LibVLC as track ids of the media.
            DefaultTrackSelector.Parameters parameters = ((DefaultTrackSelector) field(activity, "trackSelector")).getParameters();
            return subtitle ? parameters.preferredTextLanguage : parameters.preferredAudioLanguage;
        }
        if (engine.equals("0")) {
            BaseActivity screen = (BaseActivity) activity;
            ITrackInfo track = ((IjkVideoView) activity.findViewById(R.id.ID_VIDEO_VIEW)).getTrackInfo()[subtitle ? screen.currentSubTitleIndex : screen.currentAudioTrackIndex];
            // The stored index must point at a track of the right type.
            assertEquals(subtitle ? ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT : ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, track.getTrackType());
            return track.getLanguage();
        }
        org.videolan.libvlc.MediaPlayer player = (org.videolan.libvlc.MediaPlayer) field(activity, "mMediaPlayer");
        return player.getMedia().getTrack(subtitle ? player.getSpuTrack() : player.getAudioTrack()).language;
    }

    // Down the guide to channel 5 (row 4) and right to its next programme; the guide's menu makes the
    // channel a favourite (counted in the category list given) and the programme a reminder, returned.
    public static ItemTopic favouriteAndReminder(Activity activity, int categoryList) {
        EPGView epg = activity.findViewById(R.id.ID_LIVE_GUIDE);
        epg.requestFocus();
        for (int i = 0; i < 4; i++)
            key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(4, epg.getSelectedChannelIndex());
        ItemTopic next;
        // Steps right until a programme starts after now, since the reminder is set on a programme
        // still to come.
        do {
            key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            next = AppConstants.EPG_FILTERED_DATA.get(4).m_arrItemTopic.get(epg.getSelectedTopicIndex());
        } while (!next.m_dateTopicStart.after(new Date()));
        assertEquals(Arrays.asList("Add to Favorites", "Add to reminder"), menu(activity, 0));
        assertEquals(Arrays.asList("5"), AppConstants.FAVORITE_CHANNEL_ARRAY);
        assertEquals("Favorites 1", rows(activity.findViewById(categoryList)).get(1));
        // Entry 1 sets the reminder; the favourite made above turns the first entry into Remove.
        assertEquals(Arrays.asList("Remove from Favorites", "Add to reminder"), menu(activity, 1));
        assertEquals(Arrays.asList(next), AppConstants.REMINDER_TOPIC_ARRAY);
        return next;
    }

    // The favourite and the reminder of favouriteAndReminder taken back, the reminder set again and
    // saved on pause; the home screen's reminder check, 30 s on, opens the screen on channel 5 with
    // its category's channels listed. That screen is returned.
    public static <T extends Activity> T reminderOpensItsChannel(ActivityController<T> controller, int categoryList) {
        Activity activity = controller.get();
        ItemTopic next = favouriteAndReminder(activity, categoryList);
        // Entry 1 now removes the reminder. It is set again, then the favourite is removed, so
        // only the reminder is saved.
        assertEquals(Arrays.asList("Remove from Favorites", "Remove from reminder"), menu(activity, 1));
        assertTrue(AppConstants.REMINDER_TOPIC_ARRAY.isEmpty());
        menu(activity, 1);
        menu(activity, 0);
        assertTrue(AppConstants.FAVORITE_CHANNEL_ARRAY.isEmpty());
        // Pause stores the reminders as JSON under "ReminderArray".
        controller.pause();
        ItemTopic[] saved = new Gson().fromJson(Utils.getSharePreferenceValue(activity, "ReminderArray", ""), ItemTopic[].class);
        assertEquals(Arrays.asList(next.m_sTitle, "5"), Arrays.asList(saved[0].m_sTitle, saved[0].m_sChannelNumber));

        // The home screen's reminder check runs within 30 s and starts the live screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Intent reminded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getClass().getName(), reminded.getComponent().getClassName());
        assertEquals("5", reminded.getStringExtra("reminder_channel_number"));
        @SuppressWarnings("unchecked")
        T live = Robolectric.buildActivity((Class<T>) activity.getClass(), reminded).setup().get();
        // The list holds only channel 5's category, Kids.
        assertEquals(Arrays.asList("Kids Club", "Town Channel"), names(AppConstants.EPG_FILTERED_DATA));
        return live;
    }

    // The parental password asked for a channel of a locked category: a wrong one is refused, the
    // right one (the test's "1234") closes the dialog and the channel named plays.
    public static Dialog unlock(Activity activity, String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_password), text(dialog.getWindow().getDecorView(), R.id.ID_TEXT_HEADER));
        ((EditText) dialog.findViewById(R.id.ID_EDIT_PASSWORD)).setText("0000");
        dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
        assertEquals("Password is incorrect!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(playing(activity));
        ((EditText) dialog.findViewById(R.id.ID_EDIT_PASSWORD)).setText("1234");
        dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
        assertFalse(dialog.isShowing());
        TestSession.idleUntil(() -> playing(activity));
        assertEquals(name, playingName(activity));
        return dialog;
    }

    // Channel 1 (unlocked) by number, then the unlocked channel's number again: the category is
    // locked again, and channel 1 plays on behind a new password dialog.
    public static void relocksOnZap(Activity activity, Dialog unlocked, int lockedKey) {
        key(activity, KeyEvent.KEYCODE_1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Velnotix News", playingName(activity));
        // Zapping back to the channel unlocked earlier asks again, in a new dialog; channel 1
        // keeps playing behind it.
        key(activity, lockedKey);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(unlocked, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Velnotix News", playingName(activity));
    }

    // Four hours without a key (`fourHours` lets them pass): a warning; two minutes later playback
    // stops and this asks to go on.
    public static Dialog inactive(Activity activity, Runnable fourHours) {
        fourHours.run();
        Dialog warning = ShadowDialog.getLatestDialog();
        // The warning is matched by its text anywhere in its views.
        assertTrue(texts(warning.getWindow().getDecorView()).contains(activity.getString(R.string.user_interaction_check_play)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(warning.isShowing());
        assertFalse(playing(activity));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.user_interaction_check_play_continue), text(confirm.getWindow().getDecorView(), R.id.tvDescription));
        return confirm;
    }

    // The details panel (its id given) on channel 4, the subtitle button focused: its subtitle (fr, en,
    // de) and audio (fr, en) menus set German subtitles and English sound on the engine; the panel
    // hides 5 s later.
    public static void germanSubtitlesAndEnglishSound(Activity activity, int details) {
        assertEquals(View.VISIBLE, activity.findViewById(details).getVisibility());
        assertTrue(activity.findViewById(R.id.ID_BTN_CLOSED_CAPTION).isFocused());
        boolean vlc = Utils.getSharePreferenceValue(activity, "is_exo_player", "2").equals("2");
        activity.findViewById(R.id.ID_BTN_CLOSED_CAPTION).performClick();
        assertEquals(vlc ? Arrays.asList("Disable", "fr", "en", "de") : Arrays.asList("Disable", "Français", "English", "Deutsch"),
                choose(vlc ? "de" : "Deutsch"));
        assertEquals("de", chosen(activity, true));
        activity.findViewById(R.id.ID_BTN_AUDIO_TRACK).performClick();
        assertEquals(vlc ? Arrays.asList("Disable", "fr", "en") : Arrays.asList("Français", "English"), choose(vlc ? "en" : "English"));
        assertEquals("en", chosen(activity, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(details).getVisibility());
    }

    // Right in full screen: the media and network status (its text returned), or with live pause a
    // stop until Play.
    public static String mediaStatusOrLivePause(Activity activity) {
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Dialog info = ShadowDialog.getLatestDialog();
        String shown = texts(info.getWindow().getDecorView());
        assertTrue(shown, shown.contains(activity.getString(R.string.media_network_status)) && shown.contains(activity.getString(R.string.network_information)));
        info.dismiss();
        Utils.setSharePreferenceValue(activity, "enable_live_pause", "true");
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(playing(activity));
        View play = activity.findViewById(R.id.ID_IMG_PLAY);
        assertTrue(play.isFocused());
        play.performClick();
        TestSession.idleUntil(() -> playing(activity));
        assertEquals(View.GONE, play.getVisibility());
        return shown;
    }

    // Right in full screen while the stream still opens (no video format known), then while it plays
    // with no active network: the media and network status shows each time, the network as disconnected.
    public static void mediaStatusUnknownFormatOrNoNetwork(Activity activity) {
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        TestSession.idleUntil(() -> playing(activity));
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("DISCONNECTED"));
    }

    // While a channel plays: the inactivity check continued; the panel unreachable for World Report,
    // which `tune` asks for, the player tries again 5 s after the error; the check declined leaves.
    public static void continuesReconnectsAndLeaves(Activity activity, Runnable tune) throws IOException {
        key(activity, KeyEvent.KEYCODE_INFO);
        inactive(activity, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4))).findViewById(R.id.ID_BUTTON_OK).performClick();
        TestSession.idleUntil(() -> playing(activity));
        assertTrue(playing(activity));

        // Nothing listens on 8883 until the panel starts below, so the tune fails first.
        Utils.setSharePreferenceValue(activity, "server_url", "http://localhost:8883/");
        tune.run();
        TestSession.idleUntil(() -> activity.findViewById(R.id.ID_LL_LOADING).getVisibility() == View.GONE);
        assertFalse(playing(activity));
        PanelServer panel = new PanelServer();
        // The panel starts before the 5 s retry is run. It is stopped in finally so the port is
        // freed even if playback never starts.
        panel.start(8883);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            TestSession.idleUntil(() -> playing(activity));
        } finally {
            panel.stop();
        }
        assertEquals("World Report", playingName(activity));

        key(activity, KeyEvent.KEYCODE_INFO);
        inactive(activity, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4))).findViewById(R.id.ID_BUTTON_CANCEL).performClick();
        assertTrue(activity.isFinishing());
    }

    // The panel out of reach at a free port while `tune` asks for a stream there: nothing plays for
    // 3 s; once a relay to the stand-in opens at that port, the player's retry plays within 6 s.
    public static void reconnectsThroughRelay(Context context, BooleanSupplier playing, Runnable tune) throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there
        // until the relay binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Utils.setSharePreferenceValue(context, "server_url", "http://localhost:" + port + "/");
        tune.run();
        assertFalse(playsWithin(playing, 3));
        HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        relay.createContext("/", exchange -> {
            // Redirects each path to the same path on TestSession.SERVER without its leading
            // slash: "/a/b" goes to SERVER + "a/b". A length of -1 sends no body.
            exchange.getResponseHeaders().set("Location", TestSession.SERVER + exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        relay.start();
        try {
            assertTrue(playsWithin(playing, 6));
        } finally {
            // Stops without waiting for open exchanges.
            relay.stop(0);
        }
    }

    // Lets the player run up to that many seconds; whether it plays by then.
    private static boolean playsWithin(BooleanSupplier playing, int seconds) throws InterruptedException {
        // At most seconds × 10 steps of 100 ms of looper time. The 10 ms real sleep lets the
        // player's own threads run; 3 s allows 30 steps.
        for (int i = 0; i < seconds * 10 && !playing.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return playing.getAsBoolean();
    }
}
