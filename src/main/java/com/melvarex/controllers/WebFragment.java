/*
 * A full-screen dialog holding a WebView driven by a WebFragmentParams object. newInstance stores
 * the params in a field; onCreateView builds the toolbar and the WebView, and onViewCreated fills
 * the toolbar and loads content, as updateWebFragmentParams does later for new params. The
 * WebViewClient intercepts custom-scheme links and either dismisses on SKIP or performs the parsed
 * UIAction, while other URLs load normally. An optional delegate, held weakly, is told when the
 * dialog starts and when it is dismissed. EventBus registration spans onCreate to onDestroy, so
 * unlock events can reload the page.
 */
package com.melvarex.controllers;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.ref.WeakReference;

/**
 * Full-screen web page with a toolbar (title, back, share). Shows the params' HTML data when there
 * is some, otherwise loads the URL the params' resolver builds. "mozzo://" links are performed as
 * UIActions. The params are not saved: a fragment recreated without them dismisses itself.
 */
public class WebFragment extends AppCompatDialogFragment {

    /**
     * Kept only in memory, not in the fragment arguments.
     */
    private WebFragmentParams webFragmentParams;
    private WebView webView;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    /**
     * Starts as an empty reference, so the get() checks need no null test on the reference itself;
     * the weak hold does not keep the delegate alive.
     */
    private WeakReference<DialogFragmentDelegate> dialogFragmentDelegateWeakReference = new WeakReference<>(null);

    public static WebFragment newInstance(WebFragmentParams webFragmentParams) {
        WebFragment webFragment = new WebFragment();
        webFragment.webFragmentParams = webFragmentParams;
        return webFragment;
    }

    public void setDialogFragmentDelegate(DialogFragmentDelegate dialogFragmentDelegate) {
        dialogFragmentDelegateWeakReference = new WeakReference<>(dialogFragmentDelegate);
    }

    /**
     * Replaces the params and shows the new page right away when the view exists.
     */
    public void updateWebFragmentParams(WebFragmentParams webFragmentParams) {
        this.webFragmentParams = webFragmentParams;
        // Before the view exists the params are only stored, and onViewCreated shows them later.
        if (webView != null) {
            updateToolbar();
            loadContent();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created for the style to apply.
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
        EventBus.getDefault().register(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back goes through the page history before closing the dialog.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Only ACTION_UP is handled, so one press steps back once rather than on both down and
            // up. With no history left, returning false lets the dialog handle back and close.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                    && webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return false;
        });
        return dialog;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_fragment_layout, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        // The state-loss variant lets dismissal run even after the state has been saved.
        toolbar.setNavigationOnClickListener(v -> dismissAllowingStateLoss());
        toolbar.inflateMenu(R.menu.web_fragment_menu);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_share) {
                shareSharedURL();
                return true;
            }
            return false;
        });

        progressBar = view.findViewById(R.id.progress_bar);

        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The client field is already set here, since field initializers run at construction,
        // before any lifecycle method.
        webView.setWebViewClient(webViewClient);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (webFragmentParams == null) {
            // Recreated by the framework: the resolver could not be saved.
            dismissAllowingStateLoss();
            return;
        }

        updateToolbar();
        loadContent();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called on every start, so a dialog brought back to the foreground reports being shown
        // again.
        if (dialogFragmentDelegateWeakReference.get() != null) {
            dialogFragmentDelegateWeakReference.get().onShowDialog();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dialogFragmentDelegateWeakReference.get() != null) {
            dialogFragmentDelegateWeakReference.get().onDismissDialog();
        }
    }

    private void updateToolbar() {
        toolbar.setTitle(webFragmentParams.getTitle());
        // Share is visible only when a shared URL exists; the same URL is the base URL for HTML
        // data in loadContent.
        toolbar.getMenu().findItem(R.id.action_share).setVisible(!Utils.isEmptyString(webFragmentParams.getSharedURL()));
    }

    private void loadContent() {
        String htmlData = webFragmentParams.getHtmlData();
        // HTML data takes precedence over the resolver; with neither, nothing is loaded and the
        // previous page stays.
        if (!Utils.isEmptyString(htmlData)) {
            webView.loadDataWithBaseURL(webFragmentParams.getSharedURL(), htmlData, "text/html", "UTF-8", null);
        } else if (webFragmentParams.getProtectedURLResolver() != null) {
            // Resolved at each load: the protection token depends on the time and the rights.
            webView.loadUrl(webFragmentParams.getProtectedURLResolver().resolveProtectedUrl());
        }
    }

    private void shareSharedURL() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, webFragmentParams.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, webFragmentParams.getSharedURL());
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning false lets the WebView load ordinary URLs itself; custom-scheme links are
            // consumed by returning true, whatever the action.
            if (!url.startsWith("mozzo://")) {
                return false;
            }

            UIAction action = UIActionParser.parseUIAction(url);
            // A SKIP action closes this page instead of being performed.
            if (action.getActionType() == UIAction.UIActionType.SKIP) {
                dismissAllowingStateLoss();
            } else {
                UIActionManager.performUIAction(requireActivity(), action);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Pages opened without a caller that reprocesses them (web links) reload with the new rights.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        // Needs a live view and params. When the params report that a caller handles the unlock
        // event, the page is not reloaded here.
        if (webView != null && webFragmentParams != null && !webFragmentParams.isUnlockContentEventHandled()) {
            loadContent();
        }
    }

    @Override
    public void onDestroyView() {
        // Destroyed together with the view and the field cleared, so later events and updates see
        // null and skip loading.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
