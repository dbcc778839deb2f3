/*
 * Shows the items of one RSS feed, looked up by title in the shared data holder, merged from each
 * of that feed's URLs into one scrolling list. onCreate builds one RSSFeedSource per URL,
 * onViewCreated loads the first URL, and reaching the bottom of the list loads the next source
 * whose items are still empty. Results arrive as EventBus events on the main thread:
 * onRssFeedLoaded copies the helper's article list into the matching source, then refreshAdapters
 * flattens all sources into rssFeedItemList and rebuilds the view adapters in that order. Click
 * and audio positions index into rssFeedItemList, which is why it is rebuilt before the adapters
 * handed to the view. Podcast state changes and unlock events also trigger refreshAdapters.
 */
package com.melvarex.controllers;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.events.PodcastEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssFeedView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RssFeedListFragment extends Fragment {

    /**
     * One entry per URL of rssFeed, in getFeedUrls order; each entry keeps the last items loaded
     * for its URL.
     */
    private List<RSSFeedSource> feedSourceList;
    /**
     * Concatenation of every source's items, rebuilt by updateRssFeedItemList; the indices the
     * view callbacks receive refer to this list, so it has to match the adapter list last given to
     * the view.
     */
    private List<RssFeedItem> rssFeedItemList;
    private RssFeed rssFeed;
    private RssFeedView rssFeedView;
    private RssArticleHandler rssArticleHandler;
    private PodcastManager podcastManager;
    private RssFeedHelper rssFeedHelper;
    private RssFeedItemHelper rssFeedItemHelper;

    /**
     * True only between onViewStateRestored and the next onResume when the saved orientation
     * differs from the current one, so a rotation does not record a second analytics screen.
     */
    private boolean rotated = false;

    /**
     * The title is stored under "title" and read back in onCreate to find the feed.
     */
    public static RssFeedListFragment newInstance(String rssFeedTitle) {

        RssFeedListFragment rssFeedListFragment = new RssFeedListFragment();
        Bundle arg = new Bundle();
        arg.putString("title", rssFeedTitle);
        rssFeedListFragment.setArguments(arg);

        return rssFeedListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so events can arrive before onCreateView
        // sets rssFeedView; onRssFeedLoaded and refreshAdapters check it for null for that reason.
        EventBus.getDefault().register(this);

        feedSourceList = new ArrayList<>();
        rssFeedItemList = new ArrayList<>();

        String selectedFeedTitle = requireArguments().getString("title");
        // The loop below dereferences the result, so a feed must exist for this title.
        rssFeed = GenericMagDataHolder.getSharedInstance().getRssFeedByTitle(selectedFeedTitle);

        for (String feedUrl : rssFeed.getFeedUrls()) {
            feedSourceList.add(new RSSFeedSource(feedUrl));
        }

        rssFeedHelper = new RssFeedHelper(requireActivity());
        rssFeedItemHelper = new RssFeedItemHelper(requireActivity());

        rssArticleHandler = new RssArticleHandler(requireActivity());
        // Articles opened from this list are handled with the feed's own protection type.
        rssArticleHandler.setProtectionAlgoType(rssFeed.getProtectionAlgoType());

        podcastManager = PodcastManager.getPodcastManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.rss_feed_list_layout, container, false);

        rssFeedView = view.findViewById(R.id.rss_feed_view);
        rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);

        // On API 35 and later the root view is padded by the system bar insets on all four sides
        // so the list stays clear of the bars; the insets are returned for children to use as
        // well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rssFeedHelper.setRssTagName(rssFeed.getTagName());

        // The refresh indicator stays on until the first RssFeedLoadedEvent for one of this feed's
        // URLs clears it.
        rssFeedView.setListRefreshing(true);
        // Endless scrolling only has work to do with several URLs: with three, the first is loaded
        // below and the other two one at a time as the bottom is reached.
        rssFeedView.setEndlessScrollActivated(feedSourceList.size() > 1);

        // Posting runs the first load on a later main-thread pass, after this method has finished
        // setting up the view.
        rssFeedView.post(() -> {
            if (!feedSourceList.isEmpty()) {
                rssFeedHelper.loadRssFeed(feedSourceList.get(0).feedURL);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records the screen on every resume except the one that follows a rotation.
        if (!rotated) {
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("FLUX_RSS", null, null);
        }

        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Saved portrait against current landscape gives true; a null bundle, as on first
        // creation, gives false.
        rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
    }

    /**
     * A feed URL with its own loaded items; an empty list is what marks the source as still to be
     * loaded.
     */
    private static class RSSFeedSource {
        private final String feedURL;
        private final List<RssFeedItem> rssFeedItemList;

        RSSFeedSource(String feedURL) {
            this.feedURL = feedURL;
            rssFeedItemList = new ArrayList<>();
        }
    }

    /**
     * Returns the first source in list order whose items are empty, or null once every source has
     * items; a source whose load returned nothing stays empty and is chosen again.
     */
    private RSSFeedSource getNextEmptyFeedSource() {

        for (RSSFeedSource source : feedSourceList) {
            if (source.rssFeedItemList.isEmpty()) {
                return source;
            }
        }

        return null;
    }

    private final RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback() {

        @Override
        public void onListRefreshed() {
            // Pull to refresh reloads only the first URL; the other sources keep their current
            // items until the next rebuild.
            rssFeedHelper.loadRssFeed(feedSourceList.get(0).feedURL);
        }

        @Override
        public void onItemClickedAtIndex(int index) {

            // Only WEB items respond to a tap here; other item types do nothing.
            if (rssFeedItemList.get(index).rssFeedItemType == RssFeedItem.FeedItemType.WEB) {

                RssFeedItem rssFeedItem = rssFeedItemList.get(index);

                // The locked dialog appears only when the feed has no free preview and the item's
                // permission is not granted; with a free preview every article opens.
                if (!rssFeed.isArticleFreePreviewAvailable() && !rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem.accessPermission)) {
                    rssFeedItemHelper.showContentLockedDialog(rssFeedItem.accessPermission);
                } else {
                    rssArticleHandler.processSelectedRssArticle(rssFeedItem);
                }
            }
        }

        @Override
        public void onCommentsClickedAtIndex(int index) {
            Utils.openWebPageInBrowser(requireContext(), rssFeedItemList.get(index).commentsURL);
        }

        @Override
        public void onScrollBottomReached() {
            RSSFeedSource emptyFeedSource = getNextEmptyFeedSource();

            // The progress check stops repeated bottom-reached callbacks from starting a second
            // load while one is pending; onRssFeedLoaded clears that progress.
            if (emptyFeedSource != null && !rssFeedView.isListEndlessProgressShown()) {
                rssFeedView.setEndlessProgressShown(true);
                rssFeedHelper.loadRssFeed(emptyFeedSource.feedURL);
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent event) {
        // Every subscriber receives every RssFeedLoadedEvent, so events tagged with a URL outside
        // this feed are ignored, as are events before the view exists.
        if (rssFeedView == null || !rssFeed.getFeedUrls().contains(event.getTag())) {
            return;
        }

        // Both indicators are cleared for any matching event, including one that brought no data,
        // so neither stays visible after a failed load.
        if (rssFeedView.isListRefreshing()) {
            rssFeedView.setListRefreshing(false);
        }

        if (rssFeedView.isListEndlessProgressShown()) {
            rssFeedView.setEndlessProgressShown(false);
        }

        // Only loaded or updated data changes the lists; otherwise the items already shown are
        // kept.
        if (event.areDataLoaded() || event.areDataUpdated()) {
            updateSelectedRssFeedSource(event);
            refreshAdapters();
        }
    }

    /**
     * One rssFeedHelper serves every source, so this relies on the helper's article list belonging
     * to the URL in the event's tag at the time the event is handled.
     */
    private void updateSelectedRssFeedSource(RssFeedLoadedEvent event) {
        RSSFeedSource rssFeedSource = getRssFeedSourceByUrl(event);

        if (rssFeedSource == null) {
            return;
        }

        // Clearing before adding makes a reload replace the source's items instead of appending
        // duplicates.
        if (!rssFeedSource.rssFeedItemList.isEmpty()) {
            rssFeedSource.rssFeedItemList.clear();
        }

        rssFeedSource.rssFeedItemList.addAll(rssFeedHelper.getRssArticleList());
    }

    private RSSFeedSource getRssFeedSourceByUrl(RssFeedLoadedEvent event) {

        for (RSSFeedSource feedSource : feedSourceList) {
            if (TextUtils.equals(feedSource.feedURL, event.getTag())) {
                return feedSource;
            }
        }

        return null;
    }

    /**
     * Rebuilds the flat item list first, then one adapter per item in the same order, so adapter
     * position and list index agree.
     */
    private void refreshAdapters() {

        updateRssFeedItemList();

        List<RssFeedItemViewAdapter> itemViewAdapterList = new ArrayList<>();

        // The audio callback is handed to the helper before any adapter is requested from it.
        rssFeedItemHelper.setRssAudioItemViewCallback(rssAudioItemViewCallback);

        for (RssFeedItem rssFeedItem : rssFeedItemList) {
            itemViewAdapterList.add(rssFeedItemHelper.getRssFeedItemViewAdapter(rssFeedItem));
        }

        // Without a view the item list and adapters are still rebuilt, keeping indices current;
        // only the view update is skipped.
        if (rssFeedView == null) {
            return;
        }

        RssCellStyleHelper rssCellStyleHelper = new RssCellStyleHelper(requireContext(), rssFeed.getRssCellAspectForPhone());

        rssFeedView.updateAdaptersWithData(itemViewAdapterList, rssCellStyleHelper);
    }

    /**
     * Items keep source order: if the first URL holds 10 items and the second 5, indices 0 to 9
     * come from the first and 10 to 14 from the second.
     */
    private void updateRssFeedItemList() {

        if (!rssFeedItemList.isEmpty()) {
            rssFeedItemList.clear();
        }

        for (RSSFeedSource feedSource : feedSourceList) {
            rssFeedItemList.addAll(feedSource.rssFeedItemList);
        }
    }

    private final RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback = new RssAudioItemView.RssAudioItemViewCallback() {

        @Override
        public void onPlayButtonClicked(int rssItemPosition) {

            // Without a network a toast is shown and nothing plays, before any permission check.
            if (!Utils.isNetworkReachable(requireContext())) {
                Toast.makeText(requireContext(), getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                return;
            }

            RssFeedItem item = rssFeedItemList.get(rssItemPosition);

            // Unlike articles, audio ignores the feed's free preview flag and needs the item
            // permission itself.
            if (rssFeedItemHelper.isRssFeedItemAccessible(item.accessPermission)) {
                PodcastParams podcastParams = PodcastParams.newBuilder()
                        .setId(item.getRssItemId())
                        .setTitle(item.title)
                        .setSubtitle(item.subtitle)
                        .setAudioURL(item.mediaUrl)
                        .setImageUrl(item.imageLink)
                        .build();

                podcastManager.playAudio(podcastParams);
            } else {
                rssFeedItemHelper.showContentLockedDialog(item.accessPermission);
            }
        }

        @Override
        public void onPauseButtonClicked(int rssItemPosition) {
            // Pausing ignores the position and pauses whatever the podcast manager is playing.
            podcastManager.pauseAudio();
        }

    };

    /**
     * Delivered on the main thread, where refreshAdapters may touch the view; before the view
     * exists it rebuilds the item list only. Every state except RUNNING triggers a rebuild.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPodcastEvent(PodcastEvent podcastEvent) {
        if (podcastEvent.getPodcastState() == PodcastEvent.PodcastState.RUNNING) {
            return;
        }

        refreshAdapters();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        // Rebuilding the adapters shows the new access state; an article already on screen is
        // processed again so it can now show unlocked content.
        refreshAdapters();

        if (rssArticleHandler.isArticleDisplayed()) {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssFeedItem());
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
