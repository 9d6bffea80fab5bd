/*
 * Builds the settings screen from R.xml.user_settings; PreferenceActivity stores each edited value
 * in the default SharedPreferences itself, so this class adds no saving code.
 */
package com.calvarex.magplayer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over the default SharedPreferences: the keys that MainActivity.getUserSettings
 * reads, changes reaching MainActivity through its preference listener.
 */
public class UserSettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_settings);
    }
}
