package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import androidx.annotation.StringRes;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.tordarex.grimper.R;

/**
 * Counts the issues the user reads, to ask once for feedback when the reader is used enough: at
 * READER_USAGE_COUNT_THRESHOLD reads or more, READER_USAGE_MIN_TIME_INTERVAL seconds or more after
 * the previous read. Counters live in the default preferences.
 */
public class UserFeedbackManager extends ContextWrapper {

    public UserFeedbackManager(Context base) {
        super(base);
    }

    public void incrementReadCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long now = System.currentTimeMillis();
        long lastReadTimestamp = prefs.getLong(GenericConst.LAST_ISSUE_READ_TIMESTAMP_PREF_NAME, 0);
        int readCount = prefs.getInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, 0) + 1;
        prefs.edit()
                .putInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, readCount)
                .putLong(GenericConst.LAST_ISSUE_READ_TIMESTAMP_PREF_NAME, now)
                .apply();

        if (AppParameters.FEEDBACK_POPUP_ENABLED
                && !prefs.getBoolean(GenericConst.USER_FEEDBACK_SENT_PREF_NAME, false)
                && readCount >= AppParameters.READER_USAGE_COUNT_THRESHOLD
                && now - lastReadTimestamp >= AppParameters.READER_USAGE_MIN_TIME_INTERVAL * 1000L) {
            // Marked when asked, so the user is asked only once whatever the answer.
            prefs.edit().putBoolean(GenericConst.USER_FEEDBACK_SENT_PREF_NAME, true).apply();
            new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                    .withTitle(getString(R.string.user_feedback_title))
                    .withMessage(getString(R.string.user_feedback_message))
                    .setPositiveButton(R.string.user_feedback_yes, () -> sendFeedback(R.string.user_feedback_yes))
                    .setNegativeButton(R.string.user_feedback_no, () -> sendFeedback(R.string.user_feedback_no))
                    .build()
                    .showDialog();
        }
    }

    private void sendFeedback(@StringRes int answerResId) {
        MonitoringManager.sendMonitoringMessage(getBaseContext(), MonitoringManager.MonitoringActionType.USER_FEEDBACK, getString(answerResId));
    }
}
