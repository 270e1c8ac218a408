/*
 * Robolectric tests that set shared preferences through Utils, start SplashActivity or
 * MainActivity with a full lifecycle, and then check the views, preferences and started intents.
 * The prefs helper reads keys back with a null default, so an unset key shows as null and one
 * cleared to empty shows as "". The splash tests cover the first-start device question, loading
 * saved accounts from JSON, and the login form's field checks. The last test logs in through
 * MainActivity's resume. Because OPTIMIZED_USER_INFOS_LIST is a static list, it is emptied after
 * each test.
 */
package com.velnotix.systems.main;

import static com.velnotix.systems.TestSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;

import com.google.gson.Gson;
import com.velnotix.stubs.StubServers;
import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.model.OptimizedUserInfo;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The splash's jobs up to the licence check (its stand-in refuses every code), and the panel login
// where it runs behind that check: the home screen's connection refresh on resume.
@RunWith(RobolectricTestRunner.class)
public class SplashJobsTest {
    /**
     * Every preference read and write in these tests goes through this application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearAccounts() {
        // The splash fills this static list from preferences; clearing it stops accounts leaking
        // into later tests.
        AppConstants.OPTIMIZED_USER_INFOS_LIST.clear();
    }

    /**
     * Builds the values in key order; for example prefs("a", "b") with only "b" stored yields
     * [null, value of b].
     */
    private List<String> prefs(String... keys) {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            values[i] = Utils.getSharePreferenceValue(app, keys[i], null);
        return Arrays.asList(values);
    }

    /**
     * Each call builds a new activity and runs it through create, start and resume, so
     * onCreate-time logic runs again.
     */
    private static SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void firstStartAsksForTheDeviceAndEachAnswerSetsIt() {
        SplashActivity activity = splash();
        // On a first start the splash shows the device question as a dialog.
        Dialog question = ShadowDialog.getLatestDialog();
        // Back leaves the question up: only an answer sets up the login form.
        question.onBackPressed();
        assertTrue(question.isShowing());
        // The OK answer writes is_first_start_up false, is_fire_stick true and skin 1, and sets
        // the static Utils.bIsFireStick.
        question.findViewById(R.id.ID_BUTTON_OK).performClick();
        assertFalse(question.isShowing());
        assertEquals(Arrays.asList("false", "true", "1"), prefs("is_first_start_up", "is_fire_stick", "current_skin_index"));
        assertTrue(Utils.bIsFireStick);
        assertEquals(R.drawable.background, shadowOf(activity.findViewById(R.id.ID_IMG_BACKGROUND).getBackground()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.ID_LL_LOGIN).isShown());
        // With no code stored, the login form opens already showing the empty-code error.
        assertEquals(activity.getString(R.string.code_empty_error), text(activity, R.id.ID_TEXT_ERROR));

        // Later starts ask nothing; on a Fire Stick the skin is 1 whatever was chosen.
        Utils.setSharePreferenceValue(app, "current_skin_index", "3");
        splash();
        // No new dialog was created, so the latest one is still the first question.
        assertSame(question, ShadowDialog.getLatestDialog());
        // Because is_fire_stick is still "true", the stored skin 3 is reset to 1.
        assertEquals("1", Utils.getSharePreferenceValue(app, "current_skin_index", null));

        // The other answer leaves the skin as it is.
        Utils.setSharePreferenceValue(app, "is_first_start_up", "true");
        Utils.setSharePreferenceValue(app, "current_skin_index", "3");
        splash();
        // Cancel writes is_fire_stick false and leaves the skin index untouched, so it stays 3.
        ShadowDialog.getLatestDialog().findViewById(R.id.ID_BUTTON_CANCEL).performClick();
        assertEquals(Arrays.asList("false", "false", "3"), prefs("is_first_start_up", "is_fire_stick", "current_skin_index"));
        assertFalse(Utils.bIsFireStick);
    }

