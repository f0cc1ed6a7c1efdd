package com.elnovia.mar345;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the general, main, notification and webcam preferences on one page
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The four files are added in this order, which is the order their preferences appear on
        // the page.
        addPreferencesFromResource(R.xml.pref_general);
        addPreferencesFromResource(R.xml.pref_main);
        addPreferencesFromResource(R.xml.pref_notification);
        addPreferencesFromResource(R.xml.pref_webcam);
    }
}
