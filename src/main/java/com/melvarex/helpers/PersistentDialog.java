package com.melvarex.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.tordarex.grimper.R;

/**
 * Non-cancelable dialog whose positive action survives configuration changes through a retained
 * child fragment.
 */
public class PersistentDialog extends AppCompatDialogFragment {

  private static final String ARG_TITLE = "ARG_TITLE";
  private static final String ARG_MESSAGE = "ARG_MESSAGE";
  private static final String ARG_POSITIVE_BUTTON_RES_ID = "ARG_POSITIVE_BUTTON_RES_ID";
  private DialogDataHolder dialogDataHolder;

  private Runnable positiveAction;

  public static PersistentDialog newInstance(String title, String message,
      @StringRes int positiveButton, Runnable action) {
    Bundle args = new Bundle();
    args.putString(ARG_TITLE, title);
    args.putString(ARG_MESSAGE, message);
    args.putInt(ARG_POSITIVE_BUTTON_RES_ID, positiveButton);

    PersistentDialog dialog = new PersistentDialog();
    dialog.setArguments(args);
    // A Runnable cannot go in the arguments Bundle, so it is kept as a field until onCreateDialog
    // hands it to the holder.
    dialog.positiveAction = action;
    return dialog;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startDialogDataHolder();
  }

  /**
   * After recreation the existing holder is found by tag. Only the first creation adds a new one,
   * which must happen before onCreateDialog reads it.
   */
  private void startDialogDataHolder() {
    FragmentManager fm = getChildFragmentManager();
    dialogDataHolder = (DialogDataHolder) fm.findFragmentByTag(
        DialogDataHolder.DIALOG_DATA_HOLDER_TAG);
    if (dialogDataHolder == null) {
      dialogDataHolder = new DialogDataHolder();
      fm.beginTransaction().add(dialogDataHolder, DialogDataHolder.DIALOG_DATA_HOLDER_TAG)
          .commitAllowingStateLoss();
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      // This is the first time the dialog is created.
      // We keep a reference to positiveAction in the retained holder to persist it with configuration changes
      dialogDataHolder.positiveAction = positiveAction;
      // Then, we reset our positiveAction reference to avoid keeping double references to the action
      positiveAction = null;
    }

    Bundle arguments = requireArguments();
    String title = arguments.getString(ARG_TITLE);
    String message = arguments.getString(ARG_MESSAGE);
    int positiveButtonResId = arguments.getInt(ARG_POSITIVE_BUTTON_RES_ID);

    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(requireContext(), R.style.InfoDialogTheme)
        .setTitle(title)
        .setMessage(message)
        .setIcon(R.mipmap.ic_launcher)
        .setCancelable(false)
        .setPositiveButton(getString(positiveButtonResId), (dialog, which) -> {
          if (dialogDataHolder.positiveAction != null) {
            dialogDataHolder.positiveAction.run();
          }
          dialog.dismiss();
        });

    AlertDialog materialDialog = dialogBuilder.create();
    // Ensures the dialog cannot be dismissed if the user clicks outside it
    materialDialog.setCanceledOnTouchOutside(false);
    // Consumes the back key so the dialog stays on screen
    materialDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
    return materialDialog;
  }

  @Override
  public void show(@NonNull FragmentManager manager, String tag) {
    // A commit that allows state loss lets the dialog be shown after the host saved its state. Any
    // other IllegalStateException is reported instead of thrown.
    try {
      // Adds the dialog with a transaction committed allowing state loss
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(this, tag);
      ft.commitAllowingStateLoss();
    } catch (IllegalStateException e) {
      AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
    }
  }

  /**
   * Only home of the positive action after the first dialog creation, so it has to stay retained.
   */
  public static class DialogDataHolder extends Fragment {

    public static final String DIALOG_DATA_HOLDER_TAG = "dialog_data_holder_fragment";

    private Runnable positiveAction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Retains this fragment so positiveAction survives every time the dialog is recreated
      setRetainInstance(true);
    }
  }
}
