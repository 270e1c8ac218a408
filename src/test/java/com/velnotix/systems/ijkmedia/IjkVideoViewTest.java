/*
 * Drives IjkVideoView directly with stream and catch-up URLs from Utils, after storing the demo
 * account in shared preferences, and records each prepared, error and completion callback in order
 * in events. waitFor runs the main looper in 20 ms steps, up to 500 rounds (about 10 s), until the
 * named event appears, and fails with the events seen so far if it does not. One test plays a
 * stream that fails and then follows the reconnect steps to a working stream; the other seeks
 * before the player is prepared.
 */
package com.velnotix.systems.ijkmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velnotix.stubs.StubServers;
import com.velnotix.systems.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// The ijkplayer engine of the live and catch-up screens, playing the panel stand-in's streams.
@RunWith(RobolectricTestRunner.class)
public class IjkVideoViewTest {
    /**
     * One minute in milliseconds, the unit of getDuration, getCurrentPosition and seekTo.
     */
    private static final int MINUTE = 60000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so every test gets its own view and an empty
     * events list.
     */
    private final IjkVideoView videoView = new IjkVideoView(context);
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        StubServers.ensureStarted();
        // The account is stored before any URL is built below.
        Utils.setSharePreferenceValue(context, "username", "demo");
        Utils.setSharePreferenceValue(context, "password", "demo1234");
        // Each listener appends its event name, so the order of callbacks can be checked as a
        // list.
        videoView.setOnPreparedListener(mp -> events.add("prepared"));
        videoView.setOnErrorListener((mp, what, extra) -> events.add("error"));
        videoView.setOnCompletionListener(mp -> events.add("completed"));
    }

    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!events.contains(event)) {
            fail("no " + event + " in " + events);
        }
    }

    // A channel that fails reports the error; the screen's reconnect (release, then the path again) plays.
    @Test
    public void liveChannelPlaysOnceItIsPreparedAgainAfterAnError() throws InterruptedException {
        // Stream "999" leads to the error callback, which waitFor("error") requires before the
        // reconnect steps run.
        videoView.setVideoPath(Utils.makeStreamURL(context, "999"));
        videoView.start();
        waitFor("error");
        assertFalse(videoView.isPlaying());

        // The same sequence the screen uses to reconnect: stop, release, stop background play,
        // then set the new path and start.
        videoView.stopPlayback();
        videoView.release(true);
        videoView.stopBackgroundPlay();
        videoView.setVideoPath(Utils.makeStreamURL(context, "104"));
        videoView.start();
        // start() only asks for playback; nothing plays until the prepared callback has arrived.
        assertFalse(videoView.isPlaying());
        waitFor("prepared");
        assertTrue(videoView.isPlaying());
        // A live stream has no known length, so the formatted duration is "--:--".
        assertEquals("--:--", videoView.getDurationWithString());
        // An exact list: one error from the first stream and one prepared from the second, with no
        // completion and no second error.
        assertEquals(List.of("error", "prepared"), events);
    }

    // Catch-up resumes at the position asked for before the player was prepared.
    @Test
    public void catchUpStartsAtTheSeekAskedBeforeItIsPrepared() throws InterruptedException {
        Date start = new Date(System.currentTimeMillis() - 120 * MINUTE);
        // The window runs from 120 minutes ago to 30 minutes ago, 90 minutes long, which is the
        // duration checked below.
        videoView.setVideoPath(Utils.makeCatchUpTVURL(context, "101", start, new Date(start.getTime() + 90 * MINUTE)));
        // A seek asked for before preparation is kept and applied once the stream is prepared, so
        // the position starts at 10 minutes or later.
        videoView.seekTo(10 * MINUTE);
        videoView.start();
        waitFor("prepared");
        assertTrue(videoView.isPlaying());
        assertTrue(videoView.getCurrentPosition() >= 10 * MINUTE);
        assertEquals(90 * MINUTE, videoView.getDuration());
        // 90 minutes is 5,400,000 ms, formatted as hours, minutes and seconds: "1:30:00".
        assertEquals("1:30:00", videoView.getDurationWithString());

        videoView.pause();
        assertFalse(videoView.isPlaying());
    }
}