    @Test
    public void savedAccountFillsTheFormAndAnUnsavedOneIsForgotten() {
        // The splash makes HTTP requests at once, so the stub servers must be running before it
        // starts.
        StubServers.ensureStarted();
        OptimizedUserInfo saved = new OptimizedUserInfo();
        saved.name = "Home";
        saved.username = "demo";
        saved.password = "demo1234";
        saved.code = "1234";
        saved.serverUrl = TestSession.SERVER;
        // Saved accounts are stored as a Gson JSON list under optimized_user_infos, which the
        // splash parses into OPTIMIZED_USER_INFOS_LIST.
        Utils.setSharePreferenceValue(app, "optimized_user_infos", new Gson().toJson(Collections.singletonList(saved)));
        // Skips the device question so the form loads directly.
        Utils.setSharePreferenceValue(app, "is_first_start_up", "false");
        Utils.setSharePreferenceValue(app, "username", "demo");
        Utils.setSharePreferenceValue(app, "password", "demo1234");
        Utils.setSharePreferenceValue(app, "security_code", "1234");
        SplashActivity activity = splash();
        assertEquals(Arrays.asList("demo", "demo1234", "1234"),
                Arrays.asList(text(activity, R.id.ID_TEXT_USERNAME), text(activity, R.id.ID_TEXT_PASSWORD), text(activity, R.id.ID_TEXT_CODE)));
        assertEquals("Home", AppConstants.OPTIMIZED_USER_INFOS_LIST.get(0).name);
        // the saved code goes to the licence service at once, which refuses it
        String refused = activity.getString(R.string.bad_code_error);
        // The licence reply arrives asynchronously, so poll until the error text changes.
        TestSession.idleUntil(() -> text(activity, R.id.ID_TEXT_ERROR).equals(refused));
        assertEquals(refused, text(activity, R.id.ID_TEXT_ERROR));

        Utils.setSharePreferenceValue(app, "username", "anna");
        // Now the username and code no longer match the saved demo/1234 account, so the splash
        // clears username and password to empty strings rather than removing them.
        Utils.setSharePreferenceValue(app, "security_code", "9999");
        SplashActivity other = splash();
        assertEquals(Arrays.asList("", ""), prefs("username", "password"));
        assertEquals("", text(other, R.id.ID_TEXT_USERNAME) + text(other, R.id.ID_TEXT_PASSWORD));
    }

    @Test
    public void loginFormChecksItsFieldsAndSwitchUserLeavesForTheAccounts() {
        Utils.setSharePreferenceValue(app, "is_first_start_up", "false");
        SplashActivity activity = splash();
        ((EditText) activity.findViewById(R.id.ID_TEXT_CODE)).setText("1234");
        activity.findViewById(R.id.ID_BTN_LOGIN).performClick();
        assertEquals(activity.getString(R.string.username_password_empty), text(activity, R.id.ID_TEXT_ERROR));

        ((EditText) activity.findViewById(R.id.ID_TEXT_USERNAME)).setText("demo");
        ((EditText) activity.findViewById(R.id.ID_TEXT_PASSWORD)).setText("demo1234");
        ((EditText) activity.findViewById(R.id.ID_TEXT_CODE)).setText("");
        activity.findViewById(R.id.ID_BTN_LOGIN).performClick();
        // With credentials filled and the code emptied, the code error is shown instead.
        assertEquals(activity.getString(R.string.code_empty_error), text(activity, R.id.ID_TEXT_ERROR));

        activity.findViewById(R.id.ID_BTN_SWITCH_USER).performClick();
        assertEquals(SwitchUserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Switch user both starts SwitchUserActivity and finishes the splash.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void panelLoginOnResumeRefreshesTheConnectionsAndWrongCredentialsChangeNothing() throws Exception {
        TestSession.loggedIn(app);
        // bIsFireStick is static and may still be true from another test, so it is reset here
        // along with the skin index.
        Utils.bIsFireStick = false;
        Utils.setSharePreferenceValue(app, "current_skin_index", "0");
        // the saved account is now the trial one, with one connection open (demo has none)
        Utils.setSharePreferenceValue(app, "username", "trial");
        Utils.setSharePreferenceValue(app, "password", "trial1234");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The connection count comes from the panel login reply, so wait until it shows 1.
        TestSession.idleUntil(() -> text(activity, R.id.ID_TEXT_EXISTING_CONNECTIONS).equals("1"));
        assertEquals("1", text(activity, R.id.ID_TEXT_EXISTING_CONNECTIONS));

        Utils.setSharePreferenceValue(app, "password", "wrong");
        controller.pause().resume();
        // Resuming logs in again with the wrong password; the reply sets auth to "0" while the
        // shown count stays 1.
        TestSession.idleUntil(() -> Utils.userInfo.auth.equals("0"));
        assertEquals("0", Utils.userInfo.auth);
        assertEquals("1", text(activity, R.id.ID_TEXT_EXISTING_CONNECTIONS));
    }
}
