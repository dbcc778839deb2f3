/*
 * Hosts a WebView that loads the configured search URL with JavaScript and DOM storage enabled. A
 * new view loads the page, while a recreated one restores the WebView's saved state instead. While
 * resumed inside MainActivity the fragment handles back presses by stepping through the page
 * history. The WebView is destroyed with the fragment's view, after which the back and save-state
 * handlers skip it.
 */
package com.melvarex.controllers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.BackButtonDelegate;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;

/**
 * Web search page shown in the MC search tab (MCSearchParentFragment) or in a full-screen dialog.
 * It has no toolbar of its own; in the tab, back goes through the page history first.
 */
public class MCSearchFragment extends Fragment implements BackButtonDelegate {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mc_search_fragment_layout, container, false);

        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());

        // Restoring brings back the page history, so the search page is not reloaded over it.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            loadSearchPage();
        }

        return view;
    }

    private void loadSearchPage() {
        // With no URL set, the WebView stays blank.
        if (!Utils.isEmptyString(AppParameters.MC_SEARCH_URL)) {
            webView.loadUrl(AppParameters.MC_SEARCH_URL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a MainActivity host routes back presses to this fragment.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBackButtonDelegate(this);
        }
    }

    @Override
    public boolean onBackButtonPressedEventHandled() {
        // Returning false tells the caller that back was not consumed because there is no page to
        // go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The null check covers a state save that comes after the view was destroyed.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The reference is cleared after destroy so the back and save handlers stop using the
            // WebView.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
