/*
 * Robolectric tests for drawing letters on the gesture overlay to switch between server hosts.
 * draw turns a few corner points into one touch stroke. The first test checks the host saved in
 * preferences, the URL loaded, the stage status-bar colour, and the toast shown when the target
 * host is already active. The second checks that, without a network reported online, a drawn
 * letter saves nothing and leaves the page unchanged.
 */
package com.telneto.web;

import static com.telneto.web.Fixture.context;
import static com.telneto.web.Fixture.idle;
import static com.telneto.web.Fixture.lastLoaded;
import static com.telneto.web.Fixture.launch;
import static com.telneto.web.Fixture.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telneto.web.utils.TPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    /**
     * Corners in 0 to 100 units with y growing downward: down, up to the middle, down, then up
     * again, a W shape. In the first test it switches to the production host.
     */
    private static final float[][] W = {{0, 0}, {25, 100}, {50, 35}, {75, 100}, {100, 0}};
    /**
     * Right, diagonally back to the left, then right again; in the first test it switches to the
     * stage host.
     */
    private static final float[][] Z = {{0, 0}, {100, 0}, {0, 100}, {100, 100}};

    /** Draws one stroke through the corners, 4 px a unit, as a finger would. */
    private static void draw(MainActivity activity, float[][] corners) {
        GestureOverlayView overlay = activity.findViewById(R.id.gestures1);
        long time = SystemClock.uptimeMillis();
        // Unit (0,0) sits at pixel (100, 200) and each unit is 4 px, so the stroke fits in a 400 x
        // 400 px square.
        overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100 + 4 * corners[0][0], 200 + 4 * corners[0][1], 0));
        for (int i = 1; i < corners.length; i++) {
            for (int step = 1; step <= 10; step++) {
                // Ten evenly spaced points per segment; for example, from (0,0) to (25,100), step
                // 3 gives (7.5, 30), which is sent at pixel (130, 320).
                float x = corners[i - 1][0] + (corners[i][0] - corners[i - 1][0]) * step / 10;
                float y = corners[i - 1][1] + (corners[i][1] - corners[i - 1][1]) * step / 10;
                // Events are 10 ms apart, so W's four segments of ten steps take 400 ms.
                time += 10;
                // The stroke ends with UP on the final point of the last segment; every other
                // point is a MOVE.
                int action = i == corners.length - 1 && step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100 + 4 * x, 200 + 4 * y, 0));
            }
        }
        // Lets the overlay and the app finish any work posted after the stroke.
        idle(1000);
    }

    private static String savedHost() {
        // With a null default, an unsaved host reads as null rather than as the built-in server.
        return TPreferencesUtils.ReadPreferencesStringKey(context(), MainActivity.PREFERENCES_SERVER_HOST, null);
    }

    @Test
    public void drawnLettersSwitchBetweenProductionAndStage() {
        // Without this the app reports no internet and ignores gestures, as the second test shows.
        Fixture.online();
        MainActivity activity = launch();
        visit(activity, "https://" + MainActivity.EPOWER_SERVER_HOST + "/login");
        // The overlay is shown on the login page of the default host.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gestures1).getVisibility());

        draw(activity, W);
        assertEquals(MainActivity.TOUCH_WEB_PROD_SERVER_HOST, savedHost());
        // After the switch, the new host's start page is loaded with a locale parameter.
        assertTrue(lastLoaded(activity).startsWith("https://" + MainActivity.TOUCH_WEB_PROD_SERVER_HOST + "/?locale="));

        visit(activity, "https://" + MainActivity.TOUCH_WEB_PROD_SERVER_HOST + "/login");
        draw(activity, Z);
        assertEquals(MainActivity.TOUCH_WEB_STAGE_SERVER_HOST, savedHost());
        assertEquals(activity.getColor(R.color.stage_server_color), activity.getWindow().getStatusBarColor());

        // Drawing the letter for the host already in use only shows a toast.
        visit(activity, "https://" + MainActivity.TOUCH_WEB_STAGE_SERVER_HOST + "/about");
        draw(activity, Z);
        assertEquals("Already on " + MainActivity.TOUCH_WEB_STAGE_SERVER_HOST, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutInternetGesturesChangeNothing() {
        MainActivity activity = launch();
        String login = "https://" + MainActivity.EPOWER_SERVER_HOST + "/login";
        visit(activity, login);
        draw(activity, W);
        // Nothing was written to preferences, and the login page is still the last URL loaded.
        assertNull(savedHost());
        assertEquals(login, lastLoaded(activity));
    }
}
