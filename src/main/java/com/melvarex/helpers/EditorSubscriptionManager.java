/*
 * Signs in to the publisher account and signs out of it. Login posts the credentials to
 * LOGIN_TO_EDITOR_URL. A response goes through fillEditorSubscription, then an UnlockContentEvent
 * and connectedToEditorSubscriptionWithMessage. Failures are answered through
 * failedToConnectWithMessage with the server's message or a resource string. Logout works locally,
 * without a request. Both callback methods run only when a callback has been set, but saving and
 * the event happen either way.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs the user in and out of the editor (publisher) account. The live EditorSubscription of
 * SecureDataHandler is filled in place, saved, and an UnlockContentEvent is posted.
 */
public class EditorSubscriptionManager extends ContextWrapper {

    /**
     * Optional; set it before logging in, or results are only saved and announced by event.
     */
    private EditorSubscriptionManagerCallback editorSubscriptionManagerCallback;

    /**
     * WebserviceProxy holds its callback weakly, so the running one is kept here.
     */
    private WebserviceProxy.WebserviceProxyCallback pendingLoginCallback;

    public EditorSubscriptionManager(Context context) {
        super(context);
    }

    public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback editorSubscriptionManagerCallback) {
        this.editorSubscriptionManagerCallback = editorSubscriptionManagerCallback;
    }

    public void loginToEditorSubscription(final String login, final String password) {
        // With no URL configured, no request is sent and the failure callback gets the
        // support-contact message at once.
        if (Utils.isEmptyString(AppParameters.LOGIN_TO_EDITOR_URL)) {
            reportFailure(getString(R.string.error_contact_support));
            return;
        }

        Map<String, String> parameters = new HashMap<>();
        // Null credentials are sent as empty strings. fillEditorSubscription still stores the
        // values as passed, nulls included.
        parameters.put(GenericConst.LOGIN, login == null ? "" : login);
        parameters.put(GenericConst.PASSWORD, password == null ? "" : password);

        // Each login replaces this field, so only the latest login's callback is held here. Every
        // branch clears the field before acting.
        pendingLoginCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(WebserviceProxy.WebserviceResult data) {
                pendingLoginCallback = null;
                // A missing body is treated as an empty object. The account is then marked
                // connected with empty user fields, no periods and no delivered issues.
                JSONObject dataObject = data.responseJsonObject == null ? new JSONObject() : data.responseJsonObject;
                fillEditorSubscription(login, password, dataObject);

                // Posted after fillEditorSubscription has saved, so subscribers that read
                // SecureDataHandler see the new account.
                EventBus.getDefault().post(new UnlockContentEvent(false));
                if (editorSubscriptionManagerCallback != null) {
                    // A response without a message key passes an empty string.
                    editorSubscriptionManagerCallback.connectedToEditorSubscriptionWithMessage(dataObject.optString(GenericConst.MESSAGE));
                }
            }

            @Override
            public void onServiceError(WebserviceProxy.WebserviceResult result) {
                pendingLoginCallback = null;
                String message = null;
                if (result.responseJsonObject != null) {
                    // ERROR_MESSAGE is preferred, falling back to MESSAGE. For example,
                    // {"message":"Bad password"} without an error key yields "Bad password". When
                    // both are absent the result is empty and editor_login_failed is used.
                    message = result.responseJsonObject.optString(GenericConst.ERROR_MESSAGE, result.responseJsonObject.optString(GenericConst.MESSAGE));
                }
                reportFailure(Utils.isEmptyString(message) ? getString(R.string.editor_login_failed) : message);
            }

            @Override
            public void onNetworkError(WebserviceProxy.WebserviceResult result) {
                // Network errors and blocked requests both report the no-network message.
                pendingLoginCallback = null;
                reportFailure(getString(R.string.error_no_network));
            }

            @Override
            public void onRequestBlocked() {
                pendingLoginCallback = null;
                reportFailure(getString(R.string.error_no_network));
            }
        };

        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.LOGIN_TO_EDITOR_URL)
                .withParameters(parameters)
                .responseCallback(pendingLoginCallback)
                .build()
                .callWebservice();
    }

    /**
     * Synchronous: the subscription is cleared and saved before this returns.
     */
    public void logoutEditorSubscription() {
        // Only the connected flag is changed here; credentials and periods are left for the next
        // login's reset.
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        secureDataHandler.getActiveEditorSubscription().setConnectedToEditor(false);
        secureDataHandler.saveData();
        // Posted only after saving, so listeners see the signed-out state.
        EventBus.getDefault().post(new UnlockContentEvent(false));
    }

    /**
     * Data: {message, userId, profile, rssArticleAccessAllowed (1/0),
     * periods: [{startDate, endDate, rubrics: [rubricId]}], issues: [contentId]}.
     */
    private void fillEditorSubscription(String login, String password, JSONObject dataObject) {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();

        // Reset what a former account left before filling the new one.
        editorSubscription.setConnectedToEditor(false);
        // Periods are cleared, but the delivered content ids are not cleared in this method before
        // new ones are added.
        editorSubscription.getAvailablePeriodsList().clear();
        editorSubscription.setEditorSubscriptionCredentials(login, password);
        // The account is flagged connected before its fields are filled; nothing is persisted
        // until saveData at the end.
        editorSubscription.setConnectedToEditor(true);
        editorSubscription.setUserId(dataObject.optString(GenericConst.USER_ID));
        editorSubscription.setProfile(dataObject.optString("profile"));
        // Only the value 1 grants access; a missing key or any other value gives false.
        editorSubscription.setRSSArticleAccessAllowed(dataObject.optInt("rssArticleAccessAllowed") == 1);

        // Each rubric of a period becomes its own entry with that period's dates. For example,
        // {startDate A, endDate B, rubrics [r1, r2]} adds (A, B, r1) and (A, B, r2). An entry that
        // is not an object or has no rubrics array adds nothing.
        JSONArray periods = dataObject.optJSONArray("periods");
        if (periods != null) {
            for (int i = 0; i < periods.length(); i++) {
                JSONObject period = periods.optJSONObject(i);
                JSONArray rubrics = period == null ? null : period.optJSONArray("rubrics");
                if (rubrics == null) {
                    continue;
                }
                for (int j = 0; j < rubrics.length(); j++) {
                    editorSubscription.addSubscriptionPeriod(period.optString(GenericConst.START_DATE), period.optString(GenericConst.END_DATE), rubrics.optString(j));
                }
            }
        }

        // Entries are read with optString, so the list may hold converted or empty strings. An
        // absent array still passes an empty list.
        List<String> contentIds = new ArrayList<>();
        JSONArray issues = dataObject.optJSONArray("issues");
        if (issues != null) {
            for (int i = 0; i < issues.length(); i++) {
                contentIds.add(issues.optString(i));
            }
        }
        editorSubscription.addDeliveredContentIds(contentIds);

        // One save persists the reset and all new fields together.
        secureDataHandler.saveData();
    }

    /**
     * Without a callback, failures are dropped silently.
     */
    private void reportFailure(String message) {
        if (editorSubscriptionManagerCallback != null) {
            editorSubscriptionManagerCallback.failedToConnectWithMessage(message);
        }
    }

    /**
     * Results of loginToEditorSubscription: the first method gets the server's message, possibly
     * empty; the second gets the text to show for the failure.
     */
    public interface EditorSubscriptionManagerCallback {
        void connectedToEditorSubscriptionWithMessage(String message);

        void failedToConnectWithMessage(String message);
    }
}
