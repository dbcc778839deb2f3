/*
 * Checks how web page actions open one served article page, either inside the app in a WebView
 * fragment or outside through a VIEW intent. webAction builds each action with that page and an
 * optional protection name. assertSigned recomputes the expected token and sign so the link's
 * query can be compared value by value. A page opened without a protection must keep its address
 * unchanged.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.PublisherServer;

/** Web pages opened by OPEN_WEB_PAGE_INTERNALLY / EXTERNALLY, signed when the action names a protection. */
@RunWith(RobolectricTestRunner.class)
public class ProtectedURLHelperTest {
    private PublisherServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        // The main activity is built and given time to load its app data before each test, since
        // every action is performed on it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(1500);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aProtectedPageOpensInsideWithItsSignedLink() throws Exception {
        UIActionManager.performUIAction(activity, webAction(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY, "MC_V1"));
        TestDevice.runFor(500);
        WebView webView = activity.getSupportFragmentManager().findFragmentByTag("web_fragment").getView().findViewById(R.id.web_view);
        // The address checked is the last one the WebView loaded. MC_V1 in the action must map to
        // ProtectionAlgoType.MC_1.
        assertSigned(Uri.parse(shadowOf(webView).getLastLoadedUrl()), ProtectionAlgoType.MC_1);
    }

    @Test
    public void aProtectedPageOpensOutsideSignedAndAnOpenOneAsGiven() throws Exception {
        UIActionManager.performUIAction(activity, webAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY, "MC_V2"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // MC_V2 must map to MC_2. Its ordinal differs from MC_1's, so the expected sign differs
        // from the internal case.
        assertSigned(browser.getData(), ProtectionAlgoType.MC_2);

        UIActionManager.performUIAction(activity, webAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY, null));
        // Without protection_algorithm, the browser must get the page address exactly as given,
        // with no query added.
        assertEquals(page(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private UIAction webAction(UIAction.UIActionType type, String protection) {
        UIAction action = new UIAction(type);
        action.addParameter("action_url", page());
        action.addParameter("fullscreen_fragment", "Le Grimpeur en ligne");
        // The protection parameter is added only when a name is given, which is how the unsigned
        // case is produced.
        if (protection != null) {
            action.addParameter("protection_algorithm", protection);
        }
        return action;
    }

    private String page() {
        return server.baseUrl() + "/files/rss/articles/a4.html";
    }

    /** Token and sign as the publisher checks them (the native stand-in joins its arguments, its secret is the index). */
    private void assertSigned(Uri link, ProtectionAlgoType protection) throws Exception {
        // With the query cleared the link must equal the plain page address, so signing only
        // appends query parameters.
        assertEquals(page(), link.buildUpon().clearQuery().build().toString());
        String timestamp = link.getQueryParameter("timestamp");
        // The token is the SHA-1 of the link's own timestamp, two pipes and the app id. Taking the
        // timestamp from the link keeps the check independent of the clock.
        String token = Utils.sha1(timestamp + "||" + AppParameters.APP_ID);
        assertEquals(token, link.getQueryParameter("token"));
        // The sign is Utils.HMAC of the token and the protection's ordinal as text, for example
        // "0" for the first constant.
        assertEquals(Utils.HMAC(token, String.valueOf(protection.ordinal())), link.getQueryParameter("sign"));
        // No subscription is held in these tests, so the subscription type must be NONE.
        assertEquals("NONE", link.getQueryParameter("subscriptionType"));
    }
}
