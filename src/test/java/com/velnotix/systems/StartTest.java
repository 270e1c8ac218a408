/*
 * Robolectric tests that start the app through its package's launch intent and inspect the first
 * screen. One test checks that the splash shows its first-start dialog, printing the visible text
 * and saving a screenshot. The other sets the first-start preference to "false" before launching,
 * enters credentials and expects the bad-code error. Both go through launch(), which starts the
 * stub servers before any activity is built.
 */
package com.velnotix.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velnotix.stubs.StubServers;
import com.velnotix.systems.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

// The start: launches the launcher activity as the launcher does, with the stand-in servers running,
// prints the text on screen and writes a screenshot of it to start.png in the build folder.
// Run it alone with: mvn test -Dtest=StartTest
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartTest {

    /**
     * Finds the launcher class from the package's launch intent, as the home screen would, so the
     * test follows whatever the manifest declares; setup() then runs the activity through create,
     * start, resume and visible.
     */
    private static Activity launch() throws Exception {
        StubServers.ensureStarted();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void launcherShowsTheSplashAndItsFirstStartQuestion() throws Exception {
        Activity activity = launch();
        // This is null if no dialog was shown, and then the getWindow() call below fails.
        Dialog question = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        collectText(question.getWindow().getDecorView(), text);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + text);
        screenshot(activity, question);
        assertEquals("SplashActivity", activity.getClass().getSimpleName());
        assertTrue(question.isShowing());
        assertTrue(question.findViewById(R.id.ID_BUTTON_OK).isShown());
    }

    @Test
    public void licenceServiceRefusesTheCodeAndTheSplashSaysSo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stored before launch(), because the activity is created and resumed inside that call.
        Utils.setSharePreferenceValue(context, "is_first_start_up", "false");
        Activity activity = launch();
        TextView error = activity.findViewById(R.id.ID_TEXT_ERROR);
        assertEquals(context.getString(R.string.code_empty_error), error.getText().toString());

        ((EditText) activity.findViewById(R.id.ID_TEXT_USERNAME)).setText("demo");
        ((EditText) activity.findViewById(R.id.ID_TEXT_PASSWORD)).setText("demo1234");
        ((EditText) activity.findViewById(R.id.ID_TEXT_CODE)).setText("123456");
        activity.findViewById(R.id.ID_BTN_LOGIN).performClick();
        // The login reply arrives asynchronously on the main looper, so the test pumps it until
        // the error line is non-empty (about 10 s at most) before comparing.
        TestSession.idleUntil(() -> !error.getText().toString().isEmpty());
        assertEquals(context.getString(R.string.bad_code_error), error.getText().toString());
        assertTrue(activity.findViewById(R.id.ID_LL_LOGIN).isShown());
    }

    /**
     * Walks the view tree depth first and appends one indented line for each visible text view; a
     * hidden group is skipped together with all its children, and a text view with empty text
     * falls back to its hint.
     */
    private static void collectText(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append("  ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    // Draws the activity and, centred over it, the dialog it shows.
    private static void screenshot(Activity activity, Dialog dialog) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws when a side is zero, so the decor view must already be laid
        // out, which setup() in launch() ensures.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        View window = dialog.getWindow().getDecorView();
        // Centres the dialog: for a 1920 px wide screen and a 1200 px wide dialog, the x offset is
        // (1920 - 1200) / 2 = 360, and y is worked out the same way.
        canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
        // Written to the folder named by the build.dir system property, or to "target" when it is
        // unset, relative to the working directory.
        File png = new File(System.getProperty("build.dir", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
