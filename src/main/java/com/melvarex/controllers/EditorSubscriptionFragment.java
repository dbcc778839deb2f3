/*
 * Shows the account screen for an editor subscription. It displays a login form when the stored
 * subscription is not connected, and an account summary with a logout action when it is. onCreate
 * reads the active subscription and builds an EditorSubscriptionManager over the shared
 * GenericMagDataHolder. onViewCreated then wires the manager, login-view and logout-view callbacks
 * and calls fillViewWithData, which builds adapter objects for the chosen view: per-rubric issue
 * counts when the subscription has no periods, or period rows when it has some. Login results come
 * back through the manager callback, which redraws the view, and a confirmed logout switches back
 * to the login form. Analytics screen events are sent on resume (except right after a rotation)
 * and after each login or logout.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.EditorSubscriptionManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.IssueRubric;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.EditorSubscriptionItemView;
import com.melvarex.views.subscription.EditorSubscriptionLoginView;
import com.melvarex.views.subscription.EditorSubscriptionLogoutView;
import com.melvarex.views.subscription.EditorSubscriptionParentLayout;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class EditorSubscriptionFragment extends Fragment {

    /**
     * Shared data holder that resolves content ids and rubric ids to rubrics; the same instance is
     * handed to the manager in onCreate.
     */
    private GenericMagDataHolder genericMagDataHolder;

    private EditorSubscriptionParentLayout editorSubscriptionParentLayout;

    private EditorSubscriptionLoginView editorSubscriptionLoginView;

    private EditorSubscriptionLogoutView editorSubscriptionLogoutView;

    private EditorSubscriptionManager editorSubscriptionManager;

    /**
     * Read once in onCreate; every later choice between the login and account interfaces checks
     * this same reference, including the redraw after a successful login.
     */
    private EditorSubscription editorSubscription;

    /**
     * Set in onViewStateRestored when the saved orientation differs from the current one. onResume
     * reads it to skip the screen event and then clears it, so it only affects the first resume
     * after a rotation.
     */
    private boolean rotated = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        editorSubscription = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription();
        // The manager's callback is not attached here but in onViewCreated, once the views it
        // updates exist.
        editorSubscriptionManager = new EditorSubscriptionManager(genericMagDataHolder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editorSubscriptionParentLayout = (EditorSubscriptionParentLayout) inflater.inflate(R.layout.editor_subscription_layout, container, false);
        return editorSubscriptionParentLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The login and logout views come from the layout inflated in onCreateView, so this wiring
        // depends on that having run. Callbacks are set before fillViewWithData so the shown view
        // can already report actions to this fragment.
        editorSubscriptionManager.setEditorSubscriptionManagerCallback(editorSubscriptionManagerCallback);

        editorSubscriptionLoginView = editorSubscriptionParentLayout.getEditorSubscriptionLoginView();
        editorSubscriptionLoginView.setEditorSubscriptionLoginViewCallback(editorSubscriptionLoginViewCallback);

        editorSubscriptionLogoutView = editorSubscriptionParentLayout.getEditorSubscriptionLogoutView();
        editorSubscriptionLogoutView.setEditorSubscriptionLogoutViewCallback(logoutViewCallback);

        fillViewWithData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // No screen event when the view is only recreated after a rotation
        if (!rotated) {
            // The screen name follows the current connection state: "COMPTE" when connected,
            // "CONNEXION" otherwise.
            if (editorSubscription.isConnectedToEditor()) {
                AnalyticsManager.getAnalyticsManagerInstance().addScreen("COMPTE", null, null);
            } else {
                AnalyticsManager.getAnalyticsManagerInstance().addScreen("CONNEXION", null, null);
            }
        }
        // Cleared on every resume, so a later resume, for example on returning from another
        // screen, sends its event again.
        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The orientation is saved as an int so that onViewStateRestored can compare it with the
        // configuration of the recreated fragment.
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Example: saved portrait, restored in landscape gives true. A first creation has a null
        // bundle and gives false, and a restore in the same orientation also gives false, so the
        // screen event is still sent.
        rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
    }

    /**
     * Picks the interface from the connection state. When connected, the logout adapter gets the
     * account login, then a summary style chosen by the period list, and is handed to the logout
     * view; otherwise the login form is configured.
     */
    private void fillViewWithData() {
        if (editorSubscription.isConnectedToEditor()) {
            editorSubscriptionParentLayout.showLoginInterface(false);

            EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter = new EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter();
            adapter.accountName = editorSubscription.getEditorSubscriptionLogin();

            // An empty period list means the account is summarised by content. Any period at all
            // selects the period summary, whose description uses only the first period's rubrics.
            if (editorSubscription.getAvailablePeriodsList().isEmpty()) {
                configureAdapterForSubByContent(adapter);
            } else {
                configureAdapterForSubByPeriod(adapter);
            }

            editorSubscriptionLogoutView.fillViewWithData(adapter);
        } else {
            configureLoginInterface();
        }
    }

    /**
     * Also used after a confirmed logout. The forgotten-password link and create-account button
     * are shown only when their configured URL is a non-empty string.
     */
    private void configureLoginInterface() {
        editorSubscriptionParentLayout.showLoginInterface(true);

        EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter adapter = new EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter();
        adapter.title = AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE;
        adapter.description = AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
        adapter.openWebLoginButtonTitle =  AppParameters.EDITOR_WEB_LOGIN_BUTTON_TEXT;
        adapter.isForgottenPasswordLinkVisible = !Utils.isEmptyString(AppParameters.EDITOR_PASSWORD_CHANGE_URL);
        adapter.isCreateAccountButtonVisible = !Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL);
        editorSubscriptionLoginView.fillViewWithData(adapter);
    }

    /**
     * Counts the available content ids per rubric name and adds one ISSUE_COUNT row per rubric.
     * The LinkedHashMap keeps rows in first-seen order, and the description states the total.
     */
    private void configureAdapterForSubByContent(EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter) {
        if (!isAdded()) {
            return;
        }

        adapter.title = getString(R.string.your_subscription);

        int totalIssueCount = 0;
        Map<String, Integer> nameToCountMap = new LinkedHashMap<>();
        for (String contentId : editorSubscription.getAvailableContentIdList()) {
            IssueRubric rubric = genericMagDataHolder.getRubricForContentId(contentId);
            // Content ids whose rubric is nil count neither in a row nor in the total.
            if (rubric.isNil()) {
                continue;
            }

            // Grouping is by rubric name, so rubrics sharing a name merge into one row. Example:
            // ids a and b in "Sport" and c in "Mode" give {"Sport"=2, "Mode"=1}.
            Integer currentCount = nameToCountMap.get(rubric.getRubricName());
            if (currentCount == null) {
                currentCount = 0;
            }

            nameToCountMap.put(rubric.getRubricName(), currentCount+1);
        }

        for (String rubricName : nameToCountMap.keySet()) {
            EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter itemViewAdapter = new EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter();
            itemViewAdapter.viewType = EditorSubscriptionItemView.ViewType.ISSUE_COUNT;
            itemViewAdapter.rubricName = rubricName;

            Integer issueCountInt = nameToCountMap.get(rubricName);
            if (issueCountInt == null) {
                issueCountInt = 0;
            }
            // The total is the sum of the row counts; with the example above it reaches 3.
            totalIssueCount += issueCountInt;
            // Row text is "<count> <plural>", with the plural form chosen by the quantity string
            // for that count and digits formatted in the default locale.
            itemViewAdapter.issueCount = String.format(Locale.getDefault(), "%d %s", issueCountInt, getResources().getQuantityString(R.plurals.issues, issueCountInt));

            adapter.editorSubscriptionItemViewAdapterList.add(itemViewAdapter);
        }

        SpannableStringBuilder descriptionStringBuilder = new SpannableStringBuilder();
        // The configured empty message is used only when the total is zero and the message is
        // non-empty. A zero total with no message still falls through to the "you have 0 …"
        // sentence.
        if (totalIssueCount == 0 && !Utils.isEmptyString(AppParameters.EMPTY_SUBSCRIPTION_MESSAGE)) {
            descriptionStringBuilder.append(AppParameters.EMPTY_SUBSCRIPTION_MESSAGE);
        } else {
            descriptionStringBuilder.append(getString(R.string.you_have));
            descriptionStringBuilder.append(" ");
            // start marks where the count text begins, so the primary colour and bold spans cover
            // only "<count> <plural>". SPAN_EXCLUSIVE_EXCLUSIVE keeps the text appended after it
            // unstyled.
            final int start = descriptionStringBuilder.length();
            descriptionStringBuilder.append(String.format(Locale.getDefault(), "%d %s", totalIssueCount, getResources().getQuantityString(R.plurals.issues, totalIssueCount)));
            descriptionStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)), start, descriptionStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            descriptionStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, descriptionStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            descriptionStringBuilder.append(" ");
            descriptionStringBuilder.append(getResources().getQuantityString(R.plurals.available, totalIssueCount));
        }
        adapter.description = descriptionStringBuilder;
    }

    /**
     * Builds the period summary. The description lists the rubrics of the first period and uses a
     * plural chosen by the number of periods; then one PERIOD row is added per period.
     */
    private void configureAdapterForSubByPeriod(EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter) {
        // As for content, a detached fragment leaves the adapter without title, description or rows.
        if (!isAdded()) {
            return;
        }

        adapter.title = getString(R.string.periodic_subscription);

        SpannableStringBuilder descriptionStringBuilder = new SpannableStringBuilder();
        descriptionStringBuilder.append(getString(R.string.you_are_subscribed_to_offer));
        // start is taken before the loop, so both spans cover every " <quoted name>," piece
        // together. If the first period lists no rubrics, start equals the length and the spans
        // cover nothing.
        int start = descriptionStringBuilder.length();
        for (String rubricId : editorSubscription.getAvailablePeriodsList().get(0).getRelatedRubricsList()) {
            descriptionStringBuilder.append(" ");
            descriptionStringBuilder.append(getString(R.string.rubric_name_in_quotes, genericMagDataHolder.getRubricById(rubricId).getRubricName()));
            descriptionStringBuilder.append(",");
        }
        descriptionStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)), start, descriptionStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        descriptionStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, descriptionStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        descriptionStringBuilder.append(" ");
        // The plural form depends on the period count; for example, two periods select the form
        // for quantity 2.
        descriptionStringBuilder.append(getResources().getQuantityString(R.plurals.subscribed_on_following_periods, editorSubscription.getAvailablePeriodsList().size()));
        adapter.description = descriptionStringBuilder;

        for (EditorSubscription.SubscriptionPeriod period : editorSubscription.getAvailablePeriodsList()) {
            EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter itemViewAdapter = new EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter();
            itemViewAdapter.viewType = EditorSubscriptionItemView.ViewType.PERIOD;
            // Start and end dates are passed as format arguments to the "from … to …" string
            // resource as returned by the period.
            itemViewAdapter.period = getString(R.string.editor_subscription_from_to,
                    period.getStartDate(),
                    period.getEndDate());

            adapter.editorSubscriptionItemViewAdapterList.add(itemViewAdapter);
        }
    }

    private final EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback = new EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback() {
        @Override
        public void onLoginAction(String login, String password) {
            // Shows the loader and hides every action, leaving only the loader until the manager
            // answers through editorSubscriptionManagerCallback.
            editorSubscriptionLoginView.setLoaderVisible(true);

            editorSubscriptionLoginView.setLoginButtonTextViewVisible(false);
            editorSubscriptionLoginView.setOpenWebLoginTextViewVisible(false);
            editorSubscriptionLoginView.setForgottenPasswordLinkVisible(false);
            editorSubscriptionLoginView.setCreateAnAccountButtonVisible(false);

            editorSubscriptionManager.loginToEditorSubscription(login, password);
        }

        @Override
        public void onWebLoginButtonClicked() {
            UIAction action = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
            action.addParameter("action_url", AppParameters.EDITOR_WEB_LOGIN_URL);
            // The URL is passed under "action_url" for an external web page. requireActivity
            // throws if the fragment is no longer attached.
            UIActionManager.performUIAction(requireActivity(), action);
        }

        @Override
        public void onForgottenPasswordLinkClicked() {
            // requireContext throws IllegalStateException if the fragment is detached when the
            // link is tapped.
            Utils.openWebPageInBrowser(requireContext(), AppParameters.EDITOR_PASSWORD_CHANGE_URL);
        }

        @Override
        public void onCreateAccountButtonClicked() {
            Utils.openWebPageInBrowser(requireContext(), AppParameters.EDITOR_SUBSCRIPTION_URL);
        }
    };

    private final EditorSubscriptionManager.EditorSubscriptionManagerCallback editorSubscriptionManagerCallback = new EditorSubscriptionManager.EditorSubscriptionManagerCallback() {
        @Override
        public void connectedToEditorSubscriptionWithMessage(String successMessage) {
            // The toast needs a context, so it is skipped when the fragment is detached; the view
            // updates below still run.
            if (isAdded()) {
                Toast.makeText(requireContext(), successMessage, Toast.LENGTH_LONG).show();
            }

            editorSubscriptionLoginView.setLoaderVisible(false);

            // Redraws from the same editorSubscription object. The screen event is sent here
            // because onResume does not run again for this in-place change.
            fillViewWithData();
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("COMPTE", null, null);
        }

        @Override
        public void failedToConnectWithMessage(String failureMessage) {
            if (isAdded()) {
                Toast.makeText(requireContext(), failureMessage, Toast.LENGTH_LONG).show();
            }

            editorSubscriptionLoginView.setLoaderVisible(false);

            // Restores the login button, then configureAccountActions restores the optional
            // actions hidden in onLoginAction.
            editorSubscriptionLoginView.setLoginButtonTextViewVisible(true);
            configureAccountActions();
        }
    };

    /**
     * Asks for confirmation in a dialog; only the positive button logs out, while the negative
     * button just closes the dialog.
     */
    private final EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewCallback logoutViewCallback = () -> {
        MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(requireContext())
                .withTitle(getString(R.string.app_name))
                .withMessage(getString(R.string.logout_message));
        materialDialogBuilder.setPositiveButton(R.string.logout_confirm, () -> {
            editorSubscriptionManager.logoutEditorSubscription();
            // Switches straight to the login form instead of calling fillViewWithData, then sends
            // the "CONNEXION" screen event itself.
            configureLoginInterface();

            AnalyticsManager.getAnalyticsManagerInstance().addScreen("CONNEXION", null, null);
        });
        materialDialogBuilder.setNegativeButton(R.string.cancel);
        MaterialDialog materialDialog = materialDialogBuilder.build();
        materialDialog.showDialog();
    };

    /**
     * Only makes actions visible, never hides them. The web login depends on its button text,
     * while the other two actions depend on their URLs.
     */
    private void configureAccountActions() {
        if (!Utils.isEmptyString(AppParameters.EDITOR_WEB_LOGIN_BUTTON_TEXT)) {
            editorSubscriptionLoginView.setOpenWebLoginTextViewVisible(true);
        }
        if (!Utils.isEmptyString(AppParameters.EDITOR_PASSWORD_CHANGE_URL)) {
            editorSubscriptionLoginView.setForgottenPasswordLinkVisible(true);
        }
        if (!Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL)) {
            editorSubscriptionLoginView.setCreateAnAccountButtonVisible(true);
        }
    }
}
