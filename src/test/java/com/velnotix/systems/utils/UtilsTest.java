/*
 * Checks that Utils builds stream URLs from preferences written to the Robolectric application.
 * makeCatchUpTVURL also reads the static Utils.serverInfo timezone, so the test sets it just for
 * that call and puts null back afterwards.
 */
package com.velnotix.systems.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velnotix.systems.model.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    // The players get Xtream paths built from the saved server_url (ending in "/"), username and password.
    @Test
    public void streamUrlsAreTheXtreamPaths() {
        Context context = RuntimeEnvironment.getApplication();
        Utils.setSharePreferenceValue(context, "server_url", "http://localhost:8880/");
        Utils.setSharePreferenceValue(context, "username", "anna");
        Utils.setSharePreferenceValue(context, "password", "secret");
        assertEquals("http://localhost:8880/live/anna/secret/12.ts", Utils.makeStreamURL(context, "12"));

        Utils.serverInfo = new ServerInfo();
        Utils.serverInfo.timezone = "Europe/Berlin";
        long start = 1704110400000L; // 2024-01-01 12:00 UTC, 13:00 in Berlin
        // The segment 45 is the length in minutes, end minus start. The start is written as
        // date:HH-mm in the server's zone.
        assertEquals("http://localhost:8880/timeshift/anna/secret/45/2024-01-01:13-00/12.ts",
                Utils.makeCatchUpTVURL(context, "12", new Date(start), new Date(start + 45 * 60 * 1000L)));
        Utils.serverInfo = null;
    }
}
