/*
 * Starts the account-related screens under Robolectric and checks what they save and what they
 * show. Input reaches them through typed text fields, the static Utils.userInfo and
 * Utils.securityInfo objects, and a video player registered with the shadow package manager.
 * Results are read back from shared preferences, from the static AppConstants lists, and from the
 * text views. Adding a user stores a JSON list of accounts; adding an external player is a click
 * that toggles the player's label in and out of a stored list.
 */
package com.velnotix.systems.main;

import static com.velnotix.systems.TestSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnotix.systems.R;
import com.velnotix.systems.model.OptimizedUserInfo;
import com.velnotix.systems.model.SecurityInfo;
import com.velnotix.systems.model.UserInfo;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    // the lists are static: other tests start from empty ones
    @After
    public void clearLists() {
        AppConstants.OPTIMIZED_USER_INFOS_LIST.clear();
        AppConstants.ADDED_EXTERNAL_PLAYER_LIST.clear();
    }

    @Test
    public void addUserSavesTheAccountAsSplashReadsIt() {
        // Emptied before the screen opens, so the size check below counts only the account added
        // here.
        AppConstants.OPTIMIZED_USER_INFOS_LIST.clear();
        AddUserActivity activity = Robolectric.buildActivity(AddUserActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ID_EDIT_NAME)).setText("Home");
        ((EditText) activity.findViewById(R.id.ID_EDIT_USERNAME)).setText("anna");
        ((EditText) activity.findViewById(R.id.ID_EDIT_PASSWORD)).setText("secret");
        ((EditText) activity.findViewById(R.id.ID_EDIT_CODE)).setText("1234");
        ((EditText) activity.findViewById(R.id.ID_EDIT_SERVER_URL)).setText("http://localhost:8880/");
        // Saving stores the list in preferences, adds the account to the in-memory list and
        // finishes the screen, as the three checks below confirm.
        activity.findViewById(R.id.ID_TEXT_SAVE).performClick();

        // The preference holds a JSON array of accounts; the TypeToken gives Gson the generic list
        // type, which a plain class literal cannot express.
        ArrayList<OptimizedUserInfo> saved = new Gson().fromJson(Utils.getSharePreferenceValue(activity, "optimized_user_infos", ""),
                new TypeToken<ArrayList<OptimizedUserInfo>>() {}.getType());
        assertEquals(1, saved.size());
        OptimizedUserInfo info = saved.get(0);
        // Each typed field must end up in its own field: name, username, password, code and server
        // URL, in that order.
        assertEquals(Arrays.asList("Home", "anna", "secret", "1234", "http://localhost:8880/"),
                Arrays.asList(info.name, info.username, info.password, info.code, info.serverUrl));
        assertEquals(1, AppConstants.OPTIMIZED_USER_INFOS_LIST.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountShowsTheLoggedInUser() {
        // The screen reads the static userInfo when it is set up, so the object has to be filled
        // before buildActivity.
        Utils.userInfo = new UserInfo();
        Utils.userInfo.username = "anna";
        Utils.userInfo.status = "Active";
        // The text "null" for exp_date is shown as "Unlimited", and is_trial "1" is shown as
        // "Yes", as the expected list below shows.
        Utils.userInfo.exp_date = "null";
        Utils.userInfo.is_trial = "1";
        Utils.userInfo.active_cons = "0";
        Utils.userInfo.max_connections = "2";
        Utils.userInfo.created_at = "1/2/20";
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(Arrays.asList("anna", "Active", "Unlimited", "Yes", "0", "2", "1/2/20"),
                Arrays.asList(text(activity, R.id.ID_TEXT_USERNAME), text(activity, R.id.ID_TEXT_STATUS), text(activity, R.id.ID_TEXT_EXPIRY),
                        text(activity, R.id.ID_TEXT_TRIAL), text(activity, R.id.ID_TEXT_ACTIVE_CONS), text(activity, R.id.ID_TEXT_MAX_CONS),
                        text(activity, R.id.ID_TEXT_CREATED)));
    }

    @Test
    public void notificationShowsBothMessages() {
        Utils.userInfo = new UserInfo();
        Utils.userInfo.message = "Welcome";
        Utils.securityInfo = new SecurityInfo();
        Utils.securityInfo.message = "Maintenance tonight";
        // Both messages come from static objects set just above: the user's from userInfo and the
        // service's from securityInfo.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals("Welcome", text(activity, R.id.ID_TEXT_USER_MESSAGE));
        assertEquals("Maintenance tonight", text(activity, R.id.ID_TEXT_SERVICE_MESSAGE));
    }

    @Test
    public void externalPlayerIsAddedAndRemoved() {
        // The player is registered for this exact video view intent; the shadow package manager
        // returns it only for a query that matches this intent.
        Intent query = new Intent(Intent.ACTION_VIEW);
        query.setDataAndType(Uri.fromFile(new File("content://media/internal/video/media")), "video/*");
        ResolveInfo player = new ResolveInfo();
        // The label is what the list shows and what is stored in the preference and in
        // ADDED_EXTERNAL_PLAYER_LIST.
        player.nonLocalizedLabel = "Video Player";
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.PlayActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(query, player);
        AppConstants.ADDED_EXTERNAL_PLAYER_LIST.clear();

        AddExternalPlayerActivity activity = Robolectric.buildActivity(AddExternalPlayerActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ID_LIST_PLAYERS);
        // The first click on row 0 adds the player's label, stored as a one-element JSON array.
        list.performItemClick(null, 0, 0);
        assertEquals(Collections.singletonList("Video Player"), AppConstants.ADDED_EXTERNAL_PLAYER_LIST);
        assertEquals("[\"Video Player\"]", Utils.getSharePreferenceValue(activity, "added_external_player_list", ""));

        // A second click on the same row removes the label again and leaves an empty JSON array.
        list.performItemClick(null, 0, 0);
        assertTrue(AppConstants.ADDED_EXTERNAL_PLAYER_LIST.isEmpty());
        assertEquals("[]", Utils.getSharePreferenceValue(activity, "added_external_player_list", ""));
    }
}
