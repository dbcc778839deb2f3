/*
 * Robolectric tests that run WorkerFragment's data calls against the local publisher server and
 * check two things: the requests the server received and what the shared GenericMagDataHolder
 * catalogue holds afterwards. Each test gets a fresh server and a fresh MainActivity from setUp.
 * The test object joins the default EventBus only after startup has run, so DataLoadedEvent counts
 * cover just the calls a test makes. tearDown undoes setUp in reverse order.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.DataLoadedEvent;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.PushMessagingService;
import com.tordarex.grimper.TestDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import localserver.PublisherServer;

/** WorkerFragment's data jobs once the app runs: issues by id, reset of the content timestamp, push token. */
@RunWith(RobolectricTestRunner.class)
public class WorkerFragmentTest {
    private PublisherServer server;
    private ActivityController<MainActivity> controller;
    private int dataLoadedEvents;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestDevice.runFor(1500);
        // Registering after the 1500 ms startup run means events posted while the app loaded are
        // not delivered here, so dataLoadedEvents starts at zero for each test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        controller.pause().stop().destroy();
        server.stop();
    }

    @Subscribe
    public void onDataLoaded(DataLoadedEvent event) {
        // Counts every DataLoadedEvent delivered while this test is registered; tests compare it
        // with the loads they trigger.
        dataLoadedEvents++;
    }

    @Test
    public void issuesAskedByIdJoinTheCatalogue() {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        assertTrue(holder.getIssueByContentId("81").isNil());
        // Two ids are asked for in one call. Only 81 exists on the server, so 999 must stay nil,
        // and exactly one DataLoadedEvent is expected for the whole request.
        WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(Arrays.asList("81", "999"));
        TestDevice.runFor(800);
        assertEquals("Le Grimpeur n° 81", holder.getIssueByContentId("81").issueName);
        assertTrue(holder.getIssueByContentId("999").isNil());
        assertEquals(1, dataLoadedEvents);
    }

    @Test
    public void resetDataActionReloadsEverything() {
        WorkerFragment.getWorkerFragment().launchDataWebServicesCalls(false, false);
        TestDevice.runFor(800);
        UIActionManager.performUIAction(controller.get(), new UIAction(UIAction.UIActionType.RESET_DATA));
        TestDevice.runFor(800);
        List<Map<String, String>> calls = server.received("fetchApplicationData");
        // Three calls in order: index 1 follows the explicit launch and carries the stored
        // contentTs, while index 2 follows RESET_DATA and sends 0. Issue 103 being present
        // afterwards shows the reset reloaded the catalogue.
        assertEquals(3, calls.size());
        assertEquals("1733011200", calls.get(1).get("contentTs"));
        assertEquals("0", calls.get(2).get("contentTs"));
        assertFalse(GenericMagDataHolder.getSharedInstance().getIssueByContentId("103").isNil());
    }

    @Test
    public void newPushTokenIsRegistered() {
        Robolectric.setupService(PushMessagingService.class).onNewToken("jeton-42");
        TestDevice.runFor(500);
        List<Map<String, String>> calls = server.received("registerToPush");
        // Startup may already have registered a token, so only the last registerToPush call is
        // checked for the new token.
        assertEquals("jeton-42", calls.get(calls.size() - 1).get("regId"));
    }
}
