/*
 * Static helpers that act on screens for the account tests. Each helper that acts (perform, press,
 * tapRow) then lets TestDevice run, so the app's response has settled before the caller reads the
 * screen. Views are searched depth-first, and the walk stops at any view that is not VISIBLE. Text
 * inside hidden subtrees is therefore neither read nor pressed. shown and latestDialog return a
 * dialog's decor view, or null, as the root for these searches.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.tordarex.grimper.TestDevice;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the account tests do on screen: run a mozzo:// action as a link would, read and press what a
 * screen or dialog shows, tap a list row.
 */
public final class AccountScreens {
    private AccountScreens() {
    }

    public static void perform(Activity activity, String action) {
        // Parses the string as a UI action and performs it through UIActionManager, then lets the
        // queued work run.
        UIActionManager.performUIAction(activity, UIActionParser.parseUIAction(action));
        TestDevice.runFor(600);
    }

    /** The root view of the dialog fragment shown under that tag. */
    public static View shown(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag, or when the fragment has no dialog, as
        // happens when it is not shown as a dialog.
        return fragment == null || fragment.getDialog() == null ? null : fragment.getDialog().getWindow().getDecorView();
    }

    public static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that has already been dismissed yields null.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** The texts shown under that view, one a line. */
    public static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        collect(view, builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        // A view that is not visible ends the walk of its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add no line. Each text is followed by a newline, so contains checks
        // match whole texts or parts of them.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }

    /** Presses the visible view that shows exactly this text. */
    public static void press(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            // The failure message lists every text under root, to show what was there instead.
            throw new AssertionError("« " + text + " » absent de :\n" + texts(root));
        }
        view.performClick();
        TestDevice.runFor(600);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match exactly. Buttons are TextViews, so their labels are found this
        // way too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Taps, with a finger, the row of the list that shows this text. */
    public static void tapRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) != null) {
                // The centre of the row in the list's own coordinates, because getLeft and getTop
                // are relative to the parent list.
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                // A down event and then an up event 50 later at the same point, dispatched to the
                // list so that its touch handling sees a tap on the row.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                TestDevice.runFor(600);
                return;
            }
        }
        // Only rows currently laid out as children are searched, so a row scrolled out of view is
        // reported absent.
        throw new AssertionError("ligne « " + text + " » absente");
    }
}
