/*
 * Callbacks run when a dialog is shown and when it is dismissed.
 */
package com.melvarex.controllers;

public interface DialogFragmentDelegate {
    void onShowDialog();

    void onDismissDialog();
}
