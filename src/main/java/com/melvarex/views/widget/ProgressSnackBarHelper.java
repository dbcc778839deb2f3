package com.melvarex.views.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.material.snackbar.Snackbar;
import com.melvarex.utils.Utils;

/**
 * Shows an indefinite snack bar holding a message and a progress wheel
 */
public class ProgressSnackBarHelper extends ContextWrapper {
    private Snackbar snackbar;

    public ProgressSnackBarHelper(Context base) {
        super(base);
    }

    /**
     * Shows the progress snack bar on the given view, replacing any shown one
     * @param view view used to find the snack bar parent
     * @param message message displayed
     */
    public void showProgressSnackOnViewWithMessage(View view, String message) {
        dismissProgressSnackBar();
        if (view == null) {
            return;
        }

        snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        if (snackbarView instanceof ViewGroup) {
            ViewGroup snackbarContent = (ViewGroup) ((ViewGroup) snackbarView).getChildAt(0);
            if (snackbarContent != null) {
                ProgressBar progressBar = new ProgressBar(view.getContext());
                int size = Utils.convertDpToPx(view.getContext(), 24);
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(size, size);
                progressBar.setLayoutParams(layoutParams);
                progressBar.setIndeterminate(true);
                snackbarContent.addView(progressBar, 0);
            }
        }
        snackbar.show();
    }

    public boolean isSnackBarShown() {
        return snackbar != null && snackbar.isShownOrQueued();
    }

    public void dismissProgressSnackBar() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }
}
