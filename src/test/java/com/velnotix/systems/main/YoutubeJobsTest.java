/*
 * Drives YoutubeActivity under Robolectric through three ways of starting it: an intro launched
 * from the splash, a plain trailer, and the help video behind the settings' About row. Each test
 * builds the activity through play. play runs main-looper tasks one at a time until the activity
 * has a player, then hooks an onVideoId listener before the rest of the lifecycle runs, so the id
 * the activity loads lands in the videoId field. Timings are checked by moving the main looper's
 * clock forward, not by real waiting.
 */
package com.velnotix.systems.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.main.settings.SettingsActivity;
import com.velnotix.systems.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// The intro and help videos: YoutubeActivity on the player stand-in (every video lasts 60 s there),
// started as the splash and the settings' About row start it.
@RunWith(RobolectricTestRunner.class)
public class YoutubeJobsTest {

    /**
     * The last id the player reported through onVideoId. Each play call resets it to null, so a
     * test reads only the id of the activity it just started.
     */
    private String videoId;

    // Starts the activity as setup() does, listening to its player from when it is ready for the id it loads.
    private YoutubeActivity play(Intent intent) {
        ActivityController<YoutubeActivity> controller = Robolectric.buildActivity(YoutubeActivity.class, intent).create();
        YoutubeActivity activity = controller.get();
        // create() alone leaves youTubePlayer unset. Running one queued main-looper task at a time
        // stops as soon as it is set, so the listener is in place before any video id can be
        // reported.
        while (activity.youTubePlayer == null)
            shadowOf(Looper.getMainLooper()).runOneTask();
        videoId = null;
        activity.youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onVideoId(String id) {
                videoId = id;
            }
        });
        // The remaining lifecycle steps run only after the listener is attached. idle() then
        // drains the tasks that resume queued, including the load that reports the id.
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Every intent built here is marked as an intro video; only whether it comes from the splash
     * varies.
     */
    private static Intent video(String streamUrl, boolean fromSplash) {
        return new Intent(RuntimeEnvironment.getApplication(), YoutubeActivity.class)
                .putExtra("streamUrl", streamUrl).putExtra("bIsIntroVideo", true).putExtra("bIsFromSplash", fromSplash);
    }

    @Test
    public void introFromTheSplashPlaysFromItsSecondThenOpensTheHomeOfTheSkin() {
        // The stream URL carries a t=50s suffix. The id reported is the part before it, and
        // playback is meant to start from the 50th second.
        YoutubeActivity activity = play(video("intro42&t=50s", true));
        assertEquals("intro42", videoId);

        // Starting at 50 s, nothing has been launched after 9 s, but the next second reaches 50 +
        // 10 = 60 s, the end of the video, and the home is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainDarkActivity.class.getName(), home.getComponent().getClassName());
        // The home opens as a new task that clears the old one, so the finished player is not left
        // underneath it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());

        // Back does the same, to the home of skin 1; a trailer (not an intro) just goes back.
        Utils.setSharePreferenceValue(activity, "current_skin_index", "1");
        // setup() runs the whole lifecycle at once, unlike play; Back is tested here without
        // waiting for any video.
        YoutubeActivity intro = Robolectric.buildActivity(YoutubeActivity.class, video("intro42", true)).setup().get();
        intro.onBackPressed();
        // With skin index 1 stored, Back from an intro starts MainActivity rather than
        // MainDarkActivity. It does not finish the intro activity itself.
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertFalse(intro.isFinishing());
        // Without bIsIntroVideo the intent counts as a trailer, and its URL has no suffix, so the
        // id reported is the whole string.
        YoutubeActivity trailer = play(new Intent(RuntimeEnvironment.getApplication(), YoutubeActivity.class).putExtra("streamUrl", "trailer7"));
        assertEquals("trailer7", videoId);
        trailer.onBackPressed();
        assertTrue(trailer.isFinishing());
        assertNull(shadowOf(trailer).getNextStartedActivity());
    }

    @Test
    public void aboutPlaysTheHelpVideoOrSaysThereIsNone() throws Exception {
        // About is tested in a logged-in session. No help URL is set at first, so the click only
        // shows the no_help_video toast.
        TestSession.loggedIn(RuntimeEnvironment.getApplication());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.ID_RL_ABOUT).performClick();
        assertEquals(settings.getString(R.string.no_help_video), ShadowToast.getTextOfLatestToast());

        // A help URL that is not a YouTube link goes to ExoPlayerActivity, passed as streamUrl and
        // flagged as an intro video.
        Utils.securityInfo.helpYoutubeUrl = "https://videos.example.com/help.mp4";
        settings.findViewById(R.id.ID_RL_ABOUT).performClick();
        Intent exo = shadowOf(settings).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), exo.getComponent().getClassName());
        assertEquals(Utils.securityInfo.helpYoutubeUrl, exo.getStringExtra("streamUrl"));
        assertTrue(exo.getBooleanExtra("bIsIntroVideo", false));

        // A YouTube help video plays to its end, then the player closes on the settings.
        Utils.securityInfo.helpYoutubeUrl = "https://www.youtube.com/watch?v=help99";
        // A youtube.com watch link opens YoutubeActivity instead, and the id its player reports is
        // the v parameter, help99.
        settings.findViewById(R.id.ID_RL_ABOUT).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(YoutubeActivity.class.getName(), help.getComponent().getClassName());
        YoutubeActivity player = play(help);
        assertEquals("help99", videoId);
        // Sixty seconds of looper time reach the end of the video. The activity finishes and,
        // since it was not started from the splash, it starts nothing after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(player.isFinishing());
        assertNull(shadowOf(player).getNextStartedActivity());
    }
}
