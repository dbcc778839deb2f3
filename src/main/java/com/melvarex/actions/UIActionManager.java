/*
 * Turns a UIAction (an action type plus string parameters read by key) into on-screen behaviour.
 * Depending on the type, it shows a fullscreen dialog fragment around a child screen, starts an
 * activity with the parameters as intent extras, opens the browser or a mail chooser, starts a
 * purchase, or plays audio. performUIAction is the single entry point; it switches on the type and
 * hands the store-subscription, in-app web page and mail cases to private helpers. Fragment-based
 * cases cast the context to AppCompatActivity, so callers must pass an activity for those types. A
 * null context makes the call do nothing.
 */
package com.melvarex.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.controllers.AboutFragment;
import com.melvarex.controllers.AudioPlaylistActivity;
import com.melvarex.controllers.BookmarksFragment;
import com.melvarex.controllers.CatalogFragment;
import com.melvarex.controllers.ConsentFragment;
import com.melvarex.controllers.ContentsListActivity;
import com.melvarex.controllers.CorporateAccountFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.EditorSubscriptionFragment;
import com.melvarex.controllers.FullscreenFragment;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.MCSearchFragment;
import com.melvarex.controllers.SearchActivity;
import com.melvarex.controllers.SettingsFragment;
import com.melvarex.controllers.StoreSubscriptionAvailableFragment;
import com.melvarex.controllers.StoreSubscriptionFragment;
import com.melvarex.controllers.StoreSubscriptionOwnedFragment;
import com.melvarex.controllers.WebFragment;
import com.melvarex.controllers.WebFragmentParams;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.Locale;

public class UIActionManager {

