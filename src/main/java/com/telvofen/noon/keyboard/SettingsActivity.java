package com.telvofen.noon.keyboard;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.telvofen.noon.R;

/**
 * The keyboard's settings screen. NoonInputMethod reads these values from the default shared
 * preferences each time its input view starts.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
