/*
 * Robolectric tests for the two download paths of the app's WebView. A blob: URL goes through an
 * evaluated script, then a javascript: URL, then the JavaScriptInterface bridge, and ends as a
 * file in Downloads. An http(s) URL goes to DownloadManager with the page's cookie attached. Each
 * path is checked for both its success toast and its error toast.
 */
package com.telneto.web;

import static com.telneto.web.Fixture.HOST;
import static com.telneto.web.Fixture.idle;
import static com.telneto.web.Fixture.lastLoaded;
import static com.telneto.web.Fixture.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void blobDownloadGoesThroughJavaScriptInterfaceToFile() throws Exception {
        MainActivity activity = launch();
        String blob = "blob:" + HOST + "/4f1c2a";
        // With a blob: URL and an empty content disposition, the listener first evaluates a script
        // in the page; the next assertion checks that this script carries the blob URL.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(blob, "agent", "", "application/pdf", 5);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains(blob));
        // The callback receives the file name the way evaluateJavascript delivers a string,
        // wrapped in JSON quotes. The app then loads the fetch script built for that name.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"report.pdf\"");
        String script = lastLoaded(activity);
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains(blob) && script.contains("report.pdf"));
        assertTrue(script.contains(JavaScriptInterface.NAME + ".getBase64FromBlobData("));

        // Robolectric's WebView runs no JavaScript, so the test plays the page's part and calls
        // the bridge directly.
        JavaScriptInterface page = (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface(JavaScriptInterface.NAME);
        byte[] data = "%PDF-".getBytes(StandardCharsets.US_ASCII);
        page.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString(data, Base64.NO_WRAP), "application/pdf", "report.pdf");
        // The toast is posted to the main looper and exists only after the looper runs.
        idle(10);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals("File downloaded\nreport.pdf", ShadowToast.getTextOfLatestToast());

        // A name inside a missing subfolder makes the file stream fail, which produces the error
        // toast.
        page.getBase64FromBlobData("data:application/pdf;base64,JVBERi0=", "application/pdf", "no-such-folder/report.pdf");
        idle(10);
        assertEquals("File download error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpDownloadIsEnqueuedWithCookieAndEmptyUrlToastsError() {
        MainActivity activity = launch();
        String url = HOST + "/files/invoice.pdf";
        // The cookie set for this URL is expected on the DownloadManager request as a "cookie"
        // header.
        CookieManager.getInstance().setCookie(url, "session=42");
        DownloadListener listener = shadowOf(activity.webView).getDownloadListener();
        listener.onDownloadStart(url, "agent", "attachment; filename=invoice.pdf", "application/pdf", 100);
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        // Exactly one request is enqueued, and the toast names the file taken from the content
        // disposition.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("cookie", "session=42")));
        assertEquals("File download started\ninvoice.pdf", ShadowToast.getTextOfLatestToast());

        // An empty URL ends in the error toast.
        listener.onDownloadStart("", "agent", "", "application/pdf", 0);
        assertEquals("File download error", ShadowToast.getTextOfLatestToast());
    }
}
