/*
 * Robolectric tests of actions that arrive by push. pushIntent wraps a mozzo URL in an Intent to
 * MainActivity with the action-category extra. The first test launches the activity with such an
 * intent and expects the catalog screen once start-up is over. The second delivers intents to a
 * running activity through newIntent and checks that a subscriber-only article shows a dialog
 * while a free one opens the web fragment.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PushActionDelegateTest {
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

    @Test
    public void aPushedActionWaitsForTheOverviewBeforeRunning() {
        // The title "Hors-séries" is percent-encoded as UTF-8 in the query.
        Intent intent = pushIntent("mozzo://open_catalog_view?title=Hors-s%C3%A9ries&overview_entries_identifier=hors_series");
        // The intent is given at launch, before the overview data is loaded, so the catalog is
        // only expected after the device has run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestDevice.runFor(2500);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment"));
    }

    @Test
    public void aPushedArticleOpensOnceItsFeedLoadsOrShowsTheLockedDialog() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentManager fragmentManager = controller.get().getSupportFragmentManager();
        TestDevice.runFor(2500);
        // Uri.encode escapes the whole feed URL, including ":" and "/", so it travels as one query
        // value inside the outer mozzo URL.
        String podcasts = Uri.encode(server.baseUrl() + "/files/rss/feeds/podcasts.xml");
        String news = Uri.encode(server.baseUrl() + "/files/rss/feeds/actu-1.xml");

        // p2 is for subscribers and its feed gives no free preview
        controller.newIntent(pushIntent("mozzo://open_web_article?feedUrl=" + podcasts + "&articleId=p2"));
        TestDevice.runFor(1500);
        // The locked dialog is up and no web fragment was added.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(fragmentManager.findFragmentByTag("web_fragment"));

        controller.newIntent(pushIntent("mozzo://open_web_article?feedUrl=" + news + "&articleId=a2"));
        TestDevice.runFor(1500);
        assertNotNull(fragmentManager.findFragmentByTag("web_fragment"));
    }

    private static Intent pushIntent(String action) {
        // The extras carry the push: intent_category marks it as an action, and action holds the
        // mozzo URL.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("intent_category", "com.tordarex.grimper.category.ACTION")
                .putExtra("action", action);
    }
}
