/*
 * Builds and binds the display adapter for an ALaUneView panel from an ALaUneEntry and the issue
 * its content id resolves to, and opens that issue when the panel's callback fires.
 * configureALaUneView must run first, since it stores the entry and view that refreshALaUne and
 * handleDownloadEvent read. refreshALaUne re-fetches the issue from the shared
 * GenericMagDataHolder and copies its fields into a fresh adapter. handleDownloadEvent then
 * updates only the cover layer, and only for events about that same issue.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.TriangleViewBinder;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.Issue;
import com.melvarex.views.overview.ALaUneView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

/**
 * Handles the configuration of {@link ALaUneView}
 */
public class ALaUneModuleDelegate extends ContextWrapper {

	private final GenericMagDataHolder genericMagDataHolder;

	// A La Une panel items
	private Issue aLaUneIssue;

	private ALaUneEntry aLaUneEntry;

	private ALaUneView.ALaUneViewAdapter aLaUneViewAdapter;

	private ALaUneView aLaUneView;

	/**
	 * Opens the issue view for the current issue; a non-empty entry color is passed as its parsed
	 * ARGB int in decimal, e.g. "#FF0000" gives 0xFFFF0000, sent as "-65536".
	 */
	private final ALaUneView.ALaUneViewCallback aLaUneViewCallback = () -> {
		UIAction action = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
		action.addParameter("contentId", aLaUneIssue.contentId);
		if (aLaUneEntry.color != null && !aLaUneEntry.color.isEmpty()) {
			action.addParameter("color", String.valueOf(Color.parseColor(aLaUneEntry.color)));
		}
		UIActionManager.performUIAction(getBaseContext(), action);
	};

	public ALaUneModuleDelegate(Context context) {
		super(context);
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		aLaUneIssue = new Issue();
	}

	public void configureALaUneView(ALaUneEntry aLaUneEntry, ALaUneView aLaUneView) {
		this.aLaUneEntry = aLaUneEntry;
		this.aLaUneView = aLaUneView;
		aLaUneView.setALaUneViewCallback(aLaUneViewCallback);

		refreshALaUne();
	}

	public void refreshALaUne() {
		// The issue is looked up again on every refresh, so the adapter reflects whatever the
		// shared holder currently has for this content id.
		aLaUneIssue = genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
		aLaUneViewAdapter = new ALaUneView.ALaUneViewAdapter();
		aLaUneViewAdapter.rubricName = aLaUneEntry.title;
		// The HD cover is the main image, and the standard cover serves as the placeholder while
		// it loads.
		aLaUneViewAdapter.coverUrl = aLaUneIssue.coverHDURL;
		aLaUneViewAdapter.placeHolderUrl = aLaUneIssue.coverURL;
		aLaUneViewAdapter.coverSpareUrl = aLaUneIssue.coverHDSpareURL;
		aLaUneViewAdapter.coverTimestamp = aLaUneIssue.coverTimestamp;
		aLaUneViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(aLaUneIssue).getAdapterForCoverLayerView();
		aLaUneViewAdapter.color = aLaUneEntry.color;
		TriangleViewBinder binder = new TriangleViewBinder();
		aLaUneViewAdapter.triangleViewAdapter = binder.getTriangleViewAdapterForIssue(aLaUneIssue);
		// The entry color overrides the triangle color only when it is set; otherwise the color
		// chosen by TriangleViewBinder stays.
		if (aLaUneEntry.color != null && !aLaUneEntry.color.isEmpty()) {
			aLaUneViewAdapter.triangleViewAdapter.triangleColor = Color.parseColor(aLaUneEntry.color);
		}
		aLaUneViewAdapter.coverName = aLaUneIssue.issueName;
		aLaUneViewAdapter.accessibilityDescription = getString(
				R.string.access_a_la_une_description, aLaUneEntry.title, aLaUneIssue.issueName);

		aLaUneView.bindAdapterToView(aLaUneViewAdapter);
	}

	public void handleDownloadEvent(IssueDownloadEvent event) {
		// Events for any other issue are ignored, so only downloads of the featured issue touch
		// this panel.
		if (!TextUtils.equals(event.getIssueContentId(), aLaUneIssue.contentId)) {
			return;
		}

		// The cover layer view is updated straight from the event, and the adapter's cover layer
		// part is then rebuilt so a later rebind shows the issue's new state.
		new DownloadEventVisitor(event).visit(aLaUneView.getCoverLayerView());
		aLaUneViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(aLaUneIssue).getAdapterForCoverLayerView();
	}
}
