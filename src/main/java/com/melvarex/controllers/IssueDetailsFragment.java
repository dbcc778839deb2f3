/*
 * Shows the details screen for one issue. It keeps two lists in step: the layout's adapter list
 * and issueList. Each holds a header for the issue at index 0, then supplement covers, section
 * titles and suggested issues, so one index means the same row in both. onCreate resolves the
 * issue, its rubric and optional category from the shared data holder and registers on the
 * EventBus, and onDestroy unregisters. Price, billing, unlock, download and data-loaded events
 * update the header text, the covers or the suggestions. Header and cover callbacks turn taps into
 * reading, downloading, cancelling, purchasing, previews, sharing or opening other screens.
 */
package com.melvarex.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueDetailsHeaderView;
import com.melvarex.views.cover.IssueDetailsLayout;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one issue's state plus the shared managers fetched in onCreate; every handler below
 * assumes onCreate found the issue and its rubric.
 */
public class IssueDetailsFragment extends Fragment {

    /**
     * Shared singletons, looked up once in onCreate and used throughout for ownership, prices,
     * storage and downloads.
     */
    private GenericMagDataHolder genericMagDataHolder;
    private SecureDataHandler secureDataHandler;
    private OnBillingEventAction onBillingEventAction;
    private LocalStorageManager localStorageManager;
    private DownloadManager downloadManager;
    private WorkerFragment workerFragment;
    /**
     * Supplies suggested issues from the category when a categoryId was given, otherwise from the
     * issue's rubric.
     */
    private ContentsListLoader contentsListLoader;

    private Issue issue;
    /**
     * Built from the issue's extract pages in configureExtractsList and handed whole to the
     * slideshow when the preview button is pressed.
     */
    private List<ExtractsSlideshowFragment.IssueExtract> extractList;
    /**
     * Parallel to the layout's adapter list: title rows get a blank placeholder Issue so that
     * issueList.get(index) matches the clicked row.
     */
    private List<Issue> issueList;
    private IssueDetailsLayout issueDetailsLayout;
    private IssueRubric issueRubric;
    private IssueCategory issueCategory;
    private ImageFetcher imageFetcher;

    /**
     * Raw JSON passed under the "action_json" argument; buildReaderParamsBundle parses it each
     * time the reader is opened.
     */
    private String readerExtraParams;
    /**
     * Null or empty means the category or rubric colour is used; otherwise it must parse with
     * Integer.valueOf, so a string like "255" becomes 255.
     */
    private String color;

    /**
     * categoryId and color may be null; onCreate reads every key back with the same names.
     */
    public static IssueDetailsFragment newInstance(String contentId, String readerExtraParams, String categoryId, String color) {
        IssueDetailsFragment issueDetailsFragment = new IssueDetailsFragment();

        Bundle args = new Bundle();
        args.putString("contentId", contentId);
        args.putString("action_json", readerExtraParams);
        args.putString("categoryId", categoryId);
        args.putString("color", color);
        issueDetailsFragment.setArguments(args);

        return issueDetailsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy, so the subscribe methods below receive events
        // for the whole fragment lifetime.
        EventBus.getDefault().register(this);
        String contentId = requireArguments().getString("contentId");
        readerExtraParams = requireArguments().getString("action_json");
        String categoryId = requireArguments().getString("categoryId");
        color = requireArguments().getString("color");

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        workerFragment = WorkerFragment.getWorkerFragment();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        downloadManager = DownloadManager.getDownloadManager();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        onBillingEventAction = new OnBillingEventAction(requireActivity());

        // The issue and rubric are dereferenced without null checks here and later, so the
        // contentId must be known to the data holder.
        issue = genericMagDataHolder.getIssueByContentId(contentId);
        issueRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);
        // A given categoryId wins over the rubric as the source of suggestions; the rubric is
        // still kept for colours and subscriptions.
        if (categoryId != null) {
            issueCategory = genericMagDataHolder.getCategoryById(categoryId);
            contentsListLoader = new ContentsListLoader(requireContext(), issueCategory.getCategoryId());
        } else {
            contentsListLoader = new ContentsListLoader(requireContext(), issueRubric.getRubricId());
        }
        // Created empty here and filled once the view exists, in generateViewAdapters and
        // configureExtractsList.
        extractList = new ArrayList<>();
        issueList = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout's root must be an IssueDetailsLayout for this cast to succeed; the callback
        // is attached before returning so row clicks reach issueDetailsLayoutCallback.
        issueDetailsLayout = (IssueDetailsLayout) inflater.inflate(R.layout.issue_details_layout, container, false);
        issueDetailsLayout.setIssueDetailsLayoutCallback(issueDetailsLayoutCallback);

