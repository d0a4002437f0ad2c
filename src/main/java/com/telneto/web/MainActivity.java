/*
 * Hosts a full-screen WebView that shows the selected server's web app and hands to Android
 * whatever the page cannot handle itself. onCreate wires the view clients, JavaScript bridges,
 * download handling, swipe refresh and gesture overlay, then loads the start page and starts
 * connectivity monitoring. shouldOverrideUrlLoading and processStartIntent decide for each URL
 * whether to stay in the WebView, switch server, open a browser or pick a navigation app. The
 * active server lives in serverWebHost and the URLs derived from it, which are set only through
 * setServerWebHost and persisted in shared preferences. The custom back stack in visitedUrlHistory
 * and the no-server state in isNoServerConnected and urlNoServerConnected are shared by the
 * WebView callbacks, the back key, swipe refresh and the network callbacks.
 */
package com.telneto.web;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telneto.web.preferences.SaveSharedPreferences;
import com.telneto.web.ui.ArrayAdapterWithIcon;
import com.telneto.web.utils.TPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    private final static String TAG = "MainActivity";
    private final static boolean bDebugBuild = false;
    final boolean FCM_ENABLED = false;

    final boolean SHOW_ERROR_DESCRIPTION_WHEN_CONNECTION_ERROR = false;

    WebView webView;
    SwipeRefreshLayout swipeRefreshLayout;
    GestureOverlayView gestureOverlayView;
    /**
     * Loaded from a raw resource in onCreate and queried by handleGestureListener to recognize the
     * server-switch gestures.
     */
    private GestureLibrary gestureLib;// Gesture library
    ProgressBar progressBar;
    boolean isEmptyFCMToken;

    /**
     * Last text put on the clipboard by clipboardCopy; it is reset to an empty string one second
     * later, so only rapid repeats are suppressed.
     */
    private String lastCopyedText;
    /**
     * URL as last recorded, after normalization, by doUpdateVisitedHistory; it is what gets copied
     * when the page's copy-link label is clicked.
     */
    String currentLoadedPageUrl;

    /**
     * Bare host of the active server, e.g. app.alpha-kiosk.example. The three fields below are all
     * set together in setServerWebHost, so change them only through that method to keep them in
     * step.
     */
    private String serverWebHost;
    private String serverWebHostUrl;
    private String serverApiHost;
    private String serverApiHostUrl;

    /**
     * Pending result callback of a page's file input; it is held between onShowFileChooser and
     * onActivityResult and nulled once answered.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    /**
     * Lets onActivityResult recognize the file chooser result; it differs from the permission
     * request code 124 so the two results never mix.
     */
    private static final int REQUEST_CODE_ASK_FILECHOOSER = 125;

    /**
     * Shared preferences key for the chosen server host; onCreate reads it back so the app reopens
     * on the last server used.
     */
    static final String PREFERENCES_SERVER_HOST = "server_host";
    /**
     * Server hosts are matched exactly against URL hosts and select the API host in
     * setServerWebHost. TOUCH_ADMIN and TOUCH_WEB_PROD share one value, so only one of them can
     * appear as a case label in a switch.
     */
    static final String EPOWER_SERVER_HOST = "app.beta-grid.example";
    static final String URBAN_SERVER_HOST = "app.gamma-charge.example";
    static final String ETP_SERVER_HOST = "app.epsilon-transit.example";
    static final String TOUCH_ADMIN_SERVER_HOST = "app.alpha-kiosk.example";
    static final String TOUCH_WEB_PROD_SERVER_HOST = "app.alpha-kiosk.example";
    static final String TOUCH_WEB_STAGE_SERVER_HOST = "app.stage.alpha-kiosk.example";
    static final String TOUCH_WEB_TJ_SERVER_HOST = "tj.alpha-kiosk.example";
    static final String TOUCH_WEB_JO_SERVER_HOST = "jo.alpha-kiosk.example";
    static final String TOUCH_WEB_AZ_SERVER_HOST = "az.alpha-kiosk.example";
    static final String TOUCH_WEB_EU_SERVER_HOST = "eu.alpha-kiosk.example";
    static final String TOUCH_WEB_KG_SERVER_HOST = "kg.alpha-kiosk.example";
    static final String TOUCH_WEB_KZ_SERVER_HOST = "kz.alpha-kiosk.example";
    static final String TOUCH_WEB_UZ_SERVER_HOST = "uz.alpha-kiosk.example";
    static final String EPOWER_SERVER_DEFAULT_PATH = "/";
    static final String URBAN_SERVER_DEFAULT_PATH = "/";
    static final String ETP_SERVER_DEFAULT_PATH = "/";
    static final String TOUCH_ADMIN_SERVER_DEFAULT_PATH = "/admin";
    static final String TOUCH_WEB_SERVER_DEFAULT_PATH = "/";

    /**
     * Company website hosts; links to any of them are opened in an external browser instead of the
     * WebView.
     */
    static final String EPOWER_COMPANY_WEBSITE_HOST = "beta-grid.example";
    static final String URBAN_COMPANY_WEBSITE_HOST = "gamma-charge.example";
    static final String ETP_COMPANY_WEBSITE_HOST = "delta-site.example";
    static final String TOUCH_COMPANY_WEBSITE_HOST = "alpha-kiosk.example";

    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /**
     * True only when the app runs under the TOUCH_WEB_APP_PACKAGE package name; it gates the
     * gesture overlay and the status bar server indicator.
     */
    private boolean isTouchClientWebApp;

    /**
     * Hand-kept back stack of server page URLs. The string "1" is a marker for a run of external
     * pages, so one back press from an external page returns to the last server page.
     */
    private List<String> visitedUrlHistory = new ArrayList<>();

    static final String EPOWER_APP_PACKAGE = "com.epower.android";
    static final String URBAN_APP_PACKAGE = "com.urbanpowers.android";
    static final String ETP_APP_PACKAGE = "ru.electrotransport.touch";
    static final String TOUCH_ADMIN_APP_PACKAGE = "com.telneto.admin";

    static final String TOUCH_WEB_APP_PACKAGE = "com.telneto.android";

    /**
     * URL scheme of the retry link on the generated no-connection page; shouldOverrideUrlLoading
     * intercepts it.
     */
    static final String TOUCH_WEB_APP_INTERNAL_PROTOCOL = "touch-app";

    static final String ANDROID_PERMISSION_ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    static final String ANDROID_PERMISSION_ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    static final String ANDROID_PERMISSION_ACCESS_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    static final String ANDROID_PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    static final String ANDROID_PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    static final boolean isDebug = true;

    /**
     * Passed as the second argument to Web.isInternetAvailable on each internet probe.
     */
    public static boolean use_ping_command_for_check_internet;

    /**
     * Builds the whole screen. Order matters: the WebView clients read serverWebHost, which is set
     * further down before the first loadUrl, and the launching intent's link is handled only after
     * that first load has been requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decided once from the running package name; it later controls whether the gesture
        // overlay and the status bar colour are used.
        isTouchClientWebApp = TOUCH_WEB_APP_PACKAGE.equals(getPackageName());
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.web);
        progressBar = findViewById(R.id.progress);
        swipeRefreshLayout = findViewById(R.id.swipe);

        gestureOverlayView = findViewById(R.id.gestures1);

        // Get gestures library
        gestureLib = GestureLibraries.fromRawResource(this, R.raw.gestures2);

        // Without a loaded library the gestures cannot be recognized, so the activity is finished.
        if (!gestureLib.load()) {
            finish();
        }

        gestureOverlayView.addOnGesturePerformedListener(handleGestureListener);

        // The overlay sits above the page, so each touch is forwarded to the WebView, and also to
        // the swipe layout while refresh is enabled, which keeps scrolling and pull-to-refresh
        // working beneath it.
        gestureOverlayView.setOnTouchListener((View view, MotionEvent motionEvent) ->
        {
            if (swipeRefreshLayout.isEnabled()) {
                swipeRefreshLayout.onTouchEvent(motionEvent);
                webView.onTouchEvent(motionEvent);
            }
            else {
                webView.onTouchEvent(motionEvent);
            }

            return view.onTouchEvent(motionEvent);
        });

        // Asked before the page loads so location access can be granted early; a refusal can
        // finish the activity, either from the dialog or from onRequestPermissionsResult.
        askRuntimePermission();

        // Handles every download the page triggers. An empty URL only shows an error toast, a
        // blob: URL is resolved inside the page, and any other URL goes to the system
        // DownloadManager.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (url == null || url.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "File download error", Toast.LENGTH_LONG).show();
                }
                else if (url.startsWith("blob:")) {
                    // Look up the download file name of the link pointing to this blob
                    webView.evaluateJavascript("(function() { var links = document.getElementsByTagName(\"a\");\n" +
                            "for (var i = 0, len = links && links.length; i < len; ++i)\n" +
                            "{\n" +
                            "  var link = links[i];\n" +
                            "  if (link.href == \"" + url + "\")\n" +
                            "  {\n" +
                            "    return link.download;\n" +
                            "  }\n" +
                            "} return '';})();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String fileName) {
                            // evaluateJavascript returns its result as JSON, so a name arrives
                            // quoted: "\"report.pdf\"" becomes report.pdf after the two strips
                            // below. A link without a name arrives as two quote characters and
                            // strips to an empty string, which skips the download.
                            Log.e(TAG, "FileName=" + fileName);

                            if (!TextUtils.isEmpty(fileName)) {
                                if (fileName.charAt(0) == '"') fileName = fileName.substring(1);
                                if (fileName.charAt(fileName.length() - 1) == '"')
                                    fileName = fileName.substring(0, fileName.length() - 1);

                                if (!TextUtils.isEmpty(fileName)) {
                                    // The JavaScriptInterface helper turns the blob URL, MIME type
                                    // and name into a script URL; loading it runs that script in
                                    // the current page, where the blob URL was created.
                                    String jsString = JavaScriptInterface.getBase64StringFromBlobUrl(url, mimetype, fileName);
                                    webView.loadUrl(jsString);
                                }
                            }
                        }
                    });
                }
                else {
                    // The name is guessed from the URL, Content-Disposition and MIME type and is
                    // used both as the notification title and as the file name in the public
                    // Downloads folder.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.trim()));
                    request.setMimeType(mimetype);
                    //------------------------COOKIE!!------------------------
                    String cookies = CookieManager.getInstance().getCookie(url);
                    // The page's cookies and user agent are copied onto the request so the
                    // DownloadManager fetch is sent with the same session as the WebView.
                    request.addRequestHeader("cookie", cookies);
                    //------------------------COOKIE!!------------------------
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading File...");
                    request.setTitle(fileName);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // enqueue returns at once; progress and completion are reported by the system
                    // notification configured above.
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "File download started\n" + fileName, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Exposes JavaScriptInterface to page scripts under the name given by its NAME constant.
        webView.addJavascriptInterface(new JavaScriptInterface(getApplicationContext()), JavaScriptInterface.NAME);

        // Keeps navigation inside the WebView only for the active server and for other http(s)
        // pages it does not recognize, and routes everything else to Android. It also drives the
        // progress bar, the custom back stack and the no-connection page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the WebView's own load. An http(s) URL that neither
                // switch below matches falls through to super, which lets the WebView load it.
                Log.e(TAG, "shouldOverrideUrlLoading url=" + request.getUrl());
                String urlSheme = request.getUrl().getScheme();
                if ("https".equals(urlSheme) || "http".equals(urlSheme)) {
                    String urlHost = request.getUrl().getHost();
                    // A link on the active server itself. A few informational paths are pushed to
                    // an external browser, /about is reloaded with the app version, and every
                    // other path stays in the WebView.
                    if (serverWebHost.equals(urlHost)) {
                        String urlPath = request.getUrl().getPath();
                        switch (urlPath) {
                            case "/forgot":
                            case "/termsofuse":
                            case "/privacypolicy":
                            case "/gides":
                                // From API 33 a selector intent with a bare http URI limits
                                // resolution to browsers while the real URL travels as the data.
                                // Older releases use the main browser selector activity instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    Intent selectorIntent = new Intent();
                                    selectorIntent.setAction(Intent.ACTION_VIEW);
                                    selectorIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    selectorIntent.setData(Uri.fromParts("http","",null));
                                    Intent browserIntent = new Intent();
                                    browserIntent.setAction(Intent.ACTION_VIEW);
                                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    browserIntent.setData(request.getUrl());
                                    browserIntent.setSelector(selectorIntent);
                                    startActivity(browserIntent);
                                }
                                else {
                                    Intent browserIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                                    browserIntent.setData(request.getUrl());
                                    safeStartActivity(browserIntent);
                                }
                                return true;
                            case "/about":
                                try {
                                    // The version name is URL-encoded, and on the stage host the
                                    // literal " (stage)" is appended after encoding, so the result
                                    // looks like /about?version=<encoded name> (stage).
                                    webView.loadUrl(serverWebHostUrl + "/about?version=" + Uri.encode(getPackageManager().getPackageInfo(getPackageName(), 0).versionName) + (TOUCH_WEB_STAGE_SERVER_HOST.equals(serverWebHost) ? " (stage)" : ""));
                                    return true;
                                } catch (PackageManager.NameNotFoundException e) {
                                    // If the package info cannot be read, returning false lets the
                                    // plain /about URL load in the WebView.
                                    return false;
                                }
                        }
                    }
                    else {
                        // Links to other hosts. Company sites open in a browser, map links become
                        // a navigation-app choice, and any listed regional or stage server host
                        // becomes the new active server.
                        switch (urlHost) {
                            case EPOWER_COMPANY_WEBSITE_HOST:
                            case TOUCH_COMPANY_WEBSITE_HOST:
                            case URBAN_COMPANY_WEBSITE_HOST:
                            case ETP_COMPANY_WEBSITE_HOST:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    Intent selectorIntent = new Intent();
                                    selectorIntent.setAction(Intent.ACTION_VIEW);
                                    selectorIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    selectorIntent.setData(Uri.fromParts("http","",null));
                                    Intent browserIntent = new Intent();
                                    browserIntent.setAction(Intent.ACTION_VIEW);
                                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    browserIntent.setData(request.getUrl());
                                    browserIntent.setSelector(selectorIntent);
                                    startActivity(browserIntent);
                                }
                                else {
                                    Intent browserIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                                    browserIntent.setData(request.getUrl());
                                    safeStartActivity(browserIntent);
                                }
                                return true;
                            // Links to this host are parsed as route coordinates by navigateRoute
                            // instead of being shown in the page.
                            case MAP_NAVIGATION_HOST:
                                navigateRoute(request);
                                return true;
                            case TOUCH_WEB_PROD_SERVER_HOST:
                            case TOUCH_WEB_STAGE_SERVER_HOST:
                            case TOUCH_WEB_TJ_SERVER_HOST:
                            case TOUCH_WEB_JO_SERVER_HOST:
                            case TOUCH_WEB_AZ_SERVER_HOST:
                            case TOUCH_WEB_KG_SERVER_HOST:
                            case TOUCH_WEB_EU_SERVER_HOST:
                            case TOUCH_WEB_KZ_SERVER_HOST:
                            case TOUCH_WEB_UZ_SERVER_HOST:
                                // The new host is saved with a synchronous commit before that
                                // server's start page loads, so a restart reopens the same server.
                                // The current host never reaches this case, because the
                                // serverWebHost check above catches it first.
                                setServerWebHost(urlHost);
                                SaveSharedPreferences.getDefaultSharedPreferences(MainActivity.this).edit().putString(PREFERENCES_SERVER_HOST, serverWebHost).commit();
                                setServerIndicator();
                                webView.loadUrl(serverWebHostUrl + "/" + makeStartupParams());
                                return true;
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
                else if (TOUCH_WEB_APP_INTERNAL_PROTOCOL.equals(urlSheme)) {
                    Log.e(TAG, "shouldOverrideUrlLoading refreshPage, url=" + request.getUrl());
                    if (isNoServerConnected && !TextUtils.isEmpty(urlNoServerConnected)) {
                        isNoServerConnected = false;
                        webView.loadUrl(urlNoServerConnected);
                    }
                    return true;
                }
                else {
                    // Any other scheme is offered to other apps. If none accepts it,
                    // safeStartActivity only logs the failure, and the WebView load is still
                    // cancelled.
                    Log.e(TAG, "shouldOverrideUrlLoading other sheme=" + urlSheme + ", url=" + request.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    safeStartActivity(intent);
                    return true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load, so no page with an invalid certificate
                // is shown.
                super.onReceivedSslError(view, handler, error);
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                Log.e(TAG, "onPageStarted url=" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);

                Log.e(TAG, "onPageFinished url=" + url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);

                // Query strings are dropped for the about page and the localized start page so
                // they compare equal to the plain URLs below, e.g. .../?locale=en_US becomes .../.
                if (url.startsWith(serverWebHostUrl + "/about")) {
                    url = serverWebHostUrl + "/about";
                }
                else if (url.startsWith(serverWebHostUrl + "/?locale")) {
                    url = serverWebHostUrl + "/";
                }

                // Pull-to-refresh is disabled on the start, about, login and chat pages and
                // enabled everywhere else, including external sites.
                swipeRefreshLayout.setEnabled(url.equals(serverWebHostUrl + "/") || url.equals(serverWebHostUrl + "/about") || url.equals(serverWebHostUrl + "/login") || url.equals(serverWebHostUrl + "/chat") ? false : true);
                // The overlay is visible only in the touch client app and only on the about or
                // login page, which is where the server-switch gestures can be drawn.
                gestureOverlayView.setVisibility(!isTouchClientWebApp || !url.equals(serverWebHostUrl + "/about") && !url.equals(serverWebHostUrl + "/login") ? View.GONE : View.VISIBLE);

                if (url.startsWith(serverWebHostUrl)) {
                    // Reaching the login page starts a fresh history, so back cannot return to
                    // pages visited before it.
                    if (url.endsWith("/login")) {
                        visitedUrlHistory.clear();
                    }
                    else {
                        // A pending external marker is dropped on returning to the server, then
                        // the URL is appended unless it repeats the last entry. For example [/,
                        // /a, "1"] followed by /a becomes [/, /a].
                        if (visitedUrlHistory.size() > 0 && "1".equals(visitedUrlHistory.get(visitedUrlHistory.size() - 1))) {
                            visitedUrlHistory.remove(visitedUrlHistory.size() - 1);
                        }

                        if (visitedUrlHistory.size() > 0) {
                            if (!url.equals(visitedUrlHistory.get(visitedUrlHistory.size() - 1))) {
                                visitedUrlHistory.add(url);
                                Log.e(TAG, "visitedUrlHistory add url=" + url);
                            }
                        }
                        else {
                            visitedUrlHistory.add(url);
                            Log.e(TAG, "visitedUrlHistory add url=" + url);
                        }
                    }
                }
                else if ((url.startsWith("http://") || url.startsWith("https://")) && visitedUrlHistory.size() > 0 && !"1".equals(visitedUrlHistory.get(visitedUrlHistory.size() - 1))) {
                    // Entering external http(s) pages pushes a single "1" marker, only when
                    // history exists and does not already end in one, so a chain of external pages
                    // costs a single back step.
                    visitedUrlHistory.add("1");
                    Log.e(TAG, "visitedUrlHistory add url=external");
                }
                currentLoadedPageUrl = url;
                // Reinstalls a document click listener on every navigation; it passes the clicked
                // element's text to Android2.clickText, which is how the copy-link label is
                // detected.
                webView.loadUrl("javascript:(function() {document.addEventListener('click', function(e) {e = e || window.event; var target = e.target || e.srcElement, text = target.textContent || target.innerText; Android2.clickText(text);});})()");

                Log.e(TAG, "doUpdateVisitedHistory url=" + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Decides whether a failed resource is worth replacing the page for. Only errors
                // tied to a recognized page and a relevant request get past the filters below, and
                // of those only a host lookup failure shows the no-connection page.
                String webViewUrl = view.getUrl();
                String requestUrl = request.getUrl().toString();
                Log.e(TAG, "onReceivedError webViewUrl=" + webViewUrl + ", requestUrl=" + requestUrl + ", errorCode=" + error.getErrorCode() + ", description=" + error.getDescription());

                // An empty current URL means no page has been committed yet, so there is nothing
                // to classify.
                if (TextUtils.isEmpty(webViewUrl)) {
                    Log.e(TAG, "onReceivedError ignore by empty view url: webViewUrl=" + webViewUrl + ", requestUrl=" + requestUrl + ", errorCode=" + error.getErrorCode() + ", description=" + error.getDescription());
                    return;
                }
                // The current page is one of three kinds: the active server, another http(s) site,
                // or the generated data: page that this method itself loads.
                boolean isServerPage = webViewUrl.startsWith(serverWebHostUrl);
                boolean isOtherInternetPage = !isServerPage && (webViewUrl.startsWith("http://") || webViewUrl.startsWith("https://"));
                boolean isNoConnectionPage = !isServerPage && !isOtherInternetPage && webViewUrl.startsWith("data:text/html");
                if (!isServerPage && !isOtherInternetPage && !isNoConnectionPage) {
                    Log.e(TAG, "onReceivedError ignore by unknown page: webViewUrl=" + webViewUrl + ", requestUrl=" + requestUrl + ", errorCode=" + error.getErrorCode() + ", description=" + error.getDescription());
                    return;
                }
                else if (error.getErrorCode() == ERROR_UNKNOWN) {
                    Log.e(TAG, "onReceivedError ignore by unknown error code: webViewUrl=" + webViewUrl + ", requestUrl=" + requestUrl + ", errorCode=" + error.getErrorCode() + ", description=" + error.getDescription());
                    return;
                }
                else if (isServerPage && !(requestUrl.startsWith(serverApiHostUrl) || requestUrl.startsWith(serverWebHostUrl)) || requestUrl.startsWith("http://127.0.0.1") || requestUrl.startsWith("https://127.0.0.1")
                        || requestUrl.startsWith("https://yandexmetrica.com") || requestUrl.startsWith("https://mc.yandex.ru") || requestUrl.startsWith("https://maps.googleapis.com") || requestUrl.startsWith("https://play.google.com") || requestUrl.startsWith("https://pay.google.com")) {
                    // Reached when a server page fails on a request to any host other than the web
                    // or API host, or when any page fails on a loopback address or one of the
                    // listed third-party hosts; such failures leave the page alone.
                    Log.e(TAG, "onReceivedError ignore by request url: webViewUrl=" + webViewUrl + ", requestUrl=" + requestUrl + ", errorCode=" + error.getErrorCode() + ", description=" + error.getDescription());
                    return;
                }

                Log.e(TAG, "onReceivedError webViewUrl=" + webViewUrl + ", requestUrl=" + requestUrl + ", errorCode=" + error.getErrorCode() + ", description=" + error.getDescription());
                // getColor returns ARGB, masking with 0xFFFFFF drops the alpha, and %06X
                // zero-pads, e.g. 0xFF0A84FF gives #0A84FF, so the colours can be used in CSS.
                final String backgroundColor = "#" + String.format("%06X", (0xFFFFFF & getColor(R.color.main_actions_color)));
                final String textColor = "#" + String.format("%06X", (0xFFFFFF & getColor(R.color.white)));
                // Only the first host lookup failure acts. While isNoServerConnected is true,
                // further failures are ignored until a retry, refresh or reconnect clears the
                // flag.
                if (!isNoServerConnected && error.getErrorCode() == ERROR_HOST_LOOKUP) {
                    isNoServerConnected = true;
                    // The URL to return to is kept unless the failing page is the no-connection
                    // page itself, so a retry never reloads the data: page.
                    if (!isNoConnectionPage) urlNoServerConnected = webViewUrl;
                    Log.e(TAG, "onReceivedError store return webViewUrl=" + urlNoServerConnected);

                    String html = "<html><head><style>body,html{height:100%;margin:0;padding:0;width:100%}body{display:table}.my-block{text-align:center;display:table-cell;vertical-align:middle}.my-button { font: 14px Arial; font-weight: 500; text-decoration: none; background-color: " + backgroundColor + "; color: " + textColor + "; line-height: 1.715em; padding: 8px 16px; min-height: 2.572em; border-radius: 7px; text-transform: uppercase; }</style></head><body><div class=\"my-block\">" + getString(R.string.no_connection_to_server) + "<br><br><a href=\"touch-app:refreshPage\" class=\"my-button\">" + getString(R.string.repeat) + "</a></div></body></html>";
                    // Loaded as base64 data, so getUrl then starts with data:text/html, which is
                    // exactly what isNoConnectionPage checks above.
                    webView.loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.e(TAG, "onReceivedHttpError url=" + request.getUrl());
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        // Grants page-level capabilities only to the active server; geolocation and permission
        // requests from any other origin are refused.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Allowed only for an https origin on the active server host. Because retain is
                // false the decision is not remembered and the prompt path runs again next time.
                callback.invoke(origin, isServerWebHostUrl(origin), false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // All requested resources are granted at once, but only to the active server
                // origin.
                if (isServerWebHostUrl(request.getOrigin().toString())) request.grant(request.getResources());
                else request.deny();
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                // A chooser still waiting is answered with null first, since its callback would
                // otherwise never complete; the new callback is then kept for onActivityResult.
                if (fileChooserCallback != null)
                    fileChooserCallback.onReceiveValue(null);

                fileChooserCallback = filePathCallback;

                // Accepts any openable file type; the accept filters in fileChooserParams are not
                // applied here.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                // The result returns in onActivityResult under REQUEST_CODE_ASK_FILECHOOSER.
                // Returning true tells the WebView that this method now owns the callback.
                startActivityForResult(chooserIntent, REQUEST_CODE_ASK_FILECHOOSER);

                return true;
            }
        });

        // Settings for the hosted web app: scripts, DOM storage and database storage are on,
        // geolocation is on with its database under the app files directory, and media may start
        // without a user gesture.
        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());

        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Read here to restore the saved server host below.
        SaveSharedPreferences preferences = SaveSharedPreferences.getDefaultSharedPreferences(this);

        // Bridge class exposed to page scripts as Android2; its methods are invoked from page
        // JavaScript rather than from Java.
        class ClipboardJavaScriptInterface {
            @JavascriptInterface
            public void copyToClipboard(String text)
            {
                // Text sent by the page is copied; clipboardCopy ignores empty text and any repeat
                // within a second.
                clipboardCopy(text);
            }

            @JavascriptInterface
            public void clickText(String text)
            {
                // The trimmed text of any clicked element is matched against the copy-link label
                // in each listed language, and a match copies the current page URL; every other
                // click is ignored.
                if (TextUtils.isEmpty(text)) return;
                switch (text.trim()) {
                    case "Copy link":
                    case "Скопировать ссылку":
                    case "Сілтемені көшіру":
                    case "Copiar enlace":
                    case "Link kopyalayın":
                        clipboardCopy(currentLoadedPageUrl);
                        break;
                }
            }
        }

        // This name must match the Android2.clickText call in the script injected by
        // doUpdateVisitedHistory.
        webView.addJavascriptInterface(new ClipboardJavaScriptInterface(), "Android2");

        if (TextUtils.isEmpty(EPOWER_SERVER_HOST)) {
            finish();
            return;
        }

        // The saved host wins, and on first launch the EPOWER host is the default. This must run
        // before any loadUrl so that serverWebHostUrl is set.
        setServerWebHost(preferences.getString(PREFERENCES_SERVER_HOST, EPOWER_SERVER_HOST));

        String firstUrl = serverWebHostUrl + "/" + makeStartupParams();

        webView.loadUrl(firstUrl);

        setServerIndicator();

        // Pull-to-refresh retries the failed page while the no-connection page is showing;
        // otherwise it reloads the current page.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // Posted so that the spinner is cleared and the reload starts on a later main-loop
                // pass instead of inside the refresh callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);

                        if (isNoServerConnected && !TextUtils.isEmpty(urlNoServerConnected)) {
                            isNoServerConnected = false;
                            webView.loadUrl(urlNoServerConnected);
                        }
                        else {
                            webView.reload();
                        }
                    }
                });
            }
        });
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.main_actions_color), getResources().getColor(R.color.main_actions_color_clicked), getResources().getColor(R.color.main_actions_color), getResources().getColor(R.color.main_actions_color_clicked));

        // Starts the network callbacks that keep the internet flags and the no-internet banner
        // current.
        startInternetMonitoring();

        // Delayed by 500 ms and issued after the start page load, so a link in the launching
        // intent replaces the start page instead of being replaced by it.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processStartIntent(getIntent(), true);
                    }
                });
            }
        }, 500);
    }

    @Override
    public void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        processStartIntent(intent, false);
    }

    private void processStartIntent(Intent intent, boolean isAppInit) {
        if (intent == null) return;

        String action = intent.getAction();
        Uri intentData = intent.getData();

        if (intentData == null) return;

        if (Intent.ACTION_VIEW.equals(action)) {
            String urlScheme = intentData.getScheme();
            if ("touchstations".equals(urlScheme)) {
                String appUrl = "https" + intentData.toString().substring("touchstations".length());
                if (isServerWebHostUrl(appUrl)) {
                    webView.loadUrl(appUrl);
                }
                else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                    safeStartActivity(browserIntent);
                }
            }
            else if ("urbanpower".equals(urlScheme)) {
                String appUrl = "https" + intentData.toString().substring("urbanpower".length());
                if (isServerWebHostUrl(appUrl)) {
                    webView.loadUrl(appUrl);
                }
                else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                    safeStartActivity(browserIntent);
                }
            }
            else if ("electrotransport".equals(urlScheme)) {
                String appUrl = "https" + intentData.toString().substring("electrotransport".length());
                if (isServerWebHostUrl(appUrl)) {
                    webView.loadUrl(appUrl);
                }
                else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                    safeStartActivity(browserIntent);
                }
            }
            else if ("https".equals(urlScheme)) {
                String url = intentData.toString();
                if (isServerWebHostUrl(url)) {
                    webView.loadUrl(url);
                }
                else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    safeStartActivity(browserIntent);
                }
            }
        }
    }

    /**
     * True only for an https URL whose host equals the active server host, ignoring case; empty
     * input, or no server set yet, gives false.
     */
    private boolean isServerWebHostUrl(String url) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(serverWebHost)) return false;
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && serverWebHost.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Sets the web host and derives the web URL and API host from it, e.g. kz.alpha-kiosk.example
     * gives api.kz.alpha-kiosk.example, while the stage host maps to api.stage. followed by the
     * company host. A host not listed keeps the API host from the previous call.
     */
    public void setServerWebHost(String serverWebHost)
    {
        this.serverWebHost = serverWebHost;
        serverWebHostUrl = "https://" + serverWebHost;

        switch (serverWebHost) {
            case TOUCH_WEB_UZ_SERVER_HOST:
            case TOUCH_WEB_JO_SERVER_HOST:
            case TOUCH_WEB_TJ_SERVER_HOST:
            case TOUCH_WEB_EU_SERVER_HOST:
            case TOUCH_WEB_KG_SERVER_HOST:
            case TOUCH_WEB_AZ_SERVER_HOST:
            case TOUCH_WEB_KZ_SERVER_HOST:
                serverApiHost = "api." + serverWebHost;
                break;
            case TOUCH_WEB_STAGE_SERVER_HOST:
                serverApiHost = "api.stage." + TOUCH_COMPANY_WEBSITE_HOST;
                break;
            case EPOWER_SERVER_HOST:
                serverApiHost = "api." + EPOWER_COMPANY_WEBSITE_HOST;
                break;
            case TOUCH_WEB_PROD_SERVER_HOST:
                serverApiHost = "api." + TOUCH_COMPANY_WEBSITE_HOST;
                break;
            case URBAN_SERVER_HOST:
                serverApiHost = "api." + URBAN_COMPANY_WEBSITE_HOST;
                break;
            case ETP_SERVER_HOST:
                serverApiHost = "api.epsilon-transit.example";
                break;
        }

        // Rebuilt on every call, so it always matches serverApiHost after the switch above.
        serverApiHostUrl = "https://" + serverApiHost;
    }

    private boolean safeStartActivity(Intent intent) {
        return safeStartActivity(intent, null);
    }

    /**
     * Launches an intent, optionally pinned to one package, and reports success instead of
     * throwing; an activity-not-found or any other exception is logged and gives false.
     */
    private boolean safeStartActivity(Intent intent, String packageName) {
        try {
            if (!TextUtils.isEmpty(packageName))
                intent.setPackage(packageName);

            startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "safeStartActivity Exception=" + e.toString());
            return false;
        }
    }

    /**
     * Copies text and confirms it with a toast. The same text within one second of the previous
     * copy is ignored, so a repeated request shows only a single toast.
     */
    public void clipboardCopy(String text)
    {
        if (TextUtils.isEmpty(text)) return;
        if (text.equals(lastCopyedText)) return;

        lastCopyedText = text;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copyed", text));
        // The text is embedded into HTML for the toast, so any markup in it is rendered rather
        // than shown literally.
        Toast.makeText(this, Html.fromHtml(text + "<br><br><b>" + getString(R.string.copyed_to_clipboard) + "</b>"), Toast.LENGTH_SHORT).show();
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                lastCopyedText = "";
            }
        }, 1000);
    }

    private String getCurrentFCMToken()
    {
        // Gives an empty string when no token is stored under the fcm_token key.
        return TPreferencesUtils.ReadPreferencesStringKey(this, "fcm_token", "");
    }

    /**
     * Builds the query appended to every start page load, e.g. ?locale=en_US.
     */
    private String makeStartupParams()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("?locale=");
        sb.append(getCurrentLocaleString());

        return sb.toString();
    }

    /**
     * Uses the first configured locale on API 24 and later and the single legacy locale before
     * that. An empty country leaves a trailing underscore, such as en_.
     */
    private String getCurrentLocaleString()
    {
        Locale locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = this.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = this.getResources().getConfiguration().locale;
        }

        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * Colours the status bar to show the active server: the stage colour on the stage host and the
     * normal action bar colour otherwise, and only in the touch client app.
     */
    private void setServerIndicator()
    {
        if (isTouchClientWebApp)
            getWindow().setStatusBarColor(getColor(TOUCH_WEB_STAGE_SERVER_HOST.equals(serverWebHost) ? R.color.stage_server_color : R.color.action_bar_background));
    }

    /**
     * Turns a map link path of the form .../src/dst, each segment lat,lon, into a route in a
     * navigation app. For example /maps/dir/55.1,37.2/55.3,37.4 gives source 55.1,37.2 and
     * destination 55.3,37.4; an empty source as in /maps/dir//55.3,37.4 is allowed and leaves the
     * source blank.
     */
    private void navigateRoute(WebResourceRequest request)
    {
        String dstCoords = request.getUrl().getPath();
        if (TextUtils.isEmpty(dstCoords)) {
            return;
        }
        int coordsIndex = dstCoords.lastIndexOf('/');
        // A path with only one segment, or one ending in a slash, has no usable destination, e.g.
        // /55.3,37.4 gives index 0 and returns.
        if (coordsIndex <= 0 || coordsIndex == dstCoords.length() - 1) {
            return;
        }
        dstCoords = dstCoords.substring(coordsIndex + 1);
        if (TextUtils.isEmpty(dstCoords)) {
            return;
        }
        int commaIndex = dstCoords.indexOf(',');
        // The comma must split the segment into two non-empty parts; otherwise the link is
        // ignored.
        if (commaIndex <= 0 || commaIndex == dstCoords.length() - 1) {
            return;
        }
        String dstLatitude = dstCoords.substring(0, commaIndex);
        String dstLongitude = dstCoords.substring(commaIndex + 1);
        // Path without the destination segment; its last segment holds the source coordinates
        String srcCoords = request.getUrl().getPath().substring(0, coordsIndex);
        coordsIndex = srcCoords.lastIndexOf('/');
        if (coordsIndex < 0) {
            return;
        }
        String srcSegment = "";
        String srcLatitude = "";
        String srcLongitude = "";
        // The source is optional, but if it is present it must also have a comma with text on both
        // sides.
        if (coordsIndex < srcCoords.length() - 1) {
            srcSegment = srcCoords.substring(coordsIndex + 1);
            commaIndex = srcSegment.indexOf(',');
            if (commaIndex <= 0 || commaIndex == srcSegment.length() - 1) {
                return;
            }
            srcLatitude = srcSegment.substring(0, commaIndex);
            srcLongitude = srcSegment.substring(commaIndex + 1);
        }
        Log.e(TAG, "Navigate src=(" + srcLatitude + ", " + srcLongitude + "), dst=(" + dstLatitude + ", " + dstLongitude + ")");

        // Parallel lists with one entry per distinct app keep the protocol, URL, package, label
        // and icon at the same index for the dialog.
        List<String> protocols = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<Drawable> icons = new ArrayList<>();
        Set<String> seenPackages = new HashSet<>();
        String appProtocols = "";
        String appPackages = "";
        PackageManager manager = getPackageManager();
        final float densityMultiplier = getResources().getDisplayMetrics().density;
        // Icons are scaled to 48 dp rounded to whole pixels, e.g. density 2.0 gives 96 and 2.625
        // gives 126.
        final int iconSize = (int) (48 * densityMultiplier + 0.5f);
        // Protocols are tried in array order, and each package is kept only for the first protocol
        // it handles, so the order decides which URL style an app receives. The pipe-joined
        // protocol and package strings form a fingerprint of the installed set.
        for (String protocol : ALL_NAV_APPS_PROTOCOLS) {
            String url = getNavigationUrl(protocol, dstLatitude, dstLongitude, srcSegment, dstCoords);
            Intent intent = getNavigateIntent(url);
            List<ResolveInfo> appInfoList = manager.queryIntentActivities(intent, 0);
            if (appInfoList.size() > 0) {
                for (int index = 0; index < appInfoList.size(); index++) {
                    ResolveInfo resolveInfo = appInfoList.get(index);
                    if (resolveInfo == null) {
                        resolveInfo = appInfoList.get(0);
                    }
                    if (resolveInfo != null && resolveInfo.activityInfo != null && !seenPackages.contains(resolveInfo.activityInfo.packageName)) {
                        seenPackages.add(resolveInfo.activityInfo.packageName);
                        labels.add(resolveInfo.loadLabel(manager).toString());
                        Drawable drawable = resolveInfo.loadIcon(manager);
                        drawable.setBounds(new Rect(0, 0, iconSize, iconSize));
                        icons.add(drawable);
                        urls.add(url);
                        protocols.add(protocol);
                        packages.add(resolveInfo.activityInfo.packageName);
                        appProtocols += protocol + "|";
                        appPackages += resolveInfo.activityInfo.packageName + "|";
                    }
                }
            }
        }
        // With no matching app, the web route URL is launched without a package, so whatever
        // handles it opens it.
        if (urls.size() == 0) {
            String navigationUrl = getNavigationUrl(MAP_NAVIGATION_HOST, dstLatitude, dstLongitude, srcSegment, dstCoords);
            startNavigation(navigationUrl, null);
            return;
        }
        // A single candidate is launched directly, without a dialog, provided its URL still
        // resolves.
        if (urls.size() == 1) {
            String url = getNavigationUrl(protocols.get(0), dstLatitude, dstLongitude, srcSegment, dstCoords);
            if (canNavigateToUrl(url) && startNavigation(url, packages.get(0))) return;
        }
        // A remembered choice is used only while the installed set is unchanged, which is detected
        // by comparing the saved fingerprint strings; installing or removing an app brings the
        // dialog back.
        String selectedProtocol = SaveSharedPreferences.getDefaultSharedPreferences(this).getString(SELECTED_NAV_APP_PROTOCOL, null);
        String selectedPackage = SaveSharedPreferences.getDefaultSharedPreferences(this).getString(SELECTED_NAV_APP_PACKAGE, null);
        String allAvailableAppProtocols = SaveSharedPreferences.getDefaultSharedPreferences(this).getString(ALL_AVAILABLE_NAV_APP_PROTOCOLS, null);
        String allAvailableAppPackages = SaveSharedPreferences.getDefaultSharedPreferences(this).getString(ALL_AVAILABLE_NAV_APP_PACKAGES, null);
        if (!TextUtils.isEmpty(selectedProtocol) && !TextUtils.isEmpty(selectedPackage) && !TextUtils.isEmpty(allAvailableAppProtocols) && !TextUtils.isEmpty(allAvailableAppPackages) && allAvailableAppProtocols.equals(appProtocols) && allAvailableAppPackages.equals(appPackages)) {
            String navigationUrl = getNavigationUrl(selectedProtocol, dstLatitude, dstLongitude, srcSegment, dstCoords);
            if (canNavigateToUrl(navigationUrl) && startNavigation(navigationUrl, selectedPackage)) return;
        }

        // Dialog listing the candidates with their icons; the checkbox decides whether the tapped
        // choice is remembered.
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(this, labels, icons);
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = this.getLayoutInflater();
        View convertView = inflater.inflate(R.layout.select_nav_app, null);
        builder.setView(convertView);
        final CheckBox checkBox = convertView.findViewById(R.id.checkbox);
        final ListView listv = convertView.findViewById(R.id.listview);
        listv.setAdapter(adapter);
        listv.setDividerHeight(0);

        final AlertDialog alertDialog = builder.create();

        final String allAvailableAppProtocols1 = appProtocols;
        final String allAvailableAppPackages1 = appPackages;
        // The choice and the fingerprint are saved only if the app actually started and the
        // checkbox is ticked; the dialog closes after any valid tap.
        listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (position >= 0 && position < urls.size())
                {
                    String protocol = protocols.get(position);
                    String url = urls.get(position);
                    String packageName = packages.get(position);
                    boolean started = startNavigation(url, packageName);
                    if (started) {
                        if (checkBox.isChecked()) {
                            SaveSharedPreferences.getDefaultSharedPreferences(MainActivity.this).edit().putString(SELECTED_NAV_APP_PROTOCOL, protocol).putString(SELECTED_NAV_APP_PACKAGE, packageName).putString(ALL_AVAILABLE_NAV_APP_PROTOCOLS, allAvailableAppProtocols1).putString(ALL_AVAILABLE_NAV_APP_PACKAGES, allAvailableAppPackages1).commit();
                        }
                    }
                    alertDialog.cancel();
                }
            }
        });

        alertDialog.show();
    }


    /**
     * Both a protocol key and the host of intercepted map links. As the last key it reaches the
     * default branch of getNavigationUrl and produces the web route URL.
     */
    static final String MAP_NAVIGATION_HOST = "www.google.com";
    /**
     * The order here is the priority order navigateRoute uses.
     */
    private final String[] ALL_NAV_APPS_PROTOCOLS = { "dgis", "yandexmaps", "yandexnavi", "waze", "comgooglemaps", "google.navigation", MAP_NAVIGATION_HOST };
    /**
     * Preference keys for the remembered navigation app and the fingerprint it was chosen against.
     */
    static final String SELECTED_NAV_APP_PROTOCOL = "selected_nav_app_protocol";
    static final String SELECTED_NAV_APP_PACKAGE = "selected_nav_app_package";
    static final String ALL_AVAILABLE_NAV_APP_PROTOCOLS = "all_available_nav_app_protocols";
    static final String ALL_AVAILABLE_NAV_APP_PACKAGES = "all_available_nav_app_packages";

    private String getNavigationUrl(String protocol, String dstLatitude, String dstLongitude, String srcSegment, String dstSegment) {
        String url;

        switch (protocol) {
            case "dgis":
                url = "dgis://2gis.ru/routeSearch/rsType/car/to/" + dstLongitude + "," + dstLatitude;
                break;
            case "yandexmaps":
                url = "yandexmaps://maps.yandex.ru/?rtext=" + srcSegment + "~" + dstSegment + "&rtt=auto";
                break;
            case "yandexnavi":
                url = "yandexnavi://build_route_on_map?lat_to=" + dstLatitude + "&lon_to=" + dstLongitude;
                break;
            case "comgooglemaps":
                {
                    url = "comgooglemaps://?";
                    // The source address is added only when one was given.
                    if (srcSegment.length() > 0) {
                        url += "saddr=" + srcSegment + "&";
                    }
                    url += "daddr=" + dstSegment;
                }
                break;
            case "google.navigation":
                url = "google.navigation:q=" + dstLatitude + "," + dstLongitude;
                break;
            case "waze":
                url = "waze://?ll=" + dstLatitude + "," + dstLongitude + "&navigate=yes";
                break;
            default:
                url = "https://" + MAP_NAVIGATION_HOST + "/maps/dir/" + srcSegment + "/" + dstSegment;
                break;
        }
        return url;
    }

    private Intent getNavigateIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Checks that some activity resolves the URL before launching it; an empty URL gives false.
     */
    private boolean canNavigateToUrl(String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            Intent intent = getNavigateIntent(url);
            result = canStartActivityForIntent(intent);
        }
        return result;
    }

    /**
     * Launches the URL, pinned to packageName when one is given; false means nothing was started.
     */
    private boolean startNavigation(String url, String packageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)){
            Intent intent = getNavigateIntent(url);
            result = safeStartActivity(intent, packageName);
        }
        return result;
    }

    private boolean canStartActivityForIntent(Intent intent)
    {
        if (intent == null) return false;
        PackageManager packageManager = getPackageManager();
        // resolveActivity returns null when no activity can handle the intent.
        ComponentName component = intent.resolveActivity(packageManager);
        return component != null;
    }

    /**
     * Collects the permissions not yet granted and requests them. An explanatory dialog comes
     * first when any of them would be requested without a system rationale. Cancelling that
     * dialog, by its button or by dismissing it, finishes the activity.
     */
    private void askRuntimePermission()
    {
        List<String> listPermissionsNeeded = new ArrayList<>();
        List<String> permissionNames = new ArrayList<>();

        if (!addPermission(listPermissionsNeeded, ANDROID_PERMISSION_ACCESS_FINE_LOCATION))
            permissionNames.add(getString(R.string.access_to_exact_location));
        if (!addPermission(listPermissionsNeeded, ANDROID_PERMISSION_ACCESS_COARSE_LOCATION))
            permissionNames.add(getString(R.string.access_to_approximate_location));
        // The notification permission exists only from API 33, so it is requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!addPermission(listPermissionsNeeded, ANDROID_PERMISSION_ACCESS_POST_NOTIFICATIONS))
                permissionNames.add(getString(R.string.show_notification));
        }
        if (listPermissionsNeeded.size() > 0) {
            if (permissionNames.size() > 0) {
                // Need Rationale
                String message = getString(permissionNames.size() == 1 ? R.string.app_needs_permission : R.string.app_needs_permissions) + "\n - " + permissionNames.get(0);
                for (int i = 1; i < permissionNames.size(); i++)
                    message += "\n - " + permissionNames.get(i);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // We need to request permission again
                                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel triggers the cancel listener below, so the negative
                                // button also ends in finish.
                                dialog.cancel();
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Toast.makeText(MainActivity.this,
                                        getString(R.string.one_or_more_of_required_permissions_are_missing),
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                dialog.create().show();
            }
            else {
                // With no names to explain, the request goes straight to the system dialog.
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }
    }

    /**
     * Adds a non-granted permission to the list and returns false when no rationale is due, which
     * happens before the first request or after permanent refusal. A granted permission returns
     * true and is not added.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        // return true if granted or a rationale should be shown
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Answers the pending page file input with the chosen URI, or with null when the chooser
        // was cancelled or returned no data, then drops the callback so the next chooser starts
        // clean.
        if (requestCode == REQUEST_CODE_ASK_FILECHOOSER) {
            if (resultCode == RESULT_OK && fileChooserCallback != null) {
                String dataString = data != null ? data.getDataString() : null;
                if (dataString != null) {
                    fileChooserCallback.onReceiveValue(new Uri[]{Uri.parse(dataString)});
                }
                else {
                    fileChooserCallback.onReceiveValue(null);
                }
            }
            else if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
            }

            fileChooserCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only the location results decide the outcome. Both entries start as granted, so a
        // permission missing from this request counts as granted; real results overwrite them, and
        // a denial of either finishes the activity.
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            // Initial
            Map<String, Integer> perm = new HashMap<String, Integer>();
            // Fill with results

            perm.put(ANDROID_PERMISSION_ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perm.put(ANDROID_PERMISSION_ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
            for (int i = 0; i < permissions.length; i++)
                perm.put(permissions[i], grantResults[i]);
            // Check for ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION
            if (perm.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && perm.get(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // All Permissions Granted
                Toast.makeText(this, R.string.all_permissions_received, Toast.LENGTH_SHORT).show();

            } else {
                // Permission Denied
                Toast.makeText(this, R.string.one_or_more_of_required_permissions_are_missing, Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
        } else {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG, "onKeyDown keyCode=" + keyCode);
        // Back walks visitedUrlHistory instead of the WebView history: the last entry is removed
        // and the new last one is loaded, so [/, /a, "1"] loads /a.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Log.e(TAG, "onKeyDown KEYCODE_BACK canGoBack=" + webView.canGoBack());
            // The default key handling runs instead while the no-connection page shows, within 500
            // ms of a handled back press, or when only one entry is left.
            if (!isNoServerConnected) {
                if (System.currentTimeMillis() - backpressTime > 500) {
                    backpressTime = System.currentTimeMillis();
                    if (visitedUrlHistory.size() > 1) {
                        visitedUrlHistory.remove(visitedUrlHistory.size() - 1);
                        Log.e(TAG, "visitedUrlHistory back url=external" + visitedUrlHistory.get(visitedUrlHistory.size() - 1));
                        webView.loadUrl(visitedUrlHistory.get(visitedUrlHistory.size() - 1));
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads server pages other than login when the last probe found internet, so the page is
        // fresh on return, then starts a new check; the flag reflects the previous check, not this
        // one.
        String url = webView.getUrl();
        if (isInternetAvailable() && webView != null && !TextUtils.isEmpty(url) && url.startsWith(serverWebHostUrl) && !url.equals(serverWebHostUrl + "/login")) {
            webView.reload();
            Log.e(TAG, "Reload page: " + url);
        }
        checkInternetStatus();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the network callback before teardown; nulling it also stops any pending
        // status polls.
        stopInternetMonitoring();
        super.onDestroy();
    }

    /**
     * Can be called from any thread, so the view changes run on the UI thread. Reconnecting also
     * reloads the failed page if the no-connection page is showing.
     */
    private void onInternetConnectionChange(boolean isConnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View internetNotAvailableView = findViewById(R.id.internetNotAvailable);
                if (internetNotAvailableView != null) {
                    if (isConnected) {
                        if (internetNotAvailableView.getVisibility() != View.GONE) {
                            internetNotAvailableView.setVisibility(View.GONE);
                        }
                        if (isNoServerConnected && !TextUtils.isEmpty(urlNoServerConnected)) {
                            isNoServerConnected = false;
                            webView.loadUrl(urlNoServerConnected);
                        }
                    } else {
                        if (internetNotAvailableView.getVisibility() != View.VISIBLE) {
                            internetNotAvailableView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Written from network callback threads and read on the main thread, hence volatile.
     */
    volatile boolean networkConnected = false;
    volatile boolean internetAvailable = false;
    /**
     * Created with the activity on the main thread, so the polls posted to it run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Probes the internet only if the last network check found a connection; the result lands in
     * internetAvailable.
     */
    public void updateInternetStatus() {
        if (isNetworkConnected())
            checkInternetConnected();
    }

    private boolean checkInternetConnected() {
        internetAvailable = Web.isInternetAvailable(this, use_ping_command_for_check_internet);
        return internetAvailable;
    }

    /**
     * Resets both flags before reading the active network, so a failed or disconnected check also
     * clears internetAvailable; any exception counts as not connected.
     */
    private boolean checkNetworkConnected() {
        networkConnected = false;
        internetAvailable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            networkConnected = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
        } catch (Exception e) {
            networkConnected = false;
        }
        return networkConnected;
    }

    /**
     * Polls internet reachability once a second while the network stays up. Called with 10, it
     * probes at most nine times as the count runs from 9 down to 1. Success shows the connected
     * state, losing the network shows the banner, and running out of attempts changes nothing.
     */
    private void retriveInternetStatus(int nextAttemps) {
        // A null callback means monitoring has stopped, which ends any scheduled polling.
        if (networkMonitoringCallback == null) return;

        if (!isNetworkConnected()) {
            onInternetConnectionChange(false);
            return;
        }

        int newAttempts = nextAttemps - 1;
        if (newAttempts <= 0) return;

        if (!checkInternetConnected())
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retriveInternetStatus(newAttempts);
                }
            }, 1000);
        else
            onInternetConnectionChange(true);
    }

    /**
     * Polls the network once a second for at most nine attempts and, once connected, hands over to
     * the internet probe with a fresh count of 10.
     */
    private void retriveNetworkStatus(int nextAttemps) {
        if (networkMonitoringCallback == null) return;

        int newAttempts = nextAttemps - 1;
        if (newAttempts <= 0) return;

        if (checkNetworkConnected()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    retriveInternetStatus(10);
                }
            });
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retriveNetworkStatus(newAttempts);
                }
            }, 1000);
        }
    }

    /**
     * From API 24 the default network callback is used, and the validated-capability request only
     * gates registration; earlier releases register that request directly. Every callback event
     * reruns checkInternetStatus.
     */
    public void startInternetMonitoring() {
        Web.checkIsLaunchedEmulator();
        networkMonitoringRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();
        networkMonitoringCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network network) {
                checkInternetStatus();
            }

            @Override
            public void onAvailable(Network network) {
                checkInternetStatus();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                checkInternetStatus();
            }
        };

        if (networkMonitoringRequest != null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(networkMonitoringCallback);
            }
            else {
                cm.registerNetworkCallback(networkMonitoringRequest, networkMonitoringCallback);
            }
        }
    }

    /**
     * Runs only if monitoring was started; a failure while unregistering is logged and leaves the
     * callback set.
     */
    public void stopInternetMonitoring() {
        if (networkMonitoringRequest != null && networkMonitoringCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(networkMonitoringCallback);
                networkMonitoringCallback = null;
            } catch (Exception ex) {
                Log.e(TAG, "stopInternetMonitoring " + ex.toString());
            }
        }
    }

    /**
     * Returns the cached result of the last probe without checking anything itself.
     */
    public boolean isInternetAvailable() {
        return internetAvailable;
    }

    public boolean isNetworkConnected() {
        return networkConnected;
    }

    /**
     * Entry point for every status check. With a network it schedules the internet probe; without
     * one it shows the banner at once and schedules network polling. The work is posted to
     * mHandler, so it runs on the main thread even when called from a network callback.
     */
    public void checkInternetStatus() {
        if (checkNetworkConnected()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    retriveInternetStatus(10);
                }
            });
        } else {
            onInternetConnectionChange(false);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    retriveNetworkStatus(10);
                }
            });
        }
    }

    ConnectivityManager.NetworkCallback networkMonitoringCallback;
    NetworkRequest networkMonitoringRequest;
    /**
     * Switches between the production and stage servers by a drawn gesture, and only while
     * internet is available.
     */
    private GestureOverlayView.OnGesturePerformedListener handleGestureListener = new GestureOverlayView.OnGesturePerformedListener() {

        @Override
        public void onGesturePerformed(GestureOverlayView overlay,
                                       Gesture gesture) {
            if (!isInternetAvailable()) return;
            ArrayList<Prediction> predictions = gestureLib.recognize(gesture);

            // Проверяем ответ:
            //"w" - рабочий сервер
            //"z" - тестовый сервер
            if (predictions.size() > 0) {
                // Picks the best prediction that scores above 2.5; scores 1.8 and 3.1 choose the
                // 3.1 one, and if none beats 2.5 the name stays empty and the gesture is ignored.
                double minScore = 2.5;
                String name = "";
                for (Prediction p : predictions) {
                    Log.e(TAG, "onGesturePerformed score=" + p.score + ", name=" + p.name);
                    if (p.score > minScore) {
                        minScore = p.score;
                        name = p.name;
                    }
                }

                if (!TextUtils.isEmpty(name)) {
                    boolean updateServer = false;
                    // w selects the production host and z the stage host; drawing the one already
                    // active, or any other recognized name, only shows a toast.
                    switch (name) {
                        case "w":
                            if (TOUCH_WEB_PROD_SERVER_HOST.equals(serverWebHost)) {
                                Toast.makeText(MainActivity.this, "Already on " + serverWebHost, Toast.LENGTH_LONG).show();
                                break;
                            } else {
                                setServerWebHost(TOUCH_WEB_PROD_SERVER_HOST);
                            }
                            updateServer = true;
                            break;
                        case "z":
                            if (TOUCH_WEB_STAGE_SERVER_HOST.equals(serverWebHost)) {
                                Toast.makeText(MainActivity.this, "Already on " + serverWebHost, Toast.LENGTH_LONG).show();
                                break;
                            } else {
                                setServerWebHost(TOUCH_WEB_STAGE_SERVER_HOST);
                            }
                            updateServer = true;
                            break;
                        default:
                            Toast.makeText(MainActivity.this, "Already on " + serverWebHost, Toast.LENGTH_LONG).show();
                            break;
                    }

                    // The switch is saved and the history cleared so back cannot reach the old
                    // server, then the new start page is loaded before the status bar colour is
                    // updated.
                    if (updateServer) {
                        SaveSharedPreferences.getDefaultSharedPreferences(MainActivity.this).edit().putString(PREFERENCES_SERVER_HOST, serverWebHost).commit();
                        visitedUrlHistory.clear();
                        webView.loadUrl(serverWebHostUrl + "/" + makeStartupParams());

                        setServerIndicator();
                        Toast.makeText(MainActivity.this, "Welcome to " + serverWebHost, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Time of the last back press handled by onKeyDown, used to ignore presses within 500 ms of
     * it.
     */
    long backpressTime;
    /**
     * Set while the generated no-connection page is showing; urlNoServerConnected holds the page
     * to reload on retry, refresh or reconnection.
     */
    boolean isNoServerConnected;
    String urlNoServerConnected;
}
