/*
 * An activity that shows one issue's details through IssueDetailsFragment in
 * main_fragment_container. It reads four strings from the intent on first launch, or from saved
 * state after recreation, and passes them to the fragment. A floating button sends back presses
 * through the back dispatcher, and on API 35 and up it is moved clear of the status bar and the
 * side gesture areas. onResume records a "FICHE_EDITION" analytics screen, except on the first
 * resume after an orientation change; onRestoreInstanceState detects that change before onResume
 * runs.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

public class IssueDetailsActivity extends AppCompatActivity {

    /**
     * These four strings are passed to the fragment and kept in saved state under the same keys as
     * the intent extras.
     */
    private String selectedContentId;
    private String extraParams;
    private String categoryId;
    private String color;

    /**
     * True only on the first onResume after a recreation that changed orientation, so the
     * analytics screen is not logged twice.
     */
    private boolean rotated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_details_activity);
        // The window draws behind the system bars; the button inset work below makes up for it.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            selectedContentId = intent.getStringExtra("contentId");
            extraParams = intent.getStringExtra("action_json");
            categoryId = intent.getStringExtra("categoryId");
            color = intent.getStringExtra("color");

        } else {
            selectedContentId = savedInstanceState.getString("contentId");
            extraParams = savedInstanceState.getString("action_json");
            categoryId = savedInstanceState.getString("categoryId");
            color = savedInstanceState.getString("color");
        }

        FloatingActionButton floatingActionButton = findViewById(R.id.fab);
        // Going through the dispatcher lets registered back callbacks handle the press, the same
        // as the system back action.
        floatingActionButton.setOnClickListener((view) -> getOnBackPressedDispatcher().onBackPressed());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Posted so the button is attached before asking for root insets; the insets are null
            // when it is not attached.
            floatingActionButton.post(() -> {
                WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(floatingActionButton);
                if (windowInsets != null) {
                    // The top margin uses the status bar inset and the side margins use the
                    // gesture insets, each plus 16dp. At density 2.75, 16dp is 44 px, so a 63 px
                    // status bar gives a top margin of 107.
                    Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                    Insets systemGestureInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemGestures());
                    int topInset = systemBarInsets.top;
                    int leftInset = systemGestureInsets.left;
                    int rightInset = systemGestureInsets.right;
                    int margin = dpToPx(16);
                    // The cast needs the button's parent to give MarginLayoutParams.
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) floatingActionButton.getLayoutParams();
                    layoutParams.topMargin = topInset + margin;
                    layoutParams.setMarginStart(leftInset + margin);
                    layoutParams.setMarginEnd(rightInset + margin);
                    floatingActionButton.setLayoutParams(layoutParams);
                }
            });
        }

        // After recreation the restored details fragment is kept; one is added only when none is
        // there.
        if (getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment detailsFragment = IssueDetailsFragment.newInstance(selectedContentId, extraParams, categoryId, color);
            transaction.replace(R.id.main_fragment_container, detailsFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 16dp at density 1.5 gives 24, and 10dp at 1.33 gives 13.
        return Math.round(dp * density);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("contentId", selectedContentId);
        outState.putString("action_json", extraParams);
        outState.putString("categoryId", categoryId);
        outState.putString("color", color);

        // The current orientation is saved so the recreated activity can tell that a rotation
        // happened.
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs only when the activity is recreated from a bundle, and before onResume. A saved
        // portrait value of 1 against a current landscape value of 2 sets rotated to true.
        rotated = savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!rotated) {
            Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(selectedContentId);
            if (issue != null) {
                // Falls back to contentId when idForPublisher is null or empty.
                if (issue.idForPublisher == null || Utils.isEmptyString(issue.idForPublisher)) {
                    AnalyticsManager.getAnalyticsManagerInstance().addScreen("FICHE_EDITION", issue.contentId, null);
                } else {
                    AnalyticsManager.getAnalyticsManagerInstance().addScreen("FICHE_EDITION", issue.idForPublisher, null);
                }
            }
        }
        // Reset here so later resumes, such as returning from another screen, log the screen
        // again.
        rotated = false;
    }

}
