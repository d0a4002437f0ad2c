/*
 * Checks that following a link to the KZ server host reloads its root with a locale query. A fresh
 * launch after finishing is expected to start on that host again.
 */
package com.telneto.web;

import static com.telneto.web.Fixture.launch;
import static com.telneto.web.Fixture.lastLoaded;
import static com.telneto.web.Fixture.override;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSwitchTest {
    @Test
    public void regionalServerLinkIsSavedForNextStart() {
        MainActivity activity = launch();
        String kz = "https://" + MainActivity.TOUCH_WEB_KZ_SERVER_HOST;
        assertTrue(override(activity, kz + "/stations"));
        assertTrue(lastLoaded(activity).startsWith(kz + "/?locale="));

        // The second launch is a new activity instance, so its check passes only if the host
        // outlives the first one.
        activity.finish();
        assertTrue(lastLoaded(launch()).startsWith(kz + "/?locale="));
    }
}
