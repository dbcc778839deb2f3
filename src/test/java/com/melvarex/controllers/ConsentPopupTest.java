package com.melvarex.controllers;

import static com.melvarex.controllers.AccountScreens.press;
import static com.melvarex.controllers.AccountScreens.shown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvarex.model.AppParameters;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentPopupTest extends AccountTestBase {

    /** The first start asks for consent; "Personnaliser" opens the consent screen with nothing accepted yet. */
    @Test
    public void firstStartAsksAndCustomiseOpensTheScreenUnchecked() {
        View popup = shown(main, "user_consent_popup_fragment");
        assertNotNull(popup);
        press(popup, main.getString(R.string.customize));

        View screen = shown(main, "consent_fragment");
        assertFalse(((SwitchCompat) screen.findViewById(R.id.analytics_switch)).isChecked());
        assertFalse(AppParameters.ANALYTICS_GATHERING_ACTIVATED);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(main.getString(R.string.answer_cookies_advice_key_name), false));

        // Error reporting switched on alone reaches crash reporting.
        screen.findViewById(R.id.reporting_switch).performClick();
        assertTrue(AppParameters.ERROR_REPORTING_ACTIVATED);
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    /** Accepting stores both choices; the next start does not ask again. */
    @Test
    public void acceptIsStoredAndNotAskedAgain() {
        press(shown(main, "user_consent_popup_fragment"), main.getString(R.string.accept));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(prefs.getBoolean(main.getString(R.string.authorise_analytics_key_name), false));
        assertTrue(prefs.getBoolean(main.getString(R.string.authorise_reporting_key_name), false));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(1500);
        assertNull(shown(again, "user_consent_popup_fragment"));
    }
}
