/*
 * A frame that stacks a JavaScript-enabled WebView, a centred loading spinner and an offline
 * message, all built in code by initView from each constructor. Its WebViewClient shows the
 * spinner when a page starts and hides it when the page finishes. The same client asks the
 * optional WebViewDelegate, held through a WeakReference, whether to take over a navigation, and
 * tells it when a page starts. The owner switches between web content and the offline text with
 * showWebView and showOfflineMessage, and loads pages with loadURL.
 */
package com.melvarex.views.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

/**
 * Layout holding a web view, a loading wheel and an offline message
 */
public class WebWidgetLayout extends FrameLayout {
    //UI references
    private WebView webView;
    private ProgressBar progressBar;
    private TextView offlineTextView;

    /**
     * Empty until setWebViewDelegate is called. While it is empty, or once the delegate has been
     * collected, every url loads in the web view and page starts are not reported.
     */
    private WeakReference<WebViewDelegate> webViewDelegateWeakReference = new WeakReference<>(null);

    /**
     * Interface used to let the owner handle urls
     */
    public interface WebViewDelegate {
        /**
         * @param url url about to be loaded
         * @return true when the owner handled the url, the web view then does not load it
         */
        boolean urlLoadingHandled(@NonNull String url);

        void onPageStarted(@NonNull String url);
    }

    /**
     * Field initializers run before the constructor bodies, so the client exists when initView
     * attaches it.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload and the deprecated string overload below both go through
            // the same check, so navigation is decided the same way whichever one the WebView
            // calls.
            return urlLoadingHandled(request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return urlLoadingHandled(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown on every page start; onPageFinished below hides it again.
            progressBar.setVisibility(View.VISIBLE);
            WebViewDelegate webViewDelegate = webViewDelegateWeakReference.get();
            // The url is checked for null because the delegate's parameter is marked NonNull.
            if (webViewDelegate != null && url != null) {
                webViewDelegate.onPageStarted(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the spinner however the load ended.
            progressBar.setVisibility(View.GONE);
        }
    };

    //Constructor
    public WebWidgetLayout(Context context) {
        super(context);
        initView();
    }

    public WebWidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WebWidgetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Builds the children
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(webViewClient);
        // The web view is added first, so the spinner and offline text added later draw above it.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(View.GONE);
        // Wrapped and centred, so it floats over the middle of the page.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        offlineTextView = new TextView(getContext());
        offlineTextView.setText(R.string.web_widget_offline_message);
        offlineTextView.setGravity(Gravity.CENTER);
        int padding = Utils.convertDpToPx(getContext(), 20);
        offlineTextView.setPadding(padding, padding, padding, padding);
        offlineTextView.setVisibility(View.GONE);
        // Full width and centred vertically; it starts GONE until showOfflineMessage is called.
        addView(offlineTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private boolean urlLoadingHandled(String url) {
        WebViewDelegate webViewDelegate = webViewDelegateWeakReference.get();
        // Returns false, letting the WebView load the url, when there is no delegate, the url is
        // null, or the delegate declines. For example, with no delegate set, every link opens
        // inside the web view.
        return webViewDelegate != null && url != null && webViewDelegate.urlLoadingHandled(url);
    }

    //Public interface
    public void setWebViewDelegate(WebViewDelegate webViewDelegate) {
        webViewDelegateWeakReference = new WeakReference<>(webViewDelegate);
    }

    /**
     * Leaves the spinner as it is; the client hides it on the next page finish.
     */
    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
        offlineTextView.setVisibility(View.GONE);
    }

    /**
     * The spinner is hidden too, so it does not sit above the message.
     */
    public void showOfflineMessage() {
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        offlineTextView.setVisibility(View.VISIBLE);
    }

    public void loadURL(String url) {
        // A null or empty url loads nothing and keeps the current page.
        if (!Utils.isEmptyString(url)) {
            webView.loadUrl(url);
        }
    }
}
