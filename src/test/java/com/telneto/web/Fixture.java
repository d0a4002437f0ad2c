/*
 * Shared helpers for the Robolectric tests. start builds MainActivity through its lifecycle and
 * then advances the main looper 600 ms so delayed startup work runs; launch does the same with the
 * launcher intent. Tests that need the app to see a network call online before launching, because
 * it sets both the emulator fingerprint and the connectivity state the app reads. The remaining
 * helpers reach into the WebView's shadow for its client and last URL, or build minimal request
 * and error objects to feed it.
 */
package com.telneto.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.Map;

/** Starts MainActivity as the launcher does and hands the WebView's callbacks what a page would. */
final class Fixture {
    /**
     * Base https URL of the default server host; tests compare loaded URLs against it.
     */
    static final String HOST = "https://" + MainActivity.EPOWER_SERVER_HOST;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcherIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible in that order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Robolectric's paused main looper runs nothing by itself; 600 ms of simulated time lets
        // startup tasks posted with delays up to that length run.
        idle(600);
        return controller;
    }

    static MainActivity launch() {
        return start(launcherIntent()).get();
    }

    /** An emulator whose active network has validated internet: the app's check says online. */
    static void online() {
        // The fingerprint starts with "generic", so Web.checkIsLaunchedEmulator turns ping off and
        // Web.isInternetAvailable takes the ConnectivityManager path configured below.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15");
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // VALIDATED is the capability Web.isInternetAvailable tests for.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    static void idle(long millis) {
        // Advances the simulated clock and runs every task that falls due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    static String lastLoaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** The WebView reports a page as visited, as it does after each load. */
    static void visit(MainActivity activity, String url) {
        client(activity).doUpdateVisitedHistory(activity.webView, url, false);
        // Robolectric's WebView takes the click script that the app injects for the page's URL
        activity.webView.loadUrl(url);
    }

    static boolean override(MainActivity activity, String url) {
        // Returns the app's WebViewClient decision: true means the app handled the URL itself,
        // false lets the WebView load it.
        return client(activity).shouldOverrideUrlLoading(activity.webView, request(url));
    }

    static WebResourceRequest request(String url) {
        // A top-level GET with a user gesture and no headers, as a tapped link would produce.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceError error(int code) {
        // Wraps an error code such as WebViewClient.ERROR_HOST_LOOKUP together with a matching
        // description.
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }
}
