/*
 * Shows a Material alert dialog described by a builder: the builder collects a title, a message,
 * string resource ids for the buttons and the actions to run on them, and build copies these into
 * a dialog object that cannot be changed afterwards. showDialog creates the alert on the base
 * context with a positive button always, a negative button only when one was set, and a cancel
 * listener that notifies an optional callback held through a weak reference.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

public class MaterialDialog extends ContextWrapper {

  private final String title;
  private final String message;

  @StringRes
  private final int positiveButtonTitleResId;
  private final Runnable positiveAction;

  @StringRes
  private final int negativeButtonTitleResId;
  private final Runnable negativeAction;
  /**
   * Weak so the dialog does not keep the callback's owner alive; it starts empty, so cancelling
   * with no callback set does nothing.
   */
  private WeakReference<MaterialDialogCallback> materialDialogCallbackWeakReference;
  private final DialogInterface.OnCancelListener onCancelListener = dialogInterface -> {
    // Runs only on cancel, such as the back key or a touch outside; the buttons dismiss rather
    // than cancel, so they never reach this callback.
    if (materialDialogCallbackWeakReference.get() != null) {
      materialDialogCallbackWeakReference.get().onDialogCancelledCallback();
    }
  };

  private MaterialDialog(MaterialDialogBuilder materialDialogBuilder) {
    super(materialDialogBuilder.context);
    this.title = materialDialogBuilder.title;
    this.message = materialDialogBuilder.message;
    this.positiveButtonTitleResId = materialDialogBuilder.positiveButtonTitleResId;
    this.positiveAction = materialDialogBuilder.positiveAction;
    this.negativeButtonTitleResId = materialDialogBuilder.negativeButtonTitleResId;
    this.negativeAction = materialDialogBuilder.negativeAction;
    this.materialDialogCallbackWeakReference = new WeakReference<>(null);
  }

  public interface MaterialDialogCallback {
    void onDialogCancelledCallback();
  }

  public void setMaterialDialogCallback(MaterialDialogCallback materialDialogCallback) {
    this.materialDialogCallbackWeakReference = new WeakReference<>(materialDialogCallback);
  }

  public void showDialog() {
    // The positive button is always added, so a positive title must be set on the builder;
    // getString with the default id 0 throws Resources.NotFoundException.
    MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(getBaseContext(), R.style.InfoDialogTheme)
        .setTitle(title)
        .setMessage(message)
        .setIcon(R.mipmap.ic_launcher)
        .setPositiveButton(getString(positiveButtonTitleResId), (dialog, which) -> {
          // The action runs before the dismiss; with no action the button only closes the dialog.
          if (positiveAction != null) {
            positiveAction.run();
          }
          dialog.dismiss();
        });

    // Resource id 0 is never valid, so the field's default of 0 means no negative button was
    // requested.
    if (negativeButtonTitleResId != 0) {
      materialAlertDialogBuilder.setNegativeButton(getString(negativeButtonTitleResId), (dialog, which) -> {
        if (negativeAction != null) {
          negativeAction.run();
        }
        dialog.dismiss();
      });
    }
    AlertDialog dialog = materialAlertDialogBuilder.create();
    // Set on the created dialog before show, so cancelling right after the dialog appears is
    // already handled.
    dialog.setOnCancelListener(onCancelListener);
    dialog.show();
  }

  public static class MaterialDialogBuilder {

    private final Context context;
    private String title;
    private String message;

    @StringRes
    private int positiveButtonTitleResId;
    private Runnable positiveAction;

    @StringRes
    private int negativeButtonTitleResId;
    private Runnable negativeAction;

    public MaterialDialogBuilder(Context context) {
      this.context = context;
    }

    public MaterialDialogBuilder withTitle(@NonNull String title) {
      this.title = title;
      return this;
    }

    public MaterialDialogBuilder withMessage(@NonNull String message) {
      this.message = message;
      return this;
    }

    public MaterialDialogBuilder setPositiveButton(@StringRes int textResId, Runnable action) {
      this.positiveButtonTitleResId = textResId;
      this.positiveAction = action;
      return this;
    }

    /**
     * Overload without an action; the button then only dismisses the dialog.
     */
    public MaterialDialogBuilder setPositiveButton(@StringRes int textResId) {
      this.positiveButtonTitleResId = textResId;
      return this;
    }

    public MaterialDialogBuilder setNegativeButton(@StringRes int textResId, Runnable action) {
      this.negativeButtonTitleResId = textResId;
      this.negativeAction = action;
      return this;
    }

    public MaterialDialogBuilder setNegativeButton(@StringRes int textResId) {
      this.negativeButtonTitleResId = textResId;
      return this;
    }

    /**
     * Values are copied into the dialog, so later builder calls do not change a dialog that was
     * already built.
     */
    public MaterialDialog build() {
      return new MaterialDialog(this);
    }
  }
}
