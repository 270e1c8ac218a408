/*
 * Robolectric tests open the on-demand players through the same intents their callers build and
 * check what each player shows and records. playFromDetail seeds a two-movie list and opens the
 * detail page for the second movie. It presses Play, checks the started player's class and its
 * stream and subtitle extras, then builds that player and drives pause, skip, replay and seek.
 * Each check reads the position back from the control bar's time text through seconds(). The three
 * engine tests differ only in the "is_exo_player" value and the player class they expect, while
 * the episode and intro tests build the player intent themselves.
 */
package com.velnotix.systems.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.model.EpisodeItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

// The on-demand players, opened as MovieDetailActivity opens them for the panel stand-in's movie
// 202 (1:45:00), and as SplashActivity opens an mp4 intro.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class DemandPlayersTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSession.loggedIn(context);
        // These lists are static, so clearing them keeps one test's movies, episodes or seen ids
        // out of the next; the episode test clears SERIES_EPISODE_EVER_SEEN_LIST itself.
        AppConstants.ADDED_EXTERNAL_PLAYER_LIST.clear();
        AppConstants.MOVIE_EVER_SEEN_LIST.clear();
        AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
        AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
    }

    // The grid's list as RecyclerVideoAdapter leaves it, then Play on the movie's detail page.
    private Activity playFromDetail(String engine, Class<? extends Activity> player) {
        // The detail page picks its player from this preference: "1" leads to ExoPlayerActivity,
        // "0" to IjkPlayerActivity and "2" to VlcPlayerActivity.
        Utils.setSharePreferenceValue(context, "is_exo_player", engine);
        // Movie 202 sits at index 1 of the list, matching the videoIndex extra passed to the
        // detail page below.
        for (String id : new String[]{"201", "202"}) {
            DemandItem item = new DemandItem();
            item.stream_id = id;
            AppConstants.DEMAND_ITEM_ARRAY_LIST.add(item);
        }
        Intent intent = new Intent(context, MovieDetailActivity.class).putExtra("vod_id", "202").putExtra("videoIndex", 1).putExtra("vod_name", "Quiet Valley");
        Activity detail = Robolectric.buildActivity(MovieDetailActivity.class, intent).setup().get();
        TextView name = detail.findViewById(R.id.ID_MOVIE_NAME);
        // The movie's name appears only after the main looper has run the page's loading, so Play
        // is pressed only once the name is shown.
        TestSession.idleUntil(() -> "Quiet Valley".contentEquals(name.getText()));
        detail.findViewById(R.id.ID_BTN_PLAY).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(player.getName(), started.getComponent().getClassName());
        // the subtitle beside the file the panel redirects to
        assertEquals(TestSession.SERVER + "movie/demo/demo1234/202.mkv", started.getStringExtra("streamUrl"));
        assertEquals(TestSession.SERVER + "media/movie/demo/demo1234/202.srt", started.getStringExtra("subTitleUrl"));

        Activity activity = Robolectric.buildActivity(player, started).setup().get();
        // The player adds the id once playback starts; the exact one-element list also proves 202
        // was added only once.
        TestSession.idleUntil(() -> !AppConstants.MOVIE_EVER_SEEN_LIST.isEmpty());
        assertEquals(Arrays.asList("202"), AppConstants.MOVIE_EVER_SEEN_LIST);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Quiet Valley", ((TextView) activity.findViewById(R.id.ID_IJK_TV_TITLE)).getText().toString());
        // the stand-in engine read the length from the stream's headers and plays on
        String time = ((TextView) activity.findViewById(R.id.ID_IJK_TV_DURATION)).getText().toString();
        // After ten idle seconds either 9 or 10 seconds of playback are accepted; the length
        // 1:45:00 comes from the stream.
        assertTrue(time, time.matches("00:(09|10) / 1:45:00"));

        // pause and play, back and forward 10 s (buttons and the remote), the seek bar (a step a key)
        activity.findViewById(R.id.ID_IJK_BTN_PLAY).performClick();
        idle(1);
        // The position right after pausing; ten more idle seconds must leave it unchanged, which
        // proves the pause held.
        int at = seconds(activity);
        idle(10);
        assertEquals(at, seconds(activity));
        // The remote's fast-forward key moves the paused position 10 s ahead, and Replay brings it
        // back to the saved position.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        idle(1);
        assertEquals(at + 10, seconds(activity));
        activity.findViewById(R.id.ID_IJK_BTN_REPLAY).performClick();
        idle(1);
        assertEquals(at, seconds(activity));
        SeekBar seekBar = activity.findViewById(R.id.ID_IJK_SEEKBAR);
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(1);
        // The length is 6300 s (1:45:00), so one key step is that share of the length; for
        // example, an increment of 1 on a max of 100 gives 63 s.
        int step = 6300 * seekBar.getKeyProgressIncrement() / seekBar.getMax();
        assertEquals(step, seconds(activity));
        activity.findViewById(R.id.ID_IJK_BTN_PLAY).performClick();
        idle(5);
        // After Play resumes, 5 idle seconds should add 5 s, with one second of tolerance for
        // where the progress tick lands.
        assertEquals(step + 5, seconds(activity), 1);
        return activity;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // the position the control bar shows
    private static int seconds(Activity activity) {
        int seconds = 0;
        // Only the part before " / " is read, and its fields fold into seconds, so "1:45:00" gives
        // (1*60+45)*60+0 = 6300 and "00:10" gives 10.
        for (String part : ((TextView) activity.findViewById(R.id.ID_IJK_TV_DURATION)).getText().toString().split(" / ")[0].split(":"))
            seconds = seconds * 60 + Integer.parseInt(part);
        return seconds;
    }

    @Test
    public void exoPlayerPlaysTheMovieAndMarksItSeen() {
        playFromDetail("1", ExoPlayerActivity.class);
    }

    @Test
    public void ijkPlayerPlaysTheMovieAndMarksItSeen() {
        playFromDetail("0", IjkPlayerActivity.class);
    }

    @Test
    public void vlcPlayerPlaysTheMovieAndMarksItSeen() {
        playFromDetail("2", VlcPlayerActivity.class);
    }

    // Previous and next through the episodes EpisodeAdapter handed on; each one that plays is seen.
    @Test
    public void previousAndNextGoThroughTheCallersList() {
        // With two episodes, index 0 is first and index 1 is last, so each end hides one of the
        // Previous and Next buttons.
        for (String[] episode : new String[][]{{"3011", "Harbour Watch - S01E01 - Fog"}, {"3012", "Harbour Watch - S01E02 - Tides"}}) {
            EpisodeItem item = new EpisodeItem();
            item.id = episode[0];
            item.title = episode[1];
            item.container_extension = "mp4";
            // With direct_source empty, the expected URLs below are built from the server path,
            // the episode id and the mp4 extension.
            item.direct_source = "";
            AppConstants.EPISODE_ITEM_ARRAY_LIST.add(item);
        }
        // setUp does not clear this seen list, so the test empties it before waiting on it.
        AppConstants.SERIES_EPISODE_EVER_SEEN_LIST.clear();
        Intent intent = new Intent(context, VlcPlayerActivity.class).putExtra("streamUrl", TestSession.SERVER + "series/demo/demo1234/3011.mp4")
                .putExtra("subTitleUrl", TestSession.SERVER + "media/series/demo/demo1234/3011.spa.srt").putExtra("videoName", "Harbour Watch - S01E01 - Fog").putExtra("videoIndex", 0);
        VlcPlayerActivity activity = Robolectric.buildActivity(VlcPlayerActivity.class, intent).setup().get();
        View previous = activity.findViewById(R.id.ID_IJK_BTN_PREV), next = activity.findViewById(R.id.ID_IJK_BTN_NEXT);
        TextView title = activity.findViewById(R.id.ID_IJK_TV_TITLE);
        TestSession.idleUntil(() -> AppConstants.SERIES_EPISODE_EVER_SEEN_LIST.contains("3011"));
        // On the first episode Previous is gone and Next is visible.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(previous.getVisibility(), next.getVisibility()));

        // Next switches inside the same activity: its title, streamUrl and subTitleUrl move to
        // 3012, and the subtitle keeps the .spa suffix.
        next.performClick();
        TestSession.idleUntil(() -> AppConstants.SERIES_EPISODE_EVER_SEEN_LIST.contains("3012"));
        assertEquals("Harbour Watch - S01E02 - Tides", title.getText().toString());
        assertEquals(TestSession.SERVER + "series/demo/demo1234/3012.mp4", activity.streamUrl);
        assertEquals(TestSession.SERVER + "media/series/demo/demo1234/3012.spa.srt", activity.subTitleUrl);
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(previous.getVisibility(), next.getVisibility()));

        previous.performClick();
        // The test waits on videoIndex instead of the seen list, because 3011 is already in that
        // list.
        TestSession.idleUntil(() -> activity.videoIndex == 0);
        assertEquals("Harbour Watch - S01E01 - Fog", title.getText().toString());
        assertEquals(TestSession.SERVER + "media/series/demo/demo1234/3011.spa.srt", activity.subTitleUrl);
    }

    @Test
    public void introFromTheSplashEndsOnTheSkinsHome() {
        // The two intro flags send the player down the splash-intro path; the stream at 201.mp4
        // reports a length of 1:30:00.
        Intent intent = new Intent(context, ExoPlayerActivity.class).putExtra("streamUrl", TestSession.SERVER + "movie/demo/demo1234/201.mp4")
                .putExtra("bIsIntroVideo", true).putExtra("bIsFromSplash", true).putExtra("videoName", "Intro Video").putExtra("videoIndex", 0);
        Activity activity = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup().get();
        TextView time = activity.findViewById(R.id.ID_IJK_TV_DURATION);
        // once the stream plays, the next progress tick shows its length
        TestSession.idleUntil(() -> activity.findViewById(R.id.ID_PROGRESS).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("00:00 / 1:30:00", time.getText().toString());
        // Nothing is started while the intro is still playing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Idling 91 minutes runs past the 90-minute length, and the player's end of playback then
        // starts MainDarkActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(91));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainDarkActivity.class.getName(), home.getComponent().getClassName());
    }
}
