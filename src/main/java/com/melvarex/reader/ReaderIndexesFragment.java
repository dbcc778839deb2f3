/*
 * Dialog listing the index keywords of the issue's indexes file. readKeywords parses the file into
 * two parallel lists, keywords and the 0-based pages of each, and showResultsForFilter builds one
 * row per page of every keyword containing the filter text. The list view reports filter edits,
 * suggestion picks, clears and clicks through callback; the filter and the picked suggestion are
 * stored in default shared preferences, and the stored filter is put back when the dialog opens
 * again. A clicked row hands its keyword and page list to the activity's
 * ReaderSearchViewController and closes the dialog.
 */
package com.melvarex.reader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.preference.PreferenceManager;

import com.melvarex.model.GenericConst;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.utils.ReaderUtils;
import com.tordarex.grimper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The index keyword list of indexes.idx: a keyword filter with suggestions above the pages of
 * the keywords; a page opens the reader's paged search on its keyword.
 */
public class ReaderIndexesFragment extends AppCompatDialogFragment {

    /**
     * Parallel to keywordPages: keywordPages.get(i) holds the pages of keywords.get(i), in file
     * order and without duplicates.
     */
    private final List<String> keywords = new ArrayList<>();
    private final List<List<Integer>> keywordPages = new ArrayList<>();
    /**
     * Mirrors the rows last bound to the view, so a click index points straight into it.
     */
    private final List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> results = new ArrayList<>();
    private ReaderSearchListView readerSearchListView;
    private SharedPreferences userPrefs;

    /**
     * Held here: the list view keeps only a weak reference to it.
     */
    private final ReaderSearchListView.ReaderSearchListViewCallback callback = new ReaderSearchListView.ReaderSearchListViewCallback() {
        @Override
        public void onKeywordFilterChanged(String keyword) {
            userPrefs.edit().putString("filtered_keyword", keyword).apply();
            showResultsForFilter(keyword);
        }

        @Override
        public void onKeywordSuggestionSelected(String keyword) {
            userPrefs.edit().putString("suggested_keyword", keyword).apply();
            readerSearchListView.setSearchKeyword(keyword);
        }

        @Override
        public void onResultClickedAtIndex(int index) {
            ReaderSearchListItemView.ReaderSearchListItemViewAdapter result = results.get(index);
            // Copied so the search controller gets its own list; the start position is the clicked
            // page's place in it, e.g. pages [2, 7, 11] and a row on page 7 give position 1.
            ArrayList<Integer> pages = new ArrayList<>(keywordPages.get(keywords.indexOf(result.keyword)));
            ((ReaderActivity) requireActivity()).getReaderSearchViewController()
                    .startPagedSearch(result.keyword, pages, pages.indexOf(result.pageNumber));
            dismiss();
        }

        @Override
        public void onSearchTextCleared() {
            showResultsForFilter("");
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_indexes_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        readKeywords();
        // The layout root itself must be a ReaderSearchListView.
        readerSearchListView = (ReaderSearchListView) view;
        readerSearchListView.setReaderSearchListViewCallback(callback);
        readerSearchListView.bindAutoCompleteData(keywords);
        String filter = userPrefs.getString("filtered_keyword", "");
        // An empty filter shows every keyword, since each string contains "".
        if (filter.isEmpty()) {
            showResultsForFilter("");
        } else {
            readerSearchListView.setSearchKeyword(filter);
        }
    }

    /**
     * One "page<TAB>keyword" line per keyword of a page, pages 1-based.
     */
    private void readKeywords() {
        String rootPath = ReaderDataHolder.getReaderDataHolder().getIssueRootPath();
        for (String line : ReaderUtils.readClearDataFromLocalFile(rootPath, GenericConst.INDEXES_FILE_NAME).split("\n")) {
            String[] fields = line.trim().split("\t");
            // Lines without exactly one tab or with a non-digit page are skipped; isDigitsOnly is
            // true for an empty string, hence the extra isEmpty test.
            if (fields.length != 2 || !TextUtils.isDigitsOnly(fields[0]) || fields[0].isEmpty()) {
                continue;
            }
            // File pages are 1-based: "12\tclimat" stores page index 11 under "climat".
            int pageIndex = Integer.parseInt(fields[0]) - 1;
            // Keywords are matched exactly, case included, so "Climat" and "climat" become two
            // entries.
            int keywordIndex = keywords.indexOf(fields[1]);
            if (keywordIndex < 0) {
                keywords.add(fields[1]);
                keywordPages.add(new ArrayList<>());
                keywordIndex = keywords.size() - 1;
            }
            if (!keywordPages.get(keywordIndex).contains(pageIndex)) {
                keywordPages.get(keywordIndex).add(pageIndex);
            }
        }
    }

    private void showResultsForFilter(String filter) {
        String rootPath = ReaderDataHolder.getReaderDataHolder().getIssueRootPath();
        // Both sides are lowercased with Locale.ROOT and matched by contains, so the filter "Clim"
        // matches "climat".
        String lowerFilter = filter.trim().toLowerCase(Locale.ROOT);
        List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> filtered = new ArrayList<>();
        for (int i = 0; i < keywords.size(); i++) {
            if (!keywords.get(i).toLowerCase(Locale.ROOT).contains(lowerFilter)) {
                continue;
            }
            for (int page : keywordPages.get(i)) {
                ReaderSearchListItemView.ReaderSearchListItemViewAdapter result = new ReaderSearchListItemView.ReaderSearchListItemViewAdapter();
                result.keyword = keywords.get(i);
                result.pageNumber = page;
                // Built by plain concatenation with the 0-based page; when no such file exists the
                // path stays null and the row keeps its placeholder.
                File thumbnail = new File(rootPath + "thumbCache" + File.separator + page + ".bin");
                result.thumbFilePath = thumbnail.exists() ? thumbnail.getPath() : null;
                filtered.add(result);
            }
        }
        // Replaced before binding, so click indexes match the rows now shown.
        results.clear();
        results.addAll(filtered);
        readerSearchListView.bindSearchResults(filtered);
    }
}
