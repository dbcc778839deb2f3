package com.melvarex.actions;

import android.content.Context;

import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

/**
 * This class is responsible for requesting a download for an issue while calling any specific UI
 * actions the downloads may need to be performed, as for instance showing a "user preferences"
 * popup for the wifi-only case.
 */
public class DownloadIssueAction {

	/**
	 * Nil issues are ignored. With wifi-only downloads set and no wifi, only a dialog is shown and
	 * nothing is queued. OK opens the settings view, and the download must then be requested
	 * again.
	 */
	public static void execute(Context context, Issue issue) {

		if (issue.isNil()) {
			return;
		}

		if (AppParameters.DOWNLOAD_ON_WIFI_ONLY && !Utils.isWifiConnected(context)) {

			MaterialDialog myDialog = new MaterialDialog.MaterialDialogBuilder(context)
					.withTitle(context.getString(R.string.wifi_only_popup_title))
					.withMessage(context.getString(R.string.wifi_only_popup_message))
					.setPositiveButton(R.string.ok, () -> UIActionManager.performUIAction(context, new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW)))
					.setNegativeButton(R.string.cancel)
					.build();
			myDialog.showDialog();
			return;
		}

		DownloadManager.getDownloadManager().downloadIssue(issue);

	}
}
