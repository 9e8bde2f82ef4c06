/*
 * Builds its screen from R.xml.settings once the base activity is created; each change is then
 * saved to the default shared preferences under that preference's key.
 */
package com.dorreno.crocodile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, named by android:settingsActivity in res/xml/wallpaper.xml. It
 * writes the default shared preferences that CrocodileLiveWallpaperService reads.
 */
public class CrocodileSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
