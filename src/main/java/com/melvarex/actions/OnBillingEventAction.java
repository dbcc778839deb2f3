/*
 * Turns billing events into on-screen feedback: a restore confirmation dialog, a progress snack
 * bar and long snack bar messages. handleBillingEvent routes purchase failures by error code and
 * shows progress when verification starts. It passes every other event to
 * handleBillingRestoreEvent, which clears the progress snack bar before reporting the restore
 * result. parentView is shared state: handleBillingEvent and showRestoreDialog store the view they
 * receive, and showMessageWithText reads it, so messages only appear after a public call has set
 * it.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.views.widget.ProgressSnackBarHelper;
import com.google.android.material.snackbar.Snackbar;
import com.tordarex.grimper.R;

/**
 * This class is responsible for managing billing events.<br>
 * It will handle : <br>
 * - dialogs display <br>
 * - message display
 */
public class OnBillingEventAction extends ContextWrapper {

	/**
	 * There is one helper per instance, so a progress snack bar started by a restore or by
	 * verification can be dismissed by a later event handled on the same instance.
	 */
	private final ProgressSnackBarHelper progressSnackBarHelper;
	private View parentView;

	public OnBillingEventAction(Context base) {
		super(base);
		progressSnackBarHelper = new ProgressSnackBarHelper(base);
	}

	public void showRestoreDialog(int messageId, View view) {

		this.parentView = view;

		MaterialDialog myDialog = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
				.withTitle(getString(R.string.restore_dialog_title))
				.withMessage(getString(messageId))
				.setPositiveButton(R.string.restore, () -> {
					WorkerFragment.getWorkerFragment().restorePurchasesHistory();
					showRestorationInProgressMessage(view);
				}).setNegativeButton(R.string.cancel)
				.build();
		myDialog.showDialog();
	}

	public void showRestorationInProgressMessage(View view) {

		progressSnackBarHelper.showProgressSnackOnViewWithMessage(view, getString(R.string.restore_in_progress));
	}

	public void handleBillingEvent(BillingEvent billingEvent, View view) {

		this.parentView = view;

		if (billingEvent.getEventType() == BillingEvent.Type.PURCHASE_FAILED) {
			// Only codes 7, 11, 1 and 3 get a response. Code 7 offers a restore instead of an
			// error and keeps any progress snack bar. Other codes show nothing and leave the
			// progress bar as it is.
			if (billingEvent.getErrorCode() == 7) {
				showRestoreDialog(R.string.already_owned_message, view);
			} else if (billingEvent.getErrorCode() == 11) {
				dismissProgressMessageIfAny();
				showMessageWithText(R.string.error_no_network);
			} else if (billingEvent.getErrorCode() == 1) {
				dismissProgressMessageIfAny();
				showMessageWithText(R.string.error_contact_support);
			} else if (billingEvent.getErrorCode() == 3) {
				dismissProgressMessageIfAny();
				showMessageWithText(R.string.store_unavailable);
			}
		} else if (billingEvent.getEventType() == BillingEvent.Type.VERIFICATION_STARTED) {
			progressSnackBarHelper.showProgressSnackOnViewWithMessage(view, getString(R.string.terminating_transaction));
		} else {
			// Every type other than purchase failure and verification start lands here. Types the
			// restore handler does not match only dismiss the progress snack bar.
			handleBillingRestoreEvent(billingEvent);
		}
	}

	private void handleBillingRestoreEvent(BillingEvent event) {
		if (getBaseContext() == null) {
			return;
		}

		if (progressSnackBarHelper.isSnackBarShown()) {
			progressSnackBarHelper.dismissProgressSnackBar();
		}

		if (event.getEventType() == BillingEvent.Type.RESTORE_SUCCESS) {
			// Success with 0 in-app and 0 subscription items gives the no-purchase message.
			// Success with 1 in-app and 0 subscriptions gives the plain success message.
			if (event.getRestoredInAppCount() == 0 && event.getRestoredSubsCount() == 0) {
				showMessageWithText(R.string.restore_success_no_purchase);
			} else {
				showMessageWithText(R.string.restore_success);
			}
		} else if (event.getEventType() == BillingEvent.Type.RESTORE_FAILED) {
			// Unlike purchase failures, where unknown codes show nothing, a restore failure with
			// any code other than 11 or 3 falls back to the contact-support message.
			if (event.getErrorCode() == 11) {
				showMessageWithText(R.string.error_no_network);
			} else if (event.getErrorCode() == 3) {
				showMessageWithText(R.string.store_unavailable);
			} else {
				showMessageWithText(R.string.error_contact_support);
			}
		}
	}

	private void showMessageWithText(int messageId) {
		// The Snackbar is built on the view's UI queue. parentView is read again when the runnable
		// runs, so a later call that stores another view first moves the message there.
		parentView.post(() -> {
			Snackbar snackbar = Snackbar.make(parentView, getString(messageId), Snackbar.LENGTH_LONG);
			snackbar.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
			snackbar.setAction(R.string.ok, view -> snackbar.dismiss());
			snackbar.show();
		});
	}

	public void dismissProgressMessageIfAny() {
		if (progressSnackBarHelper.isSnackBarShown()) {
			progressSnackBarHelper.dismissProgressSnackBar();
		}
	}
}
