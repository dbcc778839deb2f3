/*
 * Downloads one file at a time to a local temporary file on a single worker thread, resuming from
 * an existing partial file through an HTTP Range request and falling back to a spare URL when the
 * main one fails. A bound client sends Bundles to executeCommand, which either queues a download
 * task or flags and cancels the current one. The task fills the shared fields (URLs, path,
 * requestId), opens the connection through configureURLConnection, streams the body in
 * downloadData and closes everything in performCleanup. Progress and outcome go out as local
 * broadcasts tagged with the requestId, which clients match to their own request.
 */
package com.tordarex.grimper;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.URLUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Download state lives in fields, so downloads run one at a time, each taking the fields when it
 * starts; events carry its requestId so clients can tell downloads apart.
 */
public class DownloadService extends Service {

    /**
     * Action of the local broadcast that every status event is sent under; the keys below serve
     * both the event extras and the command Bundle.
     */
    public static final String DOWNLOAD_SERVICE_EVENT = "download_service_event";
    public static final String RESULT = "result";
    public static final String REQUEST_ID = "request_id";
    public static final String DOWNLOAD_PATH = "download_path";
    public static final String FILE_URL = "file_url";
    public static final String SPARE_URL = "spare_url";
    public static final String DOWNLOAD_ACTION = "download_action";
    /**
     * Cumulative byte count written to the temporary file, including any resumed offset; only
     * in-progress events carry it.
     */
    public static final String DOWNLOADED_SIZE = "downloaded_size";

    // Status constants used to update subscribers
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_STOPPED = 4;
    public static final int STATUS_CANCELLED = 5;

    /**
     * Created once in onCreate and handed to every binding client.
     */
    private IBinder binder;

    private ExecutorService executorService;
    /**
     * The latest task queued by startDownload; stopDownload cancels only this one.
     */
    private FutureTask<Void> downloadFileTask;

    /**
     * Set by each configureURLConnection call, so after a switch to the spare URL it names the
     * spare's temporary file.
     */
    private File outputFile;
    private String fileUrl;
    private String spareUrl;
    private String downloadPath;

    /**
     * Taken from the command Bundle when a task starts (0 when absent) and put on every event
     * published afterwards, including the stop and cancel events sent from the caller's thread.
     */
    private int requestId;

    /**
     * Replaced on each configureURLConnection call, so after a redirect or spare switch the later
     * code reads the newest connection.
     */
    private HttpURLConnection urlConnection;
    private BufferedInputStream bufferedInputStream;

    /**
     * Set by stopDownload from the caller's thread and reset when a task starts; the read loop
     * checks it after each chunk.
     */
    private boolean isDownloadCancelled;

