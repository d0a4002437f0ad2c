/*
 * Saves a file that a page holds as a blob into the shared Downloads folder, using the WebView's
 * JavaScript bridge. getBase64StringFromBlobUrl builds a javascript: URL that, once loaded into
 * the WebView, fetches the blob inside the page, reads it as a base64 data URL and calls
 * getBase64FromBlobData through the object registered under NAME. That method strips the data-URL
 * header, decodes the bytes, writes them to disk and reports the outcome in a toast.
 */
package com.telneto.web;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JavaScriptInterface {
    /**
     * The generated script calls the bridge by this name, and the tests look the object up by it,
     * so it must match the name the instance is registered under.
     */
    static final String NAME = "Android";

    /**
     * Used only to show the result toast.
     */
    private final Context context;

    public JavaScriptInterface(Context context) {
        this.context = context;
    }

    // The page hands a blob over as a base64 data URL ("data:<mime type>;base64,<data>")
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data, String mimeType, String fileName) {
        String message;
        try {
            // Keeps everything after the first comma, which drops the "data:<type>;base64,"
            // prefix. With no comma, indexOf gives -1, so the whole string is decoded. Malformed
            // base64 makes Base64.decode throw IllegalArgumentException, and the catch below turns
            // that into the error toast.
            byte[] bytes = Base64.decode(base64Data.substring(base64Data.indexOf(',') + 1), Base64.DEFAULT);
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // A false result from mkdirs, as when the folder already exists, is ignored. A real
            // failure shows up as an IOException from the stream below.
            directory.mkdirs();
            // fileName is joined to the folder as given, so a name with a path separator points
            // into a subfolder. If that subfolder is missing, the stream constructor throws
            // FileNotFoundException, which is an IOException and gives the error toast.
            // Try-with-resources closes the stream even when write fails.
            try (FileOutputStream out = new FileOutputStream(new File(directory, fileName))) {
                out.write(bytes);
            }
            message = "File downloaded\n" + fileName;
        } catch (IOException | IllegalArgumentException e) {
            message = "File download error";
        }
        // message is assigned in two branches, so it is not effectively final and the lambda
        // cannot capture it; this copy can be captured.
        final String text = message;
        // Bridge methods are invoked on a WebView background thread rather than the main thread,
        // so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Returns a javascript: URL for WebView.loadUrl, so the script runs inside the page, where the
     * blob: URL resolves. blobUrl, mimeType and fileName are pasted between single quotes exactly
     * as written. Only a 200 response reaches the FileReader, so on any other status the bridge is
     * never called and no toast appears. reader.result is the full data URL, which
     * getBase64FromBlobData trims at the first comma.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl, String mimeType, String fileName) {
        return "javascript:(function() { var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '" + blobUrl + "', true);" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function() {" +
                "  if (this.status == 200) {" +
                "    var reader = new FileReader();" +
                "    reader.onloadend = function() { " + NAME + ".getBase64FromBlobData(reader.result, '" + mimeType + "', '" + fileName + "'); };" +
                "    reader.readAsDataURL(this.response);" +
                "  }" +
                "};" +
                "xhr.send(); })()";
    }
}
