package com.mireto.myapp;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The setting that fits the playlist grid's column count to its width, and the width it aims at.
 */
public final class ColumnWidthSettings {

    /**
     * Reads the settings screen's checkbox, which is ticked until the user clears it.
     */
    public static boolean isEnabled(Context context) {
        // The default true applies until the key is first written.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_fit_columns_key), true);
    }

    /**
     * The preferred width of the whole grid, in pixels.
     */
    public static int getPreferredGridWidth(Context context) {
        // Converted for the screen density and rounded to whole pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
