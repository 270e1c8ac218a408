/*
 * Robolectric tests that drive SeriesActivity from the static lists in AppConstants, which each
 * test clears or fills before building the activity. The series list, the seasons list and the
 * episodes RecyclerView are looked up by id. Clicks are made on them, and the test waits on the
 * main looper until the data that loads asynchronously appears. The first test covers the parental
 * password gate, switching seasons, the player intent and favourites. The second covers the
 * long-press external player menu and the seen markers that are refreshed on resume.
 */
package com.velnotix.systems.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.SeriesItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The fixed landscape qualifier decides which layout resources load, so every view found by id
 * below comes from that configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SeriesActivityTest {

    /**
     * Idles the main looper first so pending adapter changes are laid out, then reads only the
     * attached children, so rows scrolled out of view are not counted.
     */
    private static List<String> titles(RecyclerView episodes) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < episodes.getChildCount(); i++)
            titles.add(((TextView) episodes.getChildAt(i).findViewById(R.id.ID_TEXT_MOVIE_TITLE)).getText().toString());
        return titles;
    }

    // The panel stand-in's series 301, Harbour Watch, as the only one loaded (in Crime, 20).
    private static void harbourWatchAlone() {
        // SERIES_MAP is keyed by category id; the single series is wrapped in an ArrayList so the
        // activity gets a mutable list rather than the immutable singletonList.
        SeriesItem series = new SeriesItem();
        series.series_id = "301";
        series.name = "Harbour Watch";
        series.category_id = "20";
        AppConstants.SERIES_MAP.clear();
        AppConstants.SERIES_MAP.put("20", new ArrayList<>(Collections.singletonList(series)));
    }

    // A series of a locked category opens after the parental password; its seasons and episodes
    // come from the panel stand-in's get_series_info, and an episode plays.
    @Test
    public void showsTheSeasonsAndEpisodesOfALockedSeries() throws Exception {
        TestSession.loggedIn(RuntimeEnvironment.getApplication());
        // The password dialog is checked against this stored preference value.
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "parental_password", "1234");
        AppConstants.SERIES_PARENTAL_CONTROL.clear();
        // Listing category 20 here is what makes selecting its series ask for the password.
        AppConstants.SERIES_PARENTAL_CONTROL.add("20");
        AppConstants.FAVORITE_SERIES_ARRAY.clear();
        AppConstants.SERIES_CATEGORY_LIST.clear();
        // Besides Crime, the category list holds two more entries with ids 0 and -1.
        AppConstants.SERIES_CATEGORY_LIST.addAll(Arrays.asList(new CategoryItem("0", "ALL SERIES", 0, 0, false),
                new CategoryItem("-1", "Favorites", 0, 0, false), new CategoryItem("20", "Crime", 0, 0, true)));
        harbourWatchAlone();

        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        ListView seasons = activity.findViewById(R.id.ID_LIST_SEASONS);
        RecyclerView episodes = activity.findViewById(R.id.ID_RECYCLER_EPISODES);
        ((ListView) activity.findViewById(R.id.ID_LIST_SERIES)).performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.ID_EDIT_PASSWORD);
        password.setText("0000");
        dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
        // A wrong code keeps the dialog open; only the stored one dismisses it on the next line.
        assertTrue(dialog.isShowing());
        password.setText("1234");
        dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
        assertFalse(dialog.isShowing());

        // Seasons arrive from a network reply, so wait until the adapter is set before reading it.
        TestSession.idleUntil(() -> seasons.getAdapter() != null);
        assertEquals("Season 1", seasons.getAdapter().getItem(0));
        assertEquals("Season 2", seasons.getAdapter().getItem(1));
        assertEquals(Arrays.asList("Harbour Watch - S01E01 - Fog", "Harbour Watch - S01E02 - Tides"), titles(episodes));
        // Choosing position 1 (Season 2) replaces the episode rows with that season's single
        // episode.
        seasons.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Harbour Watch - S02E01 - Anchors"), titles(episodes));

        // Row 0 is now S02E01, whose episode id is 3021, as checked below.
        episodes.getChildAt(0).performClick();
        // The player starts only after the stream details are fetched, so poll until an intent is
        // queued.
        TestSession.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestSession.SERVER + "series/demo/demo1234/3021.mkv", player.getStringExtra("streamUrl"));
        // the subtitle beside the file the panel redirects to
        assertEquals(TestSession.SERVER + "media/series/demo/demo1234/3021.spa.srt", player.getStringExtra("subTitleUrl"));
        // The played season's episodes are handed over through this static list, with the played
        // one first.
        assertEquals("3021", AppConstants.EPISODE_ITEM_ARRAY_LIST.get(0).id);

        activity.findViewById(R.id.ID_BTN_ADD_TO_FAVORITE).performClick();
        // FAVORITE_SERIES_ARRAY was cleared at the start, so it must now hold exactly the shown
        // series' id.
        assertEquals(Collections.singletonList("301"), AppConstants.FAVORITE_SERIES_ARRAY);
    }

    // A long press offers the added external players; the one chosen plays the episode, which
    // then shows as seen.
    @Test
    public void longPressPlaysAnEpisodeWithAnExternalPlayer() throws Exception {
        TestSession.loggedIn(RuntimeEnvironment.getApplication());
        // Registers an external video app so the long-press menu has a player entry to offer.
        MoviesActivityTest.installVideoApp(RuntimeEnvironment.getApplication());
        AppConstants.SERIES_PARENTAL_CONTROL.clear();
        // Cleared so only the episode played here can show as seen.
        AppConstants.SERIES_EPISODE_EVER_SEEN_LIST.clear();
        AppConstants.SERIES_CATEGORY_LIST.clear();
        AppConstants.SERIES_CATEGORY_LIST.add(new CategoryItem("20", "Crime", 0, 0, false));
        harbourWatchAlone();

        ActivityController<SeriesActivity> controller = Robolectric.buildActivity(SeriesActivity.class).setup();
        SeriesActivity activity = controller.get();
        RecyclerView episodes = activity.findViewById(R.id.ID_RECYCLER_EPISODES);
        ((ListView) activity.findViewById(R.id.ID_LIST_SERIES)).performItemClick(null, 0, 0);
        // Wait for both Season 1 episodes to be bound before long-pressing.
        TestSession.idleUntil(() -> titles(episodes).size() == 2);
        // Row 1 is S01E02, whose stream file is 3012.mp4.
        episodes.getChildAt(1).performLongClick();
        TestSession.idleUntil(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Play with Video App", menu.getMenu().getItem(1).getTitle().toString());
        // The menu listener is called directly with item 1 instead of clicking the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The external app is started by explicit component, with the episode URL as the intent
        // data.
        assertEquals(new ComponentName("org.example.video", "org.example.video.PlayActivity"), started.getComponent());
        assertEquals(TestSession.SERVER + "series/demo/demo1234/3012.mp4", started.getDataString());
        // an app without a launcher entry starts the same way
        MoviesActivityTest.dropLauncher(activity);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Intent again = shadowOf(activity).getNextStartedActivity();
        // Comparing component, action and data shows the second launch is built like the first.
        assertEquals(Arrays.asList(started.getComponent(), Intent.ACTION_VIEW, started.getDataString()), Arrays.asList(again.getComponent(), again.getAction(), again.getDataString()));

        // Pausing and resuming makes the activity redraw its rows; only row 1, the episode just
        // played, shows the eye.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, episodes.getChildAt(0).findViewById(R.id.ID_IMG_EYE).getVisibility());
        assertEquals(View.VISIBLE, episodes.getChildAt(1).findViewById(R.id.ID_IMG_EYE).getVisibility());
    }
}
