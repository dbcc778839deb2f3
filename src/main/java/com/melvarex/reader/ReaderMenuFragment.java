/*
 * Dialog menu of the reader. newInstance stores four availability flags in the arguments, and
 * onViewCreated reads them to show or hide the search, table of contents, indexes and reflow
 * buttons; each button opens its screen or action and dismisses the menu. The three switches take
 * their state from the ReaderViewController in the activity's reader_fragment_layout, then on
 * change write the choice to default shared preferences, apply it to that controller and tag it
 * with ReaderEventsManager. The fragment must be shown from a ReaderActivity, as its activity is
 * cast to it.
 */
package com.melvarex.reader;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.melvarex.controllers.FullscreenFragment;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.GenericConst;
import com.melvarex.viewer.controller.ReaderViewController;
import com.tordarex.grimper.R;

/**
 * The reader's menu: page strip, search, reflow, bookmark and the display options.
 */
public class ReaderMenuFragment extends AppCompatDialogFragment {

    /**
     * Argument keys for the flags newInstance copies from ReaderMenuOptions.
     */
    private static final String IS_SEARCH_ENABLED = "isSearchEnabled";
    private static final String DOCUMENT_HAS_INDEXES = "documentHasIndexes";
    private static final String HAS_TABLE_OF_CONTENTS = "hasTableOfContents";
    private static final String HAS_REFLOW = "hasReflow";

    /**
     * Plain holder of the four flags; newInstance copies them into the arguments, which Android
     * keeps when the fragment is recreated.
     */
    public static class ReaderMenuOptions {
        public boolean isSearchEnabled;
        public boolean documentHasIndexes;
        public boolean hasTableOfContents;
        public boolean hasReflow;
    }

