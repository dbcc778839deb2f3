/*
 * Checks the consent flow shown when the inherited main activity first starts. Choosing to
 * customise opens the consent screen with every switch off. Accepting writes both authorisations
 * to the default shared preferences, and a later start then shows no popup. The consent form is
 * also bound directly, with no listener attached, and measured so the widths of its description
 * and first separator can be compared. Screens are found by fragment tag through
 * AccountScreens.shown, and buttons are pressed by their visible text through press.
 */
package com.melvarex.controllers;

import static com.melvarex.controllers.AccountScreens.press;
import static com.melvarex.controllers.AccountScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvarex.model.AppParameters;
import com.melvarex.views.plus.ConsentView;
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
        // shown returns null when no fragment is shown under the tag, which the last test relies
        // on, so this assertion proves the popup appeared.
        View popup = shown(main, "user_consent_popup_fragment");
        assertNotNull(popup);
        press(popup, main.getString(R.string.customize));

        View screen = shown(main, "consent_fragment");
        assertFalse(((SwitchCompat) screen.findViewById(R.id.analytics_switch)).isChecked());
        // Customising turns nothing on, yet still writes the answered key as true, so the answer
        // is recorded even with analytics left off.
        assertFalse(AppParameters.ANALYTICS_GATHERING_ACTIVATED);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(main.getString(R.string.answer_cookies_advice_key_name), false));

        // Error reporting switched on alone reaches crash reporting.
        screen.findViewById(R.id.reporting_switch).performClick();
        // The click applies at once: both the static flag and the Crashlytics collection setting
        // change without any save or close step.
        assertTrue(AppParameters.ERROR_REPORTING_ACTIVATED);
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    /** The form binds accepted choices before any callback is set; its first line spans the general text. */
    @Test
    public void theFormBindsWithoutCallbackAndItsFirstLineSpansTheGeneralText() {
        // Inflated with no parent, so the form is never attached to a window or to the activity's
        // layout.
        ConsentView form = LayoutInflater.from(main).inflate(R.layout.consent_layout, null).findViewById(R.id.consent_view);
        // The adapter's fields are set directly and bound before any callback exists, so binding
        // must cope with no listener; both switches start accepted.
        ConsentView.ConsentViewAdapter adapter = new ConsentView.ConsentViewAdapter();
        adapter.generalDescription = main.getString(R.string.global_consent_description);
        adapter.analyticsChecked = true;
        adapter.reportingChecked = true;
        form.bindAdapterToView(adapter);
        // An exact width of 1080 pixels and an unspecified height lay the form out as on a
        // full-width screen, so the measured widths can be compared without a window.
        form.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(form.findViewById(R.id.general_description_text_view).getMeasuredWidth(), form.findViewById(R.id.separator_line_view_1).getMeasuredWidth());
    }

    /** Accepting stores both choices; the next start does not ask again. */
    @Test
    public void acceptIsStoredAndNotAskedAgain() {
        // Pressing Accept on the popup is the whole consent step here, with no consent screen in
        // between.
        press(shown(main, "user_consent_popup_fragment"), main.getString(R.string.accept));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(prefs.getBoolean(main.getString(R.string.authorise_analytics_key_name), false));
        assertTrue(prefs.getBoolean(main.getString(R.string.authorise_reporting_key_name), false));

        // A second activity is built on the same default preferences; 1500 ms of device time lets
        // its start-up work run before the popup is looked for.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(1500);
        assertNull(shown(again, "user_consent_popup_fragment"));
    }
}
