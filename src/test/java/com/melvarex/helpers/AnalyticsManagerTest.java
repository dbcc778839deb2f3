/*
 * Sets the analytics preference before MainActivity starts, then checks what the app configured in
 * Firebase Crashlytics and Piano from that setting and the served app data. It also checks that a
 * tab change sends a Piano page display. The preference is committed before the activity is built
 * so that its start sees the value.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import io.piano.android.analytics.PianoAnalytics;
import io.piano.android.analytics.model.Event;
import io.piano.android.analytics.model.Property;
import io.piano.android.consents.PianoConsents;
import io.piano.android.consents.models.ConsentMode;
import io.piano.android.consents.models.Purpose;
import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Analytics allowed, error reporting not (settings); app data gives the Piano site: consent and screens reach Piano. */
    @Test
    public void settingsAndAppDataDriveCrashlyticsAndPiano() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.authorise_analytics_key_name), true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(1500);
        // Error reporting stays off because its preference is never set.
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertEquals(ConsentMode.OPT_IN, PianoConsents.getInstance().getConsents().get(Purpose.AUDIENCE_MEASUREMENT));

        activity.findViewById(R.id.action_library).performClick();
        TestDevice.runFor(300);
        // Only the last sent event is checked, so the library tab click must be the most recent
        // event sent.
        List<Event> events = PianoAnalytics.getInstance().getSentEvents();
        Event last = events.get(events.size() - 1);
        assertEquals("page.display", last.getName());
        Property page = last.getProperties().iterator().next();
        assertEquals("page", page.getName().getKey());
        assertEquals("BIBLIOTHEQUE", page.getValue());
    }
}
