/*
 * A preference screen built from an XML resource that copies each changed preference into a static
 * AppParameters flag. For push, analytics and error reporting it also passes the new value to
 * AnalyticsManager. The change listener is registered in onResume and removed in onPause, so only
 * changes made while the screen is in the foreground are copied.
 */
package com.melvarex.controllers;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.tordarex.grimper.R;

/**
 * User settings: push, download on wifi only, analytics and error reporting. A change is applied
 * to AppParameters at once, since MainActivity reads the preferences only when it starts.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_preferences, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the listener never outlives the visible
        // screen; a screen view is also logged on each resume.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        AnalyticsManager.getAnalyticsManagerInstance().addScreen("PARAMETRES", null, null);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The keys come from string resources and must match those used in settings_preferences.
        // Defaults differ: push defaults to on, so a missing value gives PUSH_DISABLED false,
        // while the other three default to off.
        if (getString(R.string.activate_push_key_name).equals(key)) {
            // The stored preference means "enabled", while the flag holds its inverse.
            AppParameters.PUSH_DISABLED = !sharedPreferences.getBoolean(key, true);
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push", AppParameters.PUSH_DISABLED ? "désactivé" : "activé");
        } else if (getString(R.string.wifi_only_key_name).equals(key)) {
            AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPreferences.getBoolean(key, false);
        } else if (getString(R.string.authorise_analytics_key_name).equals(key)) {
            // The SDK collection switch follows the flag at once, not only at the next start.
            AppParameters.ANALYTICS_GATHERING_ACTIVATED = sharedPreferences.getBoolean(key, false);
            AnalyticsManager.getAnalyticsManagerInstance().setAnalyticsCollectionEnabled(AppParameters.ANALYTICS_GATHERING_ACTIVATED);
        } else if (getString(R.string.authorise_reporting_key_name).equals(key)) {
            AppParameters.ERROR_REPORTING_ACTIVATED = sharedPreferences.getBoolean(key, false);
            AnalyticsManager.getAnalyticsManagerInstance().setCrashlyticEnabled(AppParameters.ERROR_REPORTING_ACTIVATED);
        }
    }
}
