/*
 * Tests the issue download queue end to end against the local server. It covers a download started
 * from the details screen, a queue restored from private storage at start, and a queue that
 * carries on after a failure by using a spare address. The test object registers on the default
 * EventBus before each test and records every IssueDownloadEvent state in order. Assertions can
 * therefore read the last state or search the whole history. Registration is undone before the
 * server stops.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.utils.GenericFileUtils;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private PublisherServer server;
    /**
     * The list is synchronized because events can be delivered on the posting thread while the
     * test thread reads the list.
     */
    private final List<IssueDownloadEvent.DownloadState> states = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        // Registering in setUp means states from every download in the test are recorded,
        // including those set off at activity start.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onIssueDownloadEvent(IssueDownloadEvent event) {
        states.add(event.getDownloadState());
    }

    /** Owned issue: the details' main button downloads and installs it; the notification's read action opens it. */
    @Test
    public void detailsButtonDownloadsAndInstallsTheIssueThenTheNotificationOpensIt() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestDevice.runFor(1500);
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("101");
        // Ownership is recorded before the details screen opens, so the main button acts on an
        // owned issue.
        SecureDataHandler.getSecureDataHandler().addOwnedItem(issue.contentId, issue.productId);

        UIAction openIssue = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        openIssue.addParameter("contentId", "101");
        UIActionManager.performUIAction(main.get(), openIssue);
        Intent detailsIntent = shadowOf(main.get()).getNextStartedActivity();
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, detailsIntent).setup().get();
        TestDevice.runFor(500);
        // performClick returns true only when a click listener ran, so this also checks that the
        // button has one.
        assertTrue(details.findViewById(R.id.header_main_action_button).performClick());
        TestDevice.runFor(3000);

        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
        assertEquals(IssueDownloadEvent.DownloadState.SUCCESSFUL, states.get(states.size() - 1));
        File folder = new File(issue.getLocalStoragePath());
        // The installed PDF is compared by length with the served file on disk. The enrichment and
        // reflow files are read back through the encrypted storage reader.
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/data/core/issues/101/grimper-101.pdf"));
        assertEquals(served.length, new File(folder, "101.pdf").length());
        assertTrue(new File(folder, "indexes.idx").exists());
        assertTrue(GenericFileUtils.readEncryptedFileFromExternalStorage(folder + "/enrichment", "published_v1.json").contains("\"Pages\""));
        assertTrue(GenericFileUtils.readEncryptedFileFromExternalStorage(folder + "/reflow", "reflow.json").startsWith("["));
        assertTrue(new File(folder, "reflow/article1.html").exists());
        // Once the issue is installed, the main button must carry the read label.
        assertEquals("Lire", details.<android.widget.TextView>findViewById(R.id.header_main_action_button).getText().toString());

        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken as the completion one. Its saved content intent
        // is handed to MainActivity as a new intent, which must start the reader in STANDARD mode
        // on 101.pdf.
        Notification complete = shadowOf(notificationManager).getAllNotifications().get(0);
        main.newIntent(shadowOf(complete.contentIntent).getSavedIntent());
        TestDevice.runFor(1000);
        Intent readerIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), readerIntent.getComponent().getClassName());
        assertEquals("STANDARD", readerIntent.getStringExtra("PLAY_MODE"));
        assertEquals("101.pdf", readerIntent.getStringExtra("DOCUMENT_NAME"));
    }

    /** A queue saved before the app ended, its PDF already complete in its tmp file, is taken up again at start and installed. */
    @Test
    public void savedQueueIsResumedAtStartAndACompleteTmpFileIsInstalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Issue issue = new Issue();
        // The issue is built from the third entry of the served app data's issues array, so its
        // content id and PDF file name come from that data.
        issue.fillObjectFromJSON(new org.json.JSONObject(server.readText("app/core.json")).getJSONArray("issues").getJSONObject(2));
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        File folder = new File(issue.getLocalStoragePath());
        folder.mkdirs();
        // Copying the whole served PDF to its name plus _tmp leaves a temporary file that already
        // holds the full document.
        Files.copy(Paths.get("stubs/server/data/core/issues/" + issue.contentId + "/" + issue.pdfOriginalFileName), new File(folder, issue.pdfOriginalFileName + "_tmp").toPath());
        // The queue is saved, encrypted, as a JSON array of this one issue under
        // downloads_data_dump, where the start of MainActivity must find it.
        GenericFileUtils.saveEncryptedDataInPrivateStorage(context, "downloads_data_dump", new JSONArray().put(issue.parseToJSON()).toString());

        Robolectric.buildActivity(MainActivity.class).setup();
        TestDevice.runFor(3000);

        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
        // After installation the tmp file must be gone and the index file must exist.
        assertFalse(new File(folder, issue.pdfOriginalFileName + "_tmp").exists());
        assertTrue(new File(folder, "indexes.idx").exists());
        assertTrue(states.contains(IssueDownloadEvent.DownloadState.SUCCESSFUL));
    }

    /** A failed issue leaves the queue to the next one, whose PDF comes from its spare address when its own address is unreachable. */
    @Test
    public void afterAFailedIssueTheNextOneIsDownloadedFromItsSpareAddress() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestDevice.runFor(1500);
        // The spare codes are set after start, so the downloads queued below see them.
        AppParameters.SPARE_APPLIANCE_CODES = Collections.singletonList("999");
        Issue failing = GenericMagDataHolder.getSharedInstance().getIssueByContentId("102");
        Issue spared = GenericMagDataHolder.getSharedInstance().getIssueByContentId("101");
        // Both primary addresses point at port 1 on localhost, where the test expects no server.
        // Only 101 gets its served address as a spare, so 102 must fail and 101 must succeed from
        // the spare.
        failing.pdfURL = "http://localhost:1/files/core/issues/102/grimper-102.pdf";
        spared.pdfSpareURL = spared.pdfURL;
        spared.pdfURL = "http://localhost:1/files/core/issues/101/grimper-101.pdf";
        failing.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
        spared.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
        // 102 is queued first, so its failure must not stop 101, and the last recorded state must
        // be SUCCESSFUL.
        DownloadManager.getDownloadManager().downloadIssue(failing);
        DownloadManager.getDownloadManager().downloadIssue(spared);
        TestDevice.runFor(3000);

        assertTrue(states.contains(IssueDownloadEvent.DownloadState.FAILED));
        assertEquals(IssueDownloadEvent.DownloadState.SUCCESSFUL, states.get(states.size() - 1));
        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(spared));
    }
}
