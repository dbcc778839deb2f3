/*
 * Exercises issue downloads against a local server whose file handlers can stall mid-transfer. It
 * checks the result through the download states posted on EventBus, the notifications left in the
 * NotificationManager shadow and the files on storage. setUp starts the server, prepares the
 * device and registers the test as a subscriber. Every activity a test starts goes through keep,
 * so tearDown can destroy them in reverse order before it unregisters and stops the server.
 * holdFile and the second test's handler keep the first connection open at a chosen point, so a
 * test can pause, resume or cancel while bytes are still pending.
 */
package com.tordarex.grimper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationActionsTest {
    private PublisherServer server;
    /**
     * Activities started by the test, in start order; tearDown destroys them last first.
     */
    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> screens = new java.util.ArrayList<>();
    private final List<IssueDownloadEvent.DownloadState> states = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        EventBus.getDefault().register(this);
    }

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
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onIssueDownloadEvent(IssueDownloadEvent event) {
        states.add(event.getDownloadState());
    }

    /**
     * Serves a data file in two halves, the second one only when the test releases it (within 10 s);
     * a resumed request (Range) is served at once.
     */
    public static Semaphore holdFile(PublisherServer server, String relativePath) {
        // No permits at first, so the handler's tryAcquire waits until the test calls release.
        Semaphore release = new Semaphore(0);
        server.addContext("/files/" + relativePath, exchange -> {
            byte[] data = Files.readAllBytes(server.dataDir().resolve(relativePath));
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Every non-digit is stripped from the header, so "bytes=500-" gives 500.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // For a 1000-byte file without Range, half is 500 and the reply is 200 with length
            // 1000: bytes 0 to 499 go out, and 500 to 999 only after release. With "bytes=500-",
            // half is 1000 and the reply is 206 with "bytes 500-999/1000"; all 500 bytes go out
            // without waiting.
            int half = range == null ? data.length / 2 : data.length;
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            // The declared length is always the full remainder, so a body cut short by the timeout
            // ends shorter than announced.
            exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, from, half - from);
                // Flushing sends the first half before the wait, so the client already holds part
                // of the file when it is paused or cancelled.
                out.flush();
                // If 10 s pass without a release, the second half is never written and the
                // response closes short.
                if (half < data.length && release.tryAcquire(10, TimeUnit.SECONDS)) {
                    out.write(data, half, data.length - half);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }

    /** The download notification's pause, resume and cancel (of a supplement) actions, handled by MainActivity. */
    @Test
    public void notificationPausesResumesAndCancelsTheDownload() throws Exception {
        ActivityController<MainActivity> main = keep(Robolectric.buildActivity(MainActivity.class).setup());
        TestDevice.runFor(1500);
        // Both handlers are installed before any download starts; each holds back the second half
        // of its file until its semaphore is released.
        Semaphore release101 = holdFile(server, "core/issues/101/grimper-101.pdf");
        Semaphore release202 = holdFile(server, "core/issues/202/grimper-202.pdf");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("101");
        // The issue is recorded as owned under its contentId and productId before the download is
        // requested.
        SecureDataHandler.getSecureDataHandler().addOwnedItem(issue.contentId, issue.productId);
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        DownloadIssueAction.execute(main.get(), issue);
        TestDevice.runFor(1000);

        Notification progress = latestNotification();
        // The progress notification carries two actions; the test uses the first as pause and the
        // second as cancel.
        assertEquals(2, progress.actions.length);
        // newIntent hands MainActivity the intent the notification would fire. The held half is
        // released only after the pause, so the first connection still has bytes pending when the
        // pause arrives.
        main.newIntent(savedIntent(progress.actions[0].actionIntent)); // pause
        release101.release();
        TestDevice.runFor(1000);
        assertEquals(IssueDownloadEvent.DownloadState.PAUSED, states.get(states.size() - 1));
        // While paused, the issue is not yet on storage.
        assertFalse(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));

        // Once paused, the notification's content intent resumes; the resumed request carries
        // Range and is served at once.
        main.newIntent(savedIntent(latestNotification().contentIntent)); // resume
        TestDevice.runFor(3000);
        assertEquals(IssueDownloadEvent.DownloadState.SUCCESSFUL, states.get(states.size() - 1));
        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));

        Issue parent = GenericMagDataHolder.getSharedInstance().getIssueByContentId("102");
        SecureDataHandler.getSecureDataHandler().addOwnedItem(parent.contentId, parent.productId);
        Issue other = parent.getSupplementsList().get(0); // a supplement's cancel finds it through its issue
        other.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        DownloadIssueAction.execute(main.get(), other);
        TestDevice.runFor(1000);
        // Releasing the held half after the cancel lets the first connection finish while the
        // download is already cancelled.
        main.newIntent(savedIntent(latestNotification().actions[1].actionIntent)); // cancel
        release202.release();
        TestDevice.runFor(1500);
        assertEquals(IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED, states.get(states.size() - 1));
        // Cancelling removes the partial file, named pdfOriginalFileName plus "_tmp", and every
        // notification.
        assertFalse(new File(other.getLocalStoragePath(), other.pdfOriginalFileName + "_tmp").exists());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    /** A download paused and resumed at once, whose first connection then breaks, is not failed and ends whole. */
    @Test
    public void aDownloadResumedWhileItsPausedConnectionBreaksEndsWhole() throws Exception {
        keep(Robolectric.buildActivity(MainActivity.class).setup());
        TestDevice.runFor(1500);
        byte[] pdf = Files.readAllBytes(server.dataDir().resolve("core/issues/101/grimper-101.pdf"));
        Semaphore cut = new Semaphore(0);
        // Requests with Range are served whole at once; the first request sends half the file and
        // then fails at the test's signal.
        server.addContext("/files/core/issues/101/grimper-101.pdf", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (pdf.length - 1) + "/" + pdf.length);
                exchange.sendResponseHeaders(206, pdf.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(pdf, from, pdf.length - from);
                }
                return;
            }
            exchange.sendResponseHeaders(200, 0); // chunked, so that the cut is a read error
            exchange.getResponseBody().write(pdf, 0, pdf.length / 2);
            exchange.getResponseBody().flush();
            // Blocks until the test releases cut, which happens after both the pause and the
            // resume, so the break hits the old connection.
            cut.acquireUninterruptibly();
            throw new IOException("connection cut");
        });
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("101");
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        DownloadManager downloadManager = DownloadManager.getDownloadManager();
        downloadManager.downloadIssue(issue);
        TestDevice.runFor(1000);
        downloadManager.stopDownload();
        TestDevice.runFor(500);
        downloadManager.continueDownloadForIssue(issue);
        TestDevice.runFor(500);
        cut.release();
        TestDevice.runFor(3000);

        // The first connection's error must not surface as FAILED, and the saved 101.pdf must
        // match the served file byte for byte.
        assertFalse(states.contains(IssueDownloadEvent.DownloadState.FAILED));
        assertEquals(IssueDownloadEvent.DownloadState.SUCCESSFUL, states.get(states.size() - 1));
        assertArrayEquals(pdf, Files.readAllBytes(new File(issue.getLocalStoragePath(), "101.pdf").toPath()));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification latestNotification() {
        List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
        // Takes the last entry of the shadow's list as the latest; with no notifications, the get
        // throws.
        return notifications.get(notifications.size() - 1);
    }

    private static android.content.Intent savedIntent(PendingIntent pendingIntent) {
        // The saved intent is the one the PendingIntent wraps, which the tests deliver straight to
        // the activity.
        return shadowOf(pendingIntent).getSavedIntent();
    }
}
