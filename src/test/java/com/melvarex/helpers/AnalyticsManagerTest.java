package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.sessions.SessionLifecycleService;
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
        // Firebase sessions (on with error reporting) bind their service, as a device would answer.
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, SessionLifecycleService.class).setAction(String.valueOf(Process.myPid())).setPackage(application.getPackageName());
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(application, SessionLifecycleService.class),
                Robolectric.setupService(SessionLifecycleService.class).onBind(intent));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Analytics and error reporting allowed in the settings; app data gives the Piano site: consent and screens reach Piano. */
    @Test
    public void settingsAndAppDataDriveCrashlyticsAndPiano() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.authorise_analytics_key_name), true)
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.authorise_reporting_key_name), true)
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(1500);
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertEquals(ConsentMode.OPT_IN, PianoConsents.getInstance().getConsents().get(Purpose.AUDIENCE_MEASUREMENT));

        activity.findViewById(R.id.action_library).performClick();
        TestDevice.runFor(300);
        List<Event> events = PianoAnalytics.getInstance().getSentEvents();
        Event last = events.get(events.size() - 1);
        assertEquals("page.display", last.getName());
        Property page = last.getProperties().iterator().next();
        assertEquals("page", page.getName().getKey());
        assertEquals("BIBLIOTHEQUE", page.getValue());
    }
}
