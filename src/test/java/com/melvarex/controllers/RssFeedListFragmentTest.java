/*
 * Robolectric tests of the News tab: one page per feed in a TabLayout, paging to a feed's next
 * URL, comments and podcasts. The Config installs DeviceMediaShadows so that audio playback can
 * run under Robolectric. The static helpers are shared with RssArticleHandlerTest. openNewsTab
 * starts MainActivity on the News tab, visibleList finds the list of the page on screen, and tap
 * taps a row with touch events as a finger would.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.views.rss.RssAudioItemView;
import com.tordarex.grimper.DeviceMediaShadows;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaShadows.Player.class, DeviceMediaShadows.Session.class, DeviceMediaShadows.Controller.class})
public class RssFeedListFragmentTest {
    private PublisherServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        // The audio files are set up from the server before the activity starts, for the podcast
        // test.
        TestDevice.readAudioFiles(server);
        activity = openNewsTab();
    }

    static MainActivity openNewsTab() {
        // The device runs once for start-up, then again after the action_actu click so the feeds
        // can load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(1500);
        activity.findViewById(R.id.action_actu).performClick();
        TestDevice.runFor(1500);
        return activity;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newsTabShowsOnePagePerFeedAndLoadsTheNextUrlAtTheEnd() {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("À la une", tabs.getTabAt(0).getText().toString());
        assertEquals("Podcasts", tabs.getTabAt(1).getText().toString());

        assertTrue(TestDevice.describeScreen(activity).contains("Le Mont Blanc mesure 4805 mètres"));
        RecyclerView list = visibleList(activity);
        // The first feed page holds three items. The first scroll to the last one makes the list
        // fetch the feed's next URL; after the wait it scrolls to the end again, and the count
        // must be four, 3 + 1 from the next page, whose title is then on screen.
        assertEquals(3, list.getAdapter().getItemCount());
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TestDevice.runFor(1500);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TestDevice.runFor(500);
        assertEquals(4, list.getAdapter().getItemCount());
        list.scrollToPosition(3);
        TestDevice.runFor(300);
        assertTrue(TestDevice.describeScreen(activity).contains("Retour sur la saison d'hiver"));
    }

    /** A feed asked for by name (a home module's "plus") opens on the News tab, already current. */
    @Test
    public void aFeedAskedForByNameOpens() {
        // "Podcasts" is the second tab, so index 1 must be selected.
        activity.showRssFragmentForName("Podcasts");
        TestDevice.runFor(1500);
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    @Test
    public void commentsOpenInTheBrowser() {
        // findViewByPosition returns null for a row that is not laid out; row 0 is on screen from
        // the start.
        View commentsButton = visibleList(activity).getLayoutManager().findViewByPosition(0).findViewById(R.id.comments_button);
        commentsButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The comments link is the article URL with the "#commentaires" anchor, opened through an
        // ACTION_VIEW intent.
        assertEquals(server.baseUrl() + "/files/rss/articles/a1.html#commentaires", intent.getDataString());
    }

    @Test
    public void podcastsPlayTheFreeEpisodeAndLockTheSubscribersOne() {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        TestDevice.runFor(1500);
        RecyclerView list = visibleList(activity);
        assertEquals(2, list.getAdapter().getItemCount());

        // Row 0 is the free episode and row 1 is the locked one.
        RssAudioItemView freeEpisode = (RssAudioItemView) list.getLayoutManager().findViewByPosition(0);
        freeEpisode.findViewById(R.id.play_image_view).performClick();
        TestDevice.runFor(1000);
        assertEquals("p1", PodcastManager.getPodcastManager().getAudioId());

        RssAudioItemView lockedEpisode = (RssAudioItemView) list.getLayoutManager().findViewByPosition(1);
        assertEquals(View.VISIBLE, lockedEpisode.findViewById(R.id.locker_image_view).getVisibility());
        lockedEpisode.findViewById(R.id.play_image_view).performClick();
        TestDevice.runFor(300);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Tapping the locked episode shows a dialog and leaves the playing audio alone, so the id
        // stays "p1".
        assertEquals("p1", PodcastManager.getPodcastManager().getAudioId());
    }

    // Several feed pages may exist as child fragments; the first one that is resumed and has a
    // view is taken as the page on screen. The test fails when the main container does not hold
    // the RSS parent or no page qualifies.
    static RecyclerView visibleList(MainActivity activity) {
        Fragment parent = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(parent instanceof RssFeedParentFragment);
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (child.isResumed() && child.getView() != null) {
                return child.getView().findViewById(R.id.recycler_view);
            }
        }
        throw new AssertionError("aucune page de flux affichée");
    }

    /** A tap on the cell at that position, as a finger gives it. */
    static void tap(RecyclerView list, int position) {
        // Scrolling first makes findViewByPosition return a laid-out cell rather than null.
        list.scrollToPosition(position);
        TestDevice.runFor(200);
        View cell = list.getLayoutManager().findViewByPosition(position);
        // The centre of the cell in the list's coordinates: a cell with left 0, width 1080, top
        // 200 and height 300 gives (540, 350).
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart go through the list's touch handling as a
        // tap would, unlike performClick on the cell; metaState is 0.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
