/*
 * Hosts a document reader screen. On creation it parses the launch extras into DocumentParams,
 * reuses or creates a retained ReaderDataHolder fragment, wires the reader view controller, parent
 * layout and search controller, and then jumps to a start page taken from the extras or from the
 * last saved page. Callbacks from the reader view handle per-page work: enrichment fill,
 * interstitial requests, time tracking, the reflow button and the twin-view thumbnail. A back
 * stack of real page indexes is kept in the data holder. In right-to-left reading, indexes are
 * mirrored between view order and document order as count - index - 1. Reflow page numbers are
 * read on a background thread into a copy-on-write list. Preview mode may end in a purchase popup
 * whose dismissal closes the activity.
 */
package com.melvarex.reader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.model.AppParameters;
import com.melvarex.reader.ad.InterstitialManager;
import com.melvarex.reader.reflow.ReflowActivity;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.utils.ReaderUtils;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity displays a PDF document with various configurable options.
 * It extracts configuration from the provided Bundle and manages the display
 * and interaction with the PDF content, including search, enrichment data,
 * and previews.
 */
public class ReaderActivity extends AppCompatActivity {

    /**
     * Retained fragment found by the tag "reader_data_holder", so a recreated activity reuses it
     * instead of building a new one.
     */
    private ReaderDataHolder readerDataHolder;
    /**
     * Handed to the view controller in initialiseHelpers, and also used by the twin-view callback
     * to load 150dp page bitmaps.
     */
    private DocumentThumbnailFetcher documentThumbnailFetcher;
    private SharedPreferences userPrefs;
    /**
     * Obtained once in initialiseReaderData and used both to clear search keywords and to store
     * the last viewed page.
     */
    private SharedPreferences.Editor preferencesEditor;
    private ReaderViewController readerViewController;
    private ReaderSearchViewController readerSearchViewController;
    private ReaderParentLayout readerParentLayout;
    private PreviewManager previewManager;
    private ReaderEventsManager readerEventsManager;

    /**
     * Zero-based page indexes that have reflow content, built from the 1-based "pages" entries of
     * the reflow file and compared with the pages currently shown.
     */
    private List<Integer> pagesWithReflow;
    /**
     * Set when any article in the reflow file has no pages; from then on the reflow button shows
     * on every page.
     */
    private boolean isReflowNotComplete;

    /**
     * When false, the next move off a page is not pushed onto the back stack; it only sets this
     * flag back to true. The back button clears it, and computeStartPage leaves it true only when
     * the session starts at index 0.
     */
    private boolean shouldAddPageToPreviousPageStack;

    /**
     * Stays 0 unless reading is right-to-left, where it becomes the last view index (20 pages
     * gives 19); it is the fallback start page when none is saved.
     */
    private int firstPageIndex;

    /**
     * Preference key formatted with the issue content id, so each issue keeps its own last viewed
     * page.
     */
    private String pageNumberPrefName;
    /**
     * Set once the reader reports its document ready; onResume starts the preview only after this.
     */
    private boolean isDocumentInitialised;
    private DocumentParams documentParams;

    // Reader callbacks - from ReaderViewController
    private final DocumentReaderView.DocumentReaderViewCallback documentReaderViewCallback = new DocumentReaderView.DocumentReaderViewCallback() {
        @Override
        public void onDocInitialised() {
            // Only view index 0 gets its twin-view thumbnail here; the flag is set before
            // performAfterDocInitialised so that a later onResume can also start the preview.
            if (readerViewController.getCurrentPageIndex() == 0) {
                configureTwinViewForPageAtIndex(0);
            }
            isDocumentInitialised = true;
            performAfterDocInitialised();
        }

        @Override
        public void onTapMainDocArea() {
            // The twin view is hidden through a post on the layout, and enrichment is hidden
            // through an EventBus event to its subscribers.
            readerParentLayout.post(hideTwinViewAction);
            EventBus.getDefault().post(new HideEnrichmentEvent());
        }

        @Override
        public void onMovedOffPageAtIndex(int pageIndex) {
            // The page being left is pushed onto the back stack first, then its enrichment is
            // cleared and its time tags are closed.
            updatePreviousPageStack(pageIndex);
            readerViewController.clearEnrichmentInCurrentPage();
            readerEventsManager.tagMovedOffPages();
        }

        @Override
        public void onMoveToPageAtIndex(int pageIndex) {
            // Interstitials still pending from the previous page are cancelled before any are
            // requested for the new one.
            InterstitialManager.getInstance().cancelPendingInterstitials();
            // One view index can map to several real pages or to none; an empty list skips
            // enrichment, interstitials, timing and the thumbnail update.
            List<Integer> realPageIndexes = readerDataHolder.getPageIndexForViewIndex(pageIndex);
            if (realPageIndexes.isEmpty()) return;

            readerViewController.fillSelectedPageWithEnrichment(realPageIndexes);
            for (int i = 0; i < realPageIndexes.size(); i++) {
                // Interstitials take 1-based page numbers, so real index 4 is requested as page 5.
                InterstitialManager.getInstance().showInterstitialForPage(getSupportFragmentManager(),
                        realPageIndexes.get(i) + 1);
            }

            checkIfReflowButtonShouldBeDisplayed();

            readerEventsManager.startCountingTimeForPages(realPageIndexes);
            // Put the right image in the joystick
            int thumbIndex = pageIndex;
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                thumbIndex = readerDataHolder.getDocumentPagesCount() - pageIndex - 1;
            }
            configureTwinViewForPageAtIndex(thumbIndex);
        }

