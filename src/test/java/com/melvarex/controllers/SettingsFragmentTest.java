/*
 * Opens the settings through the app's action link, taps three switches, then checks that each
 * wrote its preference and updated the matching AppParameters flag at once. The activity main and
 * the tap helpers come from AccountTestBase and AccountScreens.
 */
package com.melvarex.controllers;

import static com.melvarex.controllers.AccountScreens.perform;
import static com.melvarex.controllers.AccountScreens.tapRow;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.melvarex.model.AppParameters;
import com.tordarex.grimper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends AccountTestBase {

    /** The switches write the keys MainActivity reads at start, and take effect at once. */
    @Test
    public void switchesWriteTheKeysMainActivityReads() {
        perform(main, "mozzo://open_settings_view");
        // The preference list lives in the first child fragment of the fragment tagged
        // settings_fragment, so the cast depends on that nesting.
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("settings_fragment").getChildFragmentManager().getFragments().get(0);
        tapRow(settings.getListView(), main.getString(R.string.wifi_only_title));
        tapRow(settings.getListView(), main.getString(R.string.activate_push_title));
        tapRow(settings.getListView(), main.getString(R.string.analytics_title));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(prefs.getBoolean(main.getString(R.string.wifi_only_key_name), false) && AppParameters.DOWNLOAD_ON_WIFI_ONLY);
        // The push value is read with a default of true, so reading false proves the tap turned
        // push off. That tap must also set PUSH_DISABLED.
        assertFalse(prefs.getBoolean(main.getString(R.string.activate_push_key_name), true));
        assertTrue(AppParameters.PUSH_DISABLED);
        assertTrue(prefs.getBoolean(main.getString(R.string.authorise_analytics_key_name), false) && AppParameters.ANALYTICS_GATHERING_ACTIVATED);
    }
}
