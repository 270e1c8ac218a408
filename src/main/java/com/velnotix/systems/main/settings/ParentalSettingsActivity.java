/*
 * Keeps three editable lists of locked category ids, one per content type, copied from the global
 * lists when the activity is built. The radio group picks which type is shown: onCheckedChanged
 * points shownLocked at that type's list and rebuilds the checklist, and onItemClick then edits
 * that list in place as rows are checked. Until Save runs, the global state is untouched.
 */
package com.velnotix.systems.main.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Locks and unlocks live, movie and series categories. Save puts the checked category ids into
 * LIVE_PARENTAL_CONTROL, MOVIE_PARENTAL_CONTROL and SERIES_PARENTAL_CONTROL and stores them as
 * "id1,id2," under the keys MainActivity.onPause and SplashActivity use; Back discards the changes.
 */
public class ParentalSettingsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    RadioGroup rgType;
    ListView lvCategories;
    TextView tvBtnSave;
    TextView tvBtnBack;

    // the locked ids being edited, per type: live, movies, series
    List<String> liveLocked = new ArrayList<>(AppConstants.LIVE_PARENTAL_CONTROL);
    /**
     * These are copies, so edits here leave the AppConstants lists alone until save writes them
     * back.
     */
    List<String> movieLocked = new ArrayList<>(AppConstants.MOVIE_PARENTAL_CONTROL);
    List<String> seriesLocked = new ArrayList<>(AppConstants.SERIES_PARENTAL_CONTROL);

    /**
     * shownCategories holds the rows in list order, so a row's position is also its index here.
     * shownLocked is the same list object as one of the three above, not a copy.
     */
    List<CategoryItem> shownCategories;
    List<String> shownLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_parental);

        initControl();
        setEventListener();

        // Must come after setEventListener: checking the live type fills the list through
        // onCheckedChanged.
        rgType.check(R.id.ID_RB_PARENTAL_LIVE);
    }

    private void initControl() {
        rgType = findViewById(R.id.ID_RG_PARENTAL_TYPE);
        lvCategories = findViewById(R.id.ID_LIST_CATEGORIES);
        tvBtnSave = findViewById(R.id.ID_TEXT_SAVE);
        tvBtnBack = findViewById(R.id.ID_TEXT_BACK);

        // Multiple-choice mode gives each row its own checked state, which onItemClick reads.
        lvCategories.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    private void setEventListener() {
        lvCategories.setOnItemClickListener(this);
        rgType.setOnCheckedChangeListener(this);
        tvBtnSave.setOnClickListener(this);
        tvBtnBack.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        List<CategoryItem> categories;
        if (checkedId == R.id.ID_RB_PARENTAL_MOVIES) {
            categories = AppConstants.MOVIE_CATEGORY_LIST;
            shownLocked = movieLocked;
        } else if (checkedId == R.id.ID_RB_PARENTAL_SERIES) {
            categories = AppConstants.SERIES_CATEGORY_LIST;
            shownLocked = seriesLocked;
        } else {
            categories = AppConstants.CHANNEL_CATEGORY_LIST;
            shownLocked = liveLocked;
        }

        // the server's categories only: no channel, movie or series is in the home screen's
        // "0" all, "-1" favourites or "-2" recently added, so locking those would do nothing
        shownCategories = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (CategoryItem item : categories) {
            // Example: categories "0", "-1" and "5" leave one row, "5", at position 0.
            if (!Arrays.asList("0", "-1", "-2").contains(item.category_id)) {
                shownCategories.add(item);
                names.add(item.category_name);
            }
        }
        // A new adapter is set on every switch of type, and each row's check is then set again
        // from shownLocked.
        lvCategories.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < shownCategories.size(); i++) {
            lvCategories.setItemChecked(i, shownLocked.contains(shownCategories.get(i).category_id));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ListView has already flipped this row's checked state when the listener runs, so
        // isItemChecked gives the new choice.
        String categoryId = shownCategories.get(position).category_id;
        // Removing first, then adding only when the row is checked, keeps repeated clicks from
        // adding the same id twice.
        shownLocked.remove(categoryId);
        if (lvCategories.isItemChecked(position)) {
            shownLocked.add(categoryId);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == tvBtnSave) {
            // All three types are saved, including those never shown, which are rewritten with
            // their unchanged copies.
            save("live_parental", liveLocked, AppConstants.LIVE_PARENTAL_CONTROL, AppConstants.CHANNEL_CATEGORY_LIST);
            save("movie_parental", movieLocked, AppConstants.MOVIE_PARENTAL_CONTROL, AppConstants.MOVIE_CATEGORY_LIST);
            save("series_parental", seriesLocked, AppConstants.SERIES_PARENTAL_CONTROL, AppConstants.SERIES_CATEGORY_LIST);
            finish();
        } else if (view == tvBtnBack) {
            finish();
        }
    }

    private void save(String key, List<String> locked, List<String> control, List<CategoryItem> categories) {
        // The global list is cleared and refilled rather than replaced, so code holding that same
        // list object sees the new ids.
        control.clear();
        control.addAll(locked);
        String value = "";
        for (String categoryId : locked) {
            // Each id is followed by a comma: ids "12" and "7" give "12,7,", and no ids give an
            // empty string.
            value += categoryId + ",";
        }
        Utils.setSharePreferenceValue(this, key, value);
        for (CategoryItem item : categories) {
            // Every category in the full list takes its flag from the saved ids. This includes
            // "0", "-1" and "-2", which are never offered here, so they end up unlocked unless
            // their ids were already locked before this screen opened.
            item.locked = locked.contains(item.category_id);
        }
    }
}
