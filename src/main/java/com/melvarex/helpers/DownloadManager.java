package com.melvarex.helpers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.DownloadService;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager extends Fragment {

    //region Constants
    private static final int PDF_REQUEST_ID = 268;
    /**
     * The request ids route each service broadcast to the right part counter and completion
     * handler. They must stay distinct from one another.
     */
    private static final int INDEXES_REQUEST_ID = 818;
    private static final int ENRICHMENT_REQUEST_ID = 269;
    private static final int REFLOW_REQUEST_ID = 270;
    /**
     * Tmp file name for a part: "issue.pdf" becomes "issue.pdf_tmp". Tmp files are looked up in
     * the issue's local storage path.
     */
    public static final String TMP_FILE_FORMAT = "%s_tmp";
    private static final String DOWNLOADS_DUMP_FILE_NAME = "downloads_data_dump";
    //endregion

    //region Instances
    @SuppressLint("StaticFieldLeak") private static DownloadManager downloadManager;
    private GenericMagDataHolder genericMagDataHolder;
    private DownloadService downloadService;
    private LocalStorageManager localStorageManager;
    private DownloadNotificationManager downloadNotificationManager;
    private IssueSetUpHandler issueSetUpHandler;
    //endregion

    //region Attributes

    /**
     * Queue inserted elements at the tail, pick-up elements at the head
     * Whatever is at the head is the currently downloading issue (if a download runs)
     */
    private Queue<Issue> issuesToDownloadQueue;
    private long downloadedDataOfPdf;
    private long downloadedDataOfIndexes;
    private long downloadedDataOfEnrichment;
    private long downloadedDataOfReflow;
    private boolean serviceBound;
    private boolean isDownloadRunning;
    private CountDownLatch countDownLatch;
    private long startTime;
    private int previousProgress;
    //endregion

    //region Public
    public static DownloadManager getDownloadManager() {
        // The instance is created lazily. Its fields stay null until onCreate runs, once the
        // fragment is attached.
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This ensures that the fragment is not destroyed on screen rotation
        setRetainInstance(true);
        // The static reference points to the instance the framework created, so getDownloadManager
        // returns the attached fragment.
        downloadManager = this;
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        issuesToDownloadQueue = new ConcurrentLinkedQueue<>();
        issueSetUpHandler = new IssueSetUpHandler(genericMagDataHolder);
        issueSetUpHandler.setIssueSetUpHandlerCallback(issueSetUpHandlerCallback);
        Intent downloadServiceIntent = new Intent(genericMagDataHolder, DownloadService.class);
        // The binding is asynchronous. downloadService stays null until onServiceConnected runs.
        genericMagDataHolder.bindService(downloadServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        downloadNotificationManager = new DownloadNotificationManager(genericMagDataHolder);
        LocalBroadcastManager.getInstance(genericMagDataHolder).registerReceiver(
                downloadEventReceiver,
                new IntentFilter("download_service_event"));
        // The dumped queue is read asynchronously. Entries are appended after anything already
        // queued by then.
        loadDumpedQueueFromLocalStorage();
    }

    /**
     * Some downloads may have not been completed before the app was last terminated
     * Load data from the dump file asynchronously into the {@link #issuesToDownloadQueue}
     * so that the download resumes
     */
    private void loadDumpedQueueFromLocalStorage() {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder,
                DOWNLOADS_DUMP_FILE_NAME,
                readFileData -> {
                    // An empty or missing dump leaves the queue untouched. A JSON error is
                    // reported and the queue is also left as it was.
                    if (!Utils.isEmptyString(readFileData)) {
                        try {
                            Queue<Issue> queue = fillDownloadQueueFromJSON(new JSONArray(readFileData));
                            // The parsed issues are appended to the live queue, and the temporary
                            // queue is then cleared.
                            issuesToDownloadQueue.addAll(queue);
                            queue.clear();
                            startSavedQueueIfReady();
                        } catch (JSONException e) {
                            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                        }
                    }
                });

    }

    /**
     * Starts the reloaded queue once both the dump and the service are there
     */
    private void startSavedQueueIfReady() {
        if (downloadService != null && !isDownloadRunning) {
            continueDownloadsIfAnyLeft();
        }
    }

    /**
     * Inserts an {@link Issue} into the download queue
     * If the queue is already being processed, wait for items ahead to be done
     * If the queue is not processed and is empty, add the element to the queue and initiate the download
     * Otherwise the queue is not running and has unprocessed elements in it.
     * Appending the object will trigger its download when it is popped out of the queue
     * @param issue - the {@link Issue} to be added to the queue
     */
    public void downloadIssue(Issue issue) {
        // A queue head that is waiting while nothing runs (for instance after a pause) is
        // restarted here. Control then falls through to the contains check, which returns without
        // queueing the issue again.
        if (!isDownloadRunning && getIssueDownloadQueueHead().equals(issue)) {
            startDownloadForIssue(issue);
        }

        if (issuesToDownloadQueue.contains(issue)) {
            return;
        }

        // Only an empty queue starts a download at once. With no network the issue is not queued
        // at all; only the toast is shown.
        if (issuesToDownloadQueue.isEmpty()) {
            if (Utils.isNetworkReachable(genericMagDataHolder)) {
                issuesToDownloadQueue.add(issue);
                startDownloadForIssue(issue);
            } else {
                showNoInternetToast();
            }
        } else {
            // Appended behind the head as PENDING. It is started later by
            // continueDownloadsIfAnyLeft once the issues ahead of it leave the queue.
            issuesToDownloadQueue.add(issue);
            IssueDownloadEvent downloadEvent = new IssueDownloadEvent(issue.contentId,
                    IssueDownloadEvent.DownloadState.PENDING);
            EventBus.getDefault().post(downloadEvent);
        }

        // The dump is rewritten after every queue change so that the queue survives the app being
        // terminated.
        saveDownloadQueueToLocalStorage();
    }

    /**
     * Toasts: No internet connection
     */
    private void showNoInternetToast() {
        // requireContext throws when the fragment is not attached, so the toast is skipped in that
        // case.
        if (isAdded()) {
            Toast.makeText(requireContext(), getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the received parameter is contained in the queue,
     * then the download was paused to retry later
     * Relaunch the download
     * @param issue - the {@link Issue} to continue the download for
     */
    public void continueDownloadForIssue(Issue issue) {
        if (issuesToDownloadQueue.contains(issue)) {
            startDownloadForIssue(issue);
        }
    }

    /**
     * Gets the {@link Issue} that is being currently downloaded
     * @return - a corresponding instance
     */
    public Issue getCurrentlyDownloadingIssue() {
        return getIssueDownloadQueueHead();
    }

    /**
     * Gets the first element in the download queue
     * @return - an {@link Issue} instance that is the first one in the download queue, or an empty Issue
     */
    private Issue getIssueDownloadQueueHead() {
        Issue issue = issuesToDownloadQueue.peek();

        // An empty queue yields a new Issue instead of null. Callers test it with isNil.
        return issue == null ? new Issue() : issue;
    }

    /**
     * Gets the current progress of a download on a {@link Issue}
     * @param issue - the object to get its progress
     * @return - the progress: either in queue: all data is not downloaded but use tmp data
     *         - either being downloaded: use current progress data
     */
    private int getDownloadProgressForIssue(Issue issue) {
        int sizeToDownload = 0;
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            sizeToDownload += issue.pdfSize;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            sizeToDownload += issue.indexesSize;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            sizeToDownload += issue.enrichmentSize;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            sizeToDownload += issue.reflowSize;
        }

        if (sizeToDownload == 0) {
            return 0;
        }

        long downloadedSizeForIssue =
                downloadedDataOfPdf + downloadedDataOfIndexes + downloadedDataOfEnrichment + downloadedDataOfReflow;
        // When no download runs, or no progress broadcast has arrived yet, the counters say
        // nothing about this issue. The size is then rebuilt from the tmp files on disk.
        if (!isDownloadRunning || downloadedSizeForIssue == 0) {
            downloadedSizeForIssue = getDownloadedTmpSizeForIssue(issue);
        }

        // Percentage of the summed part sizes. With pdfSize 40,000,000, indexesSize 10,000,000 and
        // 25,000,000 bytes received, 25,000,000 * 100 / 50,000,000 gives 50. The product is
        // computed in long because downloadedSizeForIssue is a long.
        return (int) ((downloadedSizeForIssue * 100) / sizeToDownload);
    }

    /**
     * Gets download progress for the Issue that is currently downloading
     * @return - percentage of download progress
     */
    public int getCurrentlyDownloadingIssueProgress() {
        return getDownloadProgressForIssue(getIssueDownloadQueueHead());
    }

    /**
     * Gets the downloaded size of the {@link Issue} passed as a parameter, based on its temporary files
     * and on the parts already downloaded
     * Stops at the first part whose tmp file exists
     * @param issue - the Issue to get the associated tmp files for
     * @return - the size in bytes
     */
    private long getDownloadedTmpSizeForIssue(Issue issue) {
        // Earlier parts are counted at full size when they are already installed. The first part
        // whose tmp file exists ends the sum, so later parts are not counted. For example, an
        // installed PDF of 30,000,000 bytes plus an indexes tmp file of 2,000,000 bytes gives
        // 32,000,000.
        String documentPath = issue.getLocalStoragePath();
        String tmpDocumentFileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.pdfOriginalFileName);
        File documentFile = new File(documentPath, tmpDocumentFileName);
        long downloadedFileSize = 0;
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            if (documentFile.exists()) {
                return documentFile.length();
            } else if (localStorageManager.isDocumentDownloadedForIssue(issue)) {
                downloadedFileSize += issue.pdfSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            String indexesPath = issue.getLocalStoragePath();
            String tmpIndexesFileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.indexesFileName);
            File indexesFile = new File(indexesPath, tmpIndexesFileName);
            if (indexesFile.exists()) {
                return downloadedFileSize + indexesFile.length();
            } else if (localStorageManager.areIndexesDownloadedForIssue(issue)) {
                downloadedFileSize += issue.indexesSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            String enrichmentPath = issue.getLocalStoragePath();
            String tmpEnrichmentFileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.enrichmentFileName);
            File enrichmentFile = new File(enrichmentPath, tmpEnrichmentFileName);
            if (enrichmentFile.exists()) {
                return downloadedFileSize + enrichmentFile.length();
            } else if (localStorageManager.areEnrichmentDownloadedForIssue(issue)) {
                downloadedFileSize += issue.enrichmentSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            String reflowPath = issue.getLocalStoragePath();
            String reflowFileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.reflowFileName);
            File reflowFile = new File(reflowPath, reflowFileName);
            // Reflow is the last part, so its tmp length is added rather than returned early. The
            // result is the same either way.
            if (reflowFile.exists()) {
                downloadedFileSize += reflowFile.length();
            } else if (localStorageManager.isReflowDownloadedForIssue(issue)) {
                downloadedFileSize += issue.reflowSize;
            }
        }

        return downloadedFileSize;
    }

    /**
     * Whether the passed {@link Issue} is in the downloads queue
     * If the download is already running and the Issue is at the head of the queue, return true
     * @param issue - the Issue to search for
     * @return - true if {@code issue} is in the downloads queue
     */
    public boolean isIssueInDownloadQueue(Issue issue) {
        // The queue is null until onCreate has run, so the check answers false before then.
        return issuesToDownloadQueue != null && issuesToDownloadQueue.contains(issue);
    }

    /**
     * Gets the list of issues that are currently in the download queue
     * @return - the corresponding list (never be null)
     */
    public List<Issue> getDownloadsList() {
        // Returns a snapshot copy, so later queue changes do not affect the returned list.
        return new ArrayList<>(issuesToDownloadQueue);
    }

    /**
     * Checks if there's any download running
     * @return - isDownloadRunning
     */
    public boolean isDownloadRunning() {
        return isDownloadRunning;
    }
    //endregion

    //region Private
    /**
     * Readies the given {@link Issue} for download (as it is at the head of the queue):
     *      - reset several download state/progress variables
     *      - check which parts of the issue are to be downloaded and launch the first missing one
     * Cancels the download if the issue has no PDF size
     */
    private void startDownloadForIssue(Issue issue) {
        // An issue with no PDF size is removed through cancelDownload instead of being downloaded.
        if (issue.pdfSize == 0) {
            cancelDownload(issue);
            return;
        }

        // The counters are reset before sendDownloadStartedEvent. With all counters at 0,
        // getDownloadProgressForIssue falls back to the tmp files, so the STARTED event shows the
        // progress already on disk.
        downloadedDataOfPdf = 0;
        downloadedDataOfIndexes = 0;
        downloadedDataOfEnrichment = 0;
        downloadedDataOfReflow = 0;
        previousProgress = 0;
        isDownloadRunning = true;
        sendDownloadStartedEvent(issue);
        String path = issue.getLocalStoragePath();
        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // A fresh latch is created before any part is launched. This way the install callbacks for
        // this issue count down this issue's latch, not the previous one.
        configureCountDownLatch(issue);
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            String documentPath = issue.getLocalStoragePath();
            String tmpDocumentFileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.pdfOriginalFileName);
            File documentFile = new File(documentPath, tmpDocumentFileName);
            // A tmp file counts as complete once its length reaches the expected size. A complete
            // part is not requested again; its length is recorded and the next part is checked.
            if (!documentFile.exists()
                    || (documentFile.exists() && documentFile.length() < issue.pdfSize)) {
                downloadIssueFile(PDF_REQUEST_ID, issue.pdfURL, issue.pdfSpareURL,
                        issue.getLocalStoragePath());
                // Only one part is requested at a time. The following parts are chained from the
                // on...DownloadComplete handlers.
                return;
            }
            downloadedDataOfPdf = documentFile.length();
            onPdfDownloadComplete();
            return;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            if (launchIndexesDownload()) {
                return;
            }
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            if (launchEnrichmentDownload()) {
                return;
            }
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Posts an {@link IssueDownloadEvent} for the Issue that is currently being downloaded
     * The progress of the download queue head object is posted
     * @param issue - {@link Issue} for which the event is posted
     */
    private void sendDownloadStartedEvent(Issue issue) {
        IssueDownloadEvent downloadEvent = new IssueDownloadEvent(issue.contentId,
                IssueDownloadEvent.DownloadState.STARTED);
        downloadEvent.setProgress(getCurrentlyDownloadingIssueProgress());
        EventBus.getDefault().post(downloadEvent);
    }

    /**
     * Executes the download of a file by instructing a {@link DownloadService} instance to execute
     * the download operation of a specified file to a specified location
     * @param requestId - the id identifying the downloaded part
     * @param fileUrl   - the URL to download the file from
     * @param spareUrl  - the URL to try if fileUrl fails
     * @param localPath - the local path to download the file to
     */
    private void downloadIssueFile(int requestId, String fileUrl, String spareUrl, String localPath) {
        Bundle options = new Bundle();
        options.putString("download_action",
                "com.tordarex.grimper.action.START_DOWNLOAD");
        options.putString("download_path", localPath);
        options.putString("file_url", fileUrl);
        options.putString("spare_url", spareUrl);
        options.putInt("request_id", requestId);
        downloadService.executeCommand(options);
    }

    /**
     * Sets up the latch with one count per part of the issue that is going to be downloaded
     */
    private void configureCountDownLatch(Issue issue) {
        int documentParts = 0;
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            documentParts++;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            documentParts++;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            documentParts++;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            documentParts++;
        }
        // One count per part to download. With DOCUMENT and INDEXES selected the count is 2, and
        // success is reported after the second install callback.
        countDownLatch = new CountDownLatch(documentParts);
    }

    /**
     * Installs the PDF file part once the download is complete
     * Launches subsequent parts of the download
     * <br/> </br/>
     * At the end of the PDF download, the indexes or the enrichments or subsequently the reflow is downloaded
     * Parts are never downloaded in parallel, one after another
     */
    private void onPdfDownloadComplete() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        // Installation reports completion through issueSetUpHandlerCallback, which counts down the
        // latch.
        issueSetUpHandler.installPdfOnDevice(issue);

        // Each part is launched only if the issue has it and it is selected for download. The
        // order is indexes, enrichment, then reflow.
        if (issue.hasIndexes && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            launchIndexesDownload();
        } else if (issue.hasEnrichment && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            launchEnrichmentDownload();
        } else if (issue.hasReflow && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Executes the download of the indexes part of the Issue that is currently being downloaded
     * @return - true if a download was launched for the current Issue, false if there is no Issue
     *         or the tmp file is already complete
     */
    private boolean launchIndexesDownload() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return false;
        }

        String path = issue.getLocalStoragePath();
        String fileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.indexesFileName);
        File tmpFile = new File(path, fileName);

        // A partial tmp file is requested again. A complete one is counted as downloaded and
        // installed, which chains the next part.
        if (!tmpFile.exists()
                || (tmpFile.exists() && tmpFile.length() < issue.indexesSize)) {
            downloadIssueFile(INDEXES_REQUEST_ID, issue.indexesURL, issue.indexesSpareURL,
                    issue.getLocalStoragePath());
            return true;
        }
        downloadedDataOfIndexes = tmpFile.length();
        onIndexesDownloadComplete();
        return true;
    }

    /**
     * Installs the Indexes file part once the download is complete
     * Launches subsequent parts of the download
     */
    private void onIndexesDownloadComplete() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        issueSetUpHandler.installIndexesOnDevice(issue);

        if (issue.hasEnrichment && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            launchEnrichmentDownload();
        } else if (issue.hasReflow && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Executes the download of the enrichment part of the Issue being downloaded
     * @return - true if a download was launched for the current Issue, false if there is no Issue
     *         or the tmp file is already complete
     */
    private boolean launchEnrichmentDownload() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return false;
        }

        String path = issue.getLocalStoragePath();
        String fileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.enrichmentFileName);
        File tmpFile = new File(path, fileName);

        if (!tmpFile.exists()
                || (tmpFile.exists() && tmpFile.length() < issue.enrichmentSize)) {
            downloadIssueFile(ENRICHMENT_REQUEST_ID, issue.enrichmentURL, issue.enrichmentSpareURL,
                    issue.getLocalStoragePath());
            return true;
        }
        downloadedDataOfEnrichment = tmpFile.length();
        onEnrichmentDownloadComplete();
        return true;
    }

    /**
     * Installs the Enrichment file part once the download is complete
     * Launches subsequent parts of the download
     */
    private void onEnrichmentDownloadComplete() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        issueSetUpHandler.installEnrichmentOnDevice(issue);

        if (issue.hasReflow && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Executes the download of the reflow part of the Issue being downloaded,
     * unless its tmp file is already complete
     */
    private void launchReflowDownload() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        String path = issue.getLocalStoragePath();
        String fileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.reflowFileName);
        File tmpFile = new File(path, fileName);

        if (!tmpFile.exists()
                || (tmpFile.exists() && tmpFile.length() < issue.reflowSize)) {
            downloadIssueFile(REFLOW_REQUEST_ID, issue.reflowURL, issue.reflowSpareURL,
                    issue.getLocalStoragePath());
        } else {
            downloadedDataOfReflow = tmpFile.length();
            issueSetUpHandler.installReflowOnDevice(issue);
        }
    }

    /**
     * Updates the UI with the download progress of the file that is being downloaded
     */
    private void reportIssueDownloadProgress() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        int progress = getCurrentlyDownloadingIssueProgress();

        // Do not notify twice of the same progress, and throttle updates unless nearly complete
        if (!isDownloadRunning || progress <= previousProgress
                || (SystemClock.elapsedRealtime() - startTime <= 150 && progress <= 95)) {
            return;
        }

        IssueDownloadEvent downloadEvent = new IssueDownloadEvent(issue.contentId,
                IssueDownloadEvent.DownloadState.RUNNING);
        downloadEvent.setProgress(progress);
        EventBus.getDefault().post(downloadEvent);
        downloadNotificationManager.showDownloadProgressNotification(issue.contentId, issue.issueName, progress,
                issuesToDownloadQueue.size());
        previousProgress = progress;
        // The throttle window is measured from the last event actually posted.
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Check if there is an {@link Issue} that can be downloaded in the
     * {@link DownloadManager#issuesToDownloadQueue} if it is non-empty
     * If there is any, continue downloading
     */
    private void continueDownloadsIfAnyLeft() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        startDownloadForIssue(issue);
    }

    /**
     * Updates the UI with success notifications if there is an Issue to download
     */
    private void reportIssueDownloadSuccess() {
        // The flag is cleared even when the queue is empty, so that the service's state is not
        // mirrored as running.
        isDownloadRunning = false;
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        String contentId = issue.contentId;
        String issueName = issue.issueName;
        // The head is polled before continueDownloadsIfAnyLeft so that the next queued issue
        // becomes the head and is started.
        issuesToDownloadQueue.poll();
        IssueDownloadEvent downloadEvent = new IssueDownloadEvent(contentId,
                IssueDownloadEvent.DownloadState.SUCCESSFUL);
        EventBus.getDefault().post(downloadEvent);
        downloadNotificationManager.showDownloadCompleteNotification(contentId, issueName);
        continueDownloadsIfAnyLeft();
        saveDownloadQueueToLocalStorage();
    }

    /**
     * Cancels the download for a particular {@link Issue}
     * Stops the download if it is currently running, deletes the files otherwise
     * If the Issue is not at the head of the queue, it is only removed from the queue
     *
     * @param issue - the Issue that must be canceled
     */
    public void cancelDownload(Issue issue) {
        List<Issue> issues = new ArrayList<>(issuesToDownloadQueue);
        int issueIndex = issues.indexOf(issue);
        if (issueIndex < 0) {
            return;
        }

        // The instance taken from the queue is used, not the argument. Only equality is guaranteed
        // between the two, and the queued one carries the stored fields.
        issue = issues.get(issueIndex);
        if (getIssueDownloadQueueHead().equals(issue)) {
            if (isDownloadRunning()) {
                // A running download is only asked to cancel here. Cleanup and removal from the
                // queue happen when the service broadcasts result 5.
                stopRunningDownloadWithAction("com.tordarex.grimper.action.CANCEL_DOWNLOAD");
            } else {
                // cancel download title instantly if download is queued (not running); the queue
                // changes that follow the cleanup run on the main looper, as the receiver's do
                Utils.executeTask(() -> {
                    cleanIssueFilesAfterCancellation();
                    HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                        Issue queueEntry = getIssueDownloadQueueHead();
                        if (queueEntry.isNil())
                            return;

                        String contentId = queueEntry.contentId;
                        issuesToDownloadQueue.remove(queueEntry);
                        saveDownloadQueueToLocalStorage();
                        IssueDownloadEvent downloadEvent = new IssueDownloadEvent(contentId,
                                IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED);
                        EventBus.getDefault().post(downloadEvent);
                        downloadNotificationManager.cancelNotification();
                        continueDownloadsIfAnyLeft();
                    });
                });
            }
        } else {
            // An issue behind the head has no files in progress, so it is only removed and
            // reported as PENDING_CANCELLED.
            String contentId = issue.contentId;
            issuesToDownloadQueue.remove(issue);
            saveDownloadQueueToLocalStorage();
            IssueDownloadEvent downloadEvent = new IssueDownloadEvent(contentId,
                    IssueDownloadEvent.DownloadState.PENDING_CANCELLED);
            EventBus.getDefault().post(downloadEvent);
        }
    }

    /**
     * Cancels all download, including the one that is currently running
     */
    public void cancelAllDownloads() {
        Issue currentlyDownloadingIssue = getIssueDownloadQueueHead();
        if (currentlyDownloadingIssue.isNil())
            return;

        // cancel current download and delete all others
        cancelDownload(currentlyDownloadingIssue);
        // Removing while iterating is allowed on a ConcurrentLinkedQueue. Its iterator is weakly
        // consistent and does not throw ConcurrentModificationException.
        for (Issue issue : issuesToDownloadQueue) {
            if (!issue.equals(currentlyDownloadingIssue)) {
                issuesToDownloadQueue.remove(issue);
            }
        }

        saveDownloadQueueToLocalStorage();
    }

    /**
     * Deletes the tmp data of the Issue at the head of the queue on the device's storage,
     * or the whole Issue if it is not on storage
     */
    private void cleanIssueFilesAfterCancellation() {
        // If the issue is already on storage (some parts installed), only its tmp files are
        // deleted. Otherwise the whole issue is deleted.
        if (localStorageManager.isIssueOnStorage(getIssueDownloadQueueHead())) {
            localStorageManager.deleteTmpFilesFromFolder(new File(getIssueDownloadQueueHead().getLocalStoragePath()));
        } else {
            localStorageManager.deleteIssue(getIssueDownloadQueueHead());
        }
    }

    /**
     * Stops the currently running download
     * The running download's element is kept in the queue
     */
    public void stopDownload() {
        stopRunningDownloadWithAction("com.tordarex.grimper.action.STOP_DOWNLOAD");
    }

    /**
     * Stop the current download with the action (cancel / stop)
     * @param action - the action to stop the download with
     */
    private void stopRunningDownloadWithAction(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("download_action", action);
        downloadService.executeCommand(bundle);
    }

    /**
     * Saves downloads data to private storage as JSON objects
     * All the queue is saved into one dump file
     */
    private void saveDownloadQueueToLocalStorage() {
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(
                genericMagDataHolder,
                DOWNLOADS_DUMP_FILE_NAME,
                convertDownloadQueueToJSON().toString(),
                null);
    }

    /**
     * Parses currently enqueued downloads {@link Issue} object fields into a JSON array
     */
    private JSONArray convertDownloadQueueToJSON() {
        JSONArray jsonArray = new JSONArray();
        for (Issue issue : issuesToDownloadQueue) {
            jsonArray.put(issue.parseToJSON());
        }

        return jsonArray;
    }

    /**
     * Parses downloads {@link Issue} archived fields JSON in the download queue
     */
    private Queue<Issue> fillDownloadQueueFromJSON(JSONArray jsonArray) {
        Queue<Issue> issues = new ConcurrentLinkedQueue<>();
        try {
            // If an element fails to parse, the issues parsed before it are still returned.
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                Issue issue = new Issue();
                issue.fillObjectFromJSON(jsonObject);
                issues.add(issue);
            }
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        return issues;
    }

    @Override
    public void onDestroy() {
        // A running download is stopped, not cancelled, so its tmp files and queue entry remain
        // for a later resume.
        if (isDownloadRunning) {
            stopDownload();
        }
        LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(downloadEventReceiver);
        // Unbinding happens only while bound. The flag is then cleared so a second call does
        // nothing.
        if (serviceBound) {
            genericMagDataHolder.unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }
    //endregion

    //region Listeners
    /**
     * ServiceConnection listening to the state of {@link #downloadService}
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) iBinder;
            downloadService = binder.getService();
            serviceBound = true;
            startSavedQueueIfReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // downloadService keeps its last reference. Only the bound flag changes.
            serviceBound = false;
        }
    };

    /**
     * Receives broadcasts sent from the {@link DownloadService} instance that relay download status
     * Broadcasts get re-broadcasted in this class to relay the right update
     * Results: 1 = successful, 2 = in progress, 3 = failed, 4 = stopped, 5 = cancelled
     */
    private final BroadcastReceiver downloadEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing result or request id reads as 0, which matches no case, so the broadcast
            // is ignored.
            int resultCode = intent.getIntExtra("result", 0);
            int requestId = intent.getIntExtra("request_id", 0);

            switch (resultCode) {
                case DownloadService.STATUS_IN_PROGRESS:
                    // Progress broadcasts mark the download as running again, for example after it
                    // was resumed by the service.
                    isDownloadRunning = true;
                    long downloadedSize = intent.getLongExtra("downloaded_size", 0);
                    switch (requestId) {
                        case PDF_REQUEST_ID:
                            downloadedDataOfPdf = downloadedSize;
                            reportIssueDownloadProgress();
                            break;
                        case INDEXES_REQUEST_ID:
                            downloadedDataOfIndexes = downloadedSize;
                            reportIssueDownloadProgress();
                            break;
                        case ENRICHMENT_REQUEST_ID:
                            downloadedDataOfEnrichment = downloadedSize;
                            reportIssueDownloadProgress();
                            break;
                        case REFLOW_REQUEST_ID:
                            downloadedDataOfReflow = downloadedSize;
                            reportIssueDownloadProgress();
                            break;
                    }
                    break;
                case DownloadService.STATUS_FINISHED:
                    // Nothing to install if the queue is empty
                    if (getIssueDownloadQueueHead().isNil()) {
                        return;
                    }

                    switch (requestId) {
                        case PDF_REQUEST_ID:
                            onPdfDownloadComplete();
                            break;
                        case INDEXES_REQUEST_ID:
                            onIndexesDownloadComplete();
                            break;
                        case ENRICHMENT_REQUEST_ID:
                            onEnrichmentDownloadComplete();
                            break;
                        case REFLOW_REQUEST_ID:
                            // Reflow is the last part in the chain, so it is installed directly
                            // with nothing to launch after it. Success for the issue comes from
                            // the latch callback.
                            issueSetUpHandler.installReflowOnDevice(getIssueDownloadQueueHead());
                            break;
                    }
                    break;

                case DownloadService.STATUS_ERROR:
                    // A failed issue is dropped from the queue, not kept for a retry, and the next
                    // queued issue is started.
                    isDownloadRunning = false;
                    Issue issue = getIssueDownloadQueueHead();
                    if (issue.isNil()) {
                        return;
                    }

                    String contentId = issue.contentId;
                    issuesToDownloadQueue.poll();
                    saveDownloadQueueToLocalStorage();
                    IssueDownloadEvent event = new IssueDownloadEvent(contentId,
                            IssueDownloadEvent.DownloadState.FAILED);
                    EventBus.getDefault().post(event);

                    downloadNotificationManager.cancelNotification();
                    showNoInternetToast();
                    continueDownloadsIfAnyLeft();
                    break;
                case DownloadService.STATUS_STOPPED:
                    // A stopped download keeps its issue at the head. The saved queue lets
                    // continueDownloadForIssue or the next launch resume it from its tmp files.
                    isDownloadRunning = false;
                    if (!getIssueDownloadQueueHead().isNil()) {
                        saveDownloadQueueToLocalStorage();
                        IssueDownloadEvent downloadEvent = new IssueDownloadEvent(getIssueDownloadQueueHead().contentId,
                                IssueDownloadEvent.DownloadState.PAUSED);
                        downloadEvent.setProgress(getCurrentlyDownloadingIssueProgress());
                        EventBus.getDefault().post(downloadEvent);
                        downloadNotificationManager.showDownloadPendingNotification(issuesToDownloadQueue.size());
                    }
                    break;
                case DownloadService.STATUS_CANCELLED:
                    isDownloadRunning = false;
                    // File cleanup runs through Utils.executeTask. The queue changes, events and
                    // notifications that follow are posted back to the main looper.
                    Utils.executeTask(() -> {
                        cleanIssueFilesAfterCancellation();
                        HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                            if (getIssueDownloadQueueHead().isNil()) {
                                return;
                            }

                            String cancelledIssueContentId = getIssueDownloadQueueHead().contentId;
                            // The head is polled here, after cleanup, because
                            // cleanIssueFilesAfterCancellation works on the current head.
                            issuesToDownloadQueue.poll();

                            IssueDownloadEvent downloadEvent = new IssueDownloadEvent(
                                    cancelledIssueContentId,
                                    IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED);
                            EventBus.getDefault().post(downloadEvent);
                            saveDownloadQueueToLocalStorage();
                            downloadNotificationManager.cancelNotification();
                            continueDownloadsIfAnyLeft();
                        });
                    });
                    break;
            }
        }
    };

    /**
     * Listens to {@link IssueSetUpHandler} installation steps
     */
    private final IssueSetUpHandler.IssueSetUpHandlerCallback issueSetUpHandlerCallback =
            new IssueSetUpHandler.IssueSetUpHandlerCallback() {
                @Override
                public void reportPdfInstallationComplete() {
                    reportSuccessAfterAllPartsDownloaded();
                }

                @Override
                public void reportIndexesInstallationComplete() {
                    reportSuccessAfterAllPartsDownloaded();
                }

                @Override
                public void reportEnrichmentInstallationComplete() {
                    reportSuccessAfterAllPartsDownloaded();
                }

                @Override
                public void reportReflowInstallationComplete() {
                    reportSuccessAfterAllPartsDownloaded();
                }

                /**
                 * Counts down one installed part, if the latch has been created
                 * Reports download success only after the count down latch reaches 0
                 */
                private void reportSuccessAfterAllPartsDownloaded() {
                    // The latch is null until the first download starts. An install callback
                    // arriving before that is ignored.
                    if (countDownLatch != null) {
                        countDownLatch.countDown();
                        // Success is reported once, when the last expected part has been
                        // installed.
                        if (countDownLatch.getCount() == 0) {
                            reportIssueDownloadSuccess();
                        }
                    }
                }
            };
    //endregion
}
