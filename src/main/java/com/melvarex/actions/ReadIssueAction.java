/*
 * Opens a downloaded issue in ReaderActivity, in standard mode when the issue is owned and in
 * preview mode otherwise. execute swaps the argument for its stored copy and stops if that copy is
 * not on storage or is still queued for download. Preview mode loads preview data and either shows
 * an information popup or starts the reader directly. Standard mode clears any preview record,
 * increments the read count and lets the content update check start the reader through its
 * callback. issue, issuePlayMode and params are fields written by execute and read later by these
 * callbacks.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.CheckContentUpdateManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;
import com.tordarex.grimper.R;

import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for checking if an issue is ready to be read and starting the reader
 * when it is the case.
 */
public class ReadIssueAction extends ContextWrapper {

	private final CheckContentUpdateManager issueUpdateManager;
	private final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
	private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
	private final PreviewManager previewManager;
	private Issue issue;
	private IssuePlayMode issuePlayMode;
	private Bundle params;

	public ReadIssueAction(Context base) {
		super(base);
		issueUpdateManager = new CheckContentUpdateManager(base);
		// The lambda reads the issue field when the update manager calls it, not at construction,
		// when the field is still null. It therefore opens whatever issue the latest execute
		// stored.
		issueUpdateManager.setIssueUpdateManagerCallback(() -> startReaderForIssue(issue));
		previewManager = PreviewManager.getPreviewManager();
		params = new Bundle();
	}

	public void execute(Issue issueToRead) {

		issue = localStorageManager.getStoredIssueByContentId(issueToRead.contentId);
		if (!localStorageManager.isIssueOnStorage(issue) || DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue)) {
			return;
		}

		//determine mode
		if (secureDataHandler.isIssueOwned(issueToRead)) {
			// Ownership is checked on the caller's issue, while everything after this uses the
			// stored copy fetched above.
			issuePlayMode = IssuePlayMode.STANDARD;
		} else {
			issuePlayMode = IssuePlayMode.PREVIEW;
		}

