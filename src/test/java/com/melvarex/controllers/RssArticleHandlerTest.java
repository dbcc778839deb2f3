/*
 * Robolectric tests of how articles of the News tab's first feed open in the web fragment. setUp
 * uses RssFeedListFragmentTest to open the tab and get the visible list. Each test taps a row by
 * position (0 for a1, 1 for a2, 2 for a3) and reads what the fragment's WebView received: HTML
 * given through loadDataWithBaseURL or a URL it loaded.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import localserver.PublisherServer;

/** Articles opened from the News tab's "À la une" feed (a1 online, a2 free offline, a3 paid offline). */
@RunWith(RobolectricTestRunner.class)
public class RssArticleHandlerTest {
    private PublisherServer server;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        activity = RssFeedListFragmentTest.openNewsTab();
        list = RssFeedListFragmentTest.visibleList(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anOwnedArticleIsReadFromItsDecryptedPaidFile() {
        // a3 is marked as owned before the tap, so its paid version is shown.
        SecureDataHandler.getSecureDataHandler().addOwnedArticleId("a3");
        RssFeedListFragmentTest.tap(list, 2);
        TestDevice.runFor(1500);

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(articleWebView()).getLastLoadDataWithBaseURL();
        assertTrue(page.data, page.data.contains("Article complet : le forfait journalier a augmenté de 6 %"));
        // The HTML is loaded with the article's online URL as base, so its relative links resolve
        // against the server.
        assertEquals(server.baseUrl() + "/files/rss/articles/a3.html", page.baseUrl);
        // A3's paid file must exist under RSS_FILES_PATH once the article has opened.
        assertTrue(new File(AppParameters.RSS_FILES_PATH, "a3-paid.html").isFile());
    }

    @Test
    public void aPaidArticleNotOwnedShowsItsFreeFileAndAnOnlineOneItsLinkWithoutTheFormerHtml() {
        RssFeedListFragmentTest.tap(list, 2);
        TestDevice.runFor(1500);
        WebView webView = articleWebView();
        // Without ownership, a3 shows its free version, which ends with the subscriber notice.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("La suite est réservée aux abonnés."));

        // The online article a1 is loaded by URL into the same WebView, and the toolbar takes its
        // title.
        RssFeedListFragmentTest.tap(list, 0);
        TestDevice.runFor(500);
        assertEquals(server.baseUrl() + "/files/rss/articles/a1.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Le Mont Blanc mesure 4805 mètres", ((androidx.appcompat.widget.Toolbar) articleFragment().getView().findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void aFailedDownloadFallsBackToTheStoredCopy() {
        RssFeedListFragmentTest.tap(list, 1);
        TestDevice.runFor(1500);
        // The first opening is closed so that the second tap creates a new fragment; the null
        // check below confirms it is gone.
        articleFragment().dismissAllowingStateLoss();
        TestDevice.runFor(200);
        assertNull(articleFragment());

        // With the server stopped the download fails, so the text must come from the copy stored
        // on the first opening.
        server.stop();
        RssFeedListFragmentTest.tap(list, 1);
        TestDevice.runFor(1500);
        assertTrue(shadowOf(articleWebView()).getLastLoadDataWithBaseURL().data.contains("Version hors ligne"));
    }

    private WebFragment articleFragment() {
        // Returns null when no article is shown; the cast expects the fragment under this tag to
        // be a WebFragment.
        return (WebFragment) activity.getSupportFragmentManager().findFragmentByTag("web_fragment");
    }

    private WebView articleWebView() {
        return articleFragment().getView().findViewById(R.id.web_view);
    }
}
