/*
 * Drives MainActivity under Robolectric against a local PublisherServer to check when the
 * tab-change interstitial appears and that it goes away with its activity. Before each test the
 * server is started and the device is prepared, and after it the server is stopped, so every run
 * sees the same served app data.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;

import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class SASInterstitialHelperTest {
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

    /** App data: an interstitial every 5 tab changes (the opening tab counts); the count survives recreation. */
    @Test
    public void everyFifthTabChangeShowsTheInterstitialUntilTheActivityIsDestroyed() {
        // setup() takes the activity through create, start, resume and visible, and runFor gives
        // the app data time to load before any tab is tapped.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestDevice.runFor(1500);
        // The latest dialog before the taps is the baseline. The opening tab plus three taps make
        // four changes, one short of five, so no new dialog may appear yet.
        Dialog before = ShadowDialog.getLatestDialog();
        controller.get().findViewById(R.id.action_library).performClick();
        controller.get().findViewById(R.id.action_more).performClick();
        controller.get().findViewById(R.id.action_bookmarks).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());

        Bundle state = new Bundle();
        // Saving the state before destroying the activity is what carries the change count into
        // the new one. The first tap after recreation is then the fifth change and must show a new
        // dialog.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        TestDevice.runFor(500);
        controller.get().findViewById(R.id.action_library).performClick();
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertNotSame(before, interstitial);
        assertTrue(interstitial.isShowing());

        // Destroying the activity must also dismiss the interstitial it showed.
        controller.pause().stop().destroy();
        assertFalse(interstitial.isShowing());
    }
}
