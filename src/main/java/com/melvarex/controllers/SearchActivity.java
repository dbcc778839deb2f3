/*
 * Runs a paged content search screen: a phrase entered in the toolbar, plus the mode and sort
 * chosen in an options popup, is sent to the search webservice, and the returned results are
 * accumulated, sorted and shown as issue covers. Each request starts from an offset, and later
 * pages reuse the searchId the server returned. Results whose issue is not yet known locally are
 * fetched through the shared WorkerFragment, and the screen is rebuilt when a DataLoadedEvent
 * arrives. EventBus events for downloads and unlocks keep the shown covers current. Registration
 * happens in onCreate and is undone in onDestroy.
 */
package com.melvarex.controllers;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.SearchResult;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.search.ContentSearchView;
import com.melvarex.views.search.SearchParentLayout;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    private static final String SEARCH_PHRASE = "search_phrase";
    private static final String SEARCH_OPTIONS = "search_options";
    private static final String SEARCH_RESULT_COUNT = "total";

    /**
     * Last phrase actually searched. The toolbar text can differ until a search or option change
     * copies it here.
     */
    private String searchPhrase;
    /**
     * Keywords used to highlight matches in the details fragment: the server's filteredKeywords
     * when it sends them, otherwise the local split of searchPhrase.
     */
    private ArrayList<String> filteredKeywords;
    /**
     * Every result received across all pages, kept free of duplicates. It is the source that the
     * visible list is rebuilt from.
     */
    private List<SearchResult> sourceSearchResultList;
    /**
     * Results whose issue is available locally, in sorted order. Click positions and
     * download-event indexes refer to this list, not to the source list.
     */
    private List<SearchResult> visibleSearchResultList;
    private ContentSearchView contentSearchView;
    private SearchParentLayout searchParentLayout;
    /**
     * Index 0 selects the search mode (0 AND, 1 OR, 2 EQUAL) and index 1 selects the sort (0
     * pertinence, otherwise date).
     */
    private int[] searchOptions;
    /**
     * Total match count reported by the server. It can exceed the number of results loaded so far
     * and drives paging.
     */
    private int searchResultCount;
    private String searchId;
    private GenericMagDataHolder genericMagDataHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);

        // Registered before any view or state setup so that the @Subscribe handlers below can
        // receive events; onDestroy unregisters.
        EventBus.getDefault().register(this);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // Both options start at 0, so a fresh screen searches in AND mode sorted by pertinence.
        searchOptions = new int[2];
        sourceSearchResultList = new ArrayList<>();
        visibleSearchResultList = new ArrayList<>();
        filteredKeywords = new ArrayList<>();

        searchParentLayout = findViewById(R.id.search_root_layout);
        searchParentLayout.setSearchToolbarCallback(searchToolbarCallback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            //on Android 15, pad the root layout by the system bar insets
            ViewCompat.setOnApplyWindowInsetsListener(searchParentLayout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                // Apply the insets as padding to the view
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                // Return the insets unchanged
                return insets;
            });
        }

        contentSearchView = searchParentLayout.getContentSearchView();
        contentSearchView.setContentSearchViewCallback(contentSearchViewCallback);

        restoreStateAfterRotation(savedInstanceState);
    }

    /**
     * On a first launch only the input is focused. After recreation, the phrase, options, searchId
     * and keywords are restored and page 0 is requested again, because the result lists are not
     * saved and start empty.
     */
    private void restoreStateAfterRotation(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            searchParentLayout.requestSearchInputFocus();
            return;
        }

        searchOptions = savedInstanceState.getIntArray(SEARCH_OPTIONS);
        searchId = savedInstanceState.getString("searchId");
        searchPhrase = savedInstanceState.getString(SEARCH_PHRASE);
        filteredKeywords = savedInstanceState.getStringArrayList("filteredKeywords");

        // Both lists are empty here, so the offset-0 reset in launchSearchRequestFromOffset is
        // skipped and the restored searchId is sent with the request.
        launchSearchRequestFromOffset(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_PHRASE, searchPhrase);
        outState.putStringArrayList("filteredKeywords", filteredKeywords);
        outState.putIntArray(SEARCH_OPTIONS, searchOptions);
        outState.putInt(SEARCH_RESULT_COUNT, searchResultCount);
        outState.putString("searchId", searchId);
    }

    /**
     * Offset 0 means a new search, and earlier results are wiped first; a positive offset appends
     * the next page. Nothing is sent when the phrase is empty.
     */
    private void launchSearchRequestFromOffset(int offsetValue) {
        if (offsetValue == 0 && !sourceSearchResultList.isEmpty()) {
            // resetView also clears searchId, so a fresh offset-0 request after results were shown
            // never carries the previous searchId.
            resetView();
        }

        if (!Utils.isEmptyString(searchPhrase)) {
            Map<String, String> params = new HashMap<>();
            // The whole phrase is sent as a one-element JSON array; for example, "red car" becomes
            // ["red car"] whatever the mode. The local split is used only for display and fallback
            // keywords.
            params.put("keywords", new JSONArray(Collections.singletonList(searchPhrase)).toString());
            params.put("searchMode", getSearchModeOption());
            params.put("sortBy", getSortOption());
            if (!Utils.isEmptyString(searchId)) {
                params.put("searchId", searchId);
            }
            params.put("offset", String.valueOf(offsetValue));

            new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.CONTENT_SEARCH_ENGINE_URL)
                    .withParameters(params)
                    .responseCallback(webserviceProxyCallback)
                    .build()
                    .callWebservice();

            // The top progress bar is shown only for the first page. Later pages use the
            // more-results loader shown by onScrollBottomReached.
            if (visibleSearchResultList.isEmpty()) contentSearchView.setProgressBarVisibility(true);
        }
    }

    /**
     * EQUAL mode keeps the phrase whole. Other modes split on single spaces, so "red car" gives
     * [red, car], and "red  car" with two spaces gives [red, "", car].
     */
    private List<String> getSearchKeywords() {
        List<String> keywords = new ArrayList<>();

        if (TextUtils.equals(getSearchModeOption(), "EQUAL")) {
            keywords.add(searchPhrase);
        } else {
            String[] splitPhrase = searchPhrase.split(" ");
            keywords.addAll(Arrays.asList(splitPhrase));
        }

        return keywords;
    }

    /**
     * Any sort index other than 0 maps to date.
     */
    private String getSortOption() {
        if (searchOptions[1] == 0) {
            return "pertinence";
        } else {
            return "date";
        }
    }

    /**
     * Unknown mode indexes fall back to AND, the same as index 0.
     */
    private String getSearchModeOption() {
        switch (searchOptions[0]) {
            case 0:
                return "AND";
            case 1:
                return "OR";
            case 2:
                return "EQUAL";
            default:
                return "AND";
        }
    }

    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

        @Override
        public void onJSONObjectReturned(WebserviceProxy.WebserviceResult webserviceResult) {
            parseJsonResponse(webserviceResult.responseJsonObject);
            hideTopProgressBarIfVisible();
            final AnalyticTag tag = AnalyticTag.newInstance("recherche_global");
            tag.addParameter("mot_clé", searchPhrase);
            tag.addParameter("nb_résultats", String.valueOf(searchResultCount));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
            //no result found
            if (sourceSearchResultList.isEmpty()) {
                showNoResultView();
            } else if (!Utils.isEmptyString(searchPhrase)) {
                processSearchResult();
            }
        }

        private void parseJsonResponse(JSONObject jsonObject) {
            try {
                // optString yields an empty string when the key is absent, which
                // launchSearchRequestFromOffset then treats as no searchId.
                searchId = jsonObject.optString("searchId");
                // getInt throws if "total" is missing. The catch below then skips the keyword and
                // content parsing, and the lists keep their earlier state.
                searchResultCount = jsonObject.getInt("total");

                AnalyticsManager.getAnalyticsManagerInstance().addSearch(searchPhrase, searchResultCount);

                parseFilteredKeywords(jsonObject);
                JSONArray contentList = jsonObject.getJSONArray("contents");

                SearchResult searchResult;
                for (int i = 0; i < contentList.length(); i++) {
                    searchResult = new SearchResult();
                    searchResult.fillObjectFromJSON(contentList.getJSONObject(i));
                    // Pages are appended to the existing list. contains relies on SearchResult
                    // equality to drop a result already received on an earlier page.
                    if (!sourceSearchResultList.contains(searchResult))
                        sourceSearchResultList.add(searchResult);
                }

            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }

        // The list is replaced on every response rather than merged. A response without
        // filteredKeywords falls back to the locally split phrase.
        private void parseFilteredKeywords(JSONObject jsonObject) throws JSONException {
            JSONArray keywordsArray = jsonObject.optJSONArray("filteredKeywords");

            //remove previous keywords to avoid duplication
            if (!filteredKeywords.isEmpty()) filteredKeywords.clear();

            if (keywordsArray == null) {
                filteredKeywords.addAll(getSearchKeywords());
                return;
            }

            for (int i = 0; i < keywordsArray.length(); i++) {
                filteredKeywords.add(keywordsArray.getString(i));
            }
        }


        @Override
        public void onRequestBlocked() {

        }

        @Override
        public void onServiceError(WebserviceProxy.WebserviceResult webserviceResult) {
            hideTopProgressBarIfVisible();
        }

        @Override
        public void onNetworkError(WebserviceProxy.WebserviceResult webserviceResult) {
            //connexion erreur, afficher avec message flottant
            hideTopProgressBarIfVisible();
            Toast.makeText(SearchActivity.this, getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Applying new options re-runs the search with the phrase currently in the toolbar, even if it
     * was never submitted. It does nothing when the field is empty, and the options are not stored
     * in that case.
     */
    private final SearchOptionsPopup.SearchOptionsPopupCallback searchOptionsPopupCallback = searchOptions -> {
        final String searchPhrase = searchParentLayout.getSearchPhrase();
        if (Utils.isEmptyString(searchPhrase)) return;
        // Options change the query, so the old searchId is dropped before the offset-0 request.
        SearchActivity.this.searchId = "";
        SearchActivity.this.searchPhrase = searchPhrase;
        SearchActivity.this.searchOptions = searchOptions;
        launchSearchRequestFromOffset(0);
    };

    /**
     * Returns the screen to its initial prompt state and forgets all results and the searchId, so
     * the next request starts a new search.
     */
    private void resetView() {
        hideTopProgressBarIfVisible();
        sourceSearchResultList.clear();
        visibleSearchResultList.clear();
        searchId = "";
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);
        contentSearchView.setSearchMessage(getString(R.string.search_message));
    }

    private void hideTopProgressBarIfVisible() {
        if (contentSearchView.isProgressBarVisible())
            contentSearchView.setProgressBarVisibility(false);
    }

    private void showNoResultView() {
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);
        contentSearchView.setSearchMessage(getString(R.string.no_result_found));
    }

    /**
     * Shows covers of results whose issues are available locally and fetches the missing ones
     */
    private void processSearchResult() {
        // The plural form and the first format argument both use the server total, not the number
        // shown. For example, 57 matches for "red car" in AND mode formats with 57 and the joined
        // keywords red and car.
        contentSearchView.setHeaderText(getResources()
                .getQuantityString(R.plurals.result_found_for_keywords,
                        searchResultCount, searchResultCount, getFormattedSearchKeyword()));
        contentSearchView.setRecyclerViewVisible(true);
        contentSearchView.setSearchMessageVisibility(false);
        // Sorting uses SearchResult's natural order. It is done on the source list so that the
        // visible list, filled in that order, shares it.
        Collections.sort(sourceSearchResultList);

        if (!visibleSearchResultList.isEmpty()) {
            visibleSearchResultList.clear();
        }

        List<String> contentIdToFetch = new ArrayList<>();
        List<IssueCoverView.IssueCoverViewAdapter> covers = new ArrayList<>();
        for (SearchResult searchResult : sourceSearchResultList) {
            final Issue nearestIssue = genericMagDataHolder.getIssueByContentId(searchResult.getContentId());

            // A nil issue means no local data for that content id. The result stays in the source
            // list and is retried when onDataLoaded calls this method again.
            if (nearestIssue.isNil()) {
                contentIdToFetch.add(searchResult.getContentId());
            } else {
                visibleSearchResultList.add(searchResult);
                covers.add(getIssueCoverViewAdapterForSearchResult(searchResult));
            }
        }

        if (contentIdToFetch.isEmpty()) {
            contentSearchView.setMoreResultsLoaderShown(false);
            contentSearchView.refreshAllAdaptersWithData(covers);
            return;
        }

        // The WorkerFragment fetches the missing issue JSON. The DataLoadedEvent that follows is
        // handled in onDataLoaded, which runs this method once more.
        final WorkerFragment worker = WorkerFragment.getWorkerFragment();
        worker.fetchIssueJSONForContentIds(contentIdToFetch);
    }

    /**
     * Builds a full cover-thumb adapter for the result's issue and sets the footer to the matched
     * page count; for example, 3 matching pages select the plural "page" string with 3.
     */
    private IssueCoverView.IssueCoverViewAdapter getIssueCoverViewAdapterForSearchResult(SearchResult searchResult) {
        final Issue issue = genericMagDataHolder.getIssueByContentId(searchResult.getContentId());
        final IssueBinderVisitor binderVisitor = new IssueBinderVisitor(issue);

        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = binderVisitor.getFullAdapterForCoverThumb();
        issueCoverViewAdapter.coverFootText =
                getResources().getQuantityString(R.plurals.page,
                        searchResult.getResultPageList().size(), searchResult.getResultPageList().size());
        return issueCoverViewAdapter;
    }

    private String getFormattedSearchKeyword() {
        return Utils.formatStringList(getSearchKeywords());
    }

    private final ContentSearchView.ContentSearchViewCallback contentSearchViewCallback = new ContentSearchView.ContentSearchViewCallback() {
        @Override
        public void onSearchResultClickedAtIndex(int position) {
            // Guards against a click on a position outside the visible list, for example a stale
            // row after the list was cleared.
            if (position >= visibleSearchResultList.size()) return;
            SearchResult searchResult = visibleSearchResultList.get(position);

            // The page list is sorted in place before the details fragment receives the contentId,
            // keywords and page numbers.
            Collections.sort(searchResult.getResultPageList());
            FragmentManager fm = getSupportFragmentManager();
            SearchDetailsFragment searchDetailsFragment = SearchDetailsFragment
                    .newInstance(searchResult.getContentId(), getFormattedSearchKeyword(), filteredKeywords, searchResult.getPagesNumberList());

            searchDetailsFragment.show(fm, "search_detail_fragment");
        }

        @Override
        public void onScrollBottomReached() {
            if (visibleSearchResultList.size() < searchResultCount) {
                launchSearchRequestFromOffset(visibleSearchResultList.size());
                //show the loader while the next results are requested
                contentSearchView.setMoreResultsLoaderShown(true);
            }
        }
    };

    private final SearchParentLayout.SearchToolbarCallback searchToolbarCallback = new SearchParentLayout.SearchToolbarCallback() {
        @Override
        public void onSearchAction(String newSearchPhrase) {
            searchPhrase = newSearchPhrase;
            searchId = "";
            launchSearchRequestFromOffset(0);
        }

        @Override
        public void onClearButtonClicked() {
            searchParentLayout.clearSearchInput();
            resetView();
        }

        @Override
        public void onOptionsButtonClicked() {
            FragmentManager fm = getSupportFragmentManager();
            SearchOptionsPopup searchOptionsPopup = SearchOptionsPopup.newInstance(searchOptions);
            searchOptionsPopup.setSearchOptionsPopupCallback(searchOptionsPopupCallback);
            searchOptionsPopup.show(fm, "search_options_fragment");
        }

        @Override
        public void onBackButtonClicked() {
            Utils.hideKeyboardFromView(SearchActivity.this, searchParentLayout);
            SearchActivity.this.onBackPressed();
        }
    };

    /**
     * Delivered after the WorkerFragment finishes loading issue data. The loader is hidden and
     * results whose issues were missing are rebuilt into the visible list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(final DataLoadedEvent event) {
        contentSearchView.setMoreResultsLoaderShown(false);
        processSearchResult();
    }

    /**
     * Unlocking content can change what each cover shows, so every visible cover adapter is
     * rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(final UnlockContentEvent unlockContentEvent) {
        refreshCovers();
    }

    /**
     * Builds one adapter for each visible result, in visible-list order, and hands the growing
     * list to the view.
     */
    private void refreshCovers() {
        List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters = new ArrayList<>();

        for (int i = 0; i < visibleSearchResultList.size(); i++) {
            SearchResult searchResult = visibleSearchResultList.get(i);
            issueCoverViewAdapters.add(getIssueCoverViewAdapterForSearchResult(searchResult));
            contentSearchView.refreshAllAdaptersWithData(issueCoverViewAdapters);

        }
    }

    /**
     * This is delivered on the main thread, where the visible list is rebuilt, so the index found
     * here is still the result's when its cover is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(final IssueDownloadEvent issueDownloadEvent) {
        // The download event is matched to the first visible result with the same content id. If
        // no result matches, the event is ignored.
        int resultIndex = -1;
        for (int i = 0; i < visibleSearchResultList.size(); i++) {
            final String issueContentId = issueDownloadEvent.getIssueContentId();
            final String searchResultIssueId = visibleSearchResultList.get(i).getContentId();
            if (TextUtils.equals(issueContentId, searchResultIssueId)) {
                resultIndex = i;
                break;
            }
        }

        if (resultIndex < 0) return;

        final IssueCoverView.IssueCoverViewAdapter updatedAdapter =
                getIssueCoverViewAdapterForSearchResult(visibleSearchResultList.get(resultIndex));

        //update the adapter at this index
        contentSearchView.updateViewAdapterAtIndex(updatedAdapter, resultIndex);
        // A null view means the row is not currently laid out. The view then rebinds it from the
        // updated adapter; otherwise the visitor applies the download state directly to the
        // existing view.
        final IssueCoverView itemViewAtIndex = contentSearchView.getItemViewAtIndex(resultIndex);

        //item view is null we ask to refresh the cover
        if (itemViewAtIndex == null) {
            contentSearchView.refreshCoverAtIndex(resultIndex);
        } else {
            //apply the download state to the visible view
            DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(issueDownloadEvent);
            downloadEventVisitor.visit(itemViewAtIndex);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so that no event handler runs against a destroyed
        // activity's views.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
