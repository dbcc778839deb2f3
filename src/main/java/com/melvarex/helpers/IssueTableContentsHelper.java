/*
 * Loads an issue's table of contents, downloading a newer copy first when one is available, and
 * parses it into a shared list of themes. Each issue keeps one cached file in
 * ISSUE_TABLE_OF_CONTENTS_PATH, named from its contentId and the timestamp of that version, and
 * that timestamp is compared with the issue's own to choose between downloading and reading. The
 * download path deletes the old file, renames the new one and then joins the read path, which
 * parses the file and posts the raw text to the callback on the main thread.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.GenericMagDataHolder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class IssueTableContentsHelper extends ContextWrapper {

  /**
   * Created lazily on first call, with the shared GenericMagDataHolder instance as its base
   * context.
   */
  private static IssueTableContentsHelper issueTableContentsHelper;

  /**
   * Filled by the read path before the callback is posted, so callers can read it through the
   * getter once their callback runs.
   */
  private final List<IssueTableOfContentsTheme> issueTableOfContentsThemeList = new ArrayList<>();

  /**
   * Issue being loaded; getTableOfContentsTimestamp reads its contentId, so this field must be set
   * before that call.
   */
  private Issue issue;

  private static final String FILE_NAME_FORMAT = "%s_%d.conts";
  private static final String FILE_EXTENSION = ".conts";

  private IssueTableContentsHelper(Context base) {
    super(base);
  }

  public static IssueTableContentsHelper getIssueTableContentsHelper() {
    if (issueTableContentsHelper == null) {
      issueTableContentsHelper = new IssueTableContentsHelper(GenericMagDataHolder
              .getSharedInstance());
    }
    return issueTableContentsHelper;
  }

  public List<IssueTableOfContentsTheme> getIssueTableOfContentsThemeList() {
    return issueTableOfContentsThemeList;
  }

  public void loadTableOfContentsForContentId(String contentId, ReadFileCallback readFileCallback) {
    issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
    loadTableOfContents(issue, readFileCallback);
  }

  public void loadTableOfContentsForIssue(Issue issue, ReadFileCallback readFileCallback) {
    this.issue = issue;
    loadTableOfContents(issue, readFileCallback);
  }

  private void loadTableOfContents(Issue issue, ReadFileCallback readFileCallback) {
    // Used only when no update is needed; if no cached file exists it is null, the read path does
    // nothing and the callback is never called.
    File tableOfContentsFile = getTableOfContentsFileByIssueId(issue.contentId);

    if (tableOfContentsUpdateAvailable(issue)) {
      downloadTableOfContentsFile(issue, readFileCallback);
    } else {
      loadTableOfContentsFromFile(tableOfContentsFile, readFileCallback);
    }
  }

  private boolean tableOfContentsUpdateAvailable(Issue issue) {
    this.issue = issue;
    long timestamp = getTableOfContentsTimestamp();
    // With no cached file the stored timestamp is 0, so any positive issue timestamp triggers a
    // download, while equal timestamps reuse the cached file.
    return issue.tableOfContentsTimestamp > timestamp;
  }

  private void downloadTableOfContentsFile(Issue issue,
      final ReadFileCallback readFileCallback) {
    // Each download has its own loader and lands in a folder of its issue, so two issues loading
    // at once keep their own callback and file. The callback is set after the load starts.
    FileLoader fileLoader = new FileLoader();
    fileLoader.loadFileAtUrl(issue.tableOfContentsURL,
        new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, issue.contentId).getPath());
    fileLoader.setFileLoaderCallback(new FileLoader.FileLoaderCallback() {
      @Override
      public void onFileLoaded(String filePath) {
        // Deleting the previous version first leaves a single match for this issue, so the prefix
        // lookup finds the new file afterwards.
        File oldTableOfContentsFile = getTableOfContentsFileByIssueId(issue.contentId);
        if (oldTableOfContentsFile != null) {
          GenericFileUtils
              .deleteFileIfExists(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH,
                  oldTableOfContentsFile.getName());
        }
        File downloadedFile = new File(filePath);

        // Locale.US keeps the digits ASCII whatever the device locale; contentId "A12" with
        // timestamp 1800 gives "A12_1800.conts".
        String fileName = String.format(Locale.US, FILE_NAME_FORMAT, issue.contentId, issue.tableOfContentsTimestamp);
        File finalFile = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, fileName);

        downloadedFile.renameTo(finalFile);

        loadTableOfContentsFromFile(finalFile, readFileCallback);
      }

      @Override
      public void onFileLoadFailed() {
        if (readFileCallback != null) {
          // A failed download reports an empty string and leaves the theme list unchanged.
          readFileCallback.onReturnData("");
        }
      }
    });
  }

  private File getTableOfContentsFileByIssueId(String issueId) {
    // The underscore after the id keeps "A12" from matching files of "A123", since
    // "A123_1800.conts" does not start with "A12_".
    FilenameFilter filter = (dir, name) -> name.startsWith(issueId + "_") && name.endsWith(
        FILE_EXTENSION);

    File[] files = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH).listFiles(filter);

    // listFiles returns null when the folder is missing; with several matches the first in listing
    // order is used.
    return files != null && files.length > 0 ? files[0] : null;
  }

  private long getTableOfContentsTimestamp() {
    File tableOfContentsFile = getTableOfContentsFileByIssueId(issue.contentId);
    if (tableOfContentsFile == null) {
      return 0;
    }

    // Strips the extension and then the id prefix: "A12_1800.conts" becomes "A12_1800", then
    // "1800".
    String timestamp = tableOfContentsFile.getName()
        .replace(FILE_EXTENSION, "")
        .replace(issue.contentId + "_", "");

    return Long.parseLong(timestamp);
  }

  private void loadTableOfContentsFromFile(File file, ReadFileCallback readFileCallback) {
    if (file != null && readFileCallback != null) {
      Utils.executeTask(() -> {
        String fileContent = "";

        try {
          fileContent = GenericFileUtils.readFileFromExternalStorage(file.getPath());
          JSONArray jsonArray = new JSONArray(fileContent);

          // The list is cleared only after the text parses as a JSON array, so content that is not
          // an array keeps the previous themes; an error partway through the loop leaves the list
          // partly filled.
          if (!issueTableOfContentsThemeList.isEmpty()) {
            issueTableOfContentsThemeList.clear();
          }

          for (int i = 0; i < jsonArray.length(); i++) {
            IssueTableOfContentsTheme tableOfContentsTheme = new IssueTableOfContentsTheme();
            tableOfContentsTheme.fillObjectFromJSON(jsonArray.getJSONObject(i));
            issueTableOfContentsThemeList.add(tableOfContentsTheme);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        String finalFileContent = fileContent;
        // The callback runs on the main thread and receives the raw file text even when parsing
        // failed.
        HandlerCompat.createAsync(Looper.getMainLooper())
            .post(() -> readFileCallback.onReturnData(finalFileContent));
      });
    }
  }
}