        /**
         * Update the bitmap displayed by the joystick with the thumbnail of the page located at index {@code pageIndex}
         * @param pageIndex the index of the page in the PDF document
         */
        private void configureTwinViewForPageAtIndex(int pageIndex){
            // The 150dp size is converted to pixels, and the bitmap arrives through the callback,
            // which hands it to the twin view.
            documentThumbnailFetcher.loadBitmapForPageAtIndex(pageIndex, Utils.convertDpToPx(ReaderActivity.this, 150), bitmap -> readerParentLayout.setTwinViewBitmap(bitmap));
        }

        // Called when the visible area of the document moves
        @Override
        public void onVisibleRectangleMotion(RectF currentRectF, float deltaX, float factor) {
            // Nothing is drawn while the twin view is disabled.
            if (!readerParentLayout.isTwinViewEnabled()) return;
            readerParentLayout.drawVisibleRectangleOnJoystickView(currentRectF);
            // The twin view is shown only in single-page landscape or when zoomed in (factor above
            // 1), and only for horizontal moves over 20. Each such move cancels the pending hide
            // and reposts it, so the view hides 7 seconds after the last qualifying move.
            if ((readerViewController.isSinglePageInLandscapeActivated() || factor > 1) && deltaX > 20) {
                readerParentLayout.setTwinViewShown(true);
                readerParentLayout.removeCallbacks(hideTwinViewAction);
                readerParentLayout.postDelayed(hideTwinViewAction, 7 * 1000);
            }
        }

        @Override
        public void onDocMotion() {
            // Nothing to do here
        }

