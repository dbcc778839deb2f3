/*
 * Tracks which issues are fully stored on the device in a map from contentId to Issue, and answers
 * file checks about an issue's local folder. refreshStoredIssuesMap rebuilds the map by scanning
 * each subfolder of ISSUE_FILES_PATH, reading its first encrypted JSON file into an Issue and
 * keeping it only when that Issue's contentId matches the folder name and a PDF is present. The
 * other checks look for the PDF, the index file, and non-empty enrichment or reflow folders under
 * the issue's local storage path.
 */
package com.melvarex.helpers;

import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorageManager {

  private static LocalStorageManager localStorageManagerSharedInstance;
  /**
   * Keyed by contentId and rebuilt only by refreshStoredIssuesMap.
   */
  private final Map<String, Issue> localStorageMap = new HashMap<>();

  public static LocalStorageManager getLocalStorageManagerSharedInstance() {
    if (localStorageManagerSharedInstance == null) {
      localStorageManagerSharedInstance = new LocalStorageManager();
    }
    return localStorageManagerSharedInstance;
  }

  private LocalStorageManager() {
  }

  public boolean isIssueOnStorage(Issue issue) {
    return localStorageMap.containsKey(issue.contentId);
  }

  public synchronized List<Issue> getOnStorageIssuesList() {
    // Returns a new list, so changes to it leave the map untouched.
    return new ArrayList<>(localStorageMap.values());
  }

  /**
   * Deletes the local storage folder of an issue
   * @param issue Issue to remove
   */
  public void deleteIssue(Issue issue) {
    GenericFileUtils.deleteFolderRecursively(issue.getLocalStoragePath() + File.separatorChar);
  }

  public void deleteTmpFilesFromFolder(File parentFolder) {
    // The format yields "_tmp", so names such as "page3.pdf_tmp" are matched.
    String[] tempFiles = parentFolder.list((dir, name) -> name.endsWith(String.format("%s_tmp", "")));

    if (tempFiles != null && tempFiles.length != 0) {
      for (String fileName : tempFiles) {
        GenericFileUtils.deleteFileIfExists(parentFolder.getPath(), fileName);
      }
    }
  }

  public Issue getStoredIssueByContentId(String contentId) {
    // An unknown id gives a new Issue instead of null.
    if (localStorageMap.get(contentId) == null) {
      return new Issue();
    }
    return localStorageMap.get(contentId);
  }

  public long getDownloadTimestampForIssue(Issue issue) {
    File issuePDFFile = new File(issue.getLocalStoragePath(), issue.pdfName);
    // lastModified is already in milliseconds, so toMillis returns it unchanged; a missing PDF
    // gives 0.
    return issuePDFFile.exists() ? TimeUnit.MILLISECONDS.toMillis(issuePDFFile.lastModified()) : 0;
  }

  boolean isDocumentDownloadedForIssue(Issue issue) {
    if (issue.isNil()) {
      return false;
    }

    // Any PDF in the folder counts, not only one named pdfName.
    String[] pdfNamesInStorage = new File(issue.getLocalStoragePath()).list((dir, name) -> name.endsWith(".pdf"));
    if (pdfNamesInStorage == null || pdfNamesInStorage.length == 0) {
      return false;
    }

    File pdfInStorage = new File(issue.getLocalStoragePath(), pdfNamesInStorage[0]);
    File expectedPdfName = new File(issue.getLocalStoragePath(), issue.pdfName);

    boolean isFileAvailableOnStorage = pdfInStorage.exists();

    // If the folder holds "old.pdf" while pdfName is "issue.pdf", the file is renamed so later
    // lookups by pdfName, such as the download timestamp, find it.
    if (isFileAvailableOnStorage && !TextUtils.equals(pdfInStorage.getName(), expectedPdfName.getName())) {
      // rename the file
      pdfInStorage.renameTo(expectedPdfName);
    }

    return isFileAvailableOnStorage;
  }

  public boolean areIndexesDownloadedForIssue(Issue issue) {
    File indexFile = new File(issue.getLocalStoragePath(), "indexes.idx");
    return indexFile.exists();
  }

  boolean areEnrichmentDownloadedForIssue(Issue issue) {
    File enrichmentsDirectory = new File(issue.getLocalStoragePath(), "enrichment");
    if (!enrichmentsDirectory.exists()) {
      return false;
    }

    // isDirectory is checked first, so list() runs only on a directory, and the folder must hold
    // at least one entry.
    return enrichmentsDirectory.isDirectory() && enrichmentsDirectory.list().length > 0;
  }

  public boolean isReflowDownloadedForIssue(Issue issue) {
    File reflowDirectory = new File(issue.getLocalStoragePath(), "reflow");
    if (!reflowDirectory.exists()) {
      return false;
    }

    return reflowDirectory.isDirectory() && reflowDirectory.list().length > 0;
  }

  public void refreshStoredIssuesMap() {
    // The map is cleared before the scan, so a missing or unreadable root leaves it empty.
    localStorageMap.clear();
    File issuesFromStorage = new File(AppParameters.ISSUE_FILES_PATH);
    FileFilter fileFilter = File::isDirectory;
    if (issuesFromStorage.isDirectory() && issuesFromStorage.listFiles() != null) {
      for (File issueFolder : issuesFromStorage.listFiles(fileFilter)) {
        addCompleteIssuesToMap(issueFolder);
      }
    }
  }

  private void addCompleteIssuesToMap(File issueFolder) {
    FilenameFilter filter = (dir, filename) -> filename.endsWith(".json");

    String[] jsonFilesInStorage = issueFolder.list(filter);

    if (jsonFilesInStorage == null || jsonFilesInStorage.length == 0) {
      return;
    }

    // Each issue folder is expected to be named after its contentId.
    String expectedContentId = issueFolder.getName();
    String issueJSON = GenericFileUtils.readEncryptedFileFromExternalStorage(issueFolder.getPath(), jsonFilesInStorage[0]);
    Issue issue;
    try {
      JSONObject jsonObject = new JSONObject(issueJSON);
      issue = new Issue();
      issue.fillObjectFromJSON(jsonObject);

      // Check if contentIds are identical and document is downloaded for the current issue
      if (TextUtils.equals(expectedContentId, issue.contentId) && isDocumentDownloadedForIssue(issue)) {
        localStorageMap.put(issue.contentId, issue);
      }
    } catch (JSONException e) {
      // Malformed JSON is reported to analytics and that folder is left out of the map.
      AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
    }
  }
}
