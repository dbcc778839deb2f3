/*
 * Robolectric tests of the library tab. An issue is put on disk as its installation would leave
 * it; the library grid must then list it, open it in the reader after a preview notice, and delete
 * it after a long press. storeIssue and startedReader are static helpers that other tests in the
 * package can call. Each test starts its own PublisherServer, which tearDown stops.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.IssueSetUpHandler;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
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

    /** Stores an issue as its installation does: the PDF, then the issue's file written by IssueSetUpHandler. */
    static Issue storeIssue(MainActivity activity, String contentId) throws Exception {
        // The issue must already be known to GenericMagDataHolder, which is why the test runs the
        // started activity for a while before calling this.
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        File pdf = new File(issue.getLocalStoragePath(), issue.pdfName);
        // Files.copy does not create missing folders, so the storage folder is made first; the
        // copy also throws if the PDF is already there.
        pdf.getParentFile().mkdirs();
        // The source path is built from the content id, so "102" reads
        // stubs/server/data/core/issues/102/grimper-102.pdf.
        Files.copy(Paths.get("stubs/server/data/core/issues", contentId, "grimper-" + contentId + ".pdf"), pdf.toPath());
        new IssueSetUpHandler(activity).installPdfOnDevice(issue);
        TestDevice.runFor(500);
        return issue;
    }

    /** The reader among the activities started (others, such as the browser, may come first). */
    static Intent startedReader(MainActivity activity) {
        Intent intent;
        // getNextStartedActivity takes each started intent off the queue, so intents ahead of the
        // reader are dropped and a null ends the search.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without an explicit component, such as a browser view, are skipped.
            if (intent.getComponent() != null && ReaderActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("reader not started");
    }

    @Test
    public void theLibraryShowsTheStoredIssuesOpensOneAndDeletesIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(2500);
        Issue issue = storeIssue(activity, "102");
        activity.findViewById(R.id.action_library).performClick();
        TestDevice.runFor(500);
        View library = activity.findViewById(R.id.main_fragment_container);
        RecyclerView grid = library.findViewById(R.id.recycler_view);
        // Only the one stored issue is listed.
        assertEquals(1, grid.getAdapter().getItemCount());

        // Not bought: the reader opens in preview once its notice is accepted
        grid.getChildAt(0).performClick();
        TestDevice.runFor(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.runFor(300);
        assertEquals("102", startedReader(activity).getStringExtra("contentId"));

        grid.getChildAt(0).performLongClick();
        TestDevice.runFor(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.runFor(300);
        // Deletion removes the issue's whole storage folder, empties the grid and brings up the
        // empty-state text.
        assertFalse(new File(issue.getLocalStoragePath()).exists());
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, library.findViewById(R.id.empty_text_view).getVisibility());
    }
}