    /**
     * Binder giving clients direct access to this service.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service so a bound client can call executeCommand directly.
         */
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        binder = new LocalBinder();
        executorService = newThreadPoolExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Creates a {@link ThreadPoolExecutor} with one thread and an unbounded queue.
     */
    private ThreadPoolExecutor newThreadPoolExecutor() {
        // A download started while another one still runs (a stopped one waiting on its read)
        // waits in the queue, as the download fields are shared.
        return new ThreadPoolExecutor(
                1,
                1,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Dispatches on DOWNLOAD_ACTION; the value must be non-null, since a switch on a null String
     * throws NullPointerException, and unknown actions are ignored. Stop and cancel differ only in
     * the status they broadcast, which is sent before the task is stopped and carries the
     * requestId of the last task that started.
     */
    public void executeCommand(Bundle data) {
        String action = data.getString(DOWNLOAD_ACTION);
        switch (action) {
            case "com.tordarex.grimper.action.START_DOWNLOAD":
                startDownload(data);
                break;
            case "com.tordarex.grimper.action.STOP_DOWNLOAD":
                publishDownloadEvent(STATUS_STOPPED, null);
                stopDownload();
                break;
            case "com.tordarex.grimper.action.CANCEL_DOWNLOAD":
                publishDownloadEvent(STATUS_CANCELLED, null);
                stopDownload();
                break;
        }
    }

    private void startDownload(Bundle data) {
        // The fields are read from the Bundle inside the task, not here, so a queued download does
        // not overwrite the fields of one still running.
        downloadFileTask = new FutureTask<>(() -> {
            isDownloadCancelled = false;

            fileUrl = data.getString(FILE_URL);
            spareUrl = data.getString(SPARE_URL);
            downloadPath = data.getString(DOWNLOAD_PATH);
            requestId = data.getInt(REQUEST_ID, 0);

            // An empty file URL counts as a failure. When the download was stopped, no event is
            // sent here, as executeCommand already broadcast STOPPED or CANCELLED.
            if (!Utils.isEmptyString(fileUrl) && downloadData(fileUrl)) {
                publishDownloadEvent(STATUS_FINISHED, null);
            } else if (!isDownloadCancelled) {
                publishDownloadEvent(STATUS_ERROR, null);
            }

            return null;
        });

        executorService.execute(downloadFileTask);
    }

    /**
     * Raising the flag ends the read loop after its current chunk; cancel(true) keeps a
     * still-queued task from ever running and interrupts a running one.
     */
    private void stopDownload() {
        isDownloadCancelled = true;

        if (downloadFileTask != null) {
            downloadFileTask.cancel(true);
        }
    }

    /**
     * Publish a download event with the given status. Any subscribed component (client) will
     * receive this event and retrieve extra data to undertake appropriate action.
     */
    private void publishDownloadEvent(int status, Bundle extras) {
        Intent intent = new Intent(DOWNLOAD_SERVICE_EVENT);
        intent.putExtra(REQUEST_ID, requestId);
        intent.putExtra(RESULT, status);

        // getLong returns 0 if the extras lack the key.
        if (extras != null) {
            intent.putExtra(DOWNLOADED_SIZE, extras.getLong(DOWNLOADED_SIZE));
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The common method used by tasks that want to download data
     *
     * @param urlToDownload the URL of the file to download
     * @return success or failure
     */
    private boolean downloadData(String urlToDownload) {

        FileOutputStream out = null;
        BufferedOutputStream bstream = null;
        RandomAccessFile raf = null;

        try {
            // Configure the connection
            configureURLConnection(urlToDownload);

            // The first response decides whether to follow a redirect by hand or to switch to the
            // spare URL; any other status falls through unchanged.
            int status = urlConnection.getResponseCode();
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    // all fine
                    break;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    // HTTP redirect
                    String newUrl = urlConnection.getHeaderField("Location");
                    // The redirected URL goes through configureURLConnection too, so it gets the
                    // same Range header and temporary file naming.
                    configureURLConnection(newUrl);
                    break;
                default:
                    if (status >= 400) {
                        MonitoringManager.sendMonitoringMessage(getApplicationContext(), MonitoringManager.MonitoringActionType.FILE_UNREACHABLE_ERROR, urlToDownload);
                        // Spare codes are kept as strings and compared numerically; the first
                        // match reports the switch and reconnects to spareUrl, and the break
                        // leaves only this loop.
                        for (String errorCode : AppParameters.SPARE_APPLIANCE_CODES) {
                            if (status == Integer.parseInt(errorCode)) {
                                notifyDownloadSwitchedToSpare(urlToDownload, errorCode);

                                // The file seems to be unreachable => switch to spare app'
                                configureURLConnection(spareUrl);
                                break;
                            }
                        }
                    }
            }

            // Re-read because urlConnection may now be the redirect or spare connection.
            status = this.urlConnection.getResponseCode();

            // Takes the first digit of the status, e.g. 206 gives "206", then "2", then 2, so any
            // 2xx continues and everything else returns false.
            int statusCode = Integer
                    .parseInt(Integer.toString(status).substring(0, 1));
            if (statusCode == 2) {

                // Byte position where the server's body starts. For a Content-Range of "bytes
                // 1000-1999/5000", substring(6) leaves "1000-1999/5000", the part before "-" is
                // "1000" and the offset becomes 1000.
                long offset = 0;
                String contentRangeString = this.urlConnection
                        .getHeaderField("content-range");
                if (contentRangeString != null) {
                    String rangeString = contentRangeString.substring(6);// 6
                    // is
                    // the
                    // size
                    // of
                    // the
                    // string
                    // "bytes "
                    // in
                    // front
                    // of
                    // the
                    // original
                    // range.
                    offset = Long.parseLong(rangeString.split("-")[0]
                            .replaceAll("[^0-9]", ""));

                }
                // In case of a range-less download, delete the file if it
                // exists
                if (contentRangeString == null && this.outputFile.exists())
                    this.outputFile.delete();

                // Use offset to re-establish an interrupted download
                byte buf[] = new byte[8 * 1024];
                // Writes at the offset only for a 206 reply with a non-zero start; otherwise the
                // file is opened anew, truncating any earlier partial data.
                if (offset > 0 && status == HttpURLConnection.HTTP_PARTIAL) {
                    raf = new RandomAccessFile(this.outputFile, "rw");
                    raf.seek(offset);
                } else {
                    out = new FileOutputStream(this.outputFile);
                    bstream = new BufferedOutputStream(out);
                }
                this.bufferedInputStream = new BufferedInputStream(this.urlConnection.getInputStream());

                // Read from web server and write to file
                int n = 0;
                // The flag is checked after the read, so a chunk read after a stop is dropped
                // unwritten. Each chunk advances offset, e.g. offset 1000 plus a read of 8192
                // gives 9192, which is published as the progress.
                while ((n = this.bufferedInputStream.read(buf, 0, buf.length)) != -1 &&
                        !isDownloadCancelled) {
                    long downloaded = offset + n;
                    offset = downloaded;
                    if (raf != null) {
                        raf.write(buf, 0, n);
                    } else {
                        bstream.write(buf, 0, n);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putLong(DOWNLOADED_SIZE, downloaded);
                    publishDownloadEvent(STATUS_IN_PROGRESS, bundle);
                }

                // A stopped download keeps its partial temporary file, which a later start of the
                // same URL resumes through the Range header.
                if (isDownloadCancelled)
                    return false;

                // The completed content stays in the _tmp file; nothing here renames it.
                return true;
            }
        } catch (IOException e) {
            // IOExceptions are reported and turned into a false result; the finally block still
            // closes the streams and the connection.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        } finally {
            performCleanup(out, bstream, raf);
        }
        return false;
    }

    /**
     * Only one of the two output paths is open, so either the RandomAccessFile is closed alone or
     * the FileOutputStream chain is synced and closed. The input stream and connection are handled
     * in separate steps so a failure closing the output does not leave them open.
     */
    private void performCleanup(FileOutputStream out, BufferedOutputStream bstream, RandomAccessFile raf) {
        try {
            if (raf != null) {
                raf.close();
            } else {
                if (out != null) {
                    out.getFD().sync();
                }
                if (bstream != null) {
                    bstream.flush();
                    bstream.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException ioEx) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(ioEx);
        }

        try {
            if (this.bufferedInputStream != null) {
                this.bufferedInputStream.close();
            }
        } catch (Exception ioEx) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(ioEx);
        }

        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }

    /**
     * Opens a connection to the given URL, asking for the remaining range when a partial
     * temporary file already exists
     *
     * @param urlToDownload the current URL
     * @throws IOException
     */
    private void configureURLConnection(String urlToDownload) throws IOException {
        URL url = null;
        // The temporary file name is the name guessed from this URL with "_tmp" appended, placed
        // in downloadPath, so the spare URL or a redirect may map to a different file.
        String filename = URLUtil.guessFileName(urlToDownload, null, null);
        try {
            url = new URL(urlToDownload);
            this.urlConnection = (HttpURLConnection) url.openConnection();
            this.urlConnection.setInstanceFollowRedirects(true);
            this.urlConnection.setRequestMethod("GET");
            this.urlConnection.setConnectTimeout(20 * 1000);// 20 secs
            // Connect timeout 20 s; read timeout 15 minutes, i.e. 900000 ms.
            this.urlConnection.setReadTimeout(15 * 60 * 1000); // 15 minutes
            this.urlConnection.setDoInput(true);
            this.urlConnection.setDoOutput(false);
            this.urlConnection.setUseCaches(false);

            this.urlConnection.setRequestProperty("connection",
                    "close");
            this.outputFile = new File(this.downloadPath, String.format("%s_tmp", filename));
            // An existing partial file asks for the rest: a file of 5000 bytes sends
            // "bytes=5000-".
            if (this.outputFile.exists()) {
                this.urlConnection.setAllowUserInteraction(true);
                this.urlConnection.setRequestProperty("Range",
                        "bytes=" + this.outputFile.length() + "-");
            }

            this.urlConnection.connect();
        } catch (IOException exception) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);

            // No switch when the URL could not be built (url stays null), when spareUrl is empty,
            // or when spareUrl already contains the failed host.
            boolean switchToSparMode = false;
            if (url != null) {
                switchToSparMode = !Utils.isEmptyString(spareUrl) && !spareUrl.contains(url.getHost());
            }

            // "999" in the spare codes enables switching on connection errors; the notice carries
            // the original fileUrl rather than the URL that failed.
            if (AppParameters.SPARE_APPLIANCE_CODES.contains("999") && switchToSparMode) {
                // The file seems to be unreachable => switch to spare app'

                notifyDownloadSwitchedToSpare(fileUrl, "999");
                // A failure of the spare URL comes back here and is thrown, its host being the
                // spare's.
                configureURLConnection(spareUrl);

            } else {
                throw exception;
            }
        }
    }

    /**
     * Tells the backend which file switched and why, with the file URL and the error code as
     * parameters; it runs on the download thread before the spare connection opens.
     */
    private void notifyDownloadSwitchedToSpare(String fileUrl, String switchReason) {
        Map<String, String> params = new HashMap<>();
        params.put("fileUrl", fileUrl);
        params.put("errorCode", switchReason);

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.NOTIFY_SPARE_ACTIVATION_URL)
                .withParameters(params)
                .build();

        webserviceProxy.callWebservice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdownNow drops queued downloads and interrupts the running one.
        executorService.shutdownNow();
    }
}
