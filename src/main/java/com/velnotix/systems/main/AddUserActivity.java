/*
 * Five text fields are read only when Save is tapped, and their text is stored exactly as typed,
 * with no trimming or checks, so an empty field is saved as an empty string. Back closes the form
 * without adding anything.
 */
package com.velnotix.systems.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.google.gson.Gson;
import com.velnotix.systems.R;
import com.velnotix.systems.model.OptimizedUserInfo;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.LocaleHelper;
import com.velnotix.systems.utils.Utils;

/**
 * Form for a new saved account. Save adds it to OPTIMIZED_USER_INFOS_LIST and stores the whole
 * list under "optimized_user_infos", as SwitchUserActivity's edit dialog does; SwitchUserActivity
 * shows it when it resumes.
 */
public class AddUserActivity extends AppCompatActivity {

    EditText etName, etUserName, etPassword, etCode, etServerUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);

        initControl();
        setEventListener();
    }

    private void initControl() {
        etName = findViewById(R.id.ID_EDIT_NAME);
        etUserName = findViewById(R.id.ID_EDIT_USERNAME);
        etPassword = findViewById(R.id.ID_EDIT_PASSWORD);
        etCode = findViewById(R.id.ID_EDIT_CODE);
        etServerUrl = findViewById(R.id.ID_EDIT_SERVER_URL);
    }

    private void setEventListener() {
        findViewById(R.id.ID_TEXT_SAVE).setOnClickListener(v -> {
            OptimizedUserInfo info = new OptimizedUserInfo();
            info.name = etName.getText().toString();
            info.username = etUserName.getText().toString();
            info.password = etPassword.getText().toString();
            info.code = etCode.getText().toString();
            info.serverUrl = etServerUrl.getText().toString();
            // Appended at the end with no duplicate check, so saving the same details twice gives
            // two entries.
            AppConstants.OPTIMIZED_USER_INFOS_LIST.add(info);
            // The whole list replaces the stored value, so the preference always matches the
            // in-memory list after a save.
            Utils.setSharePreferenceValue(this, "optimized_user_infos", new Gson().toJson(AppConstants.OPTIMIZED_USER_INFOS_LIST));
            finish();
        });
        findViewById(R.id.ID_TEXT_BACK).setOnClickListener(v -> finish());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
