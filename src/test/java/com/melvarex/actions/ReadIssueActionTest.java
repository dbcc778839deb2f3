/*
 * Exercises ReadIssueAction against a local publisher server that is started fresh for each test,
 * with MainActivity built on a prepared device. Each test uses storeIssue to place an issue on
 * disk as an earlier download would leave it. It then executes the action, lets TestDevice run the
 * queued work, and answers the dialog shown through clickLatestDialogButton. Finally it checks the
 * reader intent MainActivity was asked to start and the requests the server recorded. The server
 * is stopped after every test.
 */
package com.melvarex.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.utils.GenericFileUtils;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.TestDevice;

import org.json.JSONArray;
import org.json.JSONObject;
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
import java.util.List;
import java.util.Map;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ReadIssueActionTest {
    private PublisherServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built, so the requests made while MainActivity launches
        // reach this server.
        server = PublisherServer.start();
        TestDevice.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the launch's pending work settle before any test step reads the screen or the
        // server's records.
        TestDevice.runFor(1500);
        // Drains every activity start queued during launch, so that later getNextStartedActivity
        // calls see only what ReadIssueAction starts. The empty body works because each call
        // consumes one intent.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the start's own requests (permissions)
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A stored issue not paid opens in timed preview, after the preview popup. */
    @Test
    public void storedIssueNotPaidOpensInPreviewAfterThePopup() throws Exception {
        // Issue 101 is stored but never added to the owned items, so the action takes the unpaid
        // path.
        Issue issue = storeIssue("101");
        new ReadIssueAction(activity).execute(issue);
        TestDevice.runFor(500);

        // The positive button of the preview popup is what starts the reader. No update check is
        // expected on this path.
        clickLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("PREVIEW", reader.getStringExtra("PLAY_MODE"));
        assertTrue(server.received("checkContentUpdate").isEmpty());
    }

    /** An owned issue revised by the publisher after its download offers the update; one downloaded later opens at once. */
    @Test
    public void ownedIssueAsksTheServerWhetherItChangedSinceItsDownload() throws Exception {
        Issue issue = storeIssue("102");
        // Marking the issue owned makes the action ask the server about updates instead of showing
        // the preview popup.
        SecureDataHandler.getSecureDataHandler().addOwnedItem(issue.contentId, issue.productId);
        // The action sends this PDF's last-modified time as contentTs, as the first recorded check
        // asserts.
        File pdf = new File(issue.getLocalStoragePath(), issue.pdfName);
        pdf.setLastModified(1716000000000L); // downloaded before the revision of 2024-06-01

        new ReadIssueAction(activity).execute(issue);
        TestDevice.runFor(1000);
        // Only the first recorded check is read here; the later execution in this test adds
        // another.
        List<Map<String, String>> checks = server.received("checkContentUpdate");
        assertEquals("1716000000000", checks.get(0).get("contentTs"));
        // While the update dialog waits for an answer, no reader has been started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        clickLatestDialogButton(DialogInterface.BUTTON_NEGATIVE); // read the stored one
        assertEquals("STANDARD", shadowOf(activity).getNextStartedActivity().getStringExtra("PLAY_MODE"));

        // With a modification time of now, the stored file is later than the publisher's revision,
        // so the second execution opens the reader with no dialog.
        pdf.setLastModified(System.currentTimeMillis());
        new ReadIssueAction(activity).execute(issue);
        TestDevice.runFor(1000);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals("STANDARD", reader.getStringExtra("PLAY_MODE"));
        // The reader is pointed at the same folder that storeIssue filled.
        assertEquals(issue.getLocalStoragePath(), reader.getStringExtra("ISSUE_DIR_PATH"));
    }

    /**
     * Asserts that the latest dialog is still showing, so a dismissed or absent dialog fails here
     * rather than later through a null intent. It then clicks the button and lets the resulting
     * work run.
     */
    private static void clickLatestDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        TestDevice.runFor(500);
    }

    /** The issue as an earlier download left it on the device. */
    private Issue storeIssue(String contentId) throws Exception {
        // Looks the issue up in the server's own application data, so the stored copy matches what
        // the server lists.
        JSONArray issues = server.applicationData().getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            JSONObject json = issues.getJSONObject(i);
            if (json.getString("contentId").equals(contentId)) {
                Issue issue = new Issue();
                issue.fillObjectFromJSON(json);
                File folder = new File(issue.getLocalStoragePath());
                folder.mkdirs();
                // Copies the served PDF, found under its original file name, into the issue folder
                // under pdfName. Files.copy throws if the target already exists, so each contentId
                // can be stored only once per test.
                Files.copy(Paths.get("stubs/server/data/core/issues", contentId, issue.pdfOriginalFileName), new File(folder, issue.pdfName).toPath());
                // The issue's JSON is saved encrypted as issue.json beside the PDF. The storage
                // map is then refreshed so that the action finds the issue among the stored ones.
                GenericFileUtils.saveEncryptedDataInExternalStorage(folder.getPath(), "issue.json", json.toString());
                LocalStorageManager.getLocalStorageManagerSharedInstance().refreshStoredIssuesMap();
                return issue;
            }
        }
        // A contentId absent from the server data fails at once.
        throw new IllegalArgumentException(contentId);
    }
}
