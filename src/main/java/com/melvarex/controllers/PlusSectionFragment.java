/*
 * Shows the menu categories held by the shared data holder as one flat list of header and item
 * rows. Each tap on an item either opens the restore-purchases dialog or runs the item's UI
 * action. The fragment subscribes to the event bus in onCreate and unsubscribes in onDestroy, and
 * hands billing events to the view only while resumed. onViewCreated keeps the category list in a
 * field so the tap callback can walk it again to map a position back to an item. Orientation is
 * saved and compared on restore so that a rotation does not log the analytics screen a second
 * time.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction.UIActionType;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.model.PlusSectionCategory.PlusSectionMenuItem;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.PlusOptionView.PlusOptionViewAdapter;
import com.melvarex.views.plus.PlusSectionView;
import com.google.android.material.appbar.AppBarLayout;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlusSectionFragment extends Fragment {

    private List<PlusSectionCategory> plusSectionCategoryList;
    private PlusSectionView plusSectionView;
    private OnBillingEventAction onBillingEventAction;
    private WorkerFragment workerFragment;

    /**
     * True only between onViewStateRestored finding a new orientation and the next onResume, which
     * clears it after skipping the analytics call once.
     */
    private boolean rotated;

    public PlusSectionFragment() {
        rotated = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so events arrive for the whole fragment lifetime,
        // including while no view exists.
        EventBus.getDefault().register(this);
        // Its isBillingRestoring state is checked both when the view is built and when the restore
        // item is tapped.
        workerFragment = WorkerFragment.getWorkerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        plusSectionView = (PlusSectionView) inflater.inflate(R.layout.plus_section_layout, container, false);

        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toolbar toolbar = plusSectionView.findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }

        // The callback is a field initialised at construction, so it is already non-null here.
        plusSectionView.setPlusSectionViewCallback(plusSectionViewCallback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(plusSectionView, (viewToSetListener, windowInsetsCompat) -> {
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                // Left, top and right take the system-bar insets; the bottom padding stays at the
                // layout's own value.
                viewToSetListener.setPadding(insets.left, insets.top, insets.right, viewToSetListener.getPaddingBottom());
                return windowInsetsCompat;
            });
        }

        return plusSectionView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        plusSectionCategoryList = GenericMagDataHolder.getSharedInstance().getPlusSectionCategoryList();
        List<PlusOptionViewAdapter> list = new ArrayList<>();

        for (PlusSectionCategory category : plusSectionCategoryList) {
            PlusOptionViewAdapter adapter = new PlusOptionViewAdapter();
            adapter.headerTitle = category.getTitle();
            // A header row is added only for a non-empty title. Categories "A" with 2 items and ""
            // with 1 item give 4 rows: header A, then three item rows.
            adapter.isHeader = true;

            if (!Utils.isEmptyString(adapter.headerTitle)) {
                list.add(adapter);
            }

            for (PlusSectionMenuItem item : category.getPlusSectionMenuItemList()) {
                adapter = new PlusOptionViewAdapter();
                adapter.iconURL = item.iconUrl;
                adapter.optionTitle = item.title;
                list.add(adapter);
            }
        }

        plusSectionView.fillViewWithData(list);
        // Built here, after the view exists. Billing events and restore taps both go through it,
        // so neither should arrive before this runs.
        onBillingEventAction = new OnBillingEventAction(requireContext());
        // If a restore was already running before this view existed, the view shows the
        // in-progress message straight away.
        if (workerFragment.isBillingRestoring()) {
            onBillingEventAction.showRestorationInProgressMessage(plusSectionView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: the fragment saves portrait, is recreated in landscape, and onViewStateRestored
        // sets rotated. This resume skips addScreen and clears the flag, so the next plain resume
        // logs the screen again.
        if (!rotated) {
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("PLUS", null, null);
        }
        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewStateRestored to spot a rotation across recreation.
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // With no saved state this is not a rotation. A bundle without the key yields 0, which
        // differs from any real orientation value.
        if (savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation) {
            rotated = true;
        } else {
            rotated = false;
        }
    }

    /**
     * Positions count the menu items only, headers left out. With categories of 2 and 3 items, the
     * items sit at 0, 1 and 2, 3, 4. Any index past the end returns null.
     */
    private PlusSectionMenuItem getSelectedMenuItemFromListAtIndex(int index) {
        int counter = 0;

        for (PlusSectionCategory category : plusSectionCategoryList) {
            for (PlusSectionMenuItem item : category.getPlusSectionMenuItemList()) {
                if (index == counter) {
                    return item;
                }
                counter++;
            }
        }
        return null;
    }

    private void showDetailViewByActionType(PlusSectionMenuItem item) {
        // While a restore runs, a tap on the restore item does nothing, so repeated taps open no
        // second dialog.
        if (item.action.getActionType() == UIActionType.RESTORE_PURCHASES) {
            if (!workerFragment.isBillingRestoring()) {
                onBillingEventAction.showRestoreDialog(R.string.restore_dialog_message, plusSectionView);
            }
        } else {
            // The item title is attached as the "fullscreen_fragment" parameter before the action
            // is handed to UIActionManager.
            item.action.addParameter("fullscreen_fragment", item.title);
            UIActionManager.performUIAction(requireContext(), item.action);
        }
    }

    /**
     * Delivered on the main thread. Events that arrive while the fragment is not resumed are
     * dropped, not kept for later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        if (isResumed()) {
            onBillingEventAction.handleBillingEvent(billingEvent, plusSectionView);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Positions past the last item resolve to null, and such taps are ignored.
     */
    private final PlusSectionView.PlusSectionViewCallback plusSectionViewCallback = position -> {
        PlusSectionMenuItem selectedItem = getSelectedMenuItemFromListAtIndex(position);

        if (selectedItem != null) {
            showDetailViewByActionType(selectedItem);
        }
    };
}
