package com.velnotix.systems.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.model.DemandItem;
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
        AppConstants.ADDED_EXTERNAL_PLAYER_LIST.clear();
        AppConstants.MOVIE_EVER_SEEN_LIST.clear();
        AppConstants.EPISODE_ITEM_ARRAY_LIST.clear();
        AppConstants.DEMAND_ITEM_ARRAY_LIST.clear();
    }

    // The grid's list as RecyclerVideoAdapter leaves it, then Play on the movie's detail page.
    private Activity playFromDetail(String engine, Class<? extends Activity> player) {
        Utils.setSharePreferenceValue(context, "is_exo_player", engine);
        for (String id : new String[]{"201", "202"}) {
            DemandItem item = new DemandItem();
            item.stream_id = id;
            AppConstants.DEMAND_ITEM_ARRAY_LIST.add(item);
        }
        Intent intent = new Intent(context, MovieDetailActivity.class).putExtra("vod_id", "202").putExtra("videoIndex", 1).putExtra("vod_name", "Quiet Valley");
        Activity detail = Robolectric.buildActivity(MovieDetailActivity.class, intent).setup().get();
        TextView name = detail.findViewById(R.id.ID_MOVIE_NAME);
        TestSession.idleUntil(() -> "Quiet Valley".contentEquals(name.getText()));
        detail.findViewById(R.id.ID_BTN_PLAY).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(player.getName(), started.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(player, started).setup().get();
        TestSession.idleUntil(() -> !AppConstants.MOVIE_EVER_SEEN_LIST.isEmpty());
        assertEquals(Arrays.asList("202"), AppConstants.MOVIE_EVER_SEEN_LIST);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Quiet Valley", ((TextView) activity.findViewById(R.id.ID_IJK_TV_TITLE)).getText().toString());
        // the stand-in engine read the length from the stream's headers and plays on
        String time = ((TextView) activity.findViewById(R.id.ID_IJK_TV_DURATION)).getText().toString();
        assertTrue(time, time.matches("00:(09|10) / 1:45:00"));
        return activity;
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

    @Test
    public void introFromTheSplashEndsOnTheSkinsHome() {
        Intent intent = new Intent(context, ExoPlayerActivity.class).putExtra("streamUrl", TestSession.SERVER + "movie/demo/demo1234/201.mp4")
                .putExtra("bIsIntroVideo", true).putExtra("bIsFromSplash", true).putExtra("videoName", "Intro Video").putExtra("videoIndex", 0);
        Activity activity = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup().get();
        TextView time = activity.findViewById(R.id.ID_IJK_TV_DURATION);
        TestSession.idleUntil(() -> time.getText().toString().endsWith("1:30:00"));
        assertEquals("00:00 / 1:30:00", time.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(91));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainDarkActivity.class.getName(), home.getComponent().getClassName());
    }
}
