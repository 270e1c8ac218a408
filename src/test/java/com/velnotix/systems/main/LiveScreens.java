package com.velnotix.systems.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.ijkmedia.IjkVideoView;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;
import com.velnotix.systems.view.EPGView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

// Test helper for the live screens' tests: the live screen of a skin opened from that skin's home
// screen after login, keys as a remote sends them, the state of the engine that plays, and the
// menus and dialogs the screens share.
final class LiveScreens {
    private LiveScreens() {
    }

    // The state a login leaves, with none of the lists the home screen loads.
    static Context loggedIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSession.loggedIn(context);
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        AppConstants.EPGDATA.clear();
        AppConstants.EPG_FILTERED_DATA.clear();
        AppConstants.SERIES_MAP.clear();
        AppConstants.FAVORITE_CHANNEL_ARRAY.clear();
        AppConstants.REMINDER_TOPIC_ARRAY.clear();
        AppConstants.LIVE_PARENTAL_CONTROL.clear();
        return context;
    }

    // The home screen of the skin once its preload chain has run, then its Live entry.
    static <T extends Activity> ActivityController<T> fromHome(Class<T> screen, String skin, String engine) {
        Context context = RuntimeEnvironment.getApplication();
        Utils.setSharePreferenceValue(context, "current_skin_index", skin);
        Utils.setSharePreferenceValue(context, "is_exo_player", engine);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSession.idleUntil(() -> !AppConstants.SERIES_MAP.isEmpty());
        home.findViewById(skin.equals("3") ? R.id.ID_TEXT_LIVE_TV : R.id.ID_RL_LIVE_TV).performClick();
        Intent live = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), live.getComponent().getClassName());
        return Robolectric.buildActivity(screen, live).setup();
    }

    static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    // OK held down on the guide: its context menu.
    static void longPress(Activity activity) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1, KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    // Moves down the focused guide to the row and presses OK.
    static void playRow(Activity activity, int row) {
        EPGView epg = activity.findViewById(R.id.ID_LIVE_GUIDE);
        epg.requestFocus();
        for (int i = 0; i < row; i++)
            key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(row, epg.getSelectedChannelIndex());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static String playingName(Activity activity) {
        ChannelItem playing = ((EPGView) activity.findViewById(R.id.ID_LIVE_GUIDE)).getPlayingChannelItem();
        return playing == null ? null : playing.m_sTvName;
    }

    static Object field(Activity activity, String name) {
        try {
            java.lang.reflect.Field field = activity.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Whether the engine that is_exo_player selects plays: ExoPlayer ready and playing, ijkplayer's
    // view or LibVLC's player playing.
    static boolean playing(Activity activity) {
        String engine = Utils.getSharePreferenceValue(activity, "is_exo_player", "2");
        if (engine.equals("1")) {
            SimpleExoPlayer player = (SimpleExoPlayer) field(activity, "player");
            return player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
        }
        if (engine.equals("0"))
            return ((IjkVideoView) activity.findViewById(R.id.ID_VIDEO_VIEW)).isPlaying();
        org.videolan.libvlc.MediaPlayer player = (org.videolan.libvlc.MediaPlayer) field(activity, "mMediaPlayer");
        return player != null && player.isPlaying();
    }

    static List<String> names(List<ChannelItem> channels) {
        List<String> names = new ArrayList<>();
        for (ChannelItem channel : channels)
            names.add(channel.m_sTvName);
        return names;
    }

    // The category rows as shown: name, channel count, and a lock on locked ones.
    static List<String> rows(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            rows.add(text(row, R.id.ID_ITEM_NAME) + " " + text(row, R.id.ID_ITEM_COUNT)
                    + (row.findViewById(R.id.ID_ITEM_LOCK).getVisibility() == View.VISIBLE ? " locked" : ""));
        }
        return rows;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    // Holds OK on the guide's selection and picks an entry of its menu; the entries shown.
    static List<String> menu(Activity activity, int entry) {
        longPress(activity);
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
    static List<String> choose(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        MenuItem chosen = null;
        for (int i = 0; i < popup.getMenu().size(); i++) {
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
            if (titles.get(i).equals(title))
                chosen = popup.getMenu().getItem(i);
        }
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(chosen);
        return titles;
    }

    // The subtitle or audio language the engine was set to.
    static String chosen(Activity activity, boolean subtitle) {
        String engine = Utils.getSharePreferenceValue(activity, "is_exo_player", "2");
        if (engine.equals("1")) {
            DefaultTrackSelector.Parameters parameters = ((DefaultTrackSelector) field(activity, "trackSelector")).getParameters();
            return subtitle ? parameters.preferredTextLanguage : parameters.preferredAudioLanguage;
        }
        if (engine.equals("0")) {
            BaseActivity screen = (BaseActivity) activity;
            ITrackInfo track = ((IjkVideoView) activity.findViewById(R.id.ID_VIDEO_VIEW)).getTrackInfo()[subtitle ? screen.currentSubTitleIndex : screen.currentAudioTrackIndex];
            assertEquals(subtitle ? ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT : ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, track.getTrackType());
            return track.getLanguage();
        }
        org.videolan.libvlc.MediaPlayer player = (org.videolan.libvlc.MediaPlayer) field(activity, "mMediaPlayer");
        return player.getMedia().getTrack(subtitle ? player.getSpuTrack() : player.getAudioTrack()).language;
    }

    // Four hours without a key: a warning; two minutes later playback stops and this asks to go on.
    static Dialog inactive(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(texts(warning.getWindow().getDecorView()).contains(activity.getString(R.string.user_interaction_check_play)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(warning.isShowing());
        assertFalse(playing(activity));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.user_interaction_check_play_continue), text(confirm.getWindow().getDecorView(), R.id.tvDescription));
        return confirm;
    }
}
