package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;

/**
 * Counts the issues the user reads, to ask for feedback once the reader is used enough. A read
 * counts only when at least READER_USAGE_MIN_TIME_INTERVAL seconds passed since the last counted
 * one. Counters live in the default preferences.
 */
public class UserFeedbackManager extends ContextWrapper {

    public UserFeedbackManager(Context base) {
        super(base);
    }

    public void incrementReadCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long now = System.currentTimeMillis();
        long lastReadTimestamp = prefs.getLong(GenericConst.LAST_ISSUE_READ_TIMESTAMP_PREF_NAME, 0);
        if (lastReadTimestamp > 0 && now - lastReadTimestamp < AppParameters.READER_USAGE_MIN_TIME_INTERVAL * 1000L) {
            return;
        }

        int readCount = prefs.getInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, 0) + 1;
        prefs.edit()
                .putInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, readCount)
                .putLong(GenericConst.LAST_ISSUE_READ_TIMESTAMP_PREF_NAME, now)
                .apply();

        if (AppParameters.FEEDBACK_POPUP_ENABLED
                && !prefs.getBoolean(GenericConst.USER_FEEDBACK_SENT_PREF_NAME, false)
                && AppParameters.READER_USAGE_COUNT_THRESHOLD > 0
                && readCount >= AppParameters.READER_USAGE_COUNT_THRESHOLD) {
            showFeedbackPopup();
        }
    }

    private void showFeedbackPopup() { // GAP(ads) feedback dialog (tag GenericConst.USER_FEEDBACK_FRAGMENT_TAG) sending MonitoringActionType.USER_FEEDBACK, then USER_FEEDBACK_SENT_PREF_NAME = true
    }
}
