/*
 * Browses in three levels. A category click fills the series list from the shared maps. A series
 * click, after the parental check where its category needs one, requests that series' info from
 * the panel, and the parsed seasons fill the season list. A season click copies that season into
 * the episode list. The episode adapter holds that list itself, so every change clears and refills
 * the same list and then notifies the adapter. The network callback drops any response for a
 * series that is no longer chosen.
 */
package com.velnotix.systems.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnotix.systems.R;
import com.velnotix.systems.adapter.EpisodeAdapter;
import com.velnotix.systems.http.VolleyCallback;
import com.velnotix.systems.http.XtreamAPI;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.EpisodeItem;
import com.velnotix.systems.model.SeriesItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The series categories of SERIES_CATEGORY_LIST, the chosen category's series, and for a chosen
 * series (from the panel's get_series_info) its seasons and the chosen season's episodes, which
 * EpisodeAdapter plays. A series of a category in SERIES_PARENTAL_CONTROL opens only after the
 * parental password, as the movie grid asks it.
 */
public class SeriesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * All three list views send their item clicks to onItemClick, which tells them apart by
     * parent.
     */
    ListView lvCategories, lvSeries, lvSeasons;
    TextView tvSeriesName, tvBtnFavorite;
    EpisodeAdapter episodeAdapter;

    /**
     * Backs lvSeries row by row, so a position in lvSeries indexes this list.
     */
    ArrayList<SeriesItem> seriesList = new ArrayList<>();
    /**
     * Set by openSeries. Both the favourite toggle and the response check read it.
     */
    SeriesItem chosenSeries;
    // the chosen series' seasons, each a list of episodes
    ArrayList<ArrayList<EpisodeItem>> seasonList = new ArrayList<>();
    // the chosen season's episodes: the list the episode adapter holds
    ArrayList<EpisodeItem> episodes = new ArrayList<>();
    // the one parental-locked category unlocked here; another one replaces it
    String padUnlockedCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);

        initControl();
        setEventListener();
    }

    private void initControl() {
        lvCategories = findViewById(R.id.ID_LIST_CATEGORIES);
        lvSeries = findViewById(R.id.ID_LIST_SERIES);
        lvSeasons = findViewById(R.id.ID_LIST_SEASONS);
        tvSeriesName = findViewById(R.id.ID_TEXT_SERIES_NAME);
        tvBtnFavorite = findViewById(R.id.ID_BTN_ADD_TO_FAVORITE);
        RecyclerView rvEpisodes = findViewById(R.id.ID_RECYCLER_EPISODES);

        // The adapter is built once around episodes; later code only changes that list's content.
        episodeAdapter = new EpisodeAdapter(this, episodes, "SERIES");
        rvEpisodes.setLayoutManager(new LinearLayoutManager(this));
        rvEpisodes.setAdapter(episodeAdapter);

        ArrayList<String> names = new ArrayList<>();
        for (CategoryItem item : AppConstants.SERIES_CATEGORY_LIST) {
            names.add(item.category_name);
        }
        lvCategories.setAdapter(new ArrayAdapter<>(this, R.layout.item_s4vod_name, names));
        // The first category opens at once if there is one.
        if (!AppConstants.SERIES_CATEGORY_LIST.isEmpty())
            showCategory(0);
    }

    private void setEventListener() {
        lvCategories.setOnItemClickListener(this);
        lvSeries.setOnItemClickListener(this);
        lvSeasons.setOnItemClickListener(this);
        tvBtnFavorite.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from a player: the episodes' seen marks may have changed
        episodeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last branch serves lvSeasons, the only other list with this listener.
        if (parent == lvCategories)
            showCategory(position);
        else if (parent == lvSeries)
            chooseSeries(seriesList.get(position));
        else
            showSeason(position);
    }

    // The favourite toggle of the chosen series; MainActivity.onPause saves the ids.
    @Override
    public void onClick(View view) {
        // remove returns true when the id was present, so one call both tests for and removes the
        // favourite.
        if (AppConstants.FAVORITE_SERIES_ARRAY.remove(chosenSeries.series_id)) {
            tvBtnFavorite.setText(R.string.add_to_favorite);
        } else {
            AppConstants.FAVORITE_SERIES_ARRAY.add(chosenSeries.series_id);
            tvBtnFavorite.setText(R.string.remove_from_favorite);
        }
    }

    // "0" is all series and "-1" the favourites, both gathered from the server categories.
    private void showCategory(int index) {
        lvCategories.setItemChecked(index, true);
        String categoryId = AppConstants.SERIES_CATEGORY_LIST.get(index).category_id;
        seriesList.clear();
        // Every category's list is walked. For "-1" only series whose id is in
        // FAVORITE_SERIES_ARRAY are kept, and for "0" all of them are. Categories without a map
        // entry are skipped.
        if (categoryId.equals("0") || categoryId.equals("-1")) {
            for (CategoryItem item : AppConstants.SERIES_CATEGORY_LIST) {
                ArrayList<SeriesItem> list = AppConstants.SERIES_MAP.get(item.category_id);
                if (list == null)
                    continue;
                for (SeriesItem series : list) {
                    if (categoryId.equals("0") || AppConstants.FAVORITE_SERIES_ARRAY.contains(series.series_id))
                        seriesList.add(series);
                }
            }
        } else if (AppConstants.SERIES_MAP.get(categoryId) != null) {
            seriesList.addAll(AppConstants.SERIES_MAP.get(categoryId));
        }
        ArrayList<String> names = new ArrayList<>();
        for (SeriesItem series : seriesList) {
            names.add(series.name);
        }
        // A new adapter is made for each category, and its positions line up with seriesList.
        lvSeries.setAdapter(new ArrayAdapter<>(this, R.layout.item_s4vod_name, names));
    }

    private void chooseSeries(SeriesItem series) {
        // Opens the series directly when its category isn't locked, or is the one already unlocked
        // here.
        if (!AppConstants.SERIES_PARENTAL_CONTROL.contains(series.category_id) || series.category_id.equals(padUnlockedCategory)) {
            openSeries(series);
            return;
        }
        // Locked category: the parental dialog in confirm-only mode, checked as the movie grid checks it
        View dialogView = getLayoutInflater().inflate(R.layout.parental_dialog, null, false);
        Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
        dialog.setContentView(dialogView);
        EditText etPassword = dialogView.findViewById(R.id.ID_EDIT_PASSWORD);
        // Only the password field is shown; the confirm field is hidden.
        dialogView.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD).setVisibility(View.GONE);
        TextView tvButton = dialogView.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD);
        ((TextView) dialogView.findViewById(R.id.ID_TEXT_HEADER)).setText(R.string.confirm_password);
        tvButton.setText(R.string.confirm_password);
        tvButton.setOnClickListener(v -> {
            // Compared with the stored parental_password. A wrong entry shows a toast and leaves
            // the dialog open for another try.
            if (!etPassword.getText().toString().equals(Utils.getSharePreferenceValue(this, "parental_password", ""))) {
                Toast.makeText(this, "Password is incorrect!", Toast.LENGTH_SHORT).show();
            } else {
                // Remembers this category, so its other series open without asking until another
                // locked category is unlocked.
                padUnlockedCategory = series.category_id;
                dialog.dismiss();
                openSeries(series);
            }
        });
        dialog.show();
    }

    private void openSeries(SeriesItem series) {
        chosenSeries = series;
        tvSeriesName.setText(series.name);
        tvBtnFavorite.setVisibility(View.VISIBLE);
        tvBtnFavorite.setText(AppConstants.FAVORITE_SERIES_ARRAY.contains(series.series_id) ? R.string.remove_from_favorite : R.string.add_to_favorite);
        // The previous series' seasons and episodes are cleared before the request, so they aren't
        // shown while it loads.
        seasonList.clear();
        lvSeasons.setAdapter(null);
        episodes.clear();
        episodeAdapter.notifyDataSetChanged();

        // Credentials and server come from preferences, with base_url as the server fallback.
        XtreamAPI.getSeriesInfo(Utils.getSharePreferenceValue(this, "username", ""), Utils.getSharePreferenceValue(this, "password", ""),
                Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url)), series.series_id, new VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                // another series was chosen meanwhile
                if (series != chosenSeries)
                    return;
                try {
                    // "episodes" maps each season number to its episodes
                    JSONObject jsonSeasons = new JSONObject(result).getJSONObject("episodes");
                    ArrayList<String> names = new ArrayList<>();
                    // Seasons are added in the order the keys iterator yields them. seasonList and
                    // names stay parallel, so a season position indexes both.
                    for (Iterator<String> keys = jsonSeasons.keys(); keys.hasNext(); ) {
                        String season = keys.next();
                        JSONArray jsonEpisodes = jsonSeasons.getJSONArray(season);
                        ArrayList<EpisodeItem> list = new ArrayList<>();
                        for (int i = 0; i < jsonEpisodes.length(); i++) {
                            JSONObject jsonEpisode = jsonEpisodes.getJSONObject(i);
                            EpisodeItem episode = new EpisodeItem();
                            // id, title and container_extension are required: a missing one throws
                            // JSONException, and the response ends in the error toast.
                            episode.id = jsonEpisode.getString("id");
                            episode.title = jsonEpisode.getString("title");
                            episode.container_extension = jsonEpisode.getString("container_extension");
                            // optString gives an empty direct_source when it is absent, which
                            // DemandPlayerActivity.playAt resolves through the panel's redirect.
                            episode.direct_source = jsonEpisode.optString("direct_source");
                            // The image is taken only when the nested info object is present.
                            JSONObject info = jsonEpisode.optJSONObject("info");
                            if (info != null)
                                episode.movie_image = info.optString("movie_image");
                            list.add(episode);
                        }
                        seasonList.add(list);
                        names.add(getString(R.string.season_number, season));
                    }
                    lvSeasons.setAdapter(new ArrayAdapter<>(SeriesActivity.this, R.layout.item_s4vod_name, names));
                    // The first season's episodes show at once.
                    if (!seasonList.isEmpty())
                        showSeason(0);
                } catch (JSONException e) {
                    Toast.makeText(SeriesActivity.this, R.string.response_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Object error) {
                // A failed request leaves the cleared lists empty.
                Toast.makeText(SeriesActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showSeason(int index) {
        lvSeasons.setItemChecked(index, true);
        episodes.clear();
        // The season is copied into the adapter's own list rather than swapping lists, because the
        // adapter keeps that instance.
        episodes.addAll(seasonList.get(index));
        episodeAdapter.notifyDataSetChanged();
    }
}
