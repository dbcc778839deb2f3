/*
 * Decides whether the user may open an RSS item and builds the cell adapter the feed list draws
 * for it. isRssFeedItemAccessible checks, in order, the item's own permission, the app-wide free
 * flags, a store subscription held by SecureDataHandler, and finally the active editor
 * subscription. getRssFeedItemViewAdapter uses it to set the lock icon. showContentLockedDialog
 * sends the user to the store or editor subscription screens through UIActionManager.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssWebItemViewAdapter;
import com.tordarex.grimper.R;

/**
 * Access rights of RSS items and the cell adapters built from them. An item whose access
 * permission is empty or "free" is open to everyone; any other permission needs a store
 * subscription or an editor account with RSS access.
 */
public class RssFeedItemHelper extends ContextWrapper {

    private static final String FREE_ACCESS_PERMISSION = "free";

    /**
     * Passed to every audio adapter built after it is set; web adapters do not use it.
     */
    private RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback;

    public RssFeedItemHelper(Context base) {
        super(base);
    }

    public void setRssAudioItemViewCallback(RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback) {
        this.rssAudioItemViewCallback = rssAudioItemViewCallback;
    }

    public boolean isRssFeedItemAccessible(String accessPermission) {
        if (Utils.isEmptyString(accessPermission) || TextUtils.equals(accessPermission, FREE_ACCESS_PERMISSION)) {
            return true;
        }
        // The app-wide free flags open every item, whatever its permission value.
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE) {
            return true;
        }

        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        if (secureDataHandler.hasActiveStoreSubscription()) {
            return true;
        }

        EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();
        // Boolean.TRUE.equals treats a null RSS access flag as not allowed.
        return editorSubscription.isConnectedToEditor() && Boolean.TRUE.equals(editorSubscription.isRSSArticleAccessAllowed());
    }

    /**
     * Offers the store subscriptions, or the editor sign-in when editor subscriptions are enabled.
     * The base context must be an AppCompatActivity for the subscription screens to open.
     */
    public void showContentLockedDialog(String accessPermission) {
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.rss_content_locked_title))
                .withMessage(getString(R.string.rss_content_locked_message))
                .setPositiveButton(R.string.rss_subscribe, () -> performUIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION));

        if (AppParameters.EDITOR_SUBSCRIPTION_ENABLED) {
            // Without editor subscriptions, the negative button is a plain cancel with no action
            // attached.
            builder.setNegativeButton(R.string.rss_sign_in, () -> performUIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
        } else {
            builder.setNegativeButton(R.string.cancel);
        }

        builder.build().showDialog();
    }

    private void performUIAction(UIAction.UIActionType actionType) {
        UIActionManager.performUIAction(getBaseContext(), new UIAction(actionType));
    }

    public RssFeedItemViewAdapter getRssFeedItemViewAdapter(RssFeedItem rssFeedItem) {
        RssFeedItemViewAdapter rssFeedItemViewAdapter;

        if (rssFeedItem.rssFeedItemType == RssFeedItem.FeedItemType.AUDIO) {
            RssAudioItemView.RssAudioItemViewAdapter audioItemViewAdapter = new RssAudioItemView.RssAudioItemViewAdapter();
            audioItemViewAdapter.subTitle = rssFeedItem.subtitle;
            audioItemViewAdapter.duration = rssFeedItem.duration;
            PodcastManager podcastManager = PodcastManager.getPodcastManager();
            // An item shows as playing only while audio plays and the podcast manager's audio id
            // equals this item's RSS id, which parseFeed takes from guid, id or the link fallback.
            audioItemViewAdapter.isPlaying = podcastManager.isAudioPlaying()
                    && TextUtils.equals(podcastManager.getAudioId(), rssFeedItem.getRssItemId());
            audioItemViewAdapter.rssAudioItemViewCallback = rssAudioItemViewCallback;
            rssFeedItemViewAdapter = audioItemViewAdapter;
        } else {
            RssWebItemViewAdapter webItemViewAdapter = new RssWebItemViewAdapter();
            webItemViewAdapter.subTitle = rssFeedItem.subtitle;
            // The comments button appears only when the feed gave a comments URL.
            webItemViewAdapter.isCommentsButtonVisible = !Utils.isEmptyString(rssFeedItem.commentsURL);
            rssFeedItemViewAdapter = webItemViewAdapter;
        }

        // The shared fields are set after the branch, so both cell kinds get their title, image,
        // time and lock the same way.
        rssFeedItemViewAdapter.feedItemType = rssFeedItem.rssFeedItemType;
        rssFeedItemViewAdapter.title = rssFeedItem.title;
        rssFeedItemViewAdapter.imageUrl = rssFeedItem.imageLink;
        rssFeedItemViewAdapter.time = rssFeedItem.publicationDate;
        // Recomputed on each call, so a cell rebuilt after the user subscribes loses its lock.
        rssFeedItemViewAdapter.isLockVisible = !isRssFeedItemAccessible(rssFeedItem.accessPermission);

        return rssFeedItemViewAdapter;
    }
}
