/*
 * Robolectric tests for how the app reacts to connectivity. The first test drives the
 * ConnectivityManager network callbacks the activity registered, losing and then regaining the
 * network. It checks the offline banner and that the page which failed to load is loaded again
 * when the network returns. The second test checks the emulator detection that chooses between
 * ping and the ConnectivityManager check, and runs that check with and without a validated
 * network.
 */
package com.telneto.web;

import static com.telneto.web.Fixture.HOST;
import static com.telneto.web.Fixture.client;
import static com.telneto.web.Fixture.context;
import static com.telneto.web.Fixture.error;
import static com.telneto.web.Fixture.idle;
import static com.telneto.web.Fixture.lastLoaded;
import static com.telneto.web.Fixture.launch;
import static com.telneto.web.Fixture.request;
import static com.telneto.web.Fixture.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class InternetMonitoringTest {
    @Test
    public void bannerFollowsNetworkAndReturnReloadsStoredPage() {
        Fixture.online();
        MainActivity activity = launch();
        View banner = activity.findViewById(R.id.internetNotAvailable);
        assertEquals(View.GONE, banner.getVisibility());
        visit(activity, HOST + "/stations");
        // A host-lookup failure on /stations makes this the page expected to be reloaded once the
        // network returns.
        client(activity).onReceivedError(activity.webView, request(HOST + "/stations"), error(WebViewClient.ERROR_HOST_LOOKUP));

        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // Clears the active network info before notifying, so any check the app makes inside
        // onLost finds no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Calls onLost on every callback the app registered with ConnectivityManager.
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
        // Runs UI work the callbacks posted to the main looper before the banner is checked.
        idle(10);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Restores the saved network info so the app sees a connection when onAvailable fires.
        shadowOf(cm).setActiveNetworkInfo(connected);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
        idle(10);
        assertEquals(View.GONE, banner.getVisibility());
        // The stored failing page is loaded again, not the start page.
        assertEquals(HOST + "/stations", lastLoaded(activity));
    }

    @Test
    public void emulatorCheckPicksInternetCheckPath() {
        // A fingerprint that matches none of the emulator rules turns ping on; this relies on
        // Robolectric's other Build defaults matching no rule either.
        ShadowBuild.setFingerprint("google/oriole/oriole:15/AP4A/user/release-keys");
        Web.checkIsLaunchedEmulator();
        assertTrue(MainActivity.use_ping_command_for_check_internet);

        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AE3A/userdebug/dev-keys");
        Web.checkIsLaunchedEmulator();
        assertFalse(MainActivity.use_ping_command_for_check_internet);
        // Nothing has marked the active network as validated yet, so the ConnectivityManager path
        // reports offline.
        assertFalse(Web.isInternetAvailable(context(), false));
        Fixture.online();
        assertTrue(Web.isInternetAvailable(context(), false));
    }
}
