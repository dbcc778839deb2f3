/*
 * Robolectric tests of the landing screen that MainActivity shows under the tag
 * "landing_screen_fragment". Each test starts a PublisherServer and prepares TestDevice before
 * building the activity, then runs the device so the screen can appear; tearDown stops the server.
 * The tests check the page its WebView loads and how its WebViewClient treats links. They check
 * that an UnlockContentEvent with false removes the screen while true leaves it, and that with no
 * active network a new instance hides its WebView and shows the offline text. The recursive view
 * search find comes from OverviewFragmentTest.
 */
package com.melvarex.controllers;

import static com.melvarex.controllers.OverviewFragmentTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.melvarex.events.UnlockContentEvent;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class LandingScreenFragmentTest {
    /**
     * The tag under which MainActivity adds the landing screen; findFragmentByTag with it returns
     * null once the screen has been closed.
     */
    private static final String TAG = "landing_screen_fragment";
    private PublisherServer server;
    private MainActivity activity;
    private FragmentManager fragmentManager;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity is built, because the landing page is loaded
        // from its baseUrl.
        server = PublisherServer.start();
        TestDevice.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragmentManager = activity.getSupportFragmentManager();
        TestDevice.runFor(2500);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theLandingPageShowsAfterTheDataItsLinksRunActionsAndSkipClosesIt() {
        // This is the first WebView in the fragment's view tree, found by the recursive find
        // helper; requireView throws if the fragment has no view yet.
        WebView webView = find(fragmentManager.findFragmentByTag(TAG).requireView(), WebView.class).get(0);
        assertEquals(server.baseUrl() + "/files/core/landing.html", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A link within the same landing page, differing only by its "#suite" anchor, returns
        // false, so the WebView loads it itself; a mozzo link returns true, meaning the client
        // handled it.
        assertFalse(client.shouldOverrideUrlLoading(webView, server.baseUrl() + "/files/core/landing.html#suite"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mozzo://open_bookmarks_view"));
        TestDevice.runFor(500);
        // The bookmarks screen opens while the landing fragment stays in place, so only the skip
        // link closes it.
        assertNotNull(fragmentManager.findFragmentByTag("bookmarks_fragment"));
        assertNotNull(fragmentManager.findFragmentByTag(TAG));

        client.shouldOverrideUrlLoading(webView, "mozzo://skip");
        TestDevice.runFor(300);
        assertNull(fragmentManager.findFragmentByTag(TAG));
    }

    @Test
    public void anUnlockClosesItButARestorationDoesNot() {
        // Going by the test's name, true stands for a restoration, which must leave the screen up,
        // and false for an unlock, which removes it.
        EventBus.getDefault().post(new UnlockContentEvent(true));
        TestDevice.runFor(300);
        assertNotNull(fragmentManager.findFragmentByTag(TAG));
        EventBus.getDefault().post(new UnlockContentEvent(false));
        TestDevice.runFor(300);
        assertNull(fragmentManager.findFragmentByTag(TAG));
    }

    @Test
    public void offlineItShowsItsMessage() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the fragment is created, so
        // the fragment should choose its offline layout.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        new LandingScreenFragment().show(fragmentManager, "offline_landing");
        TestDevice.runFor(300);
        View view = fragmentManager.findFragmentByTag("offline_landing").requireView();
        assertEquals(View.GONE, find(view, WebView.class).get(0).getVisibility());
        // The offline text is found by comparing each TextView's text with the string resource;
        // the loop returns on the first match, so the AssertionError below is reached only when no
        // TextView carries it.
        for (TextView textView : find(view, TextView.class)) {
            if (textView.getText().toString().equals(activity.getString(R.string.web_widget_offline_message))) {
                assertEquals(View.VISIBLE, textView.getVisibility());
                return;
            }
        }
        throw new AssertionError("no offline message");
    }
}