    /**
     * Returns nothing and keeps no state; each case reads only the parameter keys it needs. There
     * is no default branch, so any action type not listed here is silently ignored.
     */
    public static void performUIAction(Context context, UIAction uiAction) {
        if (context != null) {
            switch (uiAction.getActionType()) {
                // The title and overview identifier both come from the action itself, and the
                // catalog is wrapped in a FullscreenFragment. The tag passed to show lets the
                // FragmentManager find this dialog later.
                case OPEN_CATALOG_VIEW: {
                    String title = uiAction.getParameterValue("title");
                    String overviewEntriesIdentifier = uiAction.getParameterValue("overview_entries_identifier");
                    CatalogFragment fragment = CatalogFragment.newInstance(overviewEntriesIdentifier);
                    FullscreenFragment dialogFragment = new FullscreenFragment();
                    dialogFragment.setChildFragment(fragment, title);
                    // This cast only works when the context is an AppCompatActivity; an
                    // application or service context throws ClassCastException here.
                    FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                    dialogFragment.show(fragmentManager, "catalog_fragment");
                }
                break;

                case OPEN_RUBRIC_VIEW: {
                    String containerId = uiAction.getParameterValue("containerId");
                    String color = uiAction.getParameterValue("color");
                    Intent intent = new Intent(context, ContentsListActivity.class);
                    intent.putExtra("containerId", containerId);
                    intent.putExtra("color", color);
                    context.startActivity(intent);
                }
                break;

                case OPEN_ISSUE_VIEW: {
                    String contentId = uiAction.getParameterValue("contentId");
                    // An unknown contentId yields an issue that reports isNil, in which case
                    // nothing is started and the remaining parameters are unused.
                    Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
                    String actionDescriptorJSONString = uiAction.getParameterValue("action_json");
                    String categoryId = uiAction.getParameterValue("categoryId");
                    String color = uiAction.getParameterValue("color");
                    if (!issue.isNil()) {
                        Intent intent = new Intent(context, IssueDetailsActivity.class);
                        // With CLEAR_TOP, an IssueDetailsActivity already in the task is brought
                        // forward with the activities above it cleared, instead of a second copy
                        // being stacked.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("contentId", contentId);
                        // Optional extras are added only when non-empty, so the receiving activity
                        // sees a missing extra rather than an empty string.
                        if (!Utils.isEmptyString(actionDescriptorJSONString))
                            intent.putExtra("action_json", actionDescriptorJSONString);
                        if (!Utils.isEmptyString(categoryId))
                            intent.putExtra("categoryId", categoryId);
                        if (!Utils.isEmptyString(color))
                            intent.putExtra("color", color);
                        context.startActivity(intent);
                    }
                }
                break;

                // Builds the same issue intent as OPEN_ISSUE_VIEW, then adds a delayed second
                // launch of the playlist for the same content and colour.
                case OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION: {
                    String contentId = uiAction.getParameterValue("contentId");
                    Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
                    String actionDescriptorJSONString = uiAction.getParameterValue("action_json");
                    String categoryId = uiAction.getParameterValue("categoryId");
                    String color = uiAction.getParameterValue("color");
                    if (!issue.isNil()) {
                        Intent intent = new Intent(context, IssueDetailsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("contentId", contentId);
                        if (!Utils.isEmptyString(actionDescriptorJSONString))
                            intent.putExtra("action_json", actionDescriptorJSONString);
                        if (!Utils.isEmptyString(categoryId))
                            intent.putExtra("categoryId", categoryId);
                        if (!Utils.isEmptyString(color))
                            intent.putExtra("color", color);
                        context.startActivity(intent);

                        // Open the playlist on top of the issue screen once it has started
                        new Handler().postDelayed(new Runnable() {
                            // The Handler was created without a Looper argument, so it binds to
                            // the calling thread's looper; performUIAction must therefore run on a
                            // looper thread such as the main thread. The runnable fires 500 ms
                            // later and captures context, contentId and color.
                            public void run() {
                                Intent intentPlaylist = new Intent(context, AudioPlaylistActivity.class);
                                intentPlaylist.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intentPlaylist.putExtra("contentId", contentId);
                                if (!Utils.isEmptyString(color))
                                    intentPlaylist.putExtra("color", color);
                                context.startActivity(intentPlaylist);
                            }
                        }, 500);
                    }
                }
                break;

                // Opens the playlist directly, with no issue screen beneath it; it is skipped for
                // unknown content exactly as the issue view is.
                case OPEN_AUDIO_PLAYLIST: {
                    String contentId = uiAction.getParameterValue("contentId");
                    Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
                    String color = uiAction.getParameterValue("color");
                    if (!issue.isNil()) {
                        Intent intent = new Intent(context, AudioPlaylistActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("contentId", contentId);
                        if (!Utils.isEmptyString(color))
                            intent.putExtra("color", color);
                        context.startActivity(intent);
                    }
                }
                break;

                case OPEN_BOOKMARKS_VIEW: {
                    BookmarksFragment fragment = new BookmarksFragment();
                    FullscreenFragment dialogFragment = new FullscreenFragment();
                    // Unlike the catalog case, the dialog title comes from a string resource, not
                    // from an action parameter.
                    dialogFragment.setChildFragment(fragment, context.getString(R.string.bookmarks));
                    FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                    dialogFragment.show(fragmentManager, "bookmarks_fragment");
                }
                break;

                case OPEN_CREDITS_VIEW: {
                    AboutFragment fragment = new AboutFragment();
                    FullscreenFragment dialogFragment = new FullscreenFragment();
                    // The title is read from the parameter keyed "fullscreen_fragment", the same
                    // key openWebPageInWebView uses for its page title.
                    String title = uiAction.getParameterValue("fullscreen_fragment");
                    dialogFragment.setChildFragment(fragment, title);
                    FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                    dialogFragment.show(fragmentManager, "about_fragment");
                }
                break;

                case OPEN_CONSENT_VIEW: {
                    ConsentFragment fragment = new ConsentFragment();
                    FullscreenFragment dialogFragment = new FullscreenFragment();
                    dialogFragment.setChildFragment(fragment, context.getString(R.string.consent_screen_title));
                    FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                    dialogFragment.show(fragmentManager, "consent_fragment");
                }
                break;

                case CONTACT_SUPPORT: {
                    sendMailToSupport(context);
                }
                break;

                case PURCHASE_ARTICLE: {
                    String articleId = uiAction.getParameterValue("articleId");
                    String productId = uiAction.getParameterValue("productId");
                    // The purchase goes through the shared WorkerFragment with the article and
                    // product ids passed unchanged; the item type is always CONSUMABLE for this
                    // action.
                    WorkerFragment.getWorkerFragment().purchaseItem(articleId, productId, PurchaseItemType.CONSUMABLE);
                }
                break;

                case OPEN_SETTINGS_VIEW: {
                    SettingsFragment fragment = new SettingsFragment();
                    FullscreenFragment dialogFragment = new FullscreenFragment();
                    dialogFragment.setChildFragment(fragment, context.getString(R.string.settings_screen_title));
                    FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                    dialogFragment.show(fragmentManager, "settings_fragment");
                }
                break;

                case OPEN_WEB_PAGE_INTERNALLY: {
                    // The cast here has the same activity requirement as the fragment cases, and
                    // the web path also needs the activity to be a DialogFragmentDelegate.
                    openWebPageInWebView((AppCompatActivity) context, uiAction);
                }
                break;

                case OPEN_WEB_PAGE_EXTERNALLY: {
                    // The browser receives the URL after buildProtectedWebLink has applied the
                    // algorithm parsed from "protection_algorithm". That link is built immediately
                    // here, whereas the in-app web view builds it later through a resolver.
                    String actionURL = uiAction.getParameterValue("action_url");
                    ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.parseName(uiAction.getParameterValue("protection_algorithm"));
                    String protectedLink = ProtectedURLHelper.buildProtectedWebLink(actionURL, protectionAlgoType);
                    Utils.openWebPageInBrowser(context, protectedLink);
                }
                break;

                case OPEN_SEARCH_VIEW: {
                    Intent intent = new Intent(context, SearchActivity.class);
                    context.startActivity(intent);
                }
                break;

                case OPEN_EDITOR_SUBSCRIPTION: {
                    EditorSubscriptionFragment fragment = new EditorSubscriptionFragment();
                    // This dialog is created with NO_ANIMATION, unlike the plain constructor used
                    // by most other fullscreen cases.
                    FullscreenFragment dialogFragment = FullscreenFragment.newInstance(FullscreenFragment.NO_ANIMATION);
                    dialogFragment.setChildFragment(fragment, context.getString(R.string.editor_subscription_screen_title));
                    FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                    dialogFragment.show(fragmentManager, "editor_subscription_fragment");
                }
                break;

                case OPEN_STORE_SUBSCRIPTION: {
                    handleOpenStoreSubscription(context, uiAction);
                }
                break;

                case RESET_DATA: {
                    WorkerFragment.getWorkerFragment().resetAllCachedIssuesTimestamps(true);
                }
                break;

                case SEND_MAIL: {
                    String to = uiAction.getParameterValue("to");
                    // The subject is the email_subject resource formatted with the app name; the
                    // body is always empty for this action.
                    String subject = context.getString(R.string.email_subject, context.getString(R.string.app_name));
                    String text = "";
                    // If "to" is missing or empty, sendMail leaves the recipient unset so the user
                    // chooses it in the mail app.
                    sendMail(context, to, subject, text);
                }
                break;

                case OPEN_APPLICATION: {
                    // The store URL is opened as given, without the protected-link step used for
                    // external web pages.
                    String actionStoreUrl = uiAction.getParameterValue("action_store_url");
                    Utils.openWebPageInBrowser(context, actionStoreUrl);
                }
                break;

                case OPEN_CORPORATE_SIGN_IN: {
                    CorporateAccountFragment fragment = new CorporateAccountFragment();
                    FullscreenFragment dialogFragment = new FullscreenFragment();
                    dialogFragment.setChildFragment(fragment, context.getString(R.string.corpo_connection_screen_title));
                    FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                    dialogFragment.show(fragmentManager, "corporate_connection_fragment");
                }
                break;

                case OPEN_AUDIO_PLAYER: {
                    String title = uiAction.getParameterValue("title");
                    String actionUrl = uiAction.getParameterValue("action_url");

                    // The title serves as both id and title, so two audio items with the same
                    // title get the same id.
                    PodcastParams podcastParams = PodcastParams.newBuilder()
                        .setId(title)
                        .setTitle(title)
                        .setAudioURL(actionUrl)
                        .build();
                    PodcastManager.getPodcastManager().playAudio(podcastParams);
                }
                break;
            }
        }
    }

    /**
     * Chooses between the "available" and "owned" subscription screens for an optional rubric,
     * then shows the chosen one in a slide-animated fullscreen dialog under a tag that matches
     * that choice.
     */
    private static void handleOpenStoreSubscription(Context context, UIAction uiAction) {
        String rubricId = uiAction.getParameterValue("rubricId");

        StoreSubscriptionFragment childFragment;
        String tag;

        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // parseBoolean is true only for "true" in any letter case; a missing or other value gives
        // false.
        boolean showAvailableSubs = Boolean.parseBoolean(uiAction.getParameterValue("display_available_subs"));
        // The available-offers screen wins when explicitly requested or when no owned subscription
        // grants the rubric. Example: display_available_subs absent and a valid purchase that
        // includes the rubric gives the owned screen; the same purchase with the flag "true" gives
        // the available screen.
        if (showAvailableSubs || !purchasedSubscriptionGrantsRubric(secureDataHandler, rubricId)) {
            childFragment = StoreSubscriptionAvailableFragment.newInstance(rubricId);
            tag = "store_subscription_available_fragment";
        } else {
            childFragment = StoreSubscriptionOwnedFragment.newInstance(rubricId);
            tag = "store_subscription_owned_fragment";
        }

        FullscreenFragment dialogFragment = FullscreenFragment.newInstance(R.style.DialogAnimationSlide);
        dialogFragment.setChildFragment(childFragment, context.getString(R.string.subscriptions_screen_title));
        FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        dialogFragment.show(fragmentManager, tag);
    }

    /**
     * Scans the shared store subscriptions in order and skips offers whose visible flag is false.
     * The first visible offer with a still-valid purchase decides the result: true when rubricId
     * is empty, otherwise whether that offer's subscription includes the rubric. Example: if
     * subscription A comes first with a valid purchase that excludes rubric r, the method returns
     * false even if a later subscription B would include r.
     */
    private static boolean purchasedSubscriptionGrantsRubric(SecureDataHandler secureDataHandler, String rubricId) {
        for (StoreSubscription storeSubscription : GenericMagDataHolder.getSharedInstance().getStoreSubscriptions()) {
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                if (offer.visible) {
                    // Purchases are matched by the offer's product id; an isNil result means no
                    // purchase is recorded for that product.
                    PurchasedSubscriptionOffer pso = secureDataHandler.getPurchasedSubscriptionOfferByProductId(offer.productId);
                    if (!pso.isNil() && pso.isSubscriptionStillValid()) {
                        if (Utils.isEmptyString(rubricId)) {
                            return true;
                        } else {
                            return storeSubscription.subscriptionIncludesRubric(rubricId);
                        }
                    }
                }
            }
        }
        // Reached only when no visible offer has a still-valid purchase.
        return false;
    }

    /**
     * The identifiers "rvfSearch" and "mciSearch" are diverted to the search screen before any URL
     * handling. Every other identifier opens the action URL in a WebFragment after an analytics
     * tag is sent.
     */
    private static void openWebPageInWebView(AppCompatActivity appCompatActivity, UIAction uiAction) {
        String actionIdentifier = uiAction.getParameterValue("action_identifier");
        if (TextUtils.equals(actionIdentifier, "rvfSearch")
                || TextUtils.equals(actionIdentifier, "mciSearch")) {
            displayMCSearch(appCompatActivity, actionIdentifier);
            return;
        }

        String title = uiAction.getParameterValue("fullscreen_fragment");
        String actionURL = uiAction.getParameterValue("action_url");
        // The analytics tag carries the raw action URL, not the protected link the page eventually
        // loads.
        AnalyticTag tag = AnalyticTag.newInstance("lien_web_ouvert");
        tag.addParameter("url", actionURL);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
        ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.parseName(uiAction.getParameterValue("protection_algorithm"));
        // The resolver lambda captures actionURL and protectionAlgoType and runs only when
        // WebFragment asks for the URL, so the protected link is built at load time rather than
        // here.
        WebFragment webFragment =
                WebFragment.newInstance(new WebFragmentParams.Builder()
                        .withTitle(title)
                        .withProtectedURLResolver(() -> ProtectedURLHelper.buildProtectedWebLink(actionURL, protectionAlgoType))
                        .build());
        // The activity must implement DialogFragmentDelegate or this cast throws. The WebFragment
        // is shown directly as a dialog, not wrapped in a FullscreenFragment.
        webFragment.setDialogFragmentDelegate((DialogFragmentDelegate) appCompatActivity);
        FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();
        webFragment.show(fragmentManager, "web_fragment");
    }

    private static void displayMCSearch(AppCompatActivity appCompatActivity, String actionIdentifier) {
        // "rvfSearch" selects the rvf_search title; any other value, which from the caller can
        // only be "mciSearch", selects mci_search.
        String title;
        if (TextUtils.equals(actionIdentifier, "rvfSearch"))
            title = appCompatActivity.getString(R.string.rvf_search);
        else
            title = appCompatActivity.getString(R.string.mci_search);
        MCSearchFragment fragment = new MCSearchFragment();
        FullscreenFragment dialogFragment = FullscreenFragment.newInstance(FullscreenFragment.NO_ANIMATION);
        dialogFragment.setChildFragment(fragment, title);
        FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();
        dialogFragment.show(fragmentManager, "mc_search_web_fragment");
    }

    private static void sendMailToSupport(Context context) {
        // Manufacturer and model are joined with a single space to give the device description
        // placed in the mail body.
        String deviceVersion = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);

        String perfectLanguage = Locale.getDefault().getLanguage();
        String perfectCountry = Locale.getDefault().getCountry();

        // The device identifier is read through the application context's content resolver, which
        // works for any context passed in.
        String androidId = Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String appName = context.getString(R.string.app_name);
        String mozzoInfo = getMozzoDeviceInfo(context);
        // Arguments are positional, so their order must match the placeholders in the email_body
        // resource. The two literal strings are inserted exactly as written.
        String body = context.getString(R.string.email_body,
                appName,
                Build.VERSION.RELEASE,
                deviceVersion,
                perfectLanguage,
                perfectCountry,
                androidId,
                "5.9",
                "5.9",
                mozzoInfo);
        String subject = context.getString(R.string.email_subject, context.getString(R.string.app_name));
        // The recipient is always the fixed support address from AppParameters, and the subject
        // matches the one used by SEND_MAIL.
        sendMail(context, AppParameters.SUPPORT_SERVICE_EMAIL, subject, body);
    }

