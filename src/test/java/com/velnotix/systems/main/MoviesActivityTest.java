package com.velnotix.systems.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class MoviesActivityTest {

    private static DemandItem movie(String id, String name, String categoryId) {
        DemandItem item = new DemandItem();
        item.stream_id = id;
        item.name = name;
        item.category_id = categoryId;
        return item;
    }

    private static List<String> titles(RecyclerView grid) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.ID_TEXT_MOVIE_TITLE)).getText().toString());
        return titles;
    }

    // AppConstants as MainActivity's preload chain leaves them: pseudo categories first, "-1" empty.
    @Test
    public void showsTheChosenCategoryAndOpensAMovie() {
        AppConstants.MOVIE_CATEGORY_LIST.clear();
        AppConstants.MOVIE_CATEGORY_LIST.addAll(Arrays.asList(new CategoryItem("0", "All", -1, 0, false),
                new CategoryItem("-1", "Favorites", -1, 0, false), new CategoryItem("-2", "Recently Added", -1, 0, false),
                new CategoryItem("10", "Action", 0, 0, false), new CategoryItem("11", "Drama", 0, 0, false)));
        DemandItem harbor = movie("201", "Harbor Lights", "10"), valley = movie("202", "Quiet Valley", "11"),
                paper = movie("203", "Paper Moon Street", "11"), fast = movie("204", "Fast Lane", "10");
        AppConstants.MOVIE_MAP.clear();
        AppConstants.MOVIE_MAP.put("-1", new ArrayList<>());
        AppConstants.MOVIE_MAP.put("-2", new ArrayList<>(Arrays.asList(paper, harbor)));
        AppConstants.MOVIE_MAP.put("10", new ArrayList<>(Arrays.asList(harbor, fast)));
        AppConstants.MOVIE_MAP.put("11", new ArrayList<>(Arrays.asList(valley, paper)));
        AppConstants.FAVORITE_MOVIE_ARRAY.clear();
        AppConstants.FAVORITE_MOVIE_ARRAY.add("204");

        MoviesActivity activity = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        ListView categories = activity.findViewById(R.id.ID_LIST_CATEGORIES);
        RecyclerView grid = activity.findViewById(R.id.ID_RECYCLER_MOVIES);
        assertEquals(Arrays.asList("Harbor Lights", "Fast Lane", "Quiet Valley", "Paper Moon Street"), titles(grid));
        categories.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Fast Lane"), titles(grid));
        categories.performItemClick(null, 4, 4);
        assertEquals(Arrays.asList("Quiet Valley", "Paper Moon Street"), titles(grid));

        grid.getChildAt(1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("203", detail.getStringExtra("vod_id"));
        assertEquals(1, detail.getIntExtra("videoIndex", -1));
        assertEquals(Arrays.asList(valley, paper), AppConstants.DEMAND_ITEM_ARRAY_LIST);
    }
}
