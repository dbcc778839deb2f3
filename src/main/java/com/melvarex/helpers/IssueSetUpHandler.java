/*
 * Turns the temporary files that downloads leave in an issue's folder into the files the reader
 * opens, with one install method per part. Each method runs on a Utils.executeTask worker and
 * finds its input through getTmpFile, which uses the same DownloadManager.TMP_FILE_FORMAT naming
 * as the download side. It then posts the matching report to the main looper. Zipped parts go
 * through unzipTmpFile, and the PDF step also rewrites issue.json and refreshes
 * LocalStorageManager's map before reporting.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs the downloaded parts of an issue in its folder: the tmp files written by the download
 * service become the PDF, indexes.idx, enrichment/ and reflow/ (served as zips of plain files; their
 * JSON files are stored encrypted, as the issue JSON is). Work runs off the main thread and
 * each step is reported on the main thread, even when it failed, so the download queue never
 * waits forever.
 */
public class IssueSetUpHandler extends ContextWrapper {

    private static final String TAG = "IssueSetUpHandler";
    /**
     * The issue JSON LocalStorageManager reads back to list the issue as on storage
     */
    private static final String ISSUE_JSON_FILE_NAME = "issue.json";
    private static final String INDEXES_FILE_NAME = "indexes.idx";
    private static final String ENRICHMENT_FOLDER_NAME = "enrichment";
    private static final String REFLOW_FOLDER_NAME = "reflow";

    /**
     * Reports are posted here so callers receive every report on the main thread, whichever worker
     * produced it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read when each report runs on the main thread; while it is null, installs still happen but
     * their completion goes unseen.
     */
    private IssueSetUpHandlerCallback issueSetUpHandlerCallback;

    public IssueSetUpHandler(Context base) {
        super(base);
    }

    public void setIssueSetUpHandlerCallback(IssueSetUpHandlerCallback issueSetUpHandlerCallback) {
        this.issueSetUpHandlerCallback = issueSetUpHandlerCallback;
    }

    public void installPdfOnDevice(Issue issue) {
        Utils.executeTask(() -> {
            // The issue JSON below is written even when no PDF tmp file exists, so calling this
            // again after an earlier install still refreshes the stored metadata.
            String issuePath = issue.getLocalStoragePath();
            File tmpFile = getTmpFile(issuePath, issue.pdfOriginalFileName);
            File pdfFile = new File(issuePath, issue.pdfName);
            if (tmpFile.exists()) {
                // Deleting first means the rename does not depend on the platform replacing an
                // existing target.
                pdfFile.delete();
                if (!tmpFile.renameTo(pdfFile)) {
                    Log.e(TAG, "Error: PDF rename", new IOException(tmpFile.getPath()));
                }
            }
            GenericFileUtils.saveEncryptedDataInExternalStorage(issuePath, ISSUE_JSON_FILE_NAME, issue.parseToJSON().toString());

            mainHandler.post(() -> {
                // The stored-issue map is refreshed before the callback, so a listener reading
                // LocalStorageManager in reportPdfInstallationComplete already sees the new
                // issue.json.
                LocalStorageManager.getLocalStorageManagerSharedInstance().refreshStoredIssuesMap();
                if (issueSetUpHandlerCallback != null) {
                    issueSetUpHandlerCallback.reportPdfInstallationComplete();
                }
            });
        });
    }

    /**
     * The served indexes file is either the index itself or a zip holding indexes.idx.
     */
    public void installIndexesOnDevice(Issue issue) {
        Utils.executeTask(() -> {
            String issuePath = issue.getLocalStoragePath();
            File tmpFile = getTmpFile(issuePath, issue.indexesFileName);
            if (tmpFile.exists()) {
                // A zip is unpacked straight into the issue folder, so its indexes.idx lands
                // beside the PDF; a plain file is renamed to indexes.idx whatever name it was
                // served under.
                if (isZipFile(tmpFile)) {
                    unzipTmpFile(tmpFile, new File(issuePath));
                } else {
                    File indexesFile = new File(issuePath, INDEXES_FILE_NAME);
                    indexesFile.delete();
                    if (!tmpFile.renameTo(indexesFile)) {
                        Log.e(TAG, "Error: indexes rename", new IOException(tmpFile.getPath()));
                    }
                }
            }

            mainHandler.post(() -> {
                if (issueSetUpHandlerCallback != null) {
                    issueSetUpHandlerCallback.reportIndexesInstallationComplete();
                }
            });
        });
    }