    /**
     * Builds a label from three device flags in a fixed order, with " / " only between labels that
     * are present. Example: reader and test flags set but not free gives the reader label, then "
     * / ", then the test label. It returns an empty string when no flag is set.
     */
    private static String getMozzoDeviceInfo(Context context) {
        String info = "";
        if (AppParameters.IS_MOZZO_READER_DEVICE)
            info += context.getString(R.string.mozzo_reader_mode);
        if (AppParameters.IS_FREE_DEVICE) {
            if (!info.isEmpty())
                info += " / ";
            info += context.getString(R.string.free_reader_mode);
        }
        if (AppParameters.IS_TEST_DEVICE) {
            if (!info.isEmpty())
                info += " / ";
            info += context.getString(R.string.test_mode);
        }
        return info;
    }

    /**
     * Sends the user to a mail app chooser with the subject and body prefilled. When no app can
     * handle the intent, a long toast is shown instead of letting the exception escape.
     */
    private static void sendMail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Setting the type to message/rfc822 limits the chooser to apps that declare they handle
        // email messages.
        intent.setType("message/rfc822");

        // EXTRA_EMAIL is set only for a non-empty recipient, so an empty "to" leaves the field for
        // the user to fill in.
        if (!Utils.isEmptyString(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // The intent is wrapped in a chooser so the user picks the mail client each time; a
            // missing handler raises ActivityNotFoundException, which is caught below.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_email_client)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
        }
    }
}