        // A single Runnable instance is kept so that removeCallbacks can cancel the copy already
        // posted.
        private final Runnable hideTwinViewAction = () -> readerParentLayout.setTwinViewShown(false);
    };

    final ReaderParentLayout.ReaderParentLayoutCallback readerParentLayoutCallback = new ReaderParentLayout.ReaderParentLayoutCallback() {
        @Override
        public void onPreviousPageButtonClicked() {
            // Clearing the flag keeps the page left by this jump off the stack;
            // updatePreviousPageStack sets it back to true.
            shouldAddPageToPreviousPageStack = false;
            // Returns -1 when the stack is empty; no jump is made then, but the tag below is still
            // sent with -1.
            int pageNumber = readerDataHolder.popLastPageIndexFromStack();
            if (pageNumber > -1) {
                // The stack holds pages in document order; right-to-left flips them back to a view
                // index, as the reflow result does.
                boolean isRightToLeft = readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT;
                // With 12 pages in right-to-left reading, stored page 3 becomes view index 8.
                readerViewController.goToPage(isRightToLeft ? readerDataHolder.getDocumentPagesCount() - pageNumber - 1 : pageNumber);
                updatePreviousPageButtonVisibility();
            }
            // Tag event
            readerEventsManager.tagPreviousPageButtonClicked(pageNumber);
        }

        @Override
        public void onOpenMenuButtonClicked() {
            // Search is dismissed and the twin view hidden before the menu fragment opens.
            readerSearchViewController.dismissSearchView();
            readerParentLayout.setTwinViewShown(false);
            // Create Params from Document to pass to menu view.
            ReaderMenuFragment.ReaderMenuOptions params = new ReaderMenuFragment.ReaderMenuOptions();
            params.isSearchEnabled = documentParams.isSearchEnabled;
            params.documentHasIndexes = documentParams.documentHasIndexes;
            params.hasTableOfContents = documentParams.hasTableOfContents;
            params.hasReflow = documentParams.reflowAvailable;
            ReaderMenuFragment readerMenuFragment = ReaderMenuFragment.newInstance(params);
            readerMenuFragment.show(getSupportFragmentManager(), "reader_menu_fragment");
        }

        @Override
        public void onOpenReflowButtonClicked() {
            // Also called from onCreate() when the reflow is forced open at start.
            readerSearchViewController.dismissSearchView();
            Intent activityIntent = new Intent(ReaderActivity.this, ReflowActivity.class);
            int currentPageIndex = readerViewController.getCurrentPageIndex();
            // -1 means no current page yet; nothing is launched, although the search view has
            // already been dismissed.
            if(currentPageIndex == -1) return;
            int selectedIndexes = currentPageIndex;
            // The page is sent in document order, mirroring view 8 of 12 to page 3. For that
            // reason the direction extra is always LEFT_TO_RIGHT.
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                selectedIndexes = readerDataHolder.getDocumentPagesCount() - selectedIndexes - 1;
            }
            activityIntent.putExtra("CURRENT_PAGE", selectedIndexes);
            activityIntent.putExtra("contentId", documentParams.issueContentId);
            activityIntent.putExtra("ID_FOR_PUBLISHER", documentParams.idForPublisher);
            activityIntent.putExtra("ISSUE_ROOT_DIR", readerDataHolder.getIssueRootPath());
            activityIntent.putExtra("READING_DIRECTION", ReaderDataHolder.ReadingDirection.LEFT_TO_RIGHT.toString());
            // The audio URLs travel as a Serializable inside a nested Bundle stored under the same
            // key.
            Bundle bundle = new Bundle();
            bundle.putSerializable("audio_urls", documentParams.articleAudioUrls);
            activityIntent.putExtra("audio_urls", bundle);
            // The returned page is handled by readerActivityResultLauncher, which mirrors it back
            // to a view index.
            readerActivityResultLauncher.launch(activityIntent);
        }
    };

    private final BuyIssuePopup.BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopup.BuyIssuePopupCallback() {
        @Override
        public void onBuyIssueButtonClicked() {
            // Only posts the purchase request with the content id; the popup itself stays open.
            EventBus.getDefault().post(new PurchaseIssueEvent(documentParams.issueContentId));
        }

        @Override
        public void onDialogDismissed() {
            // Dismissing the popup closes the reader through finishActivity, which releases the
            // reader data.
            finishActivity();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        // Keeps the screen on while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle bundle = getIntent().getExtras();
        documentParams = new DocumentParams();
        // Must run first, because reader data, the events manager, ads and orientation all read
        // DocumentParams.
        documentParams.parseParametersFromBundle(this, bundle);
        // Registered for the thumbnail subscriber and unregistered in onDestroy.
        EventBus.getDefault().register(this);
        initialiseReaderData(bundle);
        // Created before setUpReaderDefaultOptions, which tags option states through it.
        readerEventsManager = ReaderEventsManager.newInstance(documentParams.issueContentName, documentParams.issueContentId, documentParams.idForPublisher);
        setContentView(R.layout.reader_parent_layout);
        // Needs the layout set just above, since the controller fragment is looked up by id inside
        // it.
        initialiseHelpers();
        InterstitialManager.getInstance().init(this);
        documentParams.loadAds();
        setUpReaderDefaultOptions(bundle, savedInstanceState);
        // The list is created before loadReflowData, which fills it from a background thread
        // while the main thread may read it.
        pagesWithReflow = new CopyOnWriteArrayList<>();
        loadReflowData();
        // Only a fresh launch jumps to a start page; a recreated activity makes no jump here.
        if (savedInstanceState == null) {
            startReadingFromPage(computeStartPage(bundle));
        }
        // Extract Thumbnails if needed
        int dimenInPx = Utils.convertDpToPx(this, getResources().getConfiguration().smallestScreenWidthDp);
        readerDataHolder.extractThumbnailsFromDocument(dimenInPx, new ReaderDataHolder.ThumbnailCallback() {
            @Override
            public void onExtractionCompleted(Bitmap thumbnail) {
                // Nothing to do here.
            }
        });
        configureReaderOrientation();
        // getBoolean gives false when the key is absent. A forced open goes through the same path
        // as the button, so it launches nothing while there is no current page.
        Boolean openReflowAtStart = bundle.getBoolean("REFLOW_FORCED_OPEN");
        if (openReflowAtStart) readerParentLayoutCallback.onOpenReflowButtonClicked();
    }

    // Extract informations from Bundle to pass them to ReaderDataHolder
    private void initialiseReaderData(Bundle bundle) {
        userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = userPrefs.edit();
        // A new holder is created, added without a container, and given its core only when no
        // holder is found. commitAllowingStateLoss lets the add go ahead even after state has been
        // saved.
        readerDataHolder = (ReaderDataHolder) getSupportFragmentManager().findFragmentByTag("reader_data_holder");
        if (readerDataHolder == null) {
            readerDataHolder = ReaderDataHolder.newInstance(
                    GenericMagDataHolder.getSharedInstance(),
                    bundle.getString("ISSUE_DIR_PATH"),
                    bundle.getString("DOCUMENT_NAME"),
                    documentParams.pdfDecryptionKey);
            getSupportFragmentManager().beginTransaction().add(readerDataHolder, "reader_data_holder").commitAllowingStateLoss();
            readerDataHolder.initialiseCoreWithPassword(this);
        }
        // These setters run on every creation, so a reused holder also gets the current extras.
        readerDataHolder.setContentId(getIssueContentId());
        readerDataHolder.setReadingDirection(bundle.getString("readingDirection"));
        String linksColor = bundle.getString("pdfLinksColor");
        int linkColor = ContextCompat.getColor(this, R.color.link_color);
        // A non-empty pdfLinksColor is parsed with Color.parseColor; otherwise the link color
        // resource is used.
        if (!Utils.isEmptyString(linksColor)) linkColor = Color.parseColor(linksColor);
        readerDataHolder.setReaderBackgroundColor(AppParameters.READER_BACKGROUND_COLOR);
        readerDataHolder.setLinkColor(linkColor);
        // The extra is a string and, when present, must parse as an integer; only the value 1
        // disables zoom.
        boolean disableZoom = bundle.containsKey("zoomDisabled") &&
                Integer.parseInt(bundle.getString("zoomDisabled")) == 1;
        readerDataHolder.setZoomingDisabled(disableZoom);
        readerDataHolder.setLandscapeMode(bundle.getString("landscapeMode"));
        readerDataHolder.setPageScaleMode(bundle.getString("singlePageScaleMode"));
        // Change firstPageIndex according to reading direction
        if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
            firstPageIndex = readerDataHolder.getDocumentPagesCount() - 1;
        }
        // The back stack starts empty on every creation, including after rotation.
        readerDataHolder.clearPreviousPageStack();

    }

    private void initialiseHelpers() {
        readerViewController = (ReaderViewController) getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        readerViewController.setDocumentReaderViewCallback(documentReaderViewCallback);
        // Create the fetcher that provides page thumbnails to the reader
        documentThumbnailFetcher = new DocumentThumbnailFetcher();
        readerViewController.setCachedThumbnailFetcher(documentThumbnailFetcher);
        // A shared PreviewManager instance obtained through a static accessor.
        previewManager = PreviewManager.getPreviewManager();
    }

    private void setUpReaderDefaultOptions(Bundle bundle, Bundle savedInstanceState) {
        readerParentLayout = findViewById(R.id.reader_root_view);
        readerParentLayout.setReaderParentLayoutCallback(readerParentLayoutCallback);

        // Set UI according to what was saved (Night mode / Oriented View / Joystick View)
        final int orientation = getResources().getConfiguration().orientation;
        final boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Single-page mode is used only when the preference is set, the controller allows it, and
        // the device is in landscape.
        boolean mustUseSinglePage = userPrefs.getBoolean("single_page_activated", false) &&
                readerViewController.isSinglePageModeAvailable() && isLandscape;
        readerViewController.toggleSinglePageMode(false, mustUseSinglePage);
        boolean mustUseNightMode = userPrefs.getBoolean("night_mode_activated", false);
        readerViewController.setNightModeActivated(mustUseNightMode, false);
        // The twin view defaults to on when no preference is stored, and is applied to both the
        // controller and the layout.
        boolean mustUseTwinView = userPrefs.getBoolean("twin_view_activated", true);
        readerViewController.setTwinViewEnabled(mustUseTwinView);
        readerParentLayout.setTwinViewEnabled(mustUseTwinView);

        // Remove suggested keyword and last filtered_keyword key
        if (savedInstanceState == null) {
            preferencesEditor.remove("suggested_keyword")
                    .remove("filtered_keyword")
                    .apply();
            // Tag the status of the menu options
            readerEventsManager.tagNightModeOption(mustUseNightMode);
            readerEventsManager.tagTwinViewOption(mustUseTwinView);
        }

        // The orientation tag is sent on every creation, including after rotation.
        readerEventsManager.tagReaderInLandscape(isLandscape);
        if (isLandscape) {
            readerEventsManager.tagSinglePageOption(mustUseSinglePage);
        }

        // Formats the content id into a string resource to build the per-issue key.
        pageNumberPrefName = getString(R.string.page_number_preference_name, documentParams.issueContentId);
        readerSearchViewController = new ReaderSearchViewController(readerParentLayout.getReaderSearchView(), readerViewController);
        readerSearchViewController.setPageCount(readerDataHolder.getDocumentPagesCount());
        // On recreation, search data is restored in onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            readerSearchViewController.parseSearchDataFromBundle(bundle);
        }

        // On API 35 and above, system bar insets are passed to the layout and applied as left,
        // right and bottom padding with no top padding. The insets are returned unconsumed, and
        // requestApplyInsets asks for a pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(readerParentLayout, (v, windowInsets) -> {
                Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                readerParentLayout.setSystemInsets(systemInsets);

                v.setPadding(systemInsets.left, 0, systemInsets.right, systemInsets.bottom);
                return windowInsets;
            });
        }
        ViewCompat.requestApplyInsets(readerParentLayout);
    }

    public String getIssueContentId() {
        return documentParams.issueContentId;
    }

    public void loadReflowData() {
        // Without reflow the list stays empty and no thread starts;
        // checkIfReflowButtonShouldBeDisplayed also returns early in that case.
        if (!documentParams.reflowAvailable) return;
        new Thread(this::readReflowDataFromOnStorageFile).start();
    }

    private void readReflowDataFromOnStorageFile() {
        try {
            // Reads "reflow.json" from the "reflow" folder under the issue root.
            String dataAsString = ReaderUtils.readClearDataFromLocalFile(
                    readerDataHolder.getIssueRootPath() + "reflow" + File.separator,
                    "reflow.json");
            JSONArray dataAsJson = new JSONArray(dataAsString);
            for (int i = 0; i < dataAsJson.length(); i++) {
                JSONObject articleObject = dataAsJson.optJSONObject(i);
                JSONArray pageArray = articleObject.optJSONArray("pages");
                // An article with a missing or empty "pages" array marks the reflow as incomplete
                // instead of adding pages.
                if (pageArray == null || pageArray.length() == 0) {
                    isReflowNotComplete = true;
                    continue;
                }
                for (int j = 0; j < pageArray.length(); j++) {
                    // File pages are 1-based, so page 1 becomes index 0; optInt gives 0 for a
                    // non-number, which becomes -1.
                    int pageNumber = pageArray.optInt(j) - 1;
                    // A page shared by several articles is added once.
                    if (!pagesWithReflow.contains(pageNumber)) {
                        pagesWithReflow.add(pageNumber);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException stops parsing, but pages already added stay in the list and the
            // button check below still runs.
            e.printStackTrace();
        }
        // A page shown while the file was read gets its reflow button from the full data.
        runOnUiThread(this::checkIfReflowButtonShouldBeDisplayed);
    }

    private int computeStartPage(Bundle bundle) {
        // START_PAGE is in document order and is mirrored for right-to-left reading (20 pages,
        // START_PAGE 0 gives 19). The saved value is the view index written in onStop, so it is
        // used as is.
        int pageIndex = bundle.getInt("START_PAGE", -1);
        if (pageIndex == -1) { // If no Page is given, get previous read page
            pageIndex = userPrefs.getInt(pageNumberPrefName, firstPageIndex);
        } else {
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                pageIndex = readerDataHolder.getDocumentPagesCount()- pageIndex - 1;
            }
        }
        // Resuming at index 5 sets the flag to false, so the first move off a page is not stacked.
        shouldAddPageToPreviousPageStack = (pageIndex == 0);
        return pageIndex;
    }

    /**
     * Go to the page with index {@code pageIndex}, fill the enrichment of this page if it is the first one,
     * and start counting how long the reader remains on it.
     * @param pageIndex the index of the first page in the session
     */
    private void startReadingFromPage(int pageIndex){
        readerViewController.goToPage(pageIndex);
        // Only index 0 fills enrichment and starts timing here.
        if (pageIndex == 0) {
            readerViewController.fillSelectedPageWithEnrichment(readerDataHolder.getPageIndexForViewIndex(pageIndex));
            // Start to count how long the user watch this page
            readerEventsManager.startCountingTimeForPages(readerDataHolder.getPageIndexForViewIndex(pageIndex));
        }
    }

    /**
     * Update the previous pages stack according to the current displayed index, and update the
     * visibility of the button to go back.
     * @param pageIndex index of the current page that is going to be removed from the screen
     */
    private void updatePreviousPageStack(int pageIndex) {
        // A cleared flag is consumed by this call: it is set back to true and nothing is pushed.
        if (!shouldAddPageToPreviousPageStack) {
            shouldAddPageToPreviousPageStack = true;
            return;
        }
        List<Integer> currentPageIndexes = readerDataHolder.getPageIndexForViewIndex(pageIndex);
        // A view index that maps to no real page is not stored.
        if (currentPageIndexes.isEmpty()) return;
        // Only the first real page of the view is stored, and -1 is stored as 0.
        int currentPageIndex = currentPageIndexes.get(0);
        if (currentPageIndex == -1) currentPageIndex = 0;
        readerDataHolder.pushPageIndexToStack(currentPageIndex);
        updatePreviousPageButtonVisibility();
    }

    private void updatePreviousPageButtonVisibility() {
        // The data holder decides whether the back button should show.
        boolean shouldDisplayButton = readerDataHolder.doPreviousPageButtonShouldBeDisplayed();
        readerParentLayout.setPreviousPageImageViewShown(shouldDisplayButton);
    }

    private void performAfterDocInitialised() {
        // A paged search takes precedence; a free search runs only if no paged search was
        // launched.
        boolean searchLaunched = readerSearchViewController.launchPagedSearchIfAny();
        if (!searchLaunched) {
            readerSearchViewController.launchFreeSearchIfAny();
        }
        // If the activity is not yet resumed, onResume starts the preview instead, since the
        // document is now marked ready.
        if (isAtLeastResumed()) startDocumentPreview();
        checkIfReflowButtonShouldBeDisplayed();
    }

    private void configureReaderOrientation() {
        // Only these two modes pin the orientation; any other value leaves it as it is.
        switch (documentParams.readerOrientation) {
            case PORTRAIT_ONLY:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case LANDSCAPE_ONLY:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }
    }

    /**
     * Runs on an EventBus background thread, so the encrypted file write stays off the main
     * thread; the path is looked up by thumbnail index.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onThumbnailExtracted(ThumbnailExtractedEvent event) {
        String thumbnailPath = readerDataHolder.getThumbnailPathAtIndex(event.getThumbnailIndex());
        GenericFileUtils.saveEncryptedBitmapToFile(event.getThumbBitmap(), new File(thumbnailPath));
    }

    public ReaderParentLayout getReaderParentLayout() {
        return readerParentLayout;
    }

    public ReaderDataHolder.ReaderOrientation getReaderOrientation() {
        return documentParams.readerOrientation;
    }

    public ReaderSearchViewController getReaderSearchViewController() {
        return readerSearchViewController;
    }

    private void checkIfReflowButtonShouldBeDisplayed() {
        if (!documentParams.reflowAvailable) return;
        // With current pages [4, 5] and 5 in the list, the button shows. The copy-on-write list
        // allows this main-thread read while the loader thread adds pages.
        boolean reflowAvailableOnCurrentPages = !Collections.disjoint(readerViewController.getCurrentPageIndexList(), pagesWithReflow);
        boolean shouldDisplayReflowButton = isReflowNotComplete || reflowAvailableOnCurrentPages;
        readerParentLayout.setReflowButtonShownAnimated(shouldDisplayReflowButton);
    }

    /**
     * Registered in a field initializer, which runs before onCreate, because the Activity Result
     * API requires registration before the activity starts.
     */
    private final ActivityResultLauncher<Intent> readerActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK) return;
                Intent data = result.getData();
                // A missing intent or extra gives -1, which is ignored. In right-to-left reading,
                // page 3 of 12 becomes view index 8.
                int pageIndex = data != null ? data.getIntExtra("LAST_SELECTED_PAGE", -1) : -1;
                if (pageIndex < 0) return;
                if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                    pageIndex = readerDataHolder.getDocumentPagesCount() - pageIndex - 1;
                }
                readerViewController.goToPage(pageIndex);
            }
    );

    @Override
    protected void onResume() {
        super.onResume();
        if (isDocumentInitialised) startDocumentPreview();
    }

    private boolean isAtLeastResumed() {
        return this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    private void startDocumentPreview() {
        // In preview mode, reaching the end of the preview shows the purchase popup and locks the
        // current rotation. Outside preview mode, FLAG_SECURE is cleared from the window.
        if (documentParams.issuePlayMode == ReadIssueAction.IssuePlayMode.PREVIEW) {
            previewManager.startPreviewForContentId(documentParams.issueContentId, () -> {
                BuyIssuePopup buyIssuePopup = BuyIssuePopup.newInstance(documentParams.issuePrice);
                buyIssuePopup.setBuyIssuePopupCallback(buyIssuePopupCallback);
                buyIssuePopup.show(getSupportFragmentManager(), "buy_popup_fragment");
                lockScreenRotation();
            });
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void lockScreenRotation() {
        // A pinned orientation is simply reapplied. With ALL_AVAILABLE, the current portrait or
        // landscape is locked in its sensor variant, and any other orientation value changes
        // nothing.
        if (documentParams.readerOrientation != ReaderDataHolder.ReaderOrientation.ALL_AVAILABLE) {
            configureReaderOrientation();
            return;
        }
        int orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refill the enrichment of the currently displayed page
        int currentPageIndex = readerViewController.getCurrentPageIndex();
        if(currentPageIndex == -1) return;
        // The current index goes through convertRealIndexToDocIndex before being mapped to real
        // pages, which refills the enrichment cleared in onStop.
        List<Integer> pageIndexes = readerDataHolder.getPageIndexForViewIndex(readerViewController.convertRealIndexToDocIndex(currentPageIndex));
        readerViewController.fillSelectedPageWithEnrichment(pageIndexes);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Interstitials, the preview and media are paused, and page time tags are closed, whenever
        // the activity leaves the foreground.
        InterstitialManager.getInstance().cancelPendingInterstitials();
        if (documentParams.issuePlayMode == ReadIssueAction.IssuePlayMode.PREVIEW) previewManager.pausePreview();
        readerViewController.pauseMediaInCurrentPage();
        readerEventsManager.tagMovedOffPages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Enrichment is cleared here and refilled in onRestart.
        readerEventsManager.clear();
        readerViewController.clearEnrichmentInCurrentPage();
        int currentPageIndex = readerViewController.getCurrentPageIndex();
        if(currentPageIndex == -1) return;
        // The view index is saved under the per-issue key and read back by computeStartPage; -1
        // saves nothing.
        preferencesEditor.putInt(pageNumberPrefName, currentPageIndex).apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Search data for a recreated activity is restored here, because onCreate skips parsing
        // it; contentId overrides the value parsed from the intent.
        readerSearchViewController.parseSearchDataFromBundle(bundle);
        documentParams.issueContentId = bundle.getString("contentId");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        readerSearchViewController.saveSearchStateToBundle(outState);
        outState.putString("contentId", documentParams.issueContentId);
    }

    @Override
    public void onBackPressed() {
        // A press while the search view is visible only closes the search.
        if (readerSearchViewController.isSearchViewVisible()) {
            readerSearchViewController.dismissSearchView();
            return;
        }
        // Data is released and finish is called before the default back handling runs.
        finishActivity();
        super.onBackPressed();
    }

    /**
     * Also called when the purchase popup is dismissed. It releases the data holder and the events
     * manager and tells the interstitial manager the document closed before finishing.
     */
    public void finishActivity() {
        readerDataHolder.destroyData();
        readerEventsManager.destroyEventsManager();
        InterstitialManager.getInstance().documentClosed();
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Unregistering balances the EventBus registration made in onCreate.
        readerViewController.destroyReaderLayout();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
