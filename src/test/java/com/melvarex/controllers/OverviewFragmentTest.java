/*
 * Robolectric tests of the home tab, which is built from the overview entries that PublisherServer
 * serves. They check the texts it shows, the activities and screens its modules open, and that a
 * download event reaches the matching cover. find, a recursive search of a view tree by type, is
 * shared with other tests in the package.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.overview.CategoryPreviewView;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.overview.RubricPreviewView;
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

import java.util.ArrayList;
import java.util.List;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class OverviewFragmentTest {
    private PublisherServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(2500);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeTabShowsTheModulesOfTheOverviewEntries() {
        // describeScreen gives the screen as one string, which is added to each failure message so
        // that a missing text shows what was there.
        String screen = TestDevice.describeScreen(activity);
        for (String text : new String[]{"À la une", "Alpinisme", "Hors-séries", "Le Grimpeur",
                "Retour sur la saison d'hiver", "Le Mont Blanc mesure 4805 mètres", "Nos applications", "Topos du Grimpeur"}) {
            assertTrue(text + " in\n" + screen, screen.contains(text));
        }

        CategoryPreviewView category = find(activity.findViewById(R.id.main_fragment_container), CategoryPreviewView.class).get(0);
        RecyclerView covers = category.findViewById(R.id.recycler_view);
        // The category row holds three covers, and clicking the first one starts
        // IssueDetailsActivity.
        assertEquals(3, covers.getAdapter().getItemCount());
        covers.getChildAt(0).performClick();
        // getNextStartedActivity takes the intent off the queue, so the next call sees the intent
        // from the "more" button.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), intent.getComponent().getClassName());

        category.findViewById(R.id.more_button).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentsListActivity.class.getName(), intent.getComponent().getClassName());
        // The category's "more" button passes its container id, which is "k1" in the served data.
        assertEquals("k1", intent.getStringExtra("containerId"));

        // The first RSS module's "more" button replaces the tab in the main container with
        // RssFeedParentFragment.
        find(activity.findViewById(R.id.main_fragment_container), RssFeedView.class).get(0).findViewById(R.id.more_button).performClick();
        TestDevice.runFor(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof RssFeedParentFragment);
    }

    @Test
    public void downloadEventsReachTheCoverOfTheRubricRow() {
        RubricPreviewView rubric = find(activity.findViewById(R.id.main_fragment_container), RubricPreviewView.class).get(0);
        RecyclerView covers = rubric.findViewById(R.id.recycler_view);
        // The second cover of the first rubric row; the test expects it to stand for issue "101".
        IssueCoverView secondCover = (IssueCoverView) covers.getChildAt(1);
        // Once the event is posted on the default EventBus, the cover's layer state must become
        // PENDING.
        EventBus.getDefault().post(new IssueDownloadEvent("101", IssueDownloadEvent.DownloadState.PENDING));
        TestDevice.runFor(300);
        assertEquals(CoverLayerView.CoverLayerState.PENDING, secondCover.getCoverLayerView().getCoverLayerViewAdapter().state);
    }

    /**
     * Depth-first in pre-order: each view is checked before its children, so results follow layout
     * order and get(0) is the first match from the top. Example: a matching ViewGroup A with
     * children B (matching) and C (a ViewGroup holding a matching D) gives [A, B, D]. A view that
     * is not a ViewGroup ends the recursion, and the list is empty when nothing matches.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
