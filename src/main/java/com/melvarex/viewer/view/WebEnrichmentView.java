/*
 * Hosts a WebView whose content comes from one of three sources chosen by WebProperties.
 * getWebView exposes the WebView to callers.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.webkit.WebView;

import com.melvarex.viewer.model.WebProperties;

/**
 * Web enrichment: a page from the web, an embedded HTML snippet or a page of the enrichment folder.
 */
public class WebEnrichmentView extends BaseEnrichmentView {
    private final WebView webView;

    public WebEnrichmentView(Context context) {
        super(context);
        webView = new WebView(context);
        addView(webView);
    }

    public void loadSource(WebProperties properties, String folderPath) {
        if (properties.sourceType == WebProperties.SourceType.WEB) {
            webView.loadUrl(properties.source);
        } else if (properties.sourceType == WebProperties.SourceType.EMBED) {
            // For EMBED, the source is the HTML text itself, not a URL.
            webView.loadData(properties.source, "text/html; charset=utf-8", "UTF-8");
        } else {
            // Any source type other than WEB or EMBED is treated as a file path under the
            // enrichment folder.
            webView.loadUrl("file://" + folderPath + properties.source);
        }
    }

    public WebView getWebView() {
        return webView;
    }
}
