/*
 * Robolectric tests that the MC search page loads from the server's "/rss/mc/search" both as a tab
 * of MainActivity and inside a dialog opened by a UI action. The activity controller is kept so
 * that a test can recreate the activity as a rotation would. loadedUrl returns the URL last loaded
 * by the MCSearchFragment found under a given child FragmentManager.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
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
import org.robolectric.fakes.RoboMenuItem;

import localserver.PublisherServer;

/** The MC search page (MC_SEARCH_URL of the app data), in its tab and in the dialogs of the two search actions. */
@RunWith(RobolectricTestRunner.class)
public class MCSearchFragmentTest {
    private PublisherServer server;
    /**
     * The controller is kept beside the activity because recreate replaces the activity: after it,
     * controller.get() returns the new one while the activity field still holds the old one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestDevice.runFor(1500);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theTabShowsTheSearchPage() {
        // A fake menu item with the content_layout id and the title "Recherche", which the screen
        // is then expected to show.
        RoboMenuItem item = new RoboMenuItem(R.id.content_layout);
        item.setTitle("Recherche");
        activity.onMCItemSelected(item);
        TestDevice.runFor(500);
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(tab instanceof MCSearchParentFragment);
        assertTrue(TestDevice.describeScreen(activity).contains("Recherche"));
        assertEquals(server.baseUrl() + "/rss/mc/search", loadedUrl(tab.getChildFragmentManager()));

        // A rotation keeps the one search page.
        controller.recreate();
        TestDevice.runFor(500);
        tab = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // A single back-stack entry after recreation shows that the restored tab did not add a
        // second search page.
        assertEquals(1, tab.getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theSearchActionsShowThePageInADialog() {
        UIAction action = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY);
        // The "rvfSearch" identifier on an internal web page action selects the search page.
        action.addParameter("action_identifier", "rvfSearch");
        UIActionManager.performUIAction(activity, action);
        TestDevice.runFor(500);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("mc_search_web_fragment");
        assertEquals(server.baseUrl() + "/rss/mc/search", loadedUrl(dialog.getChildFragmentManager()));
        // The generic web fragment must not be shown; the dialog uses its own tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("web_fragment") == null);
    }

    private static String loadedUrl(FragmentManager fragmentManager) {
        // Only the first MCSearchFragment found is read, other child fragments are skipped, and
        // the test fails when there is none.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof MCSearchFragment) {
                WebView webView = fragment.getView().findViewById(R.id.web_view);
                return shadowOf(webView).getLastLoadedUrl();
            }
        }
        throw new AssertionError("pas de page de recherche");
    }
}
