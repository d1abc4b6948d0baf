package com.mireto.myapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, which the player screens open from their options menu.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All settings come from the settings XML resource, and the screen has no other logic.
        addPreferencesFromResource(R.xml.settings);
    }
}
