/*
 * Robolectric tests for MainActivity's behaviour around its WebView. They cover the start URL and
 * bridge setup, the permission dialog, routing of links and deep links, file choosing, copying the
 * page link, the offline page, back navigation, pull-to-refresh, reload on resume, and page
 * permission and SSL prompts. Most tests start the activity with Fixture.launch and then call the
 * WebView's client callbacks directly, as the WebView would. They check the URL loaded, the intent
 * started or the toast shown. The two short tests at the end cover another activity and
 * NotificationChannelFactory.
 */
package com.telneto.web;

import static com.telneto.web.Fixture.HOST;
import static com.telneto.web.Fixture.client;
import static com.telneto.web.Fixture.error;
import static com.telneto.web.Fixture.idle;
import static com.telneto.web.Fixture.lastLoaded;
import static com.telneto.web.Fixture.launch;
import static com.telneto.web.Fixture.override;
import static com.telneto.web.Fixture.request;
import static com.telneto.web.Fixture.visit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Order matters: the requested array is compared element by element, and the dialog lists the
     * same three permissions in this order.
     */
    private static final String[] ASKED = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void launcherOpensServerWithDeviceLocale() {
        MainActivity activity = launch();
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        // The locale is appended to the root of the default host as language_country, for example
        // en_US.
        assertEquals(HOST + "/?locale=" + locale.getLanguage() + "_" + locale.getCountry(), lastLoaded(activity));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // A second bridge alongside JavaScriptInterface; copyLinkClickCopiesPageUrl calls its
        // clickText method by reflection.
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android2") != null);
    }

    @Test
    public void permissionRationaleRequestsOrFinishes() {
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rationale dialog opens on launch, and its message is the header plus one " - " line
        // per permission.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals(activity.getString(R.string.app_needs_permissions) + "\n - " + activity.getString(R.string.access_to_exact_location)
                + "\n - " + activity.getString(R.string.access_to_approximate_location) + "\n - " + activity.getString(R.string.show_notification), message);
        // Confirming the dialog leads to the runtime permission request checked below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(ASKED, request.requestedPermissions);

        int granted = PackageManager.PERMISSION_GRANTED;
        // With every permission granted, a confirmation toast appears and the activity keeps
        // running.
        activity.onRequestPermissionsResult(request.requestCode, ASKED, new int[]{granted, granted, granted});
        assertEquals(activity.getString(R.string.all_permissions_received), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A single denial is enough to show the missing-permissions toast and finish the activity.
        activity.onRequestPermissionsResult(request.requestCode, ASKED, new int[]{granted, PackageManager.PERMISSION_DENIED, granted});
        assertEquals(activity.getString(R.string.one_or_more_of_required_permissions_are_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Cancelling the dialog instead of confirming it also finishes the activity, with the same
        // toast.
        MainActivity cancelled = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(activity.getString(R.string.one_or_more_of_required_permissions_are_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void serverPageLinksOpenBrowserOrAbout() {
        MainActivity activity = launch();
        // True means the app handled the link itself, here by starting a browsable ACTION_VIEW
        // intent.
        assertTrue(override(activity, HOST + "/privacypolicy"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(HOST + "/privacypolicy"), browser.getData());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertTrue(override(activity, HOST + "/about"));
        // The about page is loaded in the WebView with the version parameter added.
        assertEquals(HOST + "/about?version=1.0", lastLoaded(activity));
    }

    @Test
    public void otherLinksGoToBrowserViewOrWebView() {
        MainActivity activity = launch();
        assertTrue(override(activity, "https://" + MainActivity.EPOWER_COMPANY_WEBSITE_HOST + "/contacts"));
        // The company-site link is also handed to an outside activity, as https.
        assertEquals(Uri.parse("https://beta-grid.example/contacts"), shadowOf(activity).getNextStartedActivity().getData());

        // A tel: link becomes an ACTION_VIEW intent carrying the same URI.
        assertTrue(override(activity, "tel:+15550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:+15550100"), dial.getData());

        // A link to any other host returns false, so the WebView loads it and no activity starts.
        assertFalse(override(activity, "https://news.example.org/article"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fileChooserHandsResultToPage() {
        MainActivity activity = launch();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        Uri[][] received = new Uri[1][];
        // Returning true tells the WebView that the app will deliver the result through the
        // callback.
        assertTrue(chrome.onShowFileChooser(activity.webView, uris -> received[0] = uris, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/7");
        // A picked item comes back to the page as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        // Preset to a non-null value, so the null seen after cancelling proves the callback ran.
        received[0] = new Uri[0];
        chrome.onShowFileChooser(activity.webView, uris -> received[0] = uris, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void copyLinkClickCopiesPageUrl() throws Exception {
        MainActivity activity = launch();
        visit(activity, HOST + "/stations/12");
        Object page = shadowOf(activity.webView).getJavascriptInterface("Android2");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(ClipboardManager.class);
        // The page's click on a link reaches clickText with the link's text; empty text copies
        // nothing.
        page.getClass().getMethod("clickText", String.class).invoke(page, "");
        assertFalse(clipboard.hasPrimaryClip());
        // The label is passed padded with spaces and the page URL is still copied, so the padding
        // does not stop the match.
        page.getClass().getMethod("clickText", String.class).invoke(page, " Скопировать ссылку ");
        assertEquals(HOST + "/stations/12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void noConnectionShowsOfflinePageAndRetryReloads() {
        MainActivity activity = launch();
        visit(activity, HOST + "/stations");
        // An error for a request to another host leaves the page alone.
        client(activity).onReceivedError(activity.webView, request("https://maps.googleapis.com/maps/api/js"), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertNull(shadowOf(activity.webView).getLastLoadData());
        // An error reported by a different WebView is ignored as well.
        client(activity).onReceivedError(new WebView(activity), request(HOST + "/stations"), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertNull(shadowOf(activity.webView).getLastLoadData());

        client(activity).onReceivedError(activity.webView, request(HOST + "/stations"), error(WebViewClient.ERROR_HOST_LOOKUP));
        // The offline page is loaded as base64 data; decoding it reveals the message and a retry
        // link using the custom touch-app: scheme.
        String page = new String(Base64.decode(shadowOf(activity.webView).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(page.contains(activity.getString(R.string.no_connection_to_server)));
        assertTrue(page.contains("href=\"touch-app:refreshPage\""));

        // Loading a blank page first means the assertion below passes only if the retry reloads
        // the stored URL.
        activity.webView.loadUrl("about:blank");
        assertTrue(override(activity, "touch-app:refreshPage"));
        assertEquals(HOST + "/stations", lastLoaded(activity));
    }

    @Test
    public void backKeyWalksVisitedHistory() {
        MainActivity activity = launch();
        visit(activity, HOST + "/?locale=en_US");
        visit(activity, HOST + "/stations");
        visit(activity, "https://news.example.org/article");
        // Back, with three pages visited, returns to the one before the last and is reported as
        // handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(HOST + "/stations", lastLoaded(activity));
    }

    @Test
    public void swipeRefreshReloadsExceptOnStartPages() throws Exception {
        MainActivity activity = launch();
        visit(activity, HOST + "/login");
        // Pull-to-refresh is off on the login page and back on elsewhere.
        assertFalse(activity.swipeRefreshLayout.isEnabled());
        visit(activity, HOST + "/stations");
        assertTrue(activity.swipeRefreshLayout.isEnabled());

        // SwipeRefreshLayout has no getter for its listener, so the test reads the private field
        // to trigger a refresh.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefreshLayout)).onRefresh();
        idle(10);
        // A refresh causes exactly one reload and leaves the spinner stopped.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void deepLinksLoadOnServerHostElseBrowser() {
        // A touchstations: link on the server host is loaded in the WebView as https.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("touchstations://" + MainActivity.EPOWER_SERVER_HOST + "/stations/5"));
        ActivityController<MainActivity> controller = Fixture.start(link);
        MainActivity activity = controller.get();
        assertEquals(HOST + "/stations/5", lastLoaded(activity));

        // A link to another host, under another custom scheme, goes to the browser as https and
        // leaves the WebView on the previous page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("urbanpower://other.example/map")));
        assertEquals(Uri.parse("https://other.example/map"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(HOST + "/stations/5", lastLoaded(activity));
    }

    @Test
    public void resumeReloadsServerPageExceptLogin() {
        Fixture.online();
        ActivityController<MainActivity> controller = Fixture.start(Fixture.launcherIntent());
        MainActivity activity = controller.get();
        activity.webView.loadUrl(HOST + "/stations");
        // Pausing and resuming on a server page reloads it once; on the login page the count stays
        // at one.
        controller.pause().resume();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        activity.webView.loadUrl(HOST + "/login");
        controller.pause().resume();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void pagePermissionsOnlyForServerAndSslErrorsCancel() {
        MainActivity activity = launch();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        boolean[] allowed = new boolean[1];
        // Geolocation is granted to the server host and refused for any other origin.
        chrome.onGeolocationPermissionsShowPrompt(HOST, (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        chrome.onGeolocationPermissionsShowPrompt("https://news.example.org/", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);

        String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[][] granted = new String[1][];
        // Camera and microphone requests from the server are granted as asked; from another origin
        // they are denied, and grant must not be called.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(HOST); }
            public String[] getResources() { return resources; }
            public void grant(String[] grantedResources) { granted[0] = grantedResources; }
            public void deny() { }
        });
        assertArrayEquals(resources, granted[0]);
        boolean[] denied = new boolean[1];
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://news.example.org/"); }
            public String[] getResources() { return resources; }
            public void grant(String[] grantedResources) { fail(); }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);

        boolean[] proceeded = new boolean[1];
        int[] cancelled = new int[1];
        // On an SSL error the load is cancelled and never proceeds. The error itself is passed as
        // null, so the outcome cannot depend on its details.
        client(activity).onReceivedSslError(activity.webView, new SslErrorHandler() {
            public void proceed() { proceeded[0] = true; }
            public void cancel() { cancelled[0]++; }
        }, null);
        assertFalse(proceeded[0]);
        assertTrue(cancelled[0] > 0);
    }

    @Test
    public void flutterVersionActivityStarts() {
        // Builds another app activity with the same simple name and checks that setup does not
        // finish it.
        Activity activity = Robolectric.buildActivity(com.example.flutter_new_energy_app.MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void notificationChannelFactoryCreatesAskedChannel() {
        // The factory keeps the id, name and importance it is given.
        NotificationChannel channel = NotificationChannelFactory.create("charging", "Charging", NotificationManager.IMPORTANCE_HIGH);
        assertEquals("charging", channel.getId());
        assertEquals("Charging", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
