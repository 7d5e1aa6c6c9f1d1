package com.evnovo.hogtools;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings: the HogTools service's address, which HogToolsAPI reads through Synchronize.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
