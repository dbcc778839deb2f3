/*
 * Checks the bookmarks screen, reached from the bottom navigation tab and from the
 * OPEN_BOOKMARKS_VIEW action. setUp starts the server, builds MainActivity and stores issue 102 on
 * disk through LibraryFragmentTest.storeIssue, so that a bookmark can open it. tearDown clears
 * every bookmark before stopping the server, since BookmarksManager is reached through a static
 * accessor whose content outlives a single test.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.GenericConst;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarksFragmentTest {
    private PublisherServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(2500);
        LibraryFragmentTest.storeIssue(activity, "102");
    }

    @After
    public void tearDown() {
        BookmarksManager.getBookmarksManager().clearAllBookmarks();
        server.stop();
    }

    @Test
    public void theBookmarksTabListsTheBookmarksOpensOneAtItsPageAndRemovesIt() {
        Bookmark bookmark = new Bookmark();
        bookmark.contentId = "102";
        bookmark.label = "Voie du Pilier";
        // The list shows pageNumber plus one, so this is Page 2, while the reader receives
        // START_PAGE 1 unchanged.
        bookmark.pageNumber = 1;
        BookmarksManager.getBookmarksManager().addBookmark(bookmark);
        // Saved through the activity after being added, before the tab that lists it is opened.
        BookmarksManager.getBookmarksManager().saveBookmarksData(activity);
        TestDevice.runFor(300);

        activity.findViewById(R.id.action_bookmarks).performClick();
        TestDevice.runFor(500);
        String screen = TestDevice.describeScreen(activity);
        // The screen description is the assertion message, so a failure shows what was on screen.
        assertTrue(screen, screen.contains("Signets") && screen.contains("Le Grimpeur n° 102") && screen.contains("Voie du Pilier") && screen.contains("Page 2"));

        RecyclerView list = activity.findViewById(R.id.main_fragment_container).findViewById(R.id.recycler_view);
        // Clicking a row first shows a dialog; its positive button is what starts the reader.
        list.getChildAt(0).performClick();
        TestDevice.runFor(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.runFor(300);
        assertEquals(1, LibraryFragmentTest.startedReader(activity).getIntExtra(GenericConst.START_PAGE, -1));

        // Deleting the only row empties the adapter, and the empty text becomes visible.
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        TestDevice.runFor(300);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_fragment_container).findViewById(R.id.empty_text_view).getVisibility());
    }

    @Test
    public void theBookmarksActionShowsTheEmptyState() {
        UIActionManager.performUIAction(activity, new UIAction(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW));
        TestDevice.runFor(500);
        // requireView fails here if the fragment is missing or has no view.
        View bookmarks = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bookmarks_fragment")).requireView();
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.empty_text_view).getVisibility());
    }
}
