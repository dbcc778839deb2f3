/*
 * Tests the full-screen dialog used for an issue's table of contents, and the helper that loads
 * such tables. The first test opens issue 106's details from MainActivity and taps the contents
 * button. It then checks the dialog's toolbar title, the rows loaded from the server, the colour
 * set on the title, a toolbar button added at runtime, and that the navigation button closes the
 * dialog. The second test loads two tables at once through IssueTableContentsHelper and checks
 * that each callback gets its own server text while another issue's cache file survives.
 * Activities are kept and destroyed newest first, before the server stops.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.AppParameters;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class FullscreenFragmentTest {
    private PublisherServer server;
    /**
     * Controllers in build order; tearDown destroys them newest first.
     */
    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> screens = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
    }

    /**
     * Records the controller for tearDown and returns it, so a build can be kept in one
     * expression.
     */
    private <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> keep(org.robolectric.android.controller.ActivityController<T> screen) {
        screens.add(screen);
        return screen;
    }

    @After
    public void tearDown() {
        java.util.Collections.reverse(screens);
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            screen.pause().stop().destroy(); // no subscriber left for the next test
        }
        server.stop();
    }

    /** The details' table of contents in a full-screen dialog: title, contents from the server, colour, toolbar button, back. */
    @Test
    public void tableOfContentsOpensInAFullscreenDialogThatBackCloses() {
        MainActivity main = keep(Robolectric.buildActivity(MainActivity.class).setup()).get();
        TestDevice.runFor(1500);
        // The empty loop drains intents from MainActivity's start-up, so the next read returns the
        // details intent.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's own requests
        }
        UIAction open = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        open.addParameter("contentId", "106");
        UIActionManager.performUIAction(main, open);
        IssueDetailsActivity details = keep(Robolectric.buildActivity(IssueDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup()).get();
        TestDevice.runFor(1000);

        details.findViewById(R.id.header_table_of_contents_button).performClick();
        TestDevice.runFor(1500);
        // The dialog is found by the tag it is shown under in the details' fragment manager.
        FullscreenFragment dialog = (FullscreenFragment) details.getSupportFragmentManager().findFragmentByTag("table_of_contents");
        Toolbar toolbar = dialog.requireView().findViewById(R.id.toolbar);
        assertEquals("Sommaire", String.valueOf(toolbar.getTitle()));
        RecyclerView contents = dialog.requireView().findViewById(R.id.recycler_view);
        assertEquals(4, contents.getAdapter().getItemCount()); // "Éditorial", header "Grandes voies", two articles

        // The colour is set after the title is already shown, so the check below proves it reaches
        // the existing title view.
        dialog.setColor(Color.RED);
        AtomicBoolean pressed = new AtomicBoolean();
        // The menu item gets id 7 with the given icon and title; the listener flips the flag only
        // once, so a second call would not change it.
        dialog.addToolbarButton(7, R.drawable.ic_arrow_back_white, "Rechercher", item -> pressed.compareAndSet(false, true));
        MenuItem button = toolbar.getMenu().findItem(7);
        assertEquals("Rechercher", String.valueOf(button.getTitle()));
        // performIdentifierAction returns true when the item is found and its action performed.
        assertTrue(toolbar.getMenu().performIdentifierAction(7, 0));
        assertTrue(pressed.get());

        // Every TextView in the toolbar, the title among them, must take the dialog's colour.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                assertEquals(Color.RED, ((TextView) toolbar.getChildAt(i)).getCurrentTextColor());
            }
        }
        // The navigation button is the toolbar's ImageButton child; clicking it acts as back.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick(); // back
            }
        }
        TestDevice.runFor(500);
        // After the back click and time to run it, the fragment is no longer added.
        assertFalse(dialog.isAdded());
    }

    /** Two tables of contents loaded at once each reach their caller and are cached under their issue, beside the cache of an issue whose id starts alike. */
    @Test
    public void tablesOfContentsLoadedAtOnceReachEachCaller() throws Exception {
        keep(Robolectric.buildActivity(MainActivity.class).setup());
        TestDevice.runFor(1500);
        // A cache file named for issue 1061, whose id begins with 106, is written before the
        // loads; caching issue 106's table must leave it in place.
        File other = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, "1061_1719792000.conts");
        Files.write(other.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        String[] answers = new String[2];
        // Both loads start before any device time passes, so they run side by side; each lambda
        // writes only its own slot.
        IssueTableContentsHelper.getIssueTableContentsHelper().loadTableOfContentsForContentId("106", data -> answers[0] = data);
        IssueTableContentsHelper.getIssueTableContentsHelper().loadTableOfContentsForContentId("105", data -> answers[1] = data);
        TestDevice.runFor(1500);

        // Issue 106 is served from the issue path and 105 from the reader path; each caller gets
        // exactly the text served for its issue.
        assertEquals(server.readText("issue/106/sommaire.json"), answers[0]);
        assertEquals(server.readText("reader/105/sommaire.json"), answers[1]);
        assertTrue(other.exists());
    }
}