		//if preview : verify if preview is still available
		if (issuePlayMode == IssuePlayMode.PREVIEW) {
			previewManager.loadData(() -> {
				// The first preview of this content id shows the popup, whose validate button
				// starts the reader. A session that has already started skips the popup.
				if (previewManager.previewSessionNotStartedYetForContentId(issue.contentId)) {
					//display popup with details, then start reader
					showPreviewIsActivatedPopup();
				} else { // preview session was already started
					startReaderForIssue(issue);
				}
			});
		} else if (issuePlayMode == IssuePlayMode.STANDARD) {
			previewManager.removePreviewForContentId(issue.contentId);
			// In standard mode this class starts the reader only when the update manager invokes
			// the callback set in the constructor.
			issueUpdateManager.checkUpdateForOnDeviceIssue(issue);
			UserFeedbackManager userFeedbackManager = new UserFeedbackManager(getBaseContext());
			userFeedbackManager.incrementReadCount();
		}
	}

	public void execute(Issue issueToRead, Bundle params) {
		// The params stay on the instance, so a later plain execute call still merges them into
		// the reader bundle.
		this.params = params;
		execute(issueToRead);
	}

	private void showPreviewIsActivatedPopup() {

		//prepare strings
		int[] durationInMinutesAndSeconds = previewManager.getDurationInMinutesAndSeconds(issue.getPreviewDurationInSeconds());
		Resources resources = getResources();
		String minutesText = resources.getQuantityString(R.plurals.minutes, durationInMinutesAndSeconds[0], durationInMinutesAndSeconds[0]);
		String secondsText = resources.getQuantityString(R.plurals.seconds, durationInMinutesAndSeconds[1], durationInMinutesAndSeconds[1]);

		String previewDurationString;
		// Index 0 is used as minutes and index 1 as seconds. For example, [2, 30] joins both texts
		// with a space, [2, 0] gives only the minutes text, and [0, 0] leaves an empty duration in
		// the message.
		if (durationInMinutesAndSeconds[0] > 0 && durationInMinutesAndSeconds[1] > 0) {
			previewDurationString = String.format("%s %s", minutesText, secondsText);
		} else if (durationInMinutesAndSeconds[0] > 0) {
			previewDurationString = minutesText;
		} else if (durationInMinutesAndSeconds[1] > 0) {
			previewDurationString = secondsText;
		} else {
			previewDurationString = "";
		}

		MaterialDialog myDialog = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
				.withTitle(getString(R.string.free_preview))
				.withMessage(getString(R.string.preview_popup_message, previewDurationString))
				.setPositiveButton(R.string.validate, () -> startReaderForIssue(issue))
				.build();
		myDialog.showDialog();
	}

	private void startReaderForIssue(Issue issue) {

		Intent readerIntent = new Intent(this.getBaseContext(), ReaderActivity.class);
		Bundle bundle = new Bundle();

		//issue properties
		bundle.putString("contentId", issue.contentId);
		bundle.putString("contentName", issue.issueName);
		bundle.putString("PLAY_MODE", issuePlayMode.toString());

		if (issuePlayMode == IssuePlayMode.PREVIEW) {
			bundle.putString("ISSUE_PRICE", secureDataHandler.getPriceForProductId(issue.productId));
			// In preview mode the product price is passed to the reader, and a preview with the
			// issue's duration is recorded for this content id as the reader starts.
			previewManager.addPreviewForContentId(issue.contentId, issue.getPreviewDurationInSeconds());
		}

		// Caller params are merged after contentId, contentName, PLAY_MODE and ISSUE_PRICE, so
		// they override those keys. Every key written below overrides them.
		if(!this.params.isEmpty()) {
			bundle.putAll(this.params);
		}

		//extra properties
		bundle.putBoolean("SEARCH_ENABLED", issue.isInReaderSearchEnabled());
		bundle.putString("ID_FOR_PUBLISHER", issue.idForPublisher);
		bundle.putString("CONTENT_DATE", issue.publicationDate);
		bundle.putBoolean("HAS_INDEXES", issue.hasIndexes && localStorageManager.areIndexesDownloadedForIssue(issue));
		bundle.putBoolean("HAS_TABLE_OF_CONTENTS", issue.hasTableOfContents);
		bundle.putBoolean("HAS_REFLOW", issue.hasReflow && localStorageManager.isReflowDownloadedForIssue(issue));

		//reader properties
		Set<Map.Entry<String, String>> myReaderProperties = issue.getReaderProperties().entrySet();
		// Reader properties are written after the feature flags, so a property with the same key
		// replaces that flag. The static keys below then replace those properties in turn.
		for (Map.Entry<String, String> entry : myReaderProperties) {
			bundle.putString(entry.getKey(), entry.getValue());
		}

		//static properties
		bundle.putString("PDF_DECRYPTION_KEY", issue.pdfDecryptionKey);
		bundle.putString("ISSUE_DIR_PATH", issue.getLocalStoragePath());
		bundle.putString("DOCUMENT_NAME", issue.pdfName);

		bundle.putSerializable("audio_urls", issue.getArticlesAudioUrls());

		if(AppParameters.DEFAULT_READER_AD != null) {
			bundle.putString("READER_AD", AppParameters.DEFAULT_READER_AD.toString());
		}

		// An issue-level ad is written after the default, so it wins whenever both are set.
		if(issue.readerAd != null){
			bundle.putString("READER_AD", issue.readerAd.toString());
		}


		readerIntent.putExtras(bundle);

		startActivity(readerIntent);

		//build and send analytics
		AnalyticTag readIssueTag = AnalyticTag.newInstance("\u00e9dition_lue");
		readIssueTag.addParameter("nom", issue.issueName);
		readIssueTag.addParameter("code", issue.idForPublisher);
		readIssueTag.addParameter("contentId", issue.contentId);

		// The tag is sent after startActivity returns and carries the issue name, publisher id and
		// content id.
		AnalyticsManager.getAnalyticsManagerInstance().sendTag(readIssueTag);
	}

	public enum IssuePlayMode {
		STANDARD, PREVIEW
	}
}
