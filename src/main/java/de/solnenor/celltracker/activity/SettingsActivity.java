/*
 * Inflates the preference screen from res/xml/settings.xml. The framework writes each change to
 * the default shared preferences.
 */
package de.solnenor.celltracker.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.solnenor.celltracker.R;

/**
 * The settings screen; PrefsStore reads what it stores.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