        return issueDetailsLayout;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only purchasable issues ask for a price; the answer comes back as a
        // QueryPriceResultEvent.
        if (!issue.isNotPurchasable) {
            workerFragment.queryPriceForIssues(issue.productId);
        }

        // The adapters are built before updateAllViews so that the views render the freshly filled
        // list; the extract list is only needed later by the preview button.
        downloadIssueCover();
        issueDetailsLayout.setHeaderViewCallback(headerViewCallback);
        generateViewAdapters();
        issueDetailsLayout.updateAllViews();
        configureExtractsList();

        // The tag carries the issue name, publisher code and contentId, added in sendAnalyticTag.
        sendAnalyticTag("fiche_\u00e9dition_ouverte");
    }

    /**
     * Fetches the low-resolution cover only when it is not already stored; the share action later
     * attaches the file from this same fetcher.
     */
    private void downloadIssueCover() {
        imageFetcher = new ImageFetcher(requireActivity(), issue.coverURL, issue.coverTimestamp, Bitmap.CompressFormat.JPEG);
        if (!imageFetcher.isImageDownloaded()) {
            imageFetcher.loadImage();
        }
    }

    /**
     * Rebuilds both parallel lists from scratch, so it can run again after an unlock without
     * leaving duplicate rows.
     */
    private void generateViewAdapters() {
        if (!issueDetailsLayout.getViewAdaptersList().isEmpty()) {
            issueDetailsLayout.getViewAdaptersList().clear();
        }

        if (!issueList.isEmpty()) {
            issueList.clear();
        }

        // The header must stay at index 0: refreshMainButtonTitle and the download handler cast
        // element 0 to HeaderViewAdapter.
        IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter = new IssueDetailsHeaderView.HeaderViewAdapter();
        headerViewAdapter.coverUrl = issue.coverHDURL;
        headerViewAdapter.coverTimestamp = issue.coverTimestamp;
        headerViewAdapter.placeHolderUrl = issue.coverURL;
        headerViewAdapter.coverSpareUrl = issue.coverSpareURL;
        headerViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(issue).getAdapterForCoverLayerView();
        headerViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        headerViewAdapter.title = issue.issueName;
        headerViewAdapter.date = Utils.timestampToDateString(issue.publicationTimestamp);
        headerViewAdapter.enrichmentAvailable = issue.hasEnrichment;
        headerViewAdapter.reflowAvailable = issue.hasReflow;
        // Preview and audio buttons appear only when the issue has at least one extract page or
        // audio URL.
        headerViewAdapter.previewAvailable = !issue.getExtractPagesList().isEmpty();
        headerViewAdapter.audioAvailable = !issue.getArticlesAudioUrls().isEmpty();
        headerViewAdapter.tableOfContentsAvailable = issue.hasTableOfContents;
        // Sharing needs a share URL, and it is switched off for one specific APP_ID whatever the
        // URL is.
        headerViewAdapter.shareAvailable = !TextUtils.isEmpty(AppParameters.SHARE_APP_URL);
        if (AppParameters.APP_ID.equals("com.melvarex.bongard")) {
            headerViewAdapter.shareAvailable = false;
        }
        // An empty title hides the main button; while an unowned issue's price is not cached yet,
        // the title is "...".
        headerViewAdapter.mainAction = resolveMainButtonTitle();
        headerViewAdapter.mainActionAvailable = !Utils.isEmptyString(headerViewAdapter.mainAction);
        headerViewAdapter.subscriptionAvailable = resolveSubscriptionButtonVisibility();
        headerViewAdapter.signInAvailable = resolveSignInButtonVisibility();

        // Colour precedence: an explicit color argument first, then a present and non-nil
        // category's colour, and otherwise the rubric's colour.
        if (color == null || color.isEmpty()) {
            headerViewAdapter.actionButtonsColor = issueRubric.getColor();

            if (issueCategory != null && !issueCategory.isNil()) {
                headerViewAdapter.actionButtonsColor = issueCategory.getColor();
            }
        } else {
            headerViewAdapter.actionButtonsColor = Integer.valueOf(color);
        }
        headerViewAdapter.accessibilityDescription = buildAccessibilityDescription();

        // Index 0 of both lists now refers to the issue itself.
        issueDetailsLayout.getViewAdaptersList().add(headerViewAdapter);
        issueList.add(issue);

        if (!issue.getSupplementsList().isEmpty()) {
            // The plural form follows the supplement count, for example one supplement or several.
            issueDetailsLayout.getViewAdaptersList().add(getResources().getQuantityString(R.plurals.associated_supplements, issue.getSupplementsList().size()));
            // The placeholder keeps issueList aligned with the title row just added to the adapter
            // list.
            issueList.add(new Issue());
        }

        for (Issue supplement : issue.getSupplementsList()) {
            IssueCoverView.IssueCoverViewAdapter coverViewAdapter = generateIssueCoverViewAdapter(supplement);
            coverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
            issueDetailsLayout.getViewAdaptersList().add(coverViewAdapter);
            issueList.add(supplement);
        }


        // The "more editions" title is added only when the category, or the rubric when there is
        // no usable category, holds more than one issue.
        if (issueCategory != null && !issueCategory.isNil()) {
            if (issueCategory.getIssueCount() > 1) {
                issueDetailsLayout.getViewAdaptersList().add(getString(R.string.more_edition));
                issueList.add(new Issue());
            }
        } else {
            if (issueRubric.getIssueCount() > 1) {
                issueDetailsLayout.getViewAdaptersList().add(getString(R.string.more_edition));
                issueList.add(new Issue());
            }
        }

        // Suggestions are appended after the fixed rows; addLoadedSuggestions skips any issue that
        // is already listed.
        contentsListLoader.updateIssueList();
        addLoadedSuggestions();
    }

    /**
     * Ownership labels come first (cancel, read or download). An unowned but purchasable issue
     * shows the price or "..." until the price is known. Otherwise the empty string also disables
     * the cover press.
     */
    private String resolveMainButtonTitle() {
        String title = getMainButtonTitleIfIssueDownloaded();
        if (!Utils.isEmptyString(title)) {
            return title;
        } else if (!issue.isNotPurchasable) {
            String price = secureDataHandler.getPriceForProductId(issue.productId);
            return Utils.isEmptyString(price) ? "..." : getString(R.string.purchase, price);
        }

        return "";
    }

    /**
     * Shown only for an unowned issue when at least one visible store subscription includes this
     * rubric; the loop stops at the first match.
     */
    private boolean resolveSubscriptionButtonVisibility() {
        boolean buttonVisibility = false;
        if (!secureDataHandler.isIssueOwned(issue)) {
            List<StoreSubscription> storeSubscriptions = genericMagDataHolder.getStoreSubscriptions();
            for (StoreSubscription subscription : storeSubscriptions) {
                if (subscription.subscriptionIncludesRubric(issueRubric.getRubricId()) && subscription.isSubscriptionVisible()) {
                    buttonVisibility = true;
                    break;
                }
            }
        }
        return buttonVisibility;
    }

    /**
     * Needs the editor-subscription feature on, the issue not owned, and the user not yet
     * connected to the editor.
     */
    private boolean resolveSignInButtonVisibility() {
        EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();
        return AppParameters.EDITOR_SUBSCRIPTION_ENABLED && !secureDataHandler.isIssueOwned(issue) && !editorSubscription.isConnectedToEditor();
    }

    /**
     * Combines name and date, an optional reflow note, a supplement count and a final state, where
     * stored on the device wins over merely owned. When neither state applies, a trailing space is
     * left.
     */
    private String buildAccessibilityDescription() {
        StringBuilder descriptionBuilder = new StringBuilder();
        descriptionBuilder.append(getString(R.string.access_issue_description,
                issue.issueName,
                Utils.timestampToDateString(issue.publicationTimestamp)));
        if (issue.hasReflow) {
            descriptionBuilder.append(" ").append(getString(R.string.access_reflow_available));
        }

        if (!issue.getSupplementsList().isEmpty()) {
            descriptionBuilder.append(" ").append(getResources().getQuantityString(R.plurals.access_available_supplements, issue.getSupplementsList().size(), issue.getSupplementsList().size()));
        }

        descriptionBuilder.append(" ");
        if (localStorageManager.isIssueOnStorage(issue)) {
            descriptionBuilder.append(getString(R.string.access_downloaded));
        } else if (secureDataHandler.isIssueOwned(issue)) {
            descriptionBuilder.append(getString(R.string.access_available));
        }

        return descriptionBuilder.toString();
    }

    /**
     * Cleared first so that a repeated call does not duplicate extracts.
     */
    private void configureExtractsList() {
        if (!extractList.isEmpty()) {
            extractList.clear();
        }

        for (Integer page : issue.getExtractPagesList()) {
            // Extract pages are 1-based while the thumbnail helpers take a 0-based index, so page
            // 3 becomes index 2.
            String hdExtractUrl = Utils.getHDThumbUrlForIssueAtPageIndex(issue, page - 1);
            String lowresExtractUrl = Utils.getSmallThumbUrlForIssueAtPageIndex(issue, page - 1);
            ExtractsSlideshowFragment.IssueExtract issueExtract = new ExtractsSlideshowFragment.IssueExtract(hdExtractUrl, lowresExtractUrl);
            extractList.add(issueExtract);
        }
    }

    /**
     * Updates the label only for a purchasable, unowned issue with fresh price data, so an owned
     * issue keeps its read, download or cancel label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent queryPriceResultEvent) {
        if (!issue.isNotPurchasable && !secureDataHandler.isIssueOwned(issue) && queryPriceResultEvent.areNewDataAvailable()) {
            refreshMainButtonTitle(resolveIssuePriceString());
        }
    }

    /**
     * Unlike resolveMainButtonTitle, which shows "..." while waiting, a missing price after a
     * query sends a billing monitoring message and shows "unavailable".
     */
    private String resolveIssuePriceString() {
        String price = secureDataHandler.getPriceForProductId(issue.productId);
        if (Utils.isEmptyString(price)) {
            MonitoringManager.sendMonitoringMessage(requireContext(), MonitoringManager.MonitoringActionType.BILLING_ERROR, issue.productId);
            return getString(R.string.unavailable);
        } else {
            return getString(R.string.purchase, price);
        }
    }

    /**
     * The text is written into the adapter as well, so it survives the next rebind; the live
     * header is updated only when it is currently bound.
     */
    private void refreshMainButtonTitle(String text) {
        IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter = (IssueDetailsHeaderView.HeaderViewAdapter) issueDetailsLayout.getViewAdaptersList().get(0);
        headerViewAdapter.mainAction = text;
        if (issueDetailsLayout.getHeaderView() != null) {
            issueDetailsLayout.getHeaderView().setMainActionText(headerViewAdapter.mainAction);
        }
    }

    /**
     * Ownership changes the labels and the button visibility, so the whole adapter list is rebuilt
     * and redrawn; the progress message is dismissed only while the screen is resumed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onUnlockContentEventReceived(UnlockContentEvent event) {
        if (isResumed()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }

        if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN) {
            Utils.closeEditorSubscriptionScreen(requireActivity());
        }

        generateViewAdapters();
        issueDetailsLayout.updateAllViews();
    }

    /**
     * Billing outcomes are handled only while the fragment is resumed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent event) {
        if (isResumed()) {
            onBillingEventAction.handleBillingEvent(event, issueDetailsLayout);
        }
    }

    /**
     * Events for this issue update the header. Other events are matched by contentId against the
     * rows of issueList: supplements, suggestions or placeholders.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
        if (TextUtils.equals(issueDownloadEvent.getIssueContentId(), issue.contentId)) {
            // While the download is RUNNING, only the cover layer is updated; other states also
            // redraw everything and recompute the main label, for example changing cancel to read.
            if (issueDownloadEvent.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING) {
                issueDetailsLayout.updateAllViews();
                refreshMainButtonTitle(getMainButtonTitleIfIssueDownloaded());
            }

            // A fresh cover-layer adapter, taken from a thumb adapter of the issue, replaces the
            // header's, so a later rebind shows the current download state.
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = generateIssueCoverViewAdapter(issue);
            issueCoverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
            ((IssueDetailsHeaderView.HeaderViewAdapter) (issueDetailsLayout.getViewAdaptersList().get(0))).coverLayerViewAdapter = issueCoverViewAdapter.coverLayerViewAdapter;

            // Without a bound header view the row is refreshed from its adapter; otherwise the
            // visitor applies the event directly to the live cover layer.
            if ((issueDetailsLayout.getHeaderView() == null)) {
                issueDetailsLayout.refreshCoverAtIndex(0);
            } else {
                DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(issueDownloadEvent);
                downloadEventVisitor.visit(issueDetailsLayout.getHeaderView().getCoverLayerView());
            }
        } else {
            int supplementIndex = -1;

            for (int i = 0; i < issueList.size(); i++) {
                if (TextUtils.equals(issueDownloadEvent.getIssueContentId(), issueList.get(i).contentId)) {
                    supplementIndex = i;
                    break;
                }
            }

            // The event concerns no listed issue, so nothing changes.
            if (supplementIndex < 0) {
                return;
            }

            Issue supplement = issueList.get(supplementIndex);
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = generateIssueCoverViewAdapter(supplement);
            // Only the issue's own supplements get the stop and restart callback; suggested
            // issues' covers get none. The check relies on Issue.equals.
            if (issue.getSupplementsList().contains(supplement)) {
                issueCoverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
            }
            // The adapter is replaced at the same index, so the two lists stay aligned.
            issueDetailsLayout.getViewAdaptersList().set(supplementIndex, issueCoverViewAdapter);
            IssueCoverView issueCoverView = issueDetailsLayout.getIssueCoverViewAtIndex(supplementIndex);
            if (issueCoverView == null) {
                issueDetailsLayout.refreshCoverAtIndex(supplementIndex);
            } else {
                DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(issueDownloadEvent);
                downloadEventVisitor.visit(issueCoverView);
            }

        }
    }

    /**
     * The downloading check compares object references with ==, so it matches only the same Issue
     * instance. An unowned issue gets the empty string.
     */
    private String getMainButtonTitleIfIssueDownloaded() {
        if (secureDataHandler.isIssueOwned(issue)) {
            if ((downloadManager.getCurrentlyDownloadingIssue() == issue) || (downloadManager.isIssueInDownloadQueue(issue))) {
                return getString(R.string.cancel);
            } else if (localStorageManager.isIssueOnStorage(issue)) {
                return getString(R.string.read);
            } else {
                return getString(R.string.download);
            }
        }
        return "";
    }

    /**
     * Matches performMainAction except for unowned issues, which get a one-page preview built from
     * page index 0 instead of a purchase.
     */
    private void performCoverAction(boolean isLongPressed) {
        if (secureDataHandler.isIssueOwned(issue)) {
            // The cover press passes false, so this cancel branch is skipped from there and an
            // owned issue goes on to read or download.
            if (isLongPressed && ((downloadManager.getCurrentlyDownloadingIssue() == issue) || (downloadManager.isIssueInDownloadQueue(issue)))) {
                downloadManager.cancelDownload(issue);
            } else if (localStorageManager.isIssueOnStorage(issue)) {
                new ReadIssueAction(requireContext()).execute(issue, buildReaderParamsBundle());
            } else {
                issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                DownloadIssueAction.execute(requireContext(), issue);
                // The header's cover layer is refreshed right away to show the started download;
                // this needs the header view to be bound.
                configureCoverLayer();
            }
        } else {
            List<ExtractsSlideshowFragment.IssueExtract> firstExtract = new ArrayList<>();
            String hdExtractUrl = Utils.getHDThumbUrlForIssueAtPageIndex(issue, 0);
            String lowresExtractUrl = Utils.getSmallThumbUrlForIssueAtPageIndex(issue, 0);
            firstExtract.add(new ExtractsSlideshowFragment.IssueExtract(hdExtractUrl, lowresExtractUrl));
            ExtractsSlideshowFragment extractsSlideshowFragment = ExtractsSlideshowFragment.newInstance(issue.contentId, firstExtract);
            extractsSlideshowFragment.show(requireActivity().getSupportFragmentManager(), "extracts_fragment");
        }
    }

    /**
     * onMainActionButtonPressed passes true, so pressing while the issue downloads or is queued
     * cancels it, which matches the cancel label.
     */
    private void performMainAction(boolean isLongPressed) {
        if (secureDataHandler.isIssueOwned(issue)) {
            if (isLongPressed && ((downloadManager.getCurrentlyDownloadingIssue() == issue) || (downloadManager.isIssueInDownloadQueue(issue)))) {
                downloadManager.cancelDownload(issue);
            } else if (localStorageManager.isIssueOnStorage(issue)) {
                new ReadIssueAction(requireContext()).execute(issue, buildReaderParamsBundle());
            } else {
                issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                DownloadIssueAction.execute(requireContext(), issue);
                configureCoverLayer();
            }
        } else {
            // Starts the purchase through the worker fragment with the content id, product id and
            // item type.
            workerFragment.purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
        }
    }

    /**
     * Requires all three keys: getInt or getJSONArray throws JSONException when one is missing,
     * and the catch keeps whatever was already put. For example, {"START_PAGE":5} alone yields a
     * bundle holding only START_PAGE=5. An empty string yields an empty bundle.
     */
    private Bundle buildReaderParamsBundle() {
        Bundle readerExtraParamsBundle = new Bundle();
        if (!Utils.isEmptyString(readerExtraParams)) {
            try {
                JSONObject jsonObject = new JSONObject(readerExtraParams);
                readerExtraParamsBundle.putInt("START_PAGE", jsonObject.getInt("START_PAGE"));

                ArrayList<String> keywords = new ArrayList<>();
                JSONArray keywordsArray = jsonObject.getJSONArray("PAGED_SEARCH_KEYWORDS");
                for (int i = 0; i < keywordsArray.length(); i++) {
                    keywords.add(keywordsArray.getString(i));
                }
                readerExtraParamsBundle.putStringArrayList("PAGED_SEARCH_KEYWORDS", keywords);

                ArrayList<Integer> pages = new ArrayList<>();
                JSONArray pagesLookupArray = jsonObject.getJSONArray("PAGED_SEARCH_LOOKUP_PAGES");
                for (int i = 0; i < pagesLookupArray.length(); i++) {
                    pages.add(pagesLookupArray.getInt(i));
                }
                readerExtraParamsBundle.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", pages);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return readerExtraParamsBundle;
    }

    /**
     * Receives the header's buttons and cover taps; it is set on the layout in onViewCreated.
     */
    private final IssueDetailsHeaderView.HeaderViewCallback headerViewCallback = new IssueDetailsHeaderView.HeaderViewCallback() {
        @Override
        public void onCoverPressed() {
            // The cover acts only when a main-action title exists, meaning the issue is owned or
            // purchasable.
            if (!Utils.isEmptyString(resolveMainButtonTitle())) {
                performCoverAction(false);
            }
        }

        @Override
        public void onPreviewButtonPressed() {
            ExtractsSlideshowFragment extractsSlideshowFragment = ExtractsSlideshowFragment.newInstance(issue.contentId, extractList);
            extractsSlideshowFragment.show(requireActivity().getSupportFragmentManager(), "extracts_fragment");
        }

        @Override
        public void onAudioButtonPressed() {
            UIAction openAudioPlaylistAction = new UIAction(UIAction.UIActionType.OPEN_AUDIO_PLAYLIST);
            openAudioPlaylistAction.addParameter("contentId", issue.contentId);
            openAudioPlaylistAction.addParameter("color", color);
            UIActionManager.performUIAction(requireActivity(), openAudioPlaylistAction);
        }

        // Offers two fixed items: index 0 opens the table of contents and any other index shares.
        @Override
        public void onMoreButtonPressed() {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setCancelable(true);
            List<String> adapter = new ArrayList<>();
            String tableOfContents = getResources().getString(R.string.contents);
            String share = getResources().getString(R.string.share_action);
            adapter.add(tableOfContents);
            adapter.add(share);
            dialogBuilder.setItems(adapter.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == 0) {
                        onTableOfContentsButtonPressed();
                    } else {
                        onShareButtonPressed();
                    }
                }
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }

        @Override
        public void onTableOfContentsButtonPressed() {
            // Shows the table of contents inside a full-screen container titled with the contents
            // string.
            TableOfContentsFragment tableOfContentsFragment = TableOfContentsFragment.newInstance(issue.contentId);
            FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(FullscreenFragment.NO_ANIMATION);
            fullscreenFragment.setChildFragment(tableOfContentsFragment, getString(R.string.contents));

            fullscreenFragment.show(requireActivity().getSupportFragmentManager(), "table_of_contents");
        }

        @Override
        public void onShareButtonPressed() {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_edition_title, getString(R.string.app_name)));
            // The URL used in the message is built with Utils.appendLocalParameters.
            String appFotShareUrl = Utils.appendLocalParameters(AppParameters.SHARE_APP_URL);

            String shareMessage;
            // The preview link is used only when a template is configured and the issue allows web
            // previews.
            if (!AppParameters.WEB_PREVIEW_TEMPLATE_URL.isEmpty() && !issue.webPreviewDisabled) {
                // String.replace swaps every occurrence of "CONTENT_ID" for the contentId and
                // every "LOCAL" for the device language code, such as "fr".
                String previewUrl = AppParameters.WEB_PREVIEW_TEMPLATE_URL.replace("CONTENT_ID", issue.contentId);
                previewUrl = previewUrl.replace("LOCAL", Locale.getDefault().getLanguage());
                shareMessage = getString(R.string.share_edition_message_with_preview, issue.issueName, getString(R.string.app_name), previewUrl, appFotShareUrl);
            } else {
                shareMessage = getString(R.string.share_edition_message, issue.issueName, getString(R.string.app_name), appFotShareUrl);
            }
            share.putExtra(Intent.EXTRA_TEXT, shareMessage);

            // The cover file is attached through a FileProvider whose authority is the package
            // name plus ".provider", and only when the low-resolution cover is already on disk.
            if (imageFetcher.isImageDownloaded()) {
                Uri coverImageUri = FileProvider.getUriForFile(requireContext().getApplicationContext(), requireContext().getPackageName() + ".provider", new File(imageFetcher.getImageFilePath()));
                share.putExtra(Intent.EXTRA_STREAM, coverImageUri);
            }

            startActivity(Intent.createChooser(share, getString(R.string.select_app_to_share)));

            sendAnalyticTag("\u00e9dition_partag\u00e9e");
        }

        // Passes true so that a press during a download cancels it.
        @Override
        public void onMainActionButtonPressed() {
            performMainAction(true);
        }

        // Opens the reader with the same extra parameters as a normal read, plus a flag forcing
        // the reflow view.
        @Override
        public void onArticleActionButtonPressed() {
            Bundle args = buildReaderParamsBundle();
            args.putBoolean("REFLOW_FORCED_OPEN", true);
            new ReadIssueAction(requireContext()).execute(issue, args);
        }

        @Override
        public void onSubscribeButtonPressed() {
            // Opens the store subscriptions filtered to this issue's rubric.
            UIAction openStoreSubscriptionAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
            openStoreSubscriptionAction.addParameter("rubricId", issueRubric.getRubricId());
            UIActionManager.performUIAction(requireActivity(), openStoreSubscriptionAction);
        }

        @Override
        public void onSignInButtonPressed() {
            UIAction openEditorSubscriptionAction = new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION);
            UIActionManager.performUIAction(requireActivity(), openEditorSubscriptionAction);
        }
    };

    /**
     * Applies the same colour precedence as the header to the cover's triangle; the parameter
     * shadows the issue field.
     */
    private IssueCoverView.IssueCoverViewAdapter generateIssueCoverViewAdapter(Issue issue) {
        IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
        IssueCoverView.IssueCoverViewAdapter coverViewAdapter = issueBinderVisitor.getFullAdapterForCoverThumb();

        if (color == null || color.isEmpty()) {
            coverViewAdapter.triangleViewAdapter.triangleColor = issueRubric.getColor();

            if (issueCategory != null && !issueCategory.isNil()) {
                coverViewAdapter.triangleViewAdapter.triangleColor = issueCategory.getColor();
            }
        } else {
            coverViewAdapter.triangleViewAdapter.triangleColor = Integer.valueOf(color);
        }

        return coverViewAdapter;
    }

    /**
     * Copies the loader's list and drops every issue already in issueList, using Issue equality.
     * The rest is appended at the end. For example, with 4 rows and 6 loaded issues of which 1 is
     * already present, positionStart is 4, addedItems is 5, and rows 4 to 8 are added.
     */
    private void addLoadedSuggestions() {
        List<Issue> newIssueList = new ArrayList<>(contentsListLoader.getIssueList());
        newIssueList.removeAll(issueList);

        int positionStart = issueList.size();
        int addedItems = newIssueList.size();

        for (Issue issue : newIssueList) {
            issueList.add(issue);
            // Suggested covers get no cover-layer callback, so their stop and restart buttons do
            // nothing here.
            issueDetailsLayout.getViewAdaptersList().add(generateIssueCoverViewAdapter(issue));
        }

        issueDetailsLayout.appendAdaptersWithData(positionStart, addedItems);
    }

    /**
     * Shared by the header cover and supplement covers; each button acts only in the matching
     * download state.
     */
    private final CoverLayerView.CoverLayerViewCallback coverLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {
        @Override
        public void onStopDownloadButtonClicked() {
            if (downloadManager.isDownloadRunning()) {
                downloadManager.stopDownload();
            }
        }

        @Override
        public void onRestartDownloadButtonClicked() {
            if (!downloadManager.isDownloadRunning()) {
                // Resumes the download manager's current issue, which may not be the issue shown
                // on this screen.
                downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
            }
        }
    };

    /**
     * Writes straight into the live header's cover layer, without replacing the adapter at index
     * 0.
     */
    private void configureCoverLayer() {
        CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter = new IssueBinderVisitor(issue).getAdapterForCoverLayerView();
        coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;

        issueDetailsLayout.getHeaderView().getCoverLayerView().fillViewWithData(coverLayerViewAdapter);
    }

    /**
     * Every tag carries the issue name, publisher code and contentId, keyed "nom", "code" and
     * "contentId".
     */
    private void sendAnalyticTag(String action) {
        AnalyticTag tag = AnalyticTag.newInstance(action);
        tag.addParameter("nom", issue.issueName);
        tag.addParameter("code", issue.idForPublisher);
        tag.addParameter("contentId", issue.contentId);

        AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDataLoaded(DataLoadedEvent event) {
        // Hides the progress shown by onScrollBottomReached, then appends whatever new suggestions
        // the loader now holds.
        issueDetailsLayout.setProgressShown(false);

        contentsListLoader.updateIssueList();
        addLoadedSuggestions();
    }

    /**
     * The index maps into issueList, so a click on a title row reaches this code with a blank
     * placeholder Issue.
     */
    private final IssueDetailsLayout.IssueDetailsLayoutCallback issueDetailsLayoutCallback = new IssueDetailsLayout.IssueDetailsLayoutCallback() {
        @Override
        public void onItemClickedAtIndex(int index) {
            if (issueList.get(index).isSupplement) {
                // Access to a supplement depends on owning the main issue, not the supplement: the
                // supplement is read when stored and downloaded otherwise.
                if (secureDataHandler.isIssueOwned(issue)) {
                    Issue supplement = issueList.get(index);
                    if (localStorageManager.isIssueOnStorage(supplement)) {
                        new ReadIssueAction(requireActivity()).execute(supplement);
                    } else {
                        supplement.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                        DownloadIssueAction.execute(requireActivity(), supplement);
                    }
                } else {
                    // An unowned main issue only gets a dialog saying the issue must be bought to
                    // reach its supplements.
                    MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(requireActivity())
                            .withTitle(getString(R.string.app_name))
                            .withMessage(getString(R.string.buy_issue_to_access_supplement));
                    materialDialogBuilder.setPositiveButton(R.string.ok);
                    materialDialogBuilder.build().showDialog();
                }
            } else {
                // Any other row opens that issue's own details, passing on this screen's colour.
                UIAction openIssueViewAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
                openIssueViewAction.addParameter("contentId", issueList.get(index).contentId);
                openIssueViewAction.addParameter("color", color);
                UIActionManager.performUIAction(requireActivity(), openIssueViewAction);
            }
        }

        @Override
        public void onScrollBottomReached() {
            // Progress is shown only when the loader really started loading more; onDataLoaded
            // hides it again.
            if (contentsListLoader.loadMoreContentIfAvailable()) {
                issueDetailsLayout.setProgressShown(true);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Unregisters before the parent teardown so that no event reaches a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
