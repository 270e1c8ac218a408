/*
 * Builds the list of players once in onCreate from PackageManager, then writes each tap straight
 * into the shared list and preferences, so there is no save step and back only closes the screen.
 * Apps are stored and matched by their display label, not by package name.
 */
package com.velnotix.systems.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.velnotix.systems.R;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed apps that play video, found as MovieDetailActivity finds them. Checking or
 * unchecking one adds or removes its label in ADDED_EXTERNAL_PLAYER_LIST and stores the list
 * (Gson, List<String>) under "added_external_player_list"; the "play with" menus offer them.
 */
public class AddExternalPlayerActivity extends AppCompatActivity {

    ListView lvPlayers;
    List<String> labels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_external_player);

        initControl();
        setEventListener();
    }

    private void initControl() {
        PackageManager packageManager = getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setDataAndType(Uri.fromFile(new File("content://media/internal/video/media")), "video/*");
        for (ResolveInfo info : packageManager.queryIntentActivities(testIntent, 0)) {
            labels.add(info.loadLabel(packageManager).toString());
        }

        lvPlayers = findViewById(R.id.ID_LIST_PLAYERS);
        lvPlayers.setEmptyView(findViewById(R.id.ID_TEXT_EMPTY));
        lvPlayers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvPlayers.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        // Restores the checks from stored labels; a stored label with no installed app stays in
        // the list but has no row here.
        for (int i = 0; i < labels.size(); i++) {
            lvPlayers.setItemChecked(i, AppConstants.ADDED_EXTERNAL_PLAYER_LIST.contains(labels.get(i)));
        }
    }

    private void setEventListener() {
        lvPlayers.setOnItemClickListener((parent, view, position, id) -> {
            // Removing first and adding back only when now checked makes a tap toggle the label
            // and keeps this screen from storing it twice.
            AppConstants.ADDED_EXTERNAL_PLAYER_LIST.remove(labels.get(position));
            if (lvPlayers.isItemChecked(position)) {
                AppConstants.ADDED_EXTERNAL_PLAYER_LIST.add(labels.get(position));
            }
            // The whole list is stored again after each tap, so the preference matches the
            // in-memory list.
            Utils.setSharePreferenceValue(this, "added_external_player_list", new Gson().toJson(AppConstants.ADDED_EXTERNAL_PLAYER_LIST));
        });

        findViewById(R.id.ID_TEXT_BACK).setOnClickListener(v -> finish());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