    public void installEnrichmentOnDevice(Issue issue) {
        Utils.executeTask(() -> {
            File tmpFile = getTmpFile(issue.getLocalStoragePath(), issue.enrichmentFileName);
            // There is no exists check here: unzipTmpFile returns early for a missing zip, and the
            // report is still posted.
            unzipTmpFile(tmpFile, new File(issue.getLocalStoragePath(), ENRICHMENT_FOLDER_NAME));

            mainHandler.post(() -> {
                if (issueSetUpHandlerCallback != null) {
                    issueSetUpHandlerCallback.reportEnrichmentInstallationComplete();
                }
            });
        });
    }

    public void installReflowOnDevice(Issue issue) {
        Utils.executeTask(() -> {
            File tmpFile = getTmpFile(issue.getLocalStoragePath(), issue.reflowFileName);
            unzipTmpFile(tmpFile, new File(issue.getLocalStoragePath(), REFLOW_FOLDER_NAME));

            mainHandler.post(() -> {
                if (issueSetUpHandlerCallback != null) {
                    issueSetUpHandlerCallback.reportReflowInstallationComplete();
                }
            });
        });
    }

    private File getTmpFile(String issuePath, String fileName) {
        // Locale.US keeps the formatted name independent of the device locale, so both sides agree
        // on the file name.
        return new File(issuePath, String.format(Locale.US, DownloadManager.TMP_FILE_FORMAT, fileName));
    }

    private boolean isZipFile(File file) {
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] header = new byte[4];
            // Reads only the first four bytes and compares them with the zip local file header
            // signature; files under four bytes and read errors count as not zip.
            return inputStream.read(header) == 4 && header[0] == 'P' && header[1] == 'K' && header[2] == 3 && header[3] == 4;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Extracts the zip into the folder, then deletes it. Entries leading out of the folder are
     * skipped.
     */
    private void unzipTmpFile(File zipFile, File destinationFolder) {
        if (!zipFile.exists()) {
            return;
        }

        destinationFolder.mkdirs();
        byte[] buffer = new byte[8192];
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            // The trailing separator makes the prefix test exact. With destination /i/enrichment,
            // an entry resolving to /i/enrichment2/x fails, as does ../reflow/a, which resolves to
            // /i/reflow/a, and so does an entry naming the folder itself.
            String destinationPath = destinationFolder.getCanonicalPath() + File.separator;
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File entryFile = new File(destinationFolder, zipEntry.getName());
                if (!entryFile.getCanonicalPath().startsWith(destinationPath)) {
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }
                // Zips may list files without their folder entries, so parent folders are created
                // for each file.
                entryFile.getParentFile().mkdirs();
                if (entryFile.getName().endsWith(".json")) {
                    // The reader reads the JSON files of the issue folder encrypted.
                    ByteArrayOutputStream jsonStream = new ByteArrayOutputStream();
                    int count;
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        jsonStream.write(buffer, 0, count);
                    }
                    // The whole entry is held in memory and decoded as UTF-8, then handed to the
                    // encrypted save under the same folder and name it would have had.
                    GenericFileUtils.saveEncryptedDataInExternalStorage(entryFile.getParent(), entryFile.getName(), jsonStream.toString("UTF-8"));
                    continue;
                }
                // Other entries are copied byte for byte, overwriting any file of the same name.
                try (OutputStream outputStream = new FileOutputStream(entryFile)) {
                    int count;
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error: unzip " + zipFile.getName(), e);
        }
        // Runs after a caught IOException too, so the zip is removed whether or not every entry
        // was extracted.
        zipFile.delete();
    }

    public interface IssueSetUpHandlerCallback {
        void reportPdfInstallationComplete();

        void reportIndexesInstallationComplete();

        void reportEnrichmentInstallationComplete();

        void reportReflowInstallationComplete();
    }
}
