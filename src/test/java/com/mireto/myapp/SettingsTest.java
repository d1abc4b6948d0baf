/*
 * Checks that the settings screen's fit-columns checkbox has one title that may wrap, starts on,
 * and turns off when tapped, after which an AUDIOBOOKS grid uses 2 spans. Also checks that each
 * player screen's settings menu item starts SettingsActivity.
 */
package com.mireto.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Host host = new Host();

    @Test
    public void theWrappingCheckboxTurnsTheFittedColumnsOff() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        ArrayList<View> titles = new ArrayList<>();
        list.findViewsWithText(titles, settings.getString(R.string.pref_fit_columns_title), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, titles.size());
        assertFalse(((TextView) titles.get(0)).isSingleLine());
        assertTrue(ColumnWidthSettings.isEnabled(settings));

        // Position 0 is taken to be the fit-columns preference; the tap writes the setting that
        // the new screen reads.
        shadowOf(list).performItemClick(0);
        assertFalse(ColumnWidthSettings.isEnabled(settings));
        RecyclerView grid = Robolectric.buildActivity(Audioplayer_1612273370_fb24654c5f.class).setup().get().findViewById(R.id.grid);
        host.await(() -> grid.getChildCount() == 5);
        // With fitting off, the grid of five items uses 2 spans, as in PlayerScreenTest.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void bothPlayerScreensOpenTheSettingsFromTheirMenu() {
        for (Class<? extends Activity> screen : new Class[] {Audioplayer_1612273370_fb24654c5f.class, Audioplayer_1612273375_7d1333d0a3.class}) {
            Activity player = Robolectric.buildActivity(screen).setup().get();
            assertTrue(shadowOf(player).clickMenuItem(R.id.settings));
            // Clicking the menu item queues the start of SettingsActivity, which the shadow hands
            // back as the next started activity.
            assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
