/*
 * A dialog that shows a search-options view seeded from the int array given at creation and relays
 * the user's choice. newInstance stores the array in the arguments; onCreateView inflates the
 * view, wires the private view callback and pushes the options into it. The view callback forwards
 * a confirm to the outer SearchOptionsPopupCallback and then dismisses. The outer callback must be
 * set with setSearchOptionsPopupCallback after construction, because it is not part of the
 * arguments.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melvarex.views.search.SearchOptionsPopupView;
import com.tordarex.grimper.R;

/**
 * Lets the user pick the search mode (0 AND, 1 OR, 2 EQUAL) and the sort (0 pertinence, 1 date).
 * Confirm hands the options to the callback and closes; cancel only closes.
 */
public class SearchOptionsPopup extends DialogFragment {

    /**
     * Arguments key under which newInstance stores the options array and onCreateView reads it
     * back.
     */
    private static final String SEARCH_OPTIONS = "search_options";

    private SearchOptionsPopupCallback searchOptionsPopupCallback;

    private final SearchOptionsPopupView.SearchOptionsPopupViewCallback searchOptionsPopupViewCallback =
            new SearchOptionsPopupView.SearchOptionsPopupViewCallback() {
                @Override
                public void onConfirmButtonClicked(int[] options) {
                    // The outer callback is optional: when it is unset, confirm still dismisses
                    // and the chosen options are dropped.
                    if (searchOptionsPopupCallback != null) {
                        searchOptionsPopupCallback.onSearchOptionsSelected(options);
                    }
                    dismiss();
                }

                @Override
                public void onCancelButtonClicked() {
                    dismiss();
                }
            };

    public static SearchOptionsPopup newInstance(int[] searchOptions) {
        SearchOptionsPopup searchOptionsPopup = new SearchOptionsPopup();
        Bundle args = new Bundle();
        // The array goes into the arguments, so it is restored on recreation, unlike the outer
        // callback.
        args.putIntArray(SEARCH_OPTIONS, searchOptions);
        searchOptionsPopup.setArguments(args);
        return searchOptionsPopup;
    }

    /**
     * Not kept across recreation: a popup restored after a rotation only closes on confirm.
     */
    public void setSearchOptionsPopupCallback(SearchOptionsPopupCallback searchOptionsPopupCallback) {
        this.searchOptionsPopupCallback = searchOptionsPopupCallback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SearchOptionsPopupView searchOptionsPopupView =
                (SearchOptionsPopupView) inflater.inflate(R.layout.search_options_popup_layout, container, false);
        searchOptionsPopupView.setSearchOptionsPopupViewCallback(searchOptionsPopupViewCallback);

        int[] searchOptions = requireArguments().getIntArray(SEARCH_OPTIONS);
        // A missing or too-short array, such as length 1, is replaced by {0, 0} (AND mode,
        // pertinence sort), so the view always receives both entries.
        if (searchOptions == null || searchOptions.length < 2) {
            searchOptions = new int[2];
        }
        searchOptionsPopupView.setSearchOptions(searchOptions);

        return searchOptionsPopupView;
    }

    /**
     * Receives the options array exactly as the view hands it over on confirm.
     */
    public interface SearchOptionsPopupCallback {
        void onSearchOptionsSelected(int[] searchOptions);
    }
}
