/*
 * Builds a vertical page of overview modules for one entry list read from GenericMagDataHolder,
 * creating one view per entry type and, for most types, a delegate that configures and later
 * updates that view. The fragment registers on the EventBus for its whole life: AppDataLoadedEvent
 * rebuilds every module, while download, RSS-loaded and unlock events are forwarded to the stored
 * delegates. Delegates, banner views and collection URLs are cleared both before each rebuild and
 * when the view is destroyed, so events that arrive without a view reach no delegate. A saved
 * orientation lets onResume skip the analytics screen after a rotation. Subclasses can change the
 * analytics screen name and react once modules are built.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.AssociatedApplicationsPagerAdapter;
import com.melvarex.adapters.BannerPagerAdapter;
import com.melvarex.events.AppDataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.CategoryPreviewEntry;
import com.melvarex.model.GenericConst;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.BannerView;
import com.melvarex.views.overview.CatalogFragmentView;
import com.melvarex.views.overview.CategoryPreviewView;
import com.melvarex.views.overview.RssFeedVerticalView;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.overview.RubricPreviewView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the overview modules of one entry list: "a la une", category and rubric rows, RSS modules,
 * shortcuts, banners and associated applications. Without identifier (null), the home screen's list
 * is shown.
 */
public class CatalogFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the identifier and onCreate reads it back.
     */
    private static final String ARG_OVERVIEW_ENTRIES_IDENTIFIER = GenericConst.ACTION_OVERVIEW_ENTRIES_IDENTIFIER;

    /**
     * Read once in onCreate; passed to getOverviewEntries and to the analytics screen, and may be
     * null.
     */
    private String overviewEntriesIdentifier;

    /**
     * Null between onDestroyView and the next onCreateView; buildModules and the layout task both
     * check it.
     */
    private CatalogFragmentView catalogFragmentView;
    private View progressBar;

    // Views hold their callbacks weakly, so the delegates are kept here
    private final List<ALaUneModuleDelegate> aLaUneModuleDelegates = new ArrayList<>();
    private final List<CategoryPreviewModuleDelegate> categoryPreviewModuleDelegates = new ArrayList<>();
    private final List<RssFeedModuleDelegate> rssFeedModuleDelegates = new ArrayList<>();
    private final List<RssFeedVerticalModuleDelegate> rssFeedVerticalModuleDelegates = new ArrayList<>();
    private final List<RubricPreviewModuleDelegate> rubricPreviewModuleDelegates = new ArrayList<>();
    /**
     * Kept so clearDelegates can stop each banner's automatic animation before the views are
     * dropped.
     */
    private final List<BannerView> bannerViews = new ArrayList<>();
    /**
     * Maps a collection identifier, as a string, to its store URL; filled by
     * createAssociatedApplicationsView and read by the shared callback.
     */
    private final Map<String, String> collectionUrls = new HashMap<>();

    /**
     * One callback instance serves every associated applications view and resolves the store URL
     * through collectionUrls by identifier.
     */
    private final AssociatedApplicationsView.AssociatedApplicationsViewCallback associatedApplicationsViewCallback = collectionId -> {
        UIAction openApplicationAction = new UIAction(UIAction.UIActionType.OPEN_APPLICATION);
        openApplicationAction.addParameter("action_store_url", collectionUrls.get(collectionId));
        UIActionManager.performUIAction(requireActivity(), openApplicationAction);
    };

    /**
     * Set in onViewStateRestored and consumed by the next onResume, which resets it.
     */
    private boolean rotated = false;

    /**
     * Stores the identifier in the arguments so it survives fragment re-creation, where the
     * constructor cannot be used.
     */
    public static CatalogFragment newInstance(String overviewEntriesIdentifier) {
        CatalogFragment fragment = new CatalogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OVERVIEW_ENTRIES_IDENTIFIER, overviewEntriesIdentifier);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            overviewEntriesIdentifier = getArguments().getString(ARG_OVERVIEW_ENTRIES_IDENTIFIER);
        }
        // Registered here and unregistered in onDestroy, so events also arrive while the view is
        // destroyed; the null and empty-list guards absorb them.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the root of this layout to be a CatalogFragmentView.
        catalogFragmentView = (CatalogFragmentView) inflater.inflate(R.layout.catalog_fragment_layout, container, false);
        progressBar = catalogFragmentView.findViewById(R.id.progress_bar);
        return catalogFragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Modules are rebuilt on each new view because onDestroyView cleared the delegates tied to
        // the previous views.
        buildModules();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips one analytics screen after a rotation: saved portrait restored in landscape sets
        // rotated, so that resume logs nothing and the next one logs again.
        if (!rotated) {
            AnalyticsManager.getAnalyticsManagerInstance().addScreen(getScreenName(), overviewEntriesIdentifier, null);
        }
        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The orientation at save time is what onViewStateRestored compares against.
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // True only when saved state exists and its orientation differs; restoring in the same
        // orientation counts as no rotation and still logs the screen.
        rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
    }

    @Override
    public void onDestroyView() {
        // Stops banners and drops delegates before the view references go, so later events update
        // nothing.
        clearDelegates();
        catalogFragmentView = null;
        progressBar = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * @return screen name given to analytics
     */
    protected String getScreenName() {
        // Subclasses override this to log under their own name; onResume sends it with the entries
        // identifier.
        return "CATALOGUE";
    }

    /**
     * Called once the modules are built
     */
    protected void onModulesBuilt() {
    }

    /**
     * Shared by rebuilds and view destruction; without it a second AppDataLoadedEvent would keep
     * delegates of views no longer shown.
     */
    private void clearDelegates() {
        aLaUneModuleDelegates.clear();
        categoryPreviewModuleDelegates.clear();
        rssFeedModuleDelegates.clear();
        rssFeedVerticalModuleDelegates.clear();
        rubricPreviewModuleDelegates.clear();
        // Each tracked banner is told to stop its automatic animation before the list forgets it.
        for (BannerView bannerView : bannerViews) {
            bannerView.stopAutomaticAnimationIfAny();
        }
        bannerViews.clear();
        collectionUrls.clear();
    }

    /**
     * Builds one module view per overview entry. Delegates are given the activity, they start
     * activities and open the RSS tab of MainActivity.
     */
    private void buildModules() {
        // Events can trigger a build while no view exists; nothing is built then.
        if (catalogFragmentView == null) {
            return;
        }

        // Old delegates and child views are removed first, so repeated builds do not stack
        // duplicate modules.
        clearDelegates();
        catalogFragmentView.clearView();

        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        List<OverviewEntry> overviewEntries = genericMagDataHolder.getOverviewEntries(overviewEntriesIdentifier);

        // Data not loaded yet: AppDataLoadedEvent builds the modules later
        if (overviewEntries.isEmpty() && !genericMagDataHolder.isAppStartupCompleted()) {
            // The spinner shows only while the list is empty and startup has not completed; an
            // empty list after startup falls through and builds no module.
            progressBar.setVisibility(View.VISIBLE);
            catalogFragmentView.clearNoIssueTextView();
            return;
        }
        progressBar.setVisibility(View.GONE);

        Context context = requireActivity();
        // Only the first category preview gets true; the flag drops to false after it, so later
        // ones get false.
        boolean isFirstCategoryPreviewView = true;

        for (OverviewEntry overviewEntry : overviewEntries) {
            View moduleView = null;

            if (overviewEntry instanceof ALaUneEntry) {
                ALaUneView aLaUneView = new ALaUneView(context);
                ALaUneModuleDelegate aLaUneModuleDelegate = new ALaUneModuleDelegate(context);
                aLaUneModuleDelegate.configureALaUneView((ALaUneEntry) overviewEntry, aLaUneView);
                aLaUneModuleDelegates.add(aLaUneModuleDelegate);
                moduleView = aLaUneView;
            } else if (overviewEntry instanceof CategoryPreviewEntry) {
                CategoryPreviewView categoryPreviewView = new CategoryPreviewView(context);
                CategoryPreviewModuleDelegate categoryPreviewModuleDelegate = new CategoryPreviewModuleDelegate(context);
                // The entry's selected tags are set on the delegate before the view is configured.
                categoryPreviewModuleDelegate.setSelectedTag(((CategoryPreviewEntry) overviewEntry).selectedTags);
                categoryPreviewModuleDelegate.configureCategoryPreviewView((CategoryPreviewEntry) overviewEntry, categoryPreviewView, isFirstCategoryPreviewView);
                isFirstCategoryPreviewView = false;
                categoryPreviewModuleDelegates.add(categoryPreviewModuleDelegate);
                moduleView = categoryPreviewView;
            } else if (overviewEntry instanceof RssFeedEntry) {
                RssFeedEntry rssFeedEntry = (RssFeedEntry) overviewEntry;
                // A feed without URL cannot be loaded
                if (rssFeedEntry.feedUrls == null || rssFeedEntry.feedUrls.isEmpty()) {
                    // Skipping here adds neither a module nor a spacer.
                    continue;
                }
                // The vertical flag picks both the view class and the delegate class, and each
                // kind has its own list so RSS and unlock events reach it.
                if (rssFeedEntry.isVertical) {
                    RssFeedVerticalView rssFeedVerticalView = new RssFeedVerticalView(context);
                    RssFeedVerticalModuleDelegate rssFeedVerticalModuleDelegate = new RssFeedVerticalModuleDelegate(rssFeedVerticalView);
                    rssFeedVerticalModuleDelegate.configureRSSFeedView(rssFeedVerticalView, rssFeedEntry);
                    rssFeedVerticalModuleDelegates.add(rssFeedVerticalModuleDelegate);
                    moduleView = rssFeedVerticalView;
                } else {
                    RssFeedView rssFeedView = new RssFeedView(context);
                    RssFeedModuleDelegate rssFeedModuleDelegate = new RssFeedModuleDelegate(rssFeedView);
                    rssFeedModuleDelegate.configureRSSFeedView(rssFeedView, rssFeedEntry);
                    rssFeedModuleDelegates.add(rssFeedModuleDelegate);
                    moduleView = rssFeedView;
                }
            } else if (overviewEntry instanceof RubricShortcutEntry) {
                // Shortcuts get no delegate, so no event updates them after they are built.
                moduleView = createShortcutsView(context, (RubricShortcutEntry) overviewEntry);
            } else if (overviewEntry instanceof RubricPreviewEntry) {
                RubricPreviewView rubricPreviewView = new RubricPreviewView(context);
                RubricPreviewModuleDelegate rubricPreviewModuleDelegate = new RubricPreviewModuleDelegate(context);
                rubricPreviewModuleDelegate.configureRubricPreviewView((RubricPreviewEntry) overviewEntry, rubricPreviewView);
                rubricPreviewModuleDelegates.add(rubricPreviewModuleDelegate);
                moduleView = rubricPreviewView;
            } else if (overviewEntry instanceof BannerEntry && !((BannerEntry) overviewEntry).bannerItems.isEmpty()) {
                moduleView = createBannerView(context, (BannerEntry) overviewEntry);
            } else if (overviewEntry instanceof AssociatedApplicationsEntry) {
                moduleView = createAssociatedApplicationsView(context, (AssociatedApplicationsEntry) overviewEntry);
            }

            // A spacer follows each module that was built, so skipped entries leave no empty gap.
            if (moduleView != null) {
                catalogFragmentView.addChildView(moduleView);
                catalogFragmentView.addSpaceBetweenViews();
            }
        }

        // Runs after all modules are added, including when none were, so the empty text reflects
        // the final content.
        updateNoIssueTextViewAfterLayout();
        onModulesBuilt();
    }

    /**
     * Child views are added by posted tasks: the empty text is updated on the first layout after them
     */
    private void updateNoIssueTextViewAfterLayout() {
        // The view is captured so the posted task can tell if the fragment's view was destroyed or
        // replaced before it ran.
        final CatalogFragmentView view = catalogFragmentView;
        view.post(() -> {
            // A rebuilt or destroyed view makes this task stale, so it returns without touching
            // the old view.
            if (catalogFragmentView != view) {
                return;
            }
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first call so the empty text is updated once per build, not
                    // on every later layout.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    view.updateNoIssueTextView();
                }
            });
            // Forces a layout pass so the listener fires even if nothing else would lay the view
            // out.
            view.requestLayout();
        });
    }

    /**
     * Builds a horizontal row of buttons, one per shortcut, each opening its rubric or category
     */
    private View createShortcutsView(Context context, RubricShortcutEntry rubricShortcutEntry) {
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout shortcutsLayout = new LinearLayout(context);
        shortcutsLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalScrollView.addView(shortcutsLayout);

        // 5 dp on every side, so two neighbouring buttons sit 10 dp apart.
        int margin = Utils.convertDpToPx(context, 5);
        // One button per map entry: the key is the container identifier sent with the action and
        // the value is the label; order follows the returned map.
        for (Map.Entry<String, String> shortcut : rubricShortcutEntry.getAllShortcuts().entrySet()) {
            TextView shortcutButton = (TextView) LayoutInflater.from(context).inflate(R.layout.overview_shortcut_button_layout, shortcutsLayout, false);
            shortcutButton.setText(shortcut.getValue());
            // Each listener captures its own entry's identifier.
            final String containerId = shortcut.getKey();
            shortcutButton.setOnClickListener(view -> {
                UIAction openRubricViewAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
                openRubricViewAction.addParameter("containerId", containerId);
                UIActionManager.performUIAction(requireActivity(), openRubricViewAction);
            });
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin, margin, margin, margin);
            shortcutsLayout.addView(shortcutButton, layoutParams);
        }
        return horizontalScrollView;
    }

    private View createBannerView(Context context, BannerEntry bannerEntry) {
        BannerView bannerView = new BannerView(context);
        bannerView.getViewPager().setAdapter(new BannerPagerAdapter(bannerEntry.bannerItems));
        // One dot per banner item, with the entry's auto-scroll period passed along.
        bannerView.createDotsIfAny(bannerEntry.bannerItems.size(), bannerEntry.autoScrollPeriod);
        // Registered so clearDelegates can stop its animation on rebuild or view destruction.
        bannerViews.add(bannerView);
        return bannerView;
    }

    /**
     * The "more" button opens the store page of the collection
     */
    private View createAssociatedApplicationsView(Context context, AssociatedApplicationsEntry associatedApplicationsEntry) {
        // The same string is used as the map key and as the view tag.
        String collectionId = String.valueOf(associatedApplicationsEntry.collectionId);
        collectionUrls.put(collectionId, associatedApplicationsEntry.collectionUrl);

        AssociatedApplicationsView associatedApplicationsView = new AssociatedApplicationsView(context);
        associatedApplicationsView.setTag(R.string.view_tag_key, collectionId);
        associatedApplicationsView.setAssociatedApplicationsViewCallback(associatedApplicationsViewCallback);
        AssociatedApplicationsView.AssociatedApplicationsViewAdapter associatedApplicationsViewAdapter = new AssociatedApplicationsView.AssociatedApplicationsViewAdapter();
        associatedApplicationsViewAdapter.title = associatedApplicationsEntry.title;
        // The more button is enabled only when the collection has a non-empty URL.
        associatedApplicationsViewAdapter.isMoreButtonEnabled = !Utils.isEmptyString(associatedApplicationsEntry.collectionUrl);
        // One dot per associated application.
        associatedApplicationsViewAdapter.dotsCount = associatedApplicationsEntry.applications.size();
        associatedApplicationsView.fillViewWithData(associatedApplicationsViewAdapter);
        associatedApplicationsView.getViewPager().setAdapter(new AssociatedApplicationsPagerAdapter(associatedApplicationsEntry.applications));
        return associatedApplicationsView;
    }

    //Events
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppDataLoadedEvent(AppDataLoadedEvent appDataLoadedEvent) {
        // Rebuilds every module; buildModules clears the previous ones first.
        buildModules();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEvent(IssueDownloadEvent issueDownloadEvent) {
        // Download events go only to delegates that show issues; RSS modules, banners and
        // shortcuts get none.
        for (ALaUneModuleDelegate aLaUneModuleDelegate : aLaUneModuleDelegates) {
            aLaUneModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }
        for (CategoryPreviewModuleDelegate categoryPreviewModuleDelegate : categoryPreviewModuleDelegates) {
            categoryPreviewModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }
        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegates) {
            rubricPreviewModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoadedEvent(RssFeedLoadedEvent rssFeedLoadedEvent) {
        // Both horizontal and vertical RSS delegates receive every loaded feed event.
        for (RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegates) {
            rssFeedModuleDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
        }
        for (RssFeedVerticalModuleDelegate rssFeedVerticalModuleDelegate : rssFeedVerticalModuleDelegates) {
            rssFeedVerticalModuleDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEvent(UnlockContentEvent unlockContentEvent) {
        // Unlocking refreshes all five delegate kinds; banners, shortcuts and associated
        // applications are left as built.
        for (ALaUneModuleDelegate aLaUneModuleDelegate : aLaUneModuleDelegates) {
            aLaUneModuleDelegate.refreshALaUne();
        }
        for (CategoryPreviewModuleDelegate categoryPreviewModuleDelegate : categoryPreviewModuleDelegates) {
            categoryPreviewModuleDelegate.refreshCovers();
        }
        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegates) {
            rubricPreviewModuleDelegate.refreshCovers();
        }
        for (RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegates) {
            rssFeedModuleDelegate.handleUnlockContentEvent();
        }
        for (RssFeedVerticalModuleDelegate rssFeedVerticalModuleDelegate : rssFeedVerticalModuleDelegates) {
            rssFeedVerticalModuleDelegate.handleUnlockContentEvent();
        }
    }
}