    public static ReaderMenuFragment newInstance(ReaderMenuOptions readerMenuOptions) {
        ReaderMenuFragment readerMenuFragment = new ReaderMenuFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(IS_SEARCH_ENABLED, readerMenuOptions.isSearchEnabled);
        arguments.putBoolean(DOCUMENT_HAS_INDEXES, readerMenuOptions.documentHasIndexes);
        arguments.putBoolean(HAS_TABLE_OF_CONTENTS, readerMenuOptions.hasTableOfContents);
        arguments.putBoolean(HAS_REFLOW, readerMenuOptions.hasReflow);
        readerMenuFragment.setArguments(arguments);
        return readerMenuFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_menu_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = requireArguments();
        ReaderActivity readerActivity = (ReaderActivity) requireActivity();
        // Looked up by container id and cast, so the fragment in reader_fragment_layout must be a
        // ReaderViewController.
        ReaderViewController readerViewController = (ReaderViewController) readerActivity.getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(readerActivity);

        view.findViewById(R.id.menu_railway_button).setOnClickListener(v -> {
            // Shown with the activity's fragment manager so it outlives this menu once dismissed.
            RailwayFragment.newInstance().show(readerActivity.getSupportFragmentManager(), GenericConst.READER_RAILWAY_FRAGMENT_TAG);
            dismiss();
        });

        View searchButton = view.findViewById(R.id.menu_search_button);
        searchButton.setVisibility(arguments.getBoolean(IS_SEARCH_ENABLED) ? View.VISIBLE : View.GONE);
        searchButton.setOnClickListener(v -> {
            readerActivity.getReaderParentLayout().openReaderSearchViewAnimated(true);
            dismiss();
        });

        View tableOfContentsButton = view.findViewById(R.id.menu_table_of_contents_button);
        tableOfContentsButton.setVisibility(arguments.getBoolean(HAS_TABLE_OF_CONTENTS) ? View.VISIBLE : View.GONE);
        tableOfContentsButton.setOnClickListener(v -> {
            FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(R.style.DialogAnimationSlide);
            // The table of contents is wrapped in a fullscreen container titled with the contents
            // string.
            fullscreenFragment.setChildFragment(ReaderTableOfContentsFragment.newInstance(readerActivity.getIssueContentId()), getString(R.string.contents));
            fullscreenFragment.show(readerActivity.getSupportFragmentManager(), GenericConst.READER_TABLE_OF_CONTENTS_FRAGMENT_TAG);
            dismiss();
        });

        View indexesButton = view.findViewById(R.id.menu_indexes_button);
        indexesButton.setVisibility(arguments.getBoolean(DOCUMENT_HAS_INDEXES) ? View.VISIBLE : View.GONE);
        indexesButton.setOnClickListener(v -> openIndexesList());

        View reflowButton = view.findViewById(R.id.menu_reflow_button);
        reflowButton.setVisibility(arguments.getBoolean(HAS_REFLOW) ? View.VISIBLE : View.GONE);
        reflowButton.setOnClickListener(v -> {
            // The menu is dismissed before the activity's callback opens reflow.
            dismiss();
            readerActivity.readerParentLayoutCallback.onOpenReflowButtonClicked();
        });

        view.findViewById(R.id.menu_bookmark_button).setOnClickListener(v -> {
            int pageIndex = readerViewController.getCurrentPageIndex();
            // A negative index means no current page: nothing is saved but the menu still closes.
            if (pageIndex > -1) {
                BookmarksManager bookmarksManager = BookmarksManager.getBookmarksManager();
                // The label is 1-based: page index 4 is stored with the page_number string
                // formatted with 5, and the index stays 4.
                bookmarksManager.addBookmark(new Bookmark(readerActivity.getIssueContentId(), getString(R.string.page_number, pageIndex + 1), pageIndex));
                // Saved with the application context right after adding, so the bookmark is
                // written out before the menu closes.
                bookmarksManager.saveBookmarksData(readerActivity.getApplicationContext());
                Toast.makeText(readerActivity, R.string.reader_bookmark_added, Toast.LENGTH_SHORT).show();
            }
            dismiss();
        });

        SwitchCompat nightModeSwitch = view.findViewById(R.id.night_mode_switch);
        // Set before the listener is attached, so the initial state does not write preferences or
        // send a tag.
        nightModeSwitch.setChecked(readerViewController.isNightModeActivated());
        nightModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            userPrefs.edit().putBoolean("night_mode_activated", isChecked).apply();
            readerViewController.setNightModeActivated(isChecked, true);
            ReaderEventsManager.getReaderEventsManager().tagNightModeOption(isChecked);
        });

        SwitchCompat twinViewSwitch = view.findViewById(R.id.twin_view_switch);
        twinViewSwitch.setChecked(readerViewController.isTwinViewEnabled());
        twinViewSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            userPrefs.edit().putBoolean("twin_view_activated", isChecked).apply();
            readerViewController.setTwinViewEnabled(isChecked);
            // Twin view is applied both to the controller and to the parent layout.
            readerActivity.getReaderParentLayout().setTwinViewEnabled(isChecked);
            ReaderEventsManager.getReaderEventsManager().tagTwinViewOption(isChecked);
        });

        // Single page is only offered in landscape, when the document allows it.
        SwitchCompat singlePageSwitch = view.findViewById(R.id.single_page_switch);
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Shown only in landscape and only when the controller offers single page mode; its
        // checked state is still set while hidden.
        singlePageSwitch.setVisibility(isLandscape && readerViewController.isSinglePageModeAvailable() ? View.VISIBLE : View.GONE);
        singlePageSwitch.setChecked(readerViewController.isSinglePageInLandscapeActivated());
        singlePageSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            userPrefs.edit().putBoolean("single_page_activated", isChecked).apply();
            readerViewController.toggleSinglePageMode(true, isChecked);
            ReaderEventsManager.getReaderEventsManager().tagSinglePageOption(isChecked);
        });

        view.findViewById(R.id.menu_close_reader_button).setOnClickListener(v -> {
            dismiss();
            // Dismissed first, then the activity is asked to finish.
            readerActivity.finishActivity();
        });
    }

    private void openIndexesList() {
        // Shown with the activity's fragment manager so it outlives this menu.
        new ReaderIndexesFragment().show(requireActivity().getSupportFragmentManager(), GenericConst.READER_SEARCH_LIST_FRAGMENT_TAG);
        dismiss();
    }
}
