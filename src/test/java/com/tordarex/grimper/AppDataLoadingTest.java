/*
 * Starts MainActivity under Robolectric against a local PublisherServer and checks what the
 * startup load leaves behind: the shared GenericMagDataHolder, the static AppParameters flags, the
 * fragments shown and the requests the server received. Each test gets a fresh server and a
 * prepared device in setUp. startApp stores the ActivityController so that tearDown can take the
 * activity through pause, stop and destroy before it stops the server. Tests that stop the server
 * on purpose set the field to null so tearDown skips it; the retry test assigns a new server,
 * which tearDown then stops.
 */
package com.tordarex.grimper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.webkit.URLUtil;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.GenericFileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import localserver.PublisherServer;

/** The app data at start: from the server, again on return, after a network error, from the cache. */
@RunWith(RobolectricTestRunner.class)
public class AppDataLoadingTest {
    /**
     * Null after a test stops the server on purpose, which is why tearDown checks it.
     */
    private PublisherServer server;
    /**
     * Set only by startApp, so it stays null in a test that never starts the activity; tearDown
     * checks for that.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    private MainActivity startApp() {
        // setup() takes the activity through create, start and resume; the 1500 passed to
        // TestDevice.runFor is the time each test allows for the asynchronous load before it
        // asserts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestDevice.runFor(1500);
        return controller.get();
    }

    @Test
    public void startLoadsParametersAndCatalogueThenShowsTheLandingScreen() {
        MainActivity activity = startApp();
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        assertTrue(holder.isAppStartupCompleted());
        // False here because the server answered; the offline test expects true.
        assertFalse(AppParameters.PARAMS_LOADED_FROM_CACHE);
        // The parameters from the server point the content endpoint at the same local server.
        assertEquals(server.baseUrl() + "/api59/fetchContent", AppParameters.FETCH_CONTENT_URL);
        assertEquals("Le Grimpeur n° 101", holder.getIssueByContentId("101").issueName);
        assertEquals("Alpinisme", holder.getCategoryById("k1").getCategoryName());
        assertEquals("À la une", holder.getOverviewEntries(null).get(0).title);
        // not a subscriber: the landing screen shows
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("landing_screen_fragment"));
        assertTrue(TestDevice.describeScreen(activity).contains("Hors-série Hiver"));
    }

    @Test
    public void returningRefetchesOnlyOnceTheDelayHasPassed() {
        startApp();
        assertEquals(1, server.received("fetchApplicationData").size());

        // A full background-and-return cycle with no clock change stays within the refresh delay,
        // so the count is still 1.
        controller.pause().stop().restart().start().resume();
        TestDevice.runFor(500);
        assertEquals(1, server.received("fetchApplicationData").size());

        // Moving the clock one second past REFRESH_DATA_FREQ_IN_SECONDS puts the next return
        // outside the delay, which gives the second request.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(AppParameters.REFRESH_DATA_FREQ_IN_SECONDS + 1));
        controller.pause().stop().restart().start().resume();
        TestDevice.runFor(800);
        assertEquals(2, server.received("fetchApplicationData").size());

        // after a restart of the device its uptime clock is below the time stored for the last call
        String url = RuntimeEnvironment.getApplication().getString(R.string.application_data_url);
        // The key is the file name guessed from the URL plus "_last_call". Setting it one hour
        // (3,600,000 ms) ahead of the current uptime must still lead to a third request rather
        // than blocking refetches.
        RuntimeEnvironment.getApplication().getSharedPreferences("system_prefs", Context.MODE_PRIVATE).edit()
                .putLong(URLUtil.guessFileName(url, null, null) + "_last_call", SystemClock.elapsedRealtime() + 3_600_000).apply();
        controller.pause().stop().restart().start().resume();
        TestDevice.runFor(800);
        assertEquals(3, server.received("fetchApplicationData").size());
    }

    @Test
    public void withoutServerNorCacheTheErrorDialogRetries() throws Exception {
        // With no server and no cached answer, startup cannot finish and the persistent error
        // dialog stays up.
        server.stop();
        server = null;
        MainActivity activity = startApp();
        DialogFragment errorDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag");
        assertNotNull(errorDialog);
        assertFalse(GenericMagDataHolder.getSharedInstance().isAppStartupCompleted());

        // A new server must be up before the retry button is clicked; tearDown stops this one.
        server = PublisherServer.start();
        ((AlertDialog) errorDialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.runFor(1500);
        assertTrue(GenericMagDataHolder.getSharedInstance().isAppStartupCompleted());
        assertFalse(GenericMagDataHolder.getSharedInstance().getIssueByContentId("104").isNil());
        // Success dismisses the error dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag"));
    }

    @Test
    public void withACachedAnswerTheAppStartsOffline() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.application_data_url);
        // The cache holds the whole answer, status 0 wrapping the server's application data,
        // encrypted under the same guessed file name. Stopping the server afterwards leaves the
        // cache as the only source.
        String answer = new JSONObject().put("status", 0).put("data", server.applicationData()).toString();
        GenericFileUtils.saveEncryptedDataInPrivateStorage(RuntimeEnvironment.getApplication(), URLUtil.guessFileName(url, null, null), answer);
        server.stop();
        server = null;

        MainActivity activity = startApp();
        assertTrue(GenericMagDataHolder.getSharedInstance().isAppStartupCompleted());
        assertTrue(AppParameters.PARAMS_LOADED_FROM_CACHE);
        assertFalse(GenericMagDataHolder.getSharedInstance().getRubricById("r2").isNil());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag"));
    }
}
