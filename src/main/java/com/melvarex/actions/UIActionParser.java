/*
 * Turns an action string into a UIAction in one static pass. parseUIAction strips the prefix,
 * splits the host from the query at the first '?', and maps the host to a type through
 * getActionType. It then decodes each query pair with decode and stores it as a parameter.
 */
package com.melvarex.actions;

import com.melvarex.model.GenericConst;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Parses "mozzo://&lt;host&gt;?key=value&amp;..." into a UIAction. The host is the action type name
 * in lower case (open_issue_view, open_store_subscription, skip, ...), plus the aliases
 * open_webview_inside (OPEN_WEB_PAGE_INTERNALLY), open_webview_outside (OPEN_WEB_PAGE_EXTERNALLY)
 * and open_audio_playlist_view (OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION). Query values are URL-decoded
 * and kept under their keys; "url" is also kept as "action_url". Anything else gives an UNKNOWN
 * action, never null.
 */
public final class UIActionParser {

    private UIActionParser() {}

    public static UIAction parseUIAction(String actionString) {
        // A null string or one without the prefix gives a fresh UNKNOWN action rather than null.
        if (actionString == null || !actionString.startsWith(GenericConst.ACTION_PREFIX)) {
            return new UIAction(UIAction.UIActionType.UNKNOWN);
        }

        String body = actionString.substring(GenericConst.ACTION_PREFIX.length());
        String host = body;
        String query = "";
        // Only the first '?' splits; any later '?' stays inside the query text.
        int queryStart = body.indexOf('?');
        if (queryStart >= 0) {
            host = body.substring(0, queryStart);
            query = body.substring(queryStart + 1);
        }
        // One trailing slash is dropped, so "skip/" maps like "skip".
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }

        UIAction action = new UIAction(getActionType(host));
        // An empty query splits to a single empty string, and "a&&b" yields an empty middle part;
        // the empty check skips both.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' separates, so "url=a=b" gives the value "a=b". A pair without '='
            // such as "flag" gives the key "flag" with an empty value.
            int separator = pair.indexOf('=');
            String key = decode(separator >= 0 ? pair.substring(0, separator) : pair);
            String value = separator >= 0 ? decode(pair.substring(separator + 1)) : "";
            action.addParameter(key, value);
            if ("url".equals(key)) {
                action.addParameter(GenericConst.ACTION_PARAM_URL, value);
            }
        }
        return action;
    }

    private static UIAction.UIActionType getActionType(String host) {
        // Locale.US keeps the case mapping independent of the device language, so letters like 'i'
        // always map to 'I'.
        switch (host.toLowerCase(Locale.US)) {
            case "open_webview_inside":
                return UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY;
            case "open_webview_outside":
                return UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY;
            case "open_audio_playlist_view":
                return UIAction.UIActionType.OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION;
            default:
                try {
                    // valueOf needs the exact constant name after upper-casing. For example
                    // "Open_Issue_View" gives OPEN_ISSUE_VIEW, while a misspelt host throws and
                    // falls back to UNKNOWN.
                    return UIAction.UIActionType.valueOf(host.toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    return UIAction.UIActionType.UNKNOWN;
                }
        }
    }

    private static String decode(String text) {
        try {
            // URLDecoder turns '+' into a space and "%XX" escapes into bytes. A malformed escape
            // throws IllegalArgumentException, and the raw text is then kept as is.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
