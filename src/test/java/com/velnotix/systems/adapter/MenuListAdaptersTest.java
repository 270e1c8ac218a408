/*
 * Builds rows from ChannelMenuListAdapter and MenuListAdapter in a Robolectric context and checks
 * each row's texts, whether its favourite, lock and playing marks are visible, and whether its
 * background is the active-row colour. Favourites and locked categories come from the static
 * AppConstants lists, which the channel test fills and clearGlobals empties after each test. Rows
 * are built both with a null convertView and by passing an earlier row back in, so a row that is
 * reused must lose the marks it showed before.
 */
package com.velnotix.systems.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.utils.AppConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

// What the category and channel rows show for the active, playing, locked and favourite entries.
@RunWith(RobolectricTestRunner.class)
public class MenuListAdaptersTest {
    /**
     * The Robolectric application context, used both to inflate rows and to resolve the active
     * colour that active() compares against.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The parent handed to getView, so a row can be inflated against a real ViewGroup.
     */
    private final FrameLayout parent = new FrameLayout(context);

    /**
     * The favourite and parental lists are static, so values added in one test would still be
     * there in the next one without this.
     */
    @After
    public void clearGlobals() {
        AppConstants.FAVORITE_CHANNEL_ARRAY.clear();
        AppConstants.LIVE_PARENTAL_CONTROL.clear();
    }

    /**
     * Builds a channel whose stream id is "10" followed by its number, so "3" gives "103"; the
     * category id is what the parental list is matched against in the locked case.
     */
    private static ChannelItem channel(String num, String name, String categoryId) {
        ChannelItem channel = new ChannelItem();
        channel.m_sTvNum = num;
        channel.m_sTvName = name;
        channel.m_sStreamID = "10" + num;
        channel.m_sCategory_ID = categoryId;
        return channel;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the row
     * has no view with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A row counts as active only when its background is a ColorDrawable of exactly
     * item_active_back; a null background or any other drawable counts as inactive.
     */
    private boolean active(View row) {
        return row.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) row.getBackground()).getColor() == context.getColor(R.color.item_active_back);
    }

    @Test
    public void channelRowsShowTheirMarksAndTheActiveRow() {
        // The list holds "2", and of Sport's fields only its number m_sTvNum equals that, since
        // its stream id is "102".
        AppConstants.FAVORITE_CHANNEL_ARRAY.add("2");
        AppConstants.LIVE_PARENTAL_CONTROL.add("adult");
        List<ChannelItem> channels = Arrays.asList(channel("1", "News", "news"), channel("2", "Sport", "sport"),
                channel("3", "Late", "adult"));
        ChannelMenuListAdapter adapter = new ChannelMenuListAdapter(context, channels, "CHANNEL_ARRAY");
        // Index 1 is the Sport row, so it is the only row expected to have the active background.
        adapter.setActiveMenuIndex(1);
        // the playing channel is known by its stream, not by the object
        adapter.setCurrentPlayingChannel(new ChannelItem(channels.get(2)));

        View favourite = adapter.getView(1, null, parent);
        assertEquals("2", text(favourite, R.id.ID_ITEM_NUMBER));
        assertEquals("Sport", text(favourite, R.id.ID_ITEM_NAME));
        // The four flags are, in order, active, favourite mark, lock mark and playing mark: Sport
        // is active and a favourite, but it is not locked and not playing.
        assertEquals(Arrays.asList(true, true, false, false), Arrays.asList(active(favourite),
                shown(favourite, R.id.ID_ITEM_FAVORITE), shown(favourite, R.id.ID_ITEM_LOCK), shown(favourite, R.id.ID_ITEM_PLAYING)));

        View locked = adapter.getView(2, null, parent);
        // Late is locked because its category "adult" is in the parental list, and it shows as
        // playing because the copy passed to setCurrentPlayingChannel has the same stream.
        assertEquals(Arrays.asList(false, false, true, true), Arrays.asList(active(locked),
                shown(locked, R.id.ID_ITEM_FAVORITE), shown(locked, R.id.ID_ITEM_LOCK), shown(locked, R.id.ID_ITEM_PLAYING)));

        // a recycled row drops the marks of the channel it showed before
        View plain = adapter.getView(0, favourite, parent);
        assertEquals("News", text(plain, R.id.ID_ITEM_NAME));
        // All four flags are false, so getView has to reset the background and every mark when a
        // row is reused, not only set the ones that apply.
        assertEquals(Arrays.asList(false, false, false, false), Arrays.asList(active(plain),
                shown(plain, R.id.ID_ITEM_FAVORITE), shown(plain, R.id.ID_ITEM_LOCK), shown(plain, R.id.ID_ITEM_PLAYING)));
    }

    @Test
    public void categoryRowsShowCountLockAndTheActiveRow() {
        // As the asserts below show, the fourth argument is shown as the count text and a fifth
        // argument of true makes the lock visible.
        List<CategoryItem> categories = Arrays.asList(new CategoryItem("0", "All channels", -1, 12, false),
                new CategoryItem("7", "Adult", -1, 3, true));
        MenuListAdapter adapter = new MenuListAdapter(context, categories);
        // With no call to setActiveMenuIndex yet, row 0 is active, which means the active index
        // starts at 0.
        assertEquals(true, active(adapter.getView(0, null, parent)));

        adapter.setActiveMenuIndex(1);
        View all = adapter.getView(0, null, parent);
        // The All channels row is reused for Adult, so the lock and count have to be set from
        // Adult's own item.
        View adult = adapter.getView(1, all, parent);
        assertEquals("Adult", text(adult, R.id.ID_ITEM_NAME));
        assertEquals("3", text(adult, R.id.ID_ITEM_COUNT));
        assertEquals(Arrays.asList(true, true), Arrays.asList(active(adult), shown(adult, R.id.ID_ITEM_LOCK)));
        // Going back to row 0 through the Adult view checks that the lock is hidden again, the
        // count changes back to 12 and the active background is cleared.
        View allAgain = adapter.getView(0, adult, parent);
        assertEquals("12", text(allAgain, R.id.ID_ITEM_COUNT));
        assertEquals(Arrays.asList(false, false), Arrays.asList(active(allAgain), shown(allAgain, R.id.ID_ITEM_LOCK)));
    }
}
