/*
 * Shows the issue list of one rubric or category. The container id and an optional color string
 * come from the launching intent or, after recreation, from the saved state, and they drive both
 * the toolbar and the hosted ContentsListFragment. setUpToolbar resolves the id as a rubric first
 * and a category second, and the result also sets isCategory, which onResume reads to pick the
 * analytics label. The saved orientation lets onRestoreInstanceState, which runs before onResume,
 * tell a rotation apart from a real return so the screen event is not logged twice.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

public class ContentsListActivity extends FragmentActivity {
    private String selectedContainerId;
    private String color;
    /**
     * True only between a restore after an orientation change and the next onResume, which skips
     * one analytics event and clears it.
     */
    private boolean rotated;
    /**
     * Set only when the id resolves to a category and not a rubric.
     */
    private boolean isCategory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contents_list_activity);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // A fresh launch reads the intent extras; a recreation reads the values
        // onSaveInstanceState wrote under the same keys.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            selectedContainerId = intent.getStringExtra("containerId");
            color = intent.getStringExtra("color");

        } else {
            selectedContainerId = savedInstanceState.getString("containerId");
            color = savedInstanceState.getString("color");
        }

        setUpToolbar();

        // On Android 15 and later the root layout is padded by the system bar insets so its
        // content stays clear of the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            CoordinatorLayout layout = findViewById(R.id.content_list_layout);
            ViewCompat.setOnApplyWindowInsetsListener(layout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Apply the insets paddings to the view.
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

                // Return CONSUMED if you don't want want the window insets to keep being
                // passed down to descendant views.
                return insets;
            });
        }

        // Runs on every onCreate, so after recreation the restored fragment is replaced by a new
        // one built from the restored id and color; commitAllowingStateLoss lets the commit
        // proceed even after state has been saved.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_container, ContentsListFragment.newInstance(selectedContainerId, color));
        transaction.commitAllowingStateLoss();
    }

    private void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.tool_bar);
        Drawable upArrow;

        IssueRubric rubric = GenericMagDataHolder.getSharedInstance().getRubricById(selectedContainerId);
        if (!rubric.isNil()) {
            toolbar.setTitle(rubric.getRubricName());
            // A non-empty color extra wins over the rubric's own color. It is parsed as a decimal
            // integer, so it must hold a packed color int written in decimal, and a non-numeric
            // value throws NumberFormatException. The back arrow is tinted with the same color
            // through SRC_IN.
            if (color != null && !color.isEmpty()) {
                toolbar.setTitleTextColor(Integer.valueOf(color));
                upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white);
                if (upArrow != null) {
                    upArrow.setColorFilter(Integer.valueOf(color),PorterDuff.Mode.SRC_IN);
                    toolbar.setNavigationIcon(upArrow);
                }
            } else {
                // A rubric color of -1 is skipped, leaving the layout's title color and navigation
                // icon untouched.
                if (rubric.getColor() != -1) {
                    toolbar.setTitleTextColor(rubric.getColor());
                    upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white);
                    if (upArrow != null) {
                        upArrow.setColorFilter(rubric.getColor(),PorterDuff.Mode.SRC_IN);
                        toolbar.setNavigationIcon(upArrow);
                    }
                }
            }
        } else {
            // Reached only when the id is not a rubric; if it is not a category either, the
            // toolbar keeps its layout title and isCategory stays false.
            IssueCategory category = GenericMagDataHolder.getSharedInstance().getCategoryById(selectedContainerId);
            if (!category.isNil()) {
                isCategory = true;
                toolbar.setTitle(category.getCategoryName());
                if (color != null && !color.isEmpty()) {
                    toolbar.setTitleTextColor(Integer.valueOf(color));
                    upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white);
                    if (upArrow != null) {
                        upArrow.setColorFilter(Integer.valueOf(color),PorterDuff.Mode.SRC_IN);
                        toolbar.setNavigationIcon(upArrow);
                    }
                } else {
                    if (category.getColor() != -1) {
                        toolbar.setTitleTextColor(category.getColor());
                        upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white);
                        if (upArrow != null) {
                            upArrow.setColorFilter(category.getColor(),PorterDuff.Mode.SRC_IN);
                            toolbar.setNavigationIcon(upArrow);
                        }
                    }
                }
            }
        }
        // Set after every branch, so the navigation click closes the activity even when no tinted
        // arrow was installed.
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        savedInstanceState.putString("containerId", selectedContainerId);
        savedInstanceState.putString("color", color);
        savedInstanceState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        rotated = (savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Example: rotating from portrait to landscape compares 1 with 2 in
        // onRestoreInstanceState, so rotated is true, no screen is logged, and the flag is cleared
        // for the next resume.
        if (!rotated) {
            if (isCategory) {
                AnalyticsManager.getAnalyticsManagerInstance().addScreen("CATEGORIE", selectedContainerId, null);
            } else {
                AnalyticsManager.getAnalyticsManagerInstance().addScreen("RUBRIQUE", selectedContainerId, null);
            }
        }
        rotated = false;
    }
}
