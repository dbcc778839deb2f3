/*
 * Shows, as a full-screen dialog, the pages of one issue that matched a search, and opens the
 * reader at a chosen page. newInstance stores the content id, display keywords, filtered keywords
 * and page numbers as arguments; onCreate reads them back and replaces missing lists with empty
 * ones. buildAdapterList gives the adapter a header followed by one item per page number. Tapping
 * an item or the header builds the reader parameters and performs an OPEN_ISSUE_VIEW UIAction, and
 * the back button dismisses the dialog.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.SearchDetailsAdapter;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.views.search.SearchDetailsHeaderView;
import com.melvarex.views.search.SearchDetailsItemView;
import com.melvarex.views.search.SearchDetailsLayout;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen list of the pages of one issue that match a search. A page opens the issue at that
 * page, with the keywords and the matching pages handed to the reader.
 */
public class SearchDetailsFragment extends AppCompatDialogFragment {

    /**
     * Argument keys, used both when writing in newInstance and when reading back.
     */
    private static final String CONTENT_ID = "contentId";
    private static final String FORMATTED_KEYWORDS = "formattedKeywords";
    private static final String FILTERED_KEYWORDS = "filteredKeywords";
    private static final String PAGE_NUMBERS = "pageNumbers";

    private String contentId;
    private ArrayList<String> filteredKeywords;
    private ArrayList<Integer> pageNumbers;

    /**
     * Everything goes into the argument Bundle, which Android restores when the fragment is
     * recreated.
     */
    public static SearchDetailsFragment newInstance(String contentId, String formattedKeywords,
                                                    ArrayList<String> filteredKeywords,
                                                    ArrayList<Integer> pageNumbers) {
        SearchDetailsFragment searchDetailsFragment = new SearchDetailsFragment();
        Bundle args = new Bundle();
        args.putString(CONTENT_ID, contentId);
        args.putString(FORMATTED_KEYWORDS, formattedKeywords);
        args.putStringArrayList(FILTERED_KEYWORDS, filteredKeywords);
        args.putIntegerArrayList(PAGE_NUMBERS, pageNumbers);
        searchDetailsFragment.setArguments(args);
        return searchDetailsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called before the dialog is created, so it is done here in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);

        Bundle args = requireArguments();
        contentId = args.getString(CONTENT_ID);
        filteredKeywords = args.getStringArrayList(FILTERED_KEYWORDS);
        pageNumbers = args.getIntegerArrayList(PAGE_NUMBERS);
        // Missing lists become empty ones, so later code never handles null lists.
        if (filteredKeywords == null) {
            filteredKeywords = new ArrayList<>();
        }
        if (pageNumbers == null) {
            pageNumbers = new ArrayList<>();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SearchDetailsLayout searchDetailsLayout =
                (SearchDetailsLayout) inflater.inflate(R.layout.search_details_layout, container, false);
        searchDetailsLayout.setSearchDetailsLayoutCallback(searchDetailsLayoutCallback);
        searchDetailsLayout.getRecyclerView().setAdapter(new SearchDetailsAdapter(buildAdapterList(), searchDetailHeaderViewCallback));
        return searchDetailsLayout;
    }

    /**
     * The header first, then one entry per page, in the order of pageNumbers.
     */
    private List<Object> buildAdapterList() {
        List<Object> adapterList = new ArrayList<>();

        SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter headerViewAdapter = new SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter();
        // When the issue is unknown, the header title is empty and the pages get no thumbnails.
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        headerViewAdapter.title = issue.isNil() ? "" : issue.issueName;
        // The formatted keywords are shown in the header only; the reader receives
        // filteredKeywords instead.
        headerViewAdapter.keywords = requireArguments().getString(FORMATTED_KEYWORDS);
        // The plural form follows the count, for example one page against 3 pages.
        headerViewAdapter.pageCount = getResources().getQuantityString(R.plurals.page, pageNumbers.size(), pageNumbers.size());
        adapterList.add(headerViewAdapter);

        for (Integer pageNumber : pageNumbers) {
            SearchDetailsItemView.SearchDetailsItemViewAdapter itemViewAdapter = new SearchDetailsItemView.SearchDetailsItemViewAdapter();
            itemViewAdapter.pageNumber = pageNumber;
            itemViewAdapter.pageTitle = getString(R.string.search_page_number, pageNumber);
            // Page numbers start at 1 and thumbnail indexes at 0, so page 3 uses index 2.
            itemViewAdapter.imageUrl = issue.isNil() ? null : Utils.getSmallThumbUrlForIssueAtPageIndex(issue, pageNumber - 1);
            adapterList.add(itemViewAdapter);
        }

        return adapterList;
    }

    private void openIssueAtPage(int pageNumber) {
        JSONObject readerParams = new JSONObject();
        try {
            readerParams.put("START_PAGE", pageNumber);
            // The reader gets the full keyword list and every matching page, not only the page
            // that was tapped.
            readerParams.put(GenericConst.PAGED_SEARCH_KEYWORDS, new JSONArray(filteredKeywords));
            readerParams.put(GenericConst.PAGED_SEARCH_LOOKUP_PAGES, new JSONArray(pageNumbers));
        } catch (JSONException e) {
            // If the parameters cannot be built, nothing is opened.
            return;
        }

        UIAction openIssueViewAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        openIssueViewAction.addParameter("contentId", contentId);
        openIssueViewAction.addParameter("action_json", readerParams.toString());
        UIActionManager.performUIAction(requireActivity(), openIssueViewAction);
    }

    /**
     * pageNumbers is read when a tap happens, after onCreate has set it.
     */
    private final SearchDetailsLayout.SearchDetailsLayoutCallback searchDetailsLayoutCallback = new SearchDetailsLayout.SearchDetailsLayoutCallback() {
        @Override
        public void onItemClickedAtIndex(int index) {
            // Index 0 is the header, so the first page is at index 1.
            if (index >= 1 && index <= pageNumbers.size()) {
                // Example: with pages [4, 9], index 2 opens page 9.
                openIssueAtPage(pageNumbers.get(index - 1));
            }
        }

        @Override
        public void onBackButtonPressed() {
            // Dismissing with state loss allowed also works after the host state has been saved.
            dismissAllowingStateLoss();
        }
    };

    /**
     * A header tap opens the first page in the list; with no pages it does nothing.
     */
    private final SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback = () -> {
        if (!pageNumbers.isEmpty()) {
            openIssueAtPage(pageNumbers.get(0));
        }
    };
}
