package com.melvarex.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import localserver.PublisherServer;

/** Monitoring reports and mozzo:// links, with the app running against the server. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private PublisherServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the device clock for 1.5 s so that startup work settles before any test acts.
        TestDevice.runFor(1500);
    }

    @After
    public void tearDown() {
        // The activity is wound down before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void monitoringMessageReachesTheServer() {
        MonitoringManager.sendMonitoringMessage(controller.get(), MonitoringManager.MonitoringActionType.FILE_UNREACHABLE_ERROR, "grimper-101.pdf");
        // The send is asynchronous: the 500 ms run lets it reach the server, and get(0) is the
        // first monitoring report received.
        TestDevice.runFor(500);
        Map<String, String> report = server.received("monitoring").get(0);
        assertEquals("Téléchargement", report.get("context"));
        assertEquals("Fichier inaccessible : grimper-101.pdf", report.get("message"));
    }

    @Test
    public void unknownLinkIsParsedAndDoesNoHarm() {
        MainActivity activity = controller.get();
        // The counts are taken before the action, so the asserts below prove it started no
        // activity and added no fragment.
        int fragments = activity.getSupportFragmentManager().getFragments().size();
        shadowOf(activity).clearNextStartedActivities();
        UIAction action = UIActionParser.parseUIAction("mozzo://open_teleporter?contentId=101");
        assertEquals(UIAction.UIActionType.UNKNOWN, action.getActionType());
        UIActionManager.performUIAction(activity, action);
        TestDevice.runFor(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(fragments, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void linkParametersAreDecodedAndUrlKeptAsActionUrl() {
        // The url value is percent-encoded, so its own ? and = stay inside it. Once decoded, it is
        // stored under action_url, not url.
        UIAction action = UIActionParser.parseUIAction("mozzo://open_webview_inside?url=http%3A%2F%2F127.0.0.1%3A8765%2Fa%3Fb%3D1&title=Les%20%C3%A9crins");
        assertEquals(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY, action.getActionType());
        assertEquals("http://127.0.0.1:8765/a?b=1", action.getParameterValue("action_url"));
        assertEquals("Les écrins", action.getParameterValue("title"));
        assertEquals(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION, UIActionParser.parseUIAction("mozzo://open_store_subscription").getActionType());
    }
}
