/*
 * Checks how the activity handles a Google Maps directions link passed to override. With
 * navigation apps installed, a dialog lists them by label with icons. Picking one starts that
 * app's own link to the route's last point, and with the checkbox ticked later links go straight
 * to the same app without a new dialog. With no such app installed, the route URL itself is
 * opened, and a route with no destination starts nothing. install puts fake apps into
 * Robolectric's package manager so the activity can find them.
 */
package com.telneto.web;

import static com.telneto.web.Fixture.context;
import static com.telneto.web.Fixture.launch;
import static com.telneto.web.Fixture.override;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * The last path segment, 55.70,37.50, is the destination that reappears as ll= in the Waze
     * link expected below.
     */
    private static final String ROUTE = "https://www.google.com/maps/dir/55.75,37.61/55.70,37.50";

    /**
     * Registers an activity named packageName + ".Main" with the given label that answers
     * ACTION_VIEW intents for the given scheme.
     */
    private static void install(String packageName, String label, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity resolution only matches filters carrying CATEGORY_DEFAULT, so
        // without it the fake app would not be offered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void chooserListsAppsAndRemembersChoice() {
        install("com.waze", "Waze", "waze");
        install("ru.dublgis.dgismobile", "2GIS", "dgis");
        MainActivity activity = launch();
        assertTrue(override(activity, ROUTE));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // 2GIS was installed after Waze yet is expected first, so the list order does not follow
        // install order.
        assertEquals("2GIS", list.getAdapter().getItem(0));
        TextView item = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Waze", item.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, the app icon beside its label.
        assertTrue(item.getCompoundDrawables()[0] != null);

        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        // Position 1 is Waze, per the text check above.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("waze://?ll=55.70,37.50&navigate=yes"), started.getData());
        assertEquals("com.waze", started.getPackage());

        assertTrue(override(activity, ROUTE));
        // The same dialog object still being the latest shows the remembered choice skipped the
        // chooser.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("com.waze", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void withoutAppsOpensGoogleMapsAndWithoutDestinationNothing() {
        MainActivity activity = launch();
        // The trailing slash leaves no destination segment, yet the link is still expected to be
        // consumed.
        assertTrue(override(activity, "https://www.google.com/maps/dir/55.75,37.61/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(override(activity, ROUTE));
        assertEquals(Uri.parse(ROUTE), shadowOf(activity).getNextStartedActivity().getData());
    }
}
