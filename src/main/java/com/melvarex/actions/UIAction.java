/*
 * Holds one user-interface action: its type and a string map of named parameters, filled through
 * addParameter and read through getParameterValue.
 */
package com.melvarex.actions;

import java.util.HashMap;
import java.util.Map;

public class UIAction {

    public enum UIActionType {
        UNKNOWN,
        OPEN_CATALOG_VIEW,
        OPEN_RUBRIC_VIEW,
        OPEN_ISSUE_VIEW,
        OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION,
        OPEN_AUDIO_PLAYLIST,
        OPEN_BOOKMARKS_VIEW,
        OPEN_CREDITS_VIEW,
        OPEN_CONSENT_VIEW,
        CONTACT_SUPPORT,
        PURCHASE_ARTICLE,
        OPEN_SETTINGS_VIEW,
        OPEN_WEB_PAGE_INTERNALLY,
        OPEN_WEB_PAGE_EXTERNALLY,
        OPEN_SEARCH_VIEW,
        OPEN_EDITOR_SUBSCRIPTION,
        OPEN_STORE_SUBSCRIPTION,
        RESET_DATA,
        SEND_MAIL,
        OPEN_APPLICATION,
        OPEN_CORPORATE_SIGN_IN,
        OPEN_AUDIO_PLAYER,
        OPEN_WEB_ARTICLE,
        RESTORE_PURCHASES,
        SKIP
    }

    private final UIActionType actionType;
    /**
     * Starts empty for each action; keys and values are plain strings, and no key is required.
     */
    private final Map<String, String> parameters = new HashMap<>();

    public UIAction(UIActionType actionType) {
        // A null type becomes UNKNOWN, so getActionType never returns null.
        this.actionType = actionType == null ? UIActionType.UNKNOWN : actionType;
    }

    public UIActionType getActionType() {
        return actionType;
    }

    public void addParameter(String key, String value) {
        // HashMap semantics: a repeated key replaces the earlier value, so the last call wins.
        parameters.put(key, value);
    }

    /**
     * @return the value, null when the parameter is absent
     */
    public String getParameterValue(String key) {
        return parameters.get(key);
    }
}
