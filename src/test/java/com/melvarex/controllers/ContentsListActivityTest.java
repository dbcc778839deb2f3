/*
 * Drives the rubric grid opened by an OPEN_RUBRIC_VIEW action against a local publisher server.
 * Each test starts MainActivity, lets its start-up run, performs the action, then builds
 * ContentsListActivity from the intent MainActivity started. The first test checks three things:
 * the category's missing issues are fetched, a cover follows a download to the downloaded state,
 * and a tap opens the issue details with the category. The second checks that a container unknown
 * to the catalogue gives an empty grid even while a download runs. Every built activity is kept so
 * tear-down can destroy it before the server stops.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ContentsListActivityTest {
    /**
     * Started fresh for each test and stopped last in tearDown, after the activities that call it
     * are gone.
     */
    private PublisherServer server;
    /**
     * Controllers in build order; tearDown walks them in reverse.
     */
    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> screens = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
    }

    /**
     * Records the controller for tearDown and hands it back unchanged, so building and keeping fit
     * in one expression.
     */
    private <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> keep(org.robolectric.android.controller.ActivityController<T> screen) {
        screens.add(screen);
        return screen;
    }

    @After
    public void tearDown() {
        // Reversing destroys the activity opened last, the grid, before the MainActivity that
        // started it.
        java.util.Collections.reverse(screens);
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            screen.pause().stop().destroy(); // no subscriber left for the next test
        }
        server.stop();
    }

    /** "See all" of a category whose issues the app data lacks: fetched, shown, live while downloading, a cover opens. */
    @Test
    public void categoryGridFetchesItsIssuesFollowsADownloadAndOpensACover() {
        MainActivity main = keep(Robolectric.buildActivity(MainActivity.class).setup()).get();
        TestDevice.runFor(1500);
        // The empty loop drains intents queued by the start-up, so the next read returns the one
        // the action starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's own requests
        }
        UIAction seeAll = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
        seeAll.addParameter("containerId", "k3");
        UIActionManager.performUIAction(main, seeAll);
        // The intent MainActivity queued for the action carries the container id into the grid's
        // own start.
        ContentsListActivity list = keep(Robolectric.buildActivity(ContentsListActivity.class, shadowOf(main).getNextStartedActivity()).setup()).get();
        TestDevice.runFor(1500);

        List<Map<String, String>> fetches = server.received("fetchContent");
        // The most recent fetchContent call asked for both issues of the category, their ids
        // joined by a comma, since the app data held neither.
        assertEquals("81,82", fetches.get(fetches.size() - 1).get("contentIds"));
        assertEquals("Archives", String.valueOf(list.<Toolbar>findViewById(R.id.tool_bar).getTitle()));
        RecyclerView grid = list.findViewById(R.id.recycler_view);
        // One cell per fetched issue, 81 and 82.
        assertEquals(2, grid.getAdapter().getItemCount());

        Issue archive = GenericMagDataHolder.getSharedInstance().getIssueByContentId("82");
        // Ownership is granted and all parts are marked before downloadIssue, so the download of
        // issue 82 runs while the grid is open.
        SecureDataHandler.getSecureDataHandler().addOwnedItem(archive.contentId, archive.productId);
        archive.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        DownloadManager.getDownloadManager().downloadIssue(archive);
        TestDevice.runFor(2000);
        // Position 1 holds issue 82, the second id fetched; its cover must reach DOWNLOADED
        // without the grid being rebuilt.
        IssueCoverView cover = (IssueCoverView) grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(CoverLayerView.CoverLayerState.DOWNLOADED, cover.getCoverLayerView().getCoverLayerViewAdapter().state);

        // Position 0 holds issue 81; the details intent carries its content id and the grid's
        // category id, k3.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("81", details.getStringExtra("contentId"));
        assertEquals("k3", details.getStringExtra("categoryId"));
    }

    /** A grid opened for a container the catalogue no longer has (an old push) stays empty through a download. */
    @Test
    public void gridOfAContainerNoLongerInTheCatalogueStaysEmptyThroughADownload() {
        MainActivity main = keep(Robolectric.buildActivity(MainActivity.class).setup()).get();
        TestDevice.runFor(1500);
        UIAction seeAll = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
        seeAll.addParameter("containerId", "r9");
        UIActionManager.performUIAction(main, seeAll);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // MainActivity may queue start-up intents first; skipping ahead to the
        // ContentsListActivity intent takes the place of the first test's drain loop.
        while (!ContentsListActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity(); // after the start's own requests
        }
        ContentsListActivity list = keep(Robolectric.buildActivity(ContentsListActivity.class, intent).setup()).get();

        // A download of issue 101 runs while the grid for container r9 is open.
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("101");
        SecureDataHandler.getSecureDataHandler().addOwnedItem(issue.contentId, issue.productId);
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        DownloadManager.getDownloadManager().downloadIssue(issue);
        TestDevice.runFor(2000);
        // No item appears: the download does not fill a grid whose container the catalogue lacks.
        assertEquals(0, list.<RecyclerView>findViewById(R.id.recycler_view).getAdapter().getItemCount());
    }
}
