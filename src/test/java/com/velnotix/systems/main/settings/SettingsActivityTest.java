/*
 * Checks SettingsActivity under Robolectric: where each row leads, how the clock and date are
 * drawn and refreshed, and that the clocks of the hub and of PlayerSettingsActivity stop once
 * destroyed. It also checks which background and logo each skin shows, the focus styling on TV and
 * the parental password dialog. The activity reads static images from Utils and the JVM default
 * time zone, so tests that change them rely on the @After method to restore them. Time moves
 * forward by idling the main looper for AppConstants.UPDATE_TIME_DELAY.
 */
package com.velnotix.systems.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.systems.R;
import com.velnotix.systems.main.AddExternalPlayerActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

// The settings hub: its rows, clock, background and logo, TV focus, and the parental password dialog.
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Captured when the class loads and restored after each test, because the clock test replaces
     * the JVM default zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    // the splash fills these statics and the clock test moves the zone: other tests start without them
    @After
    public void clearImages() {
        Utils.bitmapBackground = null;
        Utils.bitmapLogo = null;
        Utils.gifBackground = null;
        Utils.gifLogo = null;
        TimeZone.setDefault(ZONE);
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void eachRowOpensItsScreen() {
        SettingsActivity activity = open();
        // Rows and screens pair up by index. getNextStartedActivity consumes each start, so every
        // check sees only its own row's launch.
        int[] rows = {R.id.ID_RL_GENERAL_SETTINGS, R.id.ID_RL_TIME_FORMAT, R.id.ID_RL_EPG_TIMELINE, R.id.ID_RL_SKIN_CONTROL,
                R.id.ID_RL_PLAYER_SETTINGS, R.id.ID_RL_EXTERNAL_PLAYER_SETTINGS, R.id.ID_RL_UPDATE_SETTINGS};
        List<Class<?>> screens = Arrays.asList(GeneralSettingsActivity.class, TimeFormatSettingsActivity.class, EpgTimelineSettingsActivity.class,
                SkinControlSettingsActivity.class, PlayerSettingsActivity.class, AddExternalPlayerActivity.class, UpdateSettingsActivity.class);
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens.get(i).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // The time now in the pattern; the clock may pass a minute during a step, so a step is checked
    // against the times before and after it.
    private static String now(String pattern) {
        // Formats with the default zone, so it follows the zone the clock test sets.
        return new SimpleDateFormat(pattern).format(Calendar.getInstance().getTime());
    }

    @Test
    public void clockFollowsTheTimeFormatAndTheDateShows() {
        // a zone where it is afternoon, so that the 12- and 24-hour clocks differ
        int offset = (15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        // Offsets above 11 are shifted down by 24, keeping them within −12 to +11 hours.
        TimeZone.setDefault(new SimpleTimeZone((offset > 11 ? offset - 24 : offset) * 3600000, "afternoon"));
        String before = now("h:mm a");
        SettingsActivity activity = open();
        TextView time = activity.findViewById(R.id.ID_TEXT_TIME);
        // The minute may change while the activity opens, so either reading is accepted.
        assertTrue(Arrays.asList(before, now("h:mm a")).contains(text(time)));
        assertEquals(now("E, MMM d, yyyy"), text(activity.findViewById(R.id.ID_TEXT_DATE)));

        // the clock ticks every second and reads the setting on each tick
        Utils.setSharePreferenceValue(activity, "is_time_format_24", "true");
        before = now("HH:mm");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstants.UPDATE_TIME_DELAY));
        assertTrue(Arrays.asList(before, now("HH:mm")).contains(text(time)));
    }

    // Left (Back or Save), the hub and the player settings stop their clocks.
    @Test
    public void clocksStopOnceTheScreensAreDestroyed() {
        for (Class<? extends Activity> screen : Arrays.asList(SettingsActivity.class, PlayerSettingsActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            TextView time = controller.get().findViewById(R.id.ID_TEXT_TIME);
            controller.pause().stop().destroy();
            // The field is cleared after destroy, so a tick that still ran would write the time
            // back and fail the check.
            time.setText("");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstants.UPDATE_TIME_DELAY));
            assertEquals(screen.getSimpleName(), "", text(time));
        }
    }

    @Test
    public void backgroundAndLogoFollowTheSkin() {
        // Tiny bitmaps are enough, because the assertions compare identity, not pixels.
        Utils.bitmapBackground = new BitmapDrawable(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Utils.bitmapLogo = new BitmapDrawable(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        // skin 4 (the default) has a flat colour, whatever the splash loaded
        SettingsActivity activity = open();
        // The default skin 4 uses the dark_sub_tab_back colour even with a loaded background,
        // while the loaded logo still shows.
        assertEquals(activity.getResources().getColor(R.color.dark_sub_tab_back),
                ((ColorDrawable) activity.findViewById(R.id.ID_IMG_BACKGROUND).getBackground()).getColor());
        assertSame(Utils.bitmapLogo, ((ImageView) activity.findViewById(R.id.ID_IMG_LOGO)).getDrawable());

        // the other skins show the provider's background: the picture, else the GIF
        Utils.setSharePreferenceValue(activity, "current_skin_index", "1");
        activity = open();
        assertSame(Utils.bitmapBackground, activity.findViewById(R.id.ID_IMG_BACKGROUND).getBackground());
        assertEquals(View.GONE, activity.findViewById(R.id.ID_GIF_BACKGROUND).getVisibility());

        // With no bitmaps but GIF bytes present, the image views hide and the GIF views show.
        Utils.bitmapBackground = null;
        Utils.bitmapLogo = null;
        Utils.gifBackground = new byte[] {1};
        Utils.gifLogo = new byte[] {1};
        activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.ID_IMG_BACKGROUND).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_GIF_BACKGROUND).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ID_IMG_LOGO).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_GIF_IMG_LOGO).getVisibility());
    }

    @Test
    public void focusedRowGrowsAndIsFramedOnTv() {
        UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // The focus scaling and frame are checked in television mode.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        SettingsActivity activity = open();
        View general = activity.findViewById(R.id.ID_RL_GENERAL_SETTINGS);
        View timeFormat = activity.findViewById(R.id.ID_RL_TIME_FORMAT);

        general.requestFocus();
        // 300 ms lets the scale change finish before it is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The focused row is scaled to 1.05 with the focus drawable. Losing focus returns it to 1
        // and removes the background.
        assertEquals(1.05f, general.getScaleX(), 0.001f);
        assertEquals(R.drawable.focus, shadowOf(general.getBackground()).getCreatedFromResId());

        timeFormat.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1f, general.getScaleX(), 0.001f);
        assertNull(general.getBackground());
        assertEquals(R.drawable.focus, shadowOf(timeFormat.getBackground()).getCreatedFromResId());
    }

    // The first time sets the password; later it must be typed twice and match the stored one.
    @Test
    public void parentalPasswordIsSetThenConfirmed() {
        SettingsActivity activity = open();
        // Empty fields give the unset toast, a mismatched pair asks for confirmation, and a
        // matching pair stores the password and opens the parental settings.
        String[][] tries = {{"", ""}, {"1234", "123"}, {"1234", "1234"}};
        String[] toasts = {"New password is unset!", "Please confirm password!", null};
        activity.findViewById(R.id.ID_RL_PARENTAL_CONTROL).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.set_password), text(dialog.findViewById(R.id.ID_TEXT_HEADER)));
        enter(activity, dialog, tries, toasts);
        assertEquals("1234", Utils.getSharePreferenceValue(activity, "parental_password", ""));

        // Once a password is stored, a mismatch is refused first, then a matching pair that
        // differs from the stored one is called incorrect, and only 1234 gets through.
        String[][] confirms = {{"1234", "123"}, {"9999", "9999"}, {"1234", "1234"}};
        String[] confirmToasts = {"Please confirm password!", "Password is incorrect!", null};
        activity.findViewById(R.id.ID_RL_PARENTAL_CONTROL).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // In confirm mode the button's text, not the header, is what is checked.
        assertEquals(activity.getString(R.string.confirm_password), text(dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD)));
        enter(activity, dialog, confirms, confirmToasts);
    }

    // Types each pair and presses the button: each refused pair gives its toast and leaves the dialog
    // open; the last pair opens the parental settings and closes the dialog.
    private static void enter(SettingsActivity activity, Dialog dialog, String[][] pairs, String[] toasts) {
        for (int i = 0; i < pairs.length; i++) {
            // Resetting toasts means an expected null shows that this press produced no toast.
            ShadowToast.reset();
            ((EditText) dialog.findViewById(R.id.ID_EDIT_PASSWORD)).setText(pairs[i][0]);
            ((EditText) dialog.findViewById(R.id.ID_EDIT_CONFIRM_PASSWORD)).setText(pairs[i][1]);
            dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only the last pair starts ParentalSettingsActivity; every earlier press starts
            // nothing.
            assertEquals(i == pairs.length - 1, next != null && next.getComponent().getClassName().equals(ParentalSettingsActivity.class.getName()));
            assertEquals(i < pairs.length - 1, dialog.isShowing());
        }
    }
}
