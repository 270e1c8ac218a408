package com.velnotix.systems.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnotix.systems.R;
import com.velnotix.systems.adapter.RecyclerVideoAdapter;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;

import java.util.ArrayList;

/**
 * The movie categories of MOVIE_CATEGORY_LIST beside a grid of the chosen category's movies. The
 * grid's RecyclerVideoAdapter opens the movie's details and asks for the parental password itself.
 */
public class MoviesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    ListView lvCategories;
    RecyclerView rvMovies;
    RecyclerVideoAdapter movieAdapter;
    // the chosen category's movies: the list the grid's adapter holds
    ArrayList<DemandItem> movies = new ArrayList<>();
    int categoryIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);

        initControl();
        setEventListener();
    }

    private void initControl() {
        lvCategories = findViewById(R.id.ID_LIST_CATEGORIES);
        rvMovies = findViewById(R.id.ID_RECYCLER_MOVIES);
        // Four tiles per row.
        rvMovies.setLayoutManager(new GridLayoutManager(this, 4));

        ArrayList<String> names = new ArrayList<>();
        for (CategoryItem item : AppConstants.MOVIE_CATEGORY_LIST) {
            names.add(item.category_name);
        }
        lvCategories.setAdapter(new ArrayAdapter<>(this, R.layout.item_s4vod_name, names));
        // With no categories nothing is shown, since showCategory reads the category at its index.
        if (!AppConstants.MOVIE_CATEGORY_LIST.isEmpty())
            showCategory(0);
    }

    private void setEventListener() {
        lvCategories.setOnItemClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from a movie: its favourite and seen marks may have changed
        if (movieAdapter != null) {
            // The favourites category can lose or gain movies, so the list is rebuilt rather than
            // only redrawn.
            fillMovies();
            movieAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showCategory(position);
    }

    private void showCategory(int index) {
        categoryIndex = index;
        lvCategories.setItemChecked(index, true);
        // Filled before the adapter is made, because the adapter takes this same list.
        fillMovies();
        // recently added mixes categories, so its tiles name theirs
        boolean bIsRecently = AppConstants.MOVIE_CATEGORY_LIST.get(index).category_id.equals("-2");
        movieAdapter = new RecyclerVideoAdapter(this, movies, bIsRecently, "MOVIES");
        rvMovies.setAdapter(movieAdapter);
    }

    // "0" is all movies and "-1" the favourites, both gathered from the server categories; any
    // other category, "-2" (recently added) included, has its own list in MOVIE_MAP.
    private void fillMovies() {
        String categoryId = AppConstants.MOVIE_CATEGORY_LIST.get(categoryIndex).category_id;
        // Cleared and refilled in place: the adapter keeps a reference to movies, and onResume
        // only notifies it.
        movies.clear();
        if (categoryId.equals("0") || categoryId.equals("-1")) {
            for (CategoryItem item : AppConstants.MOVIE_CATEGORY_LIST) {
                ArrayList<DemandItem> list = AppConstants.MOVIE_MAP.get(item.category_id);
                // The "-1" and "-2" lists are skipped, so only server categories feed the all and
                // favourites views.
                if (list == null || item.category_id.equals("-1") || item.category_id.equals("-2"))
                    continue;
                for (DemandItem movie : list) {
                    if (categoryId.equals("0") || AppConstants.FAVORITE_MOVIE_ARRAY.contains(movie.stream_id))
                        movies.add(movie);
                }
            }
        } else if (AppConstants.MOVIE_MAP.get(categoryId) != null) {
            movies.addAll(AppConstants.MOVIE_MAP.get(categoryId));
        }
    }
}
