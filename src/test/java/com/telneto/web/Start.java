package com.telneto.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start (README): launches the app under Robolectric as Android's launcher does, or the activity
 * that -Dactivity names. Run with `mvn -q test -Dtest=Start`; surefire's default names leave it out of
 * the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Must be a fully qualified class name, since it feeds both setClassName and
        // Class.forName.
        String name = System.getProperty("activity");
        Intent intent = name == null
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and making it visible.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Advances the paused main looper clock by 600 ms and runs tasks due in that span, so
        // delayed startup work has run before state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        System.out.println("Started " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        WebView webView = activity.findViewById(R.id.web);
        // Activities without an R.id.web view print only the start line.
        if (webView != null) {
            System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("No-internet banner shows: " + (activity.findViewById(R.id.internetNotAvailable).getVisibility() == View.VISIBLE));
        }
    }
}
