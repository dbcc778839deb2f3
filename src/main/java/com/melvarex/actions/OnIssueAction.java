package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.tordarex.grimper.GenericMagDataHolder;

/**
 * This class is responsible for transferring events relative to the "issue" entity to the
 * {@link UIActionManager}.
 */
public class OnIssueAction extends ContextWrapper {

	public OnIssueAction(Context base) {
		super(base);
	}

	/**
	 * color is sent as the "color" parameter. containerId is looked up as a
	 * category id. categoryId is added only for a non-nil result of type CATEGORY, and the result
	 * is dereferenced without a null check.
	 */
	public void actionPerformedOnCover(Issue issueTapped, String containerId, String color) {

		UIAction actionTodo = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
		actionTodo.addParameter("contentId", issueTapped.contentId);
		actionTodo.addParameter("color", color);

		// If a category was tapped, propagate the category id along.
		IssueCategory categoryTapped = GenericMagDataHolder.getSharedInstance().getCategoryById(containerId);
		if (!categoryTapped.isNil() && categoryTapped.getSiblingType() == IssueCategory.Type.CATEGORY) {
			actionTodo.addParameter("categoryId", categoryTapped.getCategoryId());
		}

		UIActionManager.performUIAction(getBaseContext(), actionTodo);
	}
}
