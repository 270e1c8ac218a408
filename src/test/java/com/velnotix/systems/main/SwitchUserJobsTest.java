/*
 * Robolectric tests of SwitchUserActivity, which lays out the accounts in
 * OPTIMIZED_USER_INFOS_LIST two to a row inside ID_LL_MAIN. The account helper appends accounts in
 * call order, which decides their grid slots; cell finds a slot by row and column, and menu
 * long-presses a slot and runs a popup item by id. Logging in hands the account to SplashActivity
 * through string extras. Edits, deletions and additions are persisted as JSON under
 * optimized_user_infos, which savedNames reads back in stored order.
 */
package com.velnotix.systems.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.OptimizedUserInfo;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The saved accounts screen, on the accounts the splash loads into OPTIMIZED_USER_INFOS_LIST.
@RunWith(RobolectricTestRunner.class)
public class SwitchUserJobsTest {

    @After
    public void clearLists() {
        // Both lists are static and are filled here, so they are emptied after each test.
        AppConstants.OPTIMIZED_USER_INFOS_LIST.clear();
        AppConstants.CHANNEL_CATEGORY_LIST.clear();
    }

    /**
     * Every account gets code 1234 and the test server URL, so only the name, username and
     * password differ.
     */
    private static OptimizedUserInfo account(String name, String username, String password) {
        OptimizedUserInfo info = new OptimizedUserInfo();
        info.name = name;
        info.username = username;
        info.password = password;
        info.code = "1234";
        info.serverUrl = TestSession.SERVER;
        AppConstants.OPTIMIZED_USER_INFOS_LIST.add(info);
        return info;
    }

    /**
     * Rows are the children of ID_LL_MAIN and the columns are each row's children; for example
     * cell(activity, 1, 0) is the third account.
     */
    private static View cell(SwitchUserActivity activity, int row, int column) {
        ViewGroup rows = activity.findViewById(R.id.ID_LL_MAIN);
        return ((ViewGroup) rows.getChildAt(row)).getChildAt(column);
    }

    private static String name(View cell) {
        return ((TextView) cell.findViewById(R.id.ID_TEXT_NAME)).getText().toString();
    }

    private static void menu(View cell, int item) {
        cell.performLongClick();
        // performIdentifierAction with flags 0 runs the item's handler as if it were chosen from
        // the shown popup.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    private static List<String> extras(Intent intent) {
        // Returns the target class name followed by the four login extras, in the order the
        // assertions list them.
        return Arrays.asList(intent.getComponent().getClassName(), intent.getStringExtra("username"), intent.getStringExtra("password"),
                intent.getStringExtra("security_code"), intent.getStringExtra("server_url"));
    }

    @Test
    public void accountsTwoToARowLogInByClickOrMenuAndDoubleBackLeaves() {
        account("Home", "demo", "demo1234");
        account("Trial", "trial", "trial1234");
        account("Old", "olduser", "old1234");
        SwitchUserActivity activity = Robolectric.buildActivity(SwitchUserActivity.class).setup().get();
        // Three accounts at two per row need two rows.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.ID_LL_MAIN)).getChildCount());
        assertEquals(Arrays.asList("Home", "Trial", "Old"), Arrays.asList(name(cell(activity, 0, 0)), name(cell(activity, 0, 1)), name(cell(activity, 1, 0))));
        // The second slot of the last row stays empty and carries no tag.
        assertNull(cell(activity, 1, 1).getTag());

        // A click or the menu's Login logs in through the splash and drops the old account's lists.
        AppConstants.CHANNEL_CATEGORY_LIST.add(new CategoryItem());
        cell(activity, 0, 1).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList(SplashActivity.class.getName(), "trial", "trial1234", "1234", TestSession.SERVER), extras(login));
        // The splash starts in a new task that replaces the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(AppConstants.CHANNEL_CATEGORY_LIST.isEmpty());
        AppConstants.CHANNEL_CATEGORY_LIST.add(new CategoryItem());
        menu(cell(activity, 1, 0), R.id.ID_MENU_LOGIN);
        assertEquals(Arrays.asList(SplashActivity.class.getName(), "olduser", "old1234", "1234", TestSession.SERVER),
                extras(shadowOf(activity).getNextStartedActivity()));
        assertTrue(AppConstants.CHANNEL_CATEGORY_LIST.isEmpty());

        // Back twice within 2 s leaves; presses further apart don't.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_back), ShadowToast.getTextOfLatestToast());
        // Advancing the clock by 2 s puts the next press outside the window, so it only arms a new
        // one; the third press falls inside it and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editDeleteAndAddAreSavedAndShown() {
        account("Home", "demo", "demo1234");
        account("Trial", "trial", "trial1234");
        ActivityController<SwitchUserActivity> controller = Robolectric.buildActivity(SwitchUserActivity.class).setup();
        SwitchUserActivity activity = controller.get();

        menu(cell(activity, 0, 0), R.id.ID_MENU_EDIT);
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText editName = edit.findViewById(R.id.ID_EDIT_NAME);
        // The edit dialog opens with the account's current name.
        assertEquals("Home", editName.getText().toString());
        editName.setText("Living room");
        edit.findViewById(R.id.ID_BTN_SAVE).performClick();
        assertFalse(edit.isShowing());
        assertEquals("Living room", name(cell(activity, 0, 0)));
        assertEquals(Arrays.asList("Living room", "Trial"), savedNames(activity));

        // Deleting Trial leaves one saved account and empties its slot.
        menu(cell(activity, 0, 1), R.id.ID_MENU_DELETE);
        assertEquals(Arrays.asList("Living room"), savedNames(activity));
        assertNull(cell(activity, 0, 1).getTag());

        activity.findViewById(R.id.ID_IMG_ADD_USER).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        // AddUserActivity is built from the exact intent the add button started.
        AddUserActivity addUser = Robolectric.buildActivity(AddUserActivity.class, add).setup().get();
        ((EditText) addUser.findViewById(R.id.ID_EDIT_NAME)).setText("Office");
        ((EditText) addUser.findViewById(R.id.ID_EDIT_USERNAME)).setText("trial");
        addUser.findViewById(R.id.ID_TEXT_SAVE).performClick();
        // Resuming rebuilds the grid from the saved accounts, so the new one fills the freed slot.
        controller.pause().resume();
        assertEquals("Office", name(cell(activity, 0, 1)));
        assertEquals(Arrays.asList("Living room", "Office"), savedNames(activity));
    }

    private static List<String> savedNames(SwitchUserActivity activity) {
        // Parses the stored JSON list back into accounts, keeping their saved order.
        List<OptimizedUserInfo> saved = new Gson().fromJson(Utils.getSharePreferenceValue(activity, "optimized_user_infos", ""),
                new TypeToken<ArrayList<OptimizedUserInfo>>() {}.getType());
        List<String> names = new ArrayList<>();
        for (OptimizedUserInfo info : saved)
            names.add(info.name);
        return names;
    }
}
