/*
 * Robolectric tests for the movie grid and the detail page, run on a 960×540 dp landscape screen.
 * setUp fills the static movie categories and MOVIE_MAP by hand, and the grid reads them directly.
 * The detail tests log in through TestSession and load the details from its panel over HTTP.
 * installVideoApp registers one external video app in the shadow package manager, which the Play
 * menu lists and starts; dropLauncher removes that app's launcher entry to test starting a player
 * without one.
 */
package com.velnotix.systems.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

// The movie grid, and the detail page it opens for the panel stand-in's movies.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class MoviesActivityTest {
    /**
     * Rebuilt in each setUp, so that no test sees another test's objects.
     */
    private DemandItem harbor, valley, paper, fast;

    /**
     * Only the id, name and category are set; the other fields keep their defaults.
     */
    private static DemandItem movie(String id, String name, String categoryId) {
        DemandItem item = new DemandItem();
        item.stream_id = id;
        item.name = name;
        item.category_id = categoryId;
        return item;
    }

    // each tile's text in the view of that id, null where that view is hidden
    private static List<String> texts(RecyclerView grid, int id) {
        // Idles first so that pending binding of the adapter lands. Only the laid-out children are
        // read, so the result covers the tiles that fit on the configured screen.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(id);
            // Any view that is not VISIBLE, whether GONE or INVISIBLE, counts as null.
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return texts;
    }

    // An installed video app, added as the one external player, as the Play menus find and start it.
    static void installVideoApp(Context context) {
        ResolveInfo info = new ResolveInfo();
        // This label becomes the menu title "Play with Video App" and is the name kept in
        // ADDED_EXTERNAL_PLAYER_LIST.
        info.nonLocalizedLabel = "Video App";
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.video";
        info.activityInfo.name = "org.example.video.PlayActivity";
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File("content://media/internal/video/media")), "video/*");
        // The app is registered both for a video VIEW intent and for its launcher intent, so it is
        // found either way.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.video");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, info);
        // Cleared first, so that the list holds exactly this one player.
        AppConstants.ADDED_EXTERNAL_PLAYER_LIST.clear();
        AppConstants.ADDED_EXTERNAL_PLAYER_LIST.add("Video App");
    }

    // The same app without a launcher entry: a player that only other apps open.
    static void dropLauncher(Context context) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.video");
        // Only the launcher entry goes; the VIEW registration stays.
        shadowOf(context.getPackageManager()).removeResolveInfosForIntent(launcher, "org.example.video");
    }

    // AppConstants as MainActivity's preload chain leaves them: pseudo categories first, "-1" empty.
    @Before
    public void setUp() {
        // "0" has no MOVIE_MAP entry; the All view instead shows every category's movies in
        // category order, Action's (Harbor, Fast) followed by Drama's (Valley, Paper).
        AppConstants.MOVIE_CATEGORY_LIST.clear();
        AppConstants.MOVIE_CATEGORY_LIST.addAll(Arrays.asList(new CategoryItem("0", "All", -1, 0, false),
                new CategoryItem("-1", "Favorites", -1, 0, false), new CategoryItem("-2", "Recently Added", -1, 0, false),
                new CategoryItem("10", "Action", 0, 0, false), new CategoryItem("11", "Drama", 0, 0, false)));
        harbor = movie("201", "Harbor Lights", "10");
        valley = movie("202", "Quiet Valley", "11");
        paper = movie("203", "Paper Moon Street", "11");
        fast = movie("204", "Fast Lane", "10");
        AppConstants.MOVIE_MAP.clear();
        // "-1" maps to an empty list. The Favorites view still shows movies, so it is built from
        // FAVORITE_MOVIE_ARRAY rather than from this entry.
        AppConstants.MOVIE_MAP.put("-1", new ArrayList<>());
        // Recently Added lists Paper before Harbor, newest first.
        AppConstants.MOVIE_MAP.put("-2", new ArrayList<>(Arrays.asList(paper, harbor)));
        AppConstants.MOVIE_MAP.put("10", new ArrayList<>(Arrays.asList(harbor, fast)));
        AppConstants.MOVIE_MAP.put("11", new ArrayList<>(Arrays.asList(valley, paper)));
        // These lists are static and the tests add to them, so they are emptied before every test.
        AppConstants.FAVORITE_MOVIE_ARRAY.clear();
        AppConstants.MOVIE_EVER_SEEN_LIST.clear();
        AppConstants.MOVIE_PARENTAL_CONTROL.clear();
        AppConstants.ADDED_EXTERNAL_PLAYER_LIST.clear();
    }

    @Test
    public void showsTheChosenCategoryAndOpensAMovie() {
        // 204 is Fast Lane, which the Favorites click below shows on its own.
        AppConstants.FAVORITE_MOVIE_ARRAY.add("204");
        ActivityController<MoviesActivity> controller = Robolectric.buildActivity(MoviesActivity.class).setup();
        MoviesActivity activity = controller.get();
        ListView categories = activity.findViewById(R.id.ID_LIST_CATEGORIES);
        RecyclerView grid = activity.findViewById(R.id.ID_RECYCLER_MOVIES);
        assertEquals(Arrays.asList("Harbor Lights", "Fast Lane", "Quiet Valley", "Paper Moon Street"), texts(grid, R.id.ID_TEXT_MOVIE_TITLE));
        // The category label is hidden on every tile outside Recently Added.
        assertEquals(Arrays.asList(null, null, null, null), texts(grid, R.id.ID_TEXT_MOVIE_CATEGORY));
        // The argument is the row position: 1 is Favorites, 2 is Recently Added and 4 is Drama.
        categories.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Fast Lane"), texts(grid, R.id.ID_TEXT_MOVIE_TITLE));
        // recently added names each movie's category
        categories.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("Paper Moon Street", "Harbor Lights"), texts(grid, R.id.ID_TEXT_MOVIE_TITLE));
        assertEquals(Arrays.asList("Drama", "Action"), texts(grid, R.id.ID_TEXT_MOVIE_CATEGORY));
        categories.performItemClick(null, 4, 4);
        assertEquals(Arrays.asList("Quiet Valley", "Paper Moon Street"), texts(grid, R.id.ID_TEXT_MOVIE_TITLE));

        // The second Drama tile is Paper (203) at index 1, and the list it plays from is the one
        // the grid shows.
        grid.getChildAt(1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("203", detail.getStringExtra("vod_id"));
        assertEquals(1, detail.getIntExtra("videoIndex", -1));
        assertEquals(Arrays.asList(valley, paper), AppConstants.DEMAND_ITEM_ARRAY_LIST);

        // back from the player, which marked the movie seen
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.ID_IMG_EYE).getVisibility());
        AppConstants.MOVIE_EVER_SEEN_LIST.add("203");
        // The resume rebinds the grid, so the seen list takes effect after an idle.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.ID_IMG_EYE).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.ID_IMG_EYE).getVisibility());
    }

    @Test
    public void aLockedCategorysMovieOpensAfterTheParentalPassword() {
        // The parental password the dialog checks, with Drama ("11") locked.
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "parental_password", "1234");
        AppConstants.MOVIE_PARENTAL_CONTROL.add("11");
        MoviesActivity activity = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.ID_RECYCLER_MOVIES);
        // Called only to idle the looper and lay out the tiles.
        texts(grid, R.id.ID_TEXT_MOVIE_TITLE);
        // In All, tile 2 is Quiet Valley (202) from the locked Drama category.
        grid.getChildAt(2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.ID_EDIT_PASSWORD);
        password.setText("0000");
        dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
        // A wrong password keeps the dialog open and starts nothing.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        password.setText("1234");
        dialog.findViewById(R.id.ID_TEXT_BTN_SET_PASSWORD).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("202", shadowOf(activity).getNextStartedActivity().getStringExtra("vod_id"));
        // the category stays open, the other one locked
        grid.getChildAt(3).performClick();
        assertEquals("203", shadowOf(activity).getNextStartedActivity().getStringExtra("vod_id"));
        grid.getChildAt(0).performClick();
        assertEquals("201", shadowOf(activity).getNextStartedActivity().getStringExtra("vod_id"));
    }

    private static MovieDetailActivity detail(String vodId, String vodName) {
        // vod_name provides the title the page shows when the panel has no details.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailActivity.class).putExtra("vod_id", vodId).putExtra("vod_name", vodName);
        return Robolectric.buildActivity(MovieDetailActivity.class, intent).setup().get();
    }

    private static String text(MovieDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String size(ImageView image) {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void detailsFromTheServerWithTrailerAndFavourite() throws Exception {
        TestSession.loggedIn(RuntimeEnvironment.getApplication());
        MovieDetailActivity activity = detail("202", "Quiet Valley");
        ImageView poster = activity.findViewById(R.id.ID_IMG_MOVIE), backdrop = activity.findViewById(R.id.ID_IMG_BACK);
        // The details request has finished once the progress view is gone.
        TestSession.idleUntil(() -> activity.findViewById(R.id.ID_PROGRESS).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Quiet Valley", "Jon Park", "2017-09-22", "01:45:00", "Drama", "Eva Lind, Sara Lind", "Two sisters return to the family farm."),
                Arrays.asList(text(activity, R.id.ID_MOVIE_NAME), text(activity, R.id.ID_TEXT_DIRECTOR), text(activity, R.id.ID_TEXT_RELEASE_DATE),
                        text(activity, R.id.ID_TEXT_DURATION), text(activity, R.id.ID_TEXT_GENRE), text(activity, R.id.ID_TEXT_CAST), text(activity, R.id.ID_TEXT_MOVIE_DESCRIPTION)));
        assertEquals(3.4f, ((RatingBar) activity.findViewById(R.id.ID_RATING)).getRating(), 0.01f);
        // the poster and the backdrop from the panel's images (60x90 and 96x54); Picasso batches on the clock
        for (int i = 0; i < 100 && !(size(poster) + " " + size(backdrop)).equals("60x90 96x54"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals("60x90 96x54", size(poster) + " " + size(backdrop));

        activity.findViewById(R.id.ID_BTN_WATCH_TRAILER).performClick();
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubeActivity.class.getName(), trailer.getComponent().getClassName());
        // The trailer id reaches the player as streamUrl.
        assertEquals("quietvalley1", trailer.getStringExtra("streamUrl"));

        TextView favorite = activity.findViewById(R.id.ID_BTN_ADD_TO_FAVORITE);
        // Each click toggles the favourite: the id is added, then removed, and the button's label
        // follows.
        favorite.performClick();
        assertEquals(Arrays.asList("202"), AppConstants.FAVORITE_MOVIE_ARRAY);
        assertEquals("Remove from Favorites", favorite.getText().toString());
        favorite.performClick();
        assertTrue(AppConstants.FAVORITE_MOVIE_ARRAY.isEmpty());
        assertEquals("Add to Favorites", favorite.getText().toString());

        // a movie the panel has no details for: its name from the grid, N/A for the rest
        MovieDetailActivity unknown = detail("299", "Lost Reel");
        TestSession.idleUntil(() -> unknown.findViewById(R.id.ID_PROGRESS).getVisibility() == View.GONE);
        // The name comes from the extra and every other field shows N/A; the description is empty.
        assertEquals(Arrays.asList("Lost Reel", "N/A", "N/A", "N/A", "N/A", "N/A", ""),
                Arrays.asList(text(unknown, R.id.ID_MOVIE_NAME), text(unknown, R.id.ID_TEXT_DIRECTOR), text(unknown, R.id.ID_TEXT_RELEASE_DATE),
                        text(unknown, R.id.ID_TEXT_DURATION), text(unknown, R.id.ID_TEXT_GENRE), text(unknown, R.id.ID_TEXT_CAST), text(unknown, R.id.ID_TEXT_MOVIE_DESCRIPTION)));
    }

    @Test
    public void backWhileLoadingCancelsTheRequest() throws Exception {
        TestSession.loggedIn(RuntimeEnvironment.getApplication());
        // the panel behind a relay that answers once Back is pressed
        CountDownLatch back = new CountDownLatch(1);
        // A one-element array, so that the handler's lambda can set it from the server thread.
        boolean[] answered = {false};
        // Port 0 lets the system pick a free loopback port, which the server_url preference is
        // then set to.
        HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", exchange -> {
            try {
                // Holds every request until the test presses Back and counts the latch down.
                back.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Redirects to the same path on the panel: substring(1) drops the leading slash before
            // the path is joined to TestSession.SERVER.
            exchange.getResponseHeaders().set("Location", TestSession.SERVER + exchange.getRequestURI().toString().substring(1));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            answered[0] = true;
        });
        relay.start();
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "server_url", "http://localhost:" + relay.getAddress().getPort() + "/");
        try {
            MovieDetailActivity activity = detail("202", "Quiet Valley");
            // Back is pressed while the request is still blocked in the handler.
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            back.countDown();
            // Waits for the panel's answer, then idles 100 more rounds so that any late callback
            // would have run.
            TestSession.idleUntil(() -> answered[0]);
            int[] ticks = {0};
            TestSession.idleUntil(() -> ++ticks[0] > 100);
            // An empty name shows that the answer was never applied to the finished page.
            assertEquals("", text(activity, R.id.ID_MOVIE_NAME));
        } finally {
            // Stopped with no delay, even when an assertion fails.
            relay.stop(0);
        }
    }

    @Test
    public void playWithAnAddedExternalPlayer() throws Exception {
        TestSession.loggedIn(RuntimeEnvironment.getApplication());
        installVideoApp(RuntimeEnvironment.getApplication());
        MovieDetailActivity activity = detail("202", "Quiet Valley");
        TestSession.idleUntil(() -> activity.findViewById(R.id.ID_PROGRESS).getVisibility() == View.GONE);
        activity.findViewById(R.id.ID_BTN_PLAY).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Play with Built-in Player", menu.getMenu().getItem(0).getTitle().toString());
        assertEquals("Play with Video App", menu.getMenu().getItem(1).getTitle().toString());
        // The listener is called directly with item 1, the added player.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("org.example.video", "org.example.video.PlayActivity"), started.getComponent());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The data is the movie's stream URL on the panel, and starting the player marks the movie
        // seen.
        assertEquals(TestSession.SERVER + "movie/demo/demo1234/202.mkv", started.getDataString());
        assertEquals(Arrays.asList("202"), AppConstants.MOVIE_EVER_SEEN_LIST);

        // an app without a launcher entry starts the same way
        dropLauncher(activity);
        // The same menu item, clicked again after the launcher entry is gone.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList(started.getComponent(), Intent.ACTION_VIEW, started.getDataString()), Arrays.asList(again.getComponent(), again.getAction(), again.getDataString()));
    }
}
