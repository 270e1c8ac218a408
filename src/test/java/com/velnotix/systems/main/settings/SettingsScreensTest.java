/*
 * Drives each settings activity under Robolectric: open builds it, the test clicks option rows and
 * then Save or Back, and pref reads the stored string back. Because pref passes a null default,
 * null means the key was never written, which is how the Back cases are told apart from a save.
 * The parental test fills the static AppConstants category and lock lists before its screen opens.
 * clearLists empties them after every test because they outlive the activity.
 */
package com.velnotix.systems.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.main.MainActivity;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

// Each settings screen opens on the stored value and Save writes the choice where the live, home
// and splash screens read it.
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    // the lists are static: other tests start from empty ones
    @After
    public void clearLists() {
        // @After runs even when a test's assertion fails, so a failed parental test cannot leave
        // seeded lists behind.
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        AppConstants.MOVIE_CATEGORY_LIST.clear();
        AppConstants.LIVE_PARENTAL_CONTROL.clear();
        AppConstants.MOVIE_PARENTAL_CONTROL.clear();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // setup() takes the activity through create, start, resume and visible, so its listeners
        // and initial selection exist before any click.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static String pref(Activity activity, String key) {
        // A null default separates "never saved" from any stored value, including an empty string.
        return Utils.getSharePreferenceValue(activity, key, null);
    }

    @Test
    public void timeFormatSavesTheChoice() {
        TimeFormatSettingsActivity activity = open(TimeFormatSettingsActivity.class);
        // Clicking the 24-hour row only changes the selection; nothing is stored until Save.
        activity.findViewById(R.id.ID_LL_FORMAT_24).performClick();
        activity.findViewById(R.id.ID_TEXT_SAVE).performClick();
        assertEquals("true", pref(activity, "is_time_format_24"));
        // Save also closes the screen.
        assertTrue(activity.isFinishing());
    }

    // A new skin also restarts the home screen, which picks its layout by skin when created.
    @Test
    public void skinBackDiscardsAndSaveStoresTheIndex() {
        SkinControlSettingsActivity activity = open(SkinControlSettingsActivity.class);
        activity.findViewById(R.id.ID_LL_SKIN_2).performClick();
        activity.findViewById(R.id.ID_TEXT_BACK).performClick();
        // Back after a selection leaves the key unset.
        assertEquals(null, pref(activity, "current_skin_index"));

        // A fresh instance starts the save path from the screen's opening state.
        activity = open(SkinControlSettingsActivity.class);
        activity.findViewById(R.id.ID_LL_SKIN_2).performClick();
        activity.findViewById(R.id.ID_TEXT_SAVE).performClick();
        assertEquals("2", pref(activity, "current_skin_index"));
        // The home intent is the activity Save started; it is checked by class name and flag.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The mask test only requires the clear-task bit, so other flags may be set as well.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void generalSavesLivePauseAndSubtitleSize() {
        GeneralSettingsActivity activity = open(GeneralSettingsActivity.class);
        activity.findViewById(R.id.ID_LL_LIVE_PAUSE_ON).performClick();
        activity.findViewById(R.id.ID_LL_FONT_SIZE_20).performClick();
        activity.findViewById(R.id.ID_TEXT_SAVE).performClick();
        assertEquals("true", pref(activity, "enable_live_pause"));
        // Both rows are chosen before a single Save, which writes both keys, with the font size
        // stored as the string "20".
        assertEquals("20", pref(activity, "preferred_font_size"));
    }

    @Test
    public void epgTimelineSavesBothChoices() {
        EpgTimelineSettingsActivity activity = open(EpgTimelineSettingsActivity.class);
        activity.findViewById(R.id.ID_LL_GUIDE_CHANNELS).performClick();
        activity.findViewById(R.id.ID_LL_GUIDE_DETAILS).performClick();
        activity.findViewById(R.id.ID_TEXT_SAVE).performClick();
        // Each of these rows stands for a false choice, so both keys are saved as "false" rather
        // than left unset.
        assertEquals("false", pref(activity, "is_all_channels"));
        assertEquals("false", pref(activity, "skin_epg"));
    }

    @Test
    public void parentalLocksAndUnlocksCategories() {
        // News starts locked, by its fifth argument and by id "1" in LIVE_PARENTAL_CONTROL, while
        // Kids and Drama start unlocked.
        CategoryItem news = new CategoryItem("1", "News", 0, 0, true);
        CategoryItem kids = new CategoryItem("2", "Kids", 0, 0, false);
        CategoryItem drama = new CategoryItem("10", "Drama", 0, 0, false);
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
        AppConstants.CHANNEL_CATEGORY_LIST.addAll(Arrays.asList(new CategoryItem("0", "All channels", 0, 0, false), news, kids));
        AppConstants.MOVIE_CATEGORY_LIST.clear();
        AppConstants.MOVIE_CATEGORY_LIST.add(drama);
        AppConstants.LIVE_PARENTAL_CONTROL.clear();
        AppConstants.LIVE_PARENTAL_CONTROL.add("1");
        AppConstants.MOVIE_PARENTAL_CONTROL.clear();

        ParentalSettingsActivity activity = open(ParentalSettingsActivity.class);
        ListView list = activity.findViewById(R.id.ID_LIST_CATEGORIES);
        // the home screen's "All channels" holds no channel of its own, so it is not offered
        assertEquals(2, list.getCount());
        // Position 0 is News, shown checked because it starts locked.
        assertTrue(list.isItemChecked(0));
        // Each click toggles a lock: position 0 unlocks News, position 1 locks Kids.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // The movies radio switches the list to MOVIE_CATEGORY_LIST, so position 0 now means
        // Drama.
        activity.findViewById(R.id.ID_RB_PARENTAL_MOVIES).performClick();
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.ID_TEXT_SAVE).performClick();

        // Locked ids are saved with a comma after each one, so one id gives "2,". The series key,
        // with nothing locked, is still written, as an empty string.
        assertEquals("2,", pref(activity, "live_parental"));
        assertEquals("10,", pref(activity, "movie_parental"));
        assertEquals("", pref(activity, "series_parental"));
        // Save also rewrites the static id lists and sets locked on the same CategoryItem objects
        // the test holds.
        assertEquals(Arrays.asList("2"), AppConstants.LIVE_PARENTAL_CONTROL);
        assertEquals(Arrays.asList("10"), AppConstants.MOVIE_PARENTAL_CONTROL);
        assertFalse(news.locked);
        assertTrue(kids.locked && drama.locked);
    }

    private static boolean on(Activity activity, int id) {
        // The shadow records which drawable resource a background came from, so a row counts as on
        // only when its image uses radiobutton_on_background.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId() == android.R.drawable.radiobutton_on_background;
    }

    // The three engines are radio rows; Back leaves the stored engine, Save stores the chosen one.
    @Test
    public void playerBackKeepsAndSaveStoresTheEngine() {
        PlayerSettingsActivity activity = open(PlayerSettingsActivity.class);
        // With nothing stored, the third engine is marked.
        assertTrue(on(activity, R.id.ID_IMG_PLAYER_3));
        activity.findViewById(R.id.ID_LL_PLAYER_2).performClick();
        assertTrue(on(activity, R.id.ID_IMG_PLAYER_2) && !on(activity, R.id.ID_IMG_PLAYER_3));
        activity.findViewById(R.id.ID_TEXT_BACK).performClick();
        // Moving the mark to row 2 and then pressing Back stores nothing.
        assertEquals(null, pref(activity, "is_exo_player"));

        activity = open(PlayerSettingsActivity.class);
        activity.findViewById(R.id.ID_LL_PLAYER_1).performClick();
        activity.findViewById(R.id.ID_TEXT_SAVE).performClick();
        // Row 1 is saved as "0".
        assertEquals("0", pref(activity, "is_exo_player"));
        assertTrue(activity.isFinishing());
        activity = open(PlayerSettingsActivity.class);
        // A reopened screen marks only row 1, so the stored value is read when the screen opens.
        assertTrue(on(activity, R.id.ID_IMG_PLAYER_1) && !on(activity, R.id.ID_IMG_PLAYER_2) && !on(activity, R.id.ID_IMG_PLAYER_3));
    }

    @Test
    public void updateShowsTheInstalledVersion() {
        UpdateSettingsActivity activity = open(UpdateSettingsActivity.class);
        // The whole text is compared, so the version and its bracketed part must both match.
        assertEquals("1.0 (1)", ((TextView) activity.findViewById(R.id.ID_TEXT_VERSION)).getText().toString());
    }
}
