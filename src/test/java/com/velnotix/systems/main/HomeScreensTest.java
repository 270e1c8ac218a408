/*
 * Robolectric tests open the TV splash, the default skin's home screen, and the live, account and
 * messages screens with the extras their callers pass, against stub servers. Each test checks what
 * these screens show and start. home() logs in, clears the category lists and returns the home
 * activity only once SERIES_MAP has filled, which marks the end of its preload chain. Results
 * between activities are passed by hand: the player's result code and intent are fed back to the
 * home screen, which uses the returned category on its next Live launch. The reminder test
 * advances the main looper past the home screen's 30 s check and reads the started intent from the
 * application.
 */
package com.velnotix.systems.main;

import static com.velnotix.systems.TestSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.velnotix.stubs.StubServers;
import com.velnotix.systems.R;
import com.velnotix.systems.TestSession;
import com.velnotix.systems.main.dark.LivePlayerActivity;
import com.velnotix.systems.main.dark.MainDarkActivity;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

// The splash for TVs, the skin-4 home screen with its live screen and reminders, and catch-up,
// each opened as its callers open it, against the panel stand-in.
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * Collects the channels' display names in list order, so the filtered EPG list can be compared
     * as plain strings.
     */
    private static List<String> names(List<ChannelItem> channels) {
        List<String> names = new ArrayList<>();
        for (ChannelItem channel : channels)
            names.add(channel.m_sTvName);
        return names;
    }

    // The home screen of the default skin after login, once its preload chain has run to the end.
    private static MainDarkActivity home() throws Exception {
        LiveScreens.loggedIn();
        Utils.bIsFireStick = false;
        AppConstants.MOVIE_CATEGORY_LIST.clear();
        AppConstants.SERIES_CATEGORY_LIST.clear();
        MainDarkActivity activity = Robolectric.buildActivity(MainDarkActivity.class).setup().get();
        // Returning before SERIES_MAP fills would leave later preload steps running while a test
        // inspects or clicks the screen.
        TestSession.idleUntil(() -> !AppConstants.SERIES_MAP.isEmpty());
        return activity;
    }

    @Test
    public void leanbackSplashShowsTheAccountSwitchUserHandsIt() {
        // The stub servers must be listening before the splash makes its login and licence
        // requests.
        StubServers.ensureStarted();
        Utils.setSharePreferenceValue(RuntimeEnvironment.getApplication(), "is_first_start_up", "false");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeanbackSplashActivity.class)
                .putExtra("username", "demo").putExtra("password", "demo1234")
                .putExtra("security_code", "1234").putExtra("server_url", TestSession.SERVER);
        LeanbackSplashActivity activity = Robolectric.buildActivity(LeanbackSplashActivity.class, intent).setup().get();
        String refused = activity.getString(R.string.bad_code_error);
        // The refusal text appears only after the licence request has been answered, so the test
        // idles until the error view shows it.
        TestSession.idleUntil(() -> text(activity, R.id.ID_TEXT_ERROR).equals(refused));

        // The licence stand-in refuses every code, so the splash stays on its login form.
        assertEquals(Arrays.asList("demo", "demo1234", "1234", refused),
                Arrays.asList(text(activity, R.id.ID_TEXT_USERNAME), text(activity, R.id.ID_TEXT_PASSWORD),
                        text(activity, R.id.ID_TEXT_CODE), text(activity, R.id.ID_TEXT_ERROR)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ID_LL_LOGIN).getVisibility());
    }

    @Test
    public void darkHomeOpensTheLivePlayerOnTheCategoryItHandsBack() throws Exception {
        MainDarkActivity activity = home();
        // The home screen shows the logged-in user's name.
        assertEquals("demo", text(activity, R.id.ID_TEXT_USER));

        activity.findViewById(R.id.ID_RL_LIVE_TV).performClick();
        // Live is started for a result, so the category the player hands back can be delivered to
        // the home screen.
        ShadowActivity.IntentForResult live = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LivePlayerActivity.class.getName(), live.intent.getComponent().getClassName());
        assertEquals(0, live.intent.getIntExtra("streamIndex", -1));
        assertEquals(0, live.intent.getIntExtra("categoryIndex", -1));
        // Before the player opens, the home screen has filtered seven channels for category 0.
        assertEquals(7, AppConstants.EPG_FILTERED_DATA.size());

        // The player plays the first channel; it hands back the category it showed last (2: News),
        // and Live opens on that one next time.
        LivePlayerActivity player = Robolectric.buildActivity(LivePlayerActivity.class, live.intent).setup().get();
        assertEquals("Velnotix News", text(player, R.id.ID_TEXT_CHANNEL_NAME));
        ((TabLayout) player.findViewById(R.id.ID_TAB_LAYOUT)).getTabAt(2).select();
        // The player may need more than one Back press to finish, so the loop stops as soon as
        // isFinishing is true and gives up after three presses.
        for (int i = 0; i < 3 && !player.isFinishing(); i++)
            player.onBackPressed();
        // The player was built on its own, so its result code and result intent are handed to the
        // home screen explicitly.
        shadowOf(activity).receiveResult(live.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        activity.findViewById(R.id.ID_RL_LIVE_TV).performClick();
        live = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, live.intent.getIntExtra("categoryIndex", -1));
        // Category 2 (News) holds these three channels in this order.
        assertEquals(Arrays.asList("Velnotix News", "World Report", "Velnotix News HD"), names(AppConstants.EPG_FILTERED_DATA));
    }

    @Test
    public void darkHomeIconsOpenTheAccountAndTheMessages() throws Exception {
        MainDarkActivity activity = home();
        activity.findViewById(R.id.ID_IMG_ACCOUNT).performClick();
        Intent account = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        AccountActivity accountScreen = Robolectric.buildActivity(AccountActivity.class, account).setup().get();
        assertEquals(Arrays.asList("demo", "Active"), Arrays.asList(text(accountScreen, R.id.ID_TEXT_USERNAME), text(accountScreen, R.id.ID_TEXT_STATUS)));

        activity.findViewById(R.id.ID_IMG_NOTIFICATION).performClick();
        Intent messages = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), messages.getComponent().getClassName());
        NotificationActivity messagesScreen = Robolectric.buildActivity(NotificationActivity.class, messages).setup().get();
        assertEquals("Welcome to the demo panel", text(messagesScreen, R.id.ID_TEXT_USER_MESSAGE));
    }

    @Test
    public void dueReminderOpensTheLiveScreenOfTheSkinOnItsChannel() throws Exception {
        MainDarkActivity activity = home();
        // The due reminder starts in 10 minutes and the later one in 2 hours; only channel 4's
        // reminder is expected to fire on this check.
        ItemTopic due = new ItemTopic();
        due.m_sChannelNumber = "4";
        due.m_dateTopicStart = new Date(System.currentTimeMillis() + 10 * 60 * 1000);
        due.m_dateTopicEnd = new Date(System.currentTimeMillis() + 40 * 60 * 1000);
        ItemTopic later = new ItemTopic();
        later.m_sChannelNumber = "5";
        later.m_dateTopicStart = new Date(System.currentTimeMillis() + 120 * 60 * 1000);
        later.m_dateTopicEnd = new Date(System.currentTimeMillis() + 150 * 60 * 1000);
        AppConstants.REMINDER_TOPIC_ARRAY.addAll(Arrays.asList(due, later));

        // The home screen checks the reminders every 30 s and broadcasts "ReminderAction".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A second idle runs the work posted by the 30 s tick, including the broadcast's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // The player is started outside any activity, so the intent is read from the application's
        // shadow and must carry FLAG_ACTIVITY_NEW_TASK.
        Intent live = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("4", live.getStringExtra("reminder_channel_number"));
        assertTrue((live.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        LivePlayerActivity player = Robolectric.buildActivity(LivePlayerActivity.class, live).setup().get();
        assertEquals("Cinéma Classique", text(player, R.id.ID_TEXT_CHANNEL_NAME));
        // The fired reminder is removed from the array, while the later one stays queued.
        assertEquals(Arrays.asList(later), AppConstants.REMINDER_TOPIC_ARRAY);
    }
}
