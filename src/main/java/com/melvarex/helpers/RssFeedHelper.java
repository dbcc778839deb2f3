/*
 * Fetches a feed over HTTP on a worker thread, parses it with an XmlPullParser into RssFeedItem
 * objects, and swaps the result in on the main thread. downloadFeed turns any fetch or parse
 * failure into null. onFeedDownloaded, running on the main looper, then either keeps the previous
 * list and reports failure, or replaces the list and reports whether the item ids changed.
 * parseFeed opens an item at each entry tag and feeds every element inside it to readEntryElement,
 * whose helpers normalise text, durations and dates. rssArticleList is only replaced on the main
 * thread.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import androidx.core.os.HandlerCompat;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.model.GenericConst;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Loads one RSS (or Atom) feed URL at a time and keeps the items of the last load. Every load ends
 * with an RssFeedLoadedEvent tagged with its URL, posted on the main thread once the list is set.
 * Entries are the elements named by the feed's tag name ("item" and "entry" when none is set).
 * Besides the usual RSS elements, an entry may hold articleFreeLink, articlePaidLink and
 * accessPermission elements.
 */
public class RssFeedHelper extends ContextWrapper {

    private final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    /**
     * Starts empty rather than null, so getRssArticleList and the first comparison in
     * onFeedDownloaded need no null check; the getter returns the live field, not a copy.
     */
    private List<RssFeedItem> rssArticleList = new ArrayList<>();
    private String rssTagName;

    public RssFeedHelper(Context base) {
        super(base);
    }

    public void setRssTagName(String rssTagName) {
        this.rssTagName = rssTagName;
    }

    public List<RssFeedItem> getRssArticleList() {
        return rssArticleList;
    }

    public void loadRssFeed(String url) {
        // Captured before the task starts, so a later setRssTagName does not change a load already
        // in flight.
        final String tagName = rssTagName;
        Utils.executeTask(() -> {
            List<RssFeedItem> loadedItems = downloadFeed(url, tagName);
            mainHandler.post(() -> onFeedDownloaded(url, loadedItems));
        });
    }

    private void onFeedDownloaded(String url, List<RssFeedItem> loadedItems) {
        if (loadedItems == null) {
            // On failure the previous items stay in place.
            EventBus.getDefault().post(new RssFeedLoadedEvent(url, false, false));
            return;
        }

        // The comparison depends on order: the same ids in a new order, such as [a, b] then [b,
        // a], count as updated, while a first successful load of an empty feed counts as not
        // updated.
        boolean dataUpdated = !haveSameIds(rssArticleList, loadedItems);
        rssArticleList = loadedItems;
        EventBus.getDefault().post(new RssFeedLoadedEvent(url, true, dataUpdated));
    }

    private static boolean haveSameIds(List<RssFeedItem> previousItems, List<RssFeedItem> newItems) {
        if (previousItems.size() != newItems.size()) {
            return false;
        }
        for (int i = 0; i < newItems.size(); i++) {
            if (!TextUtils.equals(previousItems.get(i).getRssItemId(), newItems.get(i).getRssItemId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the feed could not be fetched or parsed.
     */
    private static List<RssFeedItem> downloadFeed(String url, String tagName) {
        if (Utils.isEmptyString(url)) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream inputStream = connection.getInputStream()) {
                return parseFeed(inputStream, tagName);
            }
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static List<RssFeedItem> parseFeed(InputStream inputStream, String tagName) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns the local name, so media:thumbnail, dc:date and
        // itunes:duration reach the switch as thumbnail, date and duration.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(inputStream, null);

        List<RssFeedItem> items = new ArrayList<>();
        RssFeedItem currentItem = null;
        // Holds the depth of the open entry's start tag; the entry closes only at an end tag seen
        // at that same depth, so nested elements cannot close it early.
        int entryDepth = -1;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Entry tags are only looked for outside an entry, so an entry tag nested inside
                // another is read as a child and never starts a second item.
                if (currentItem == null) {
                    if (isEntryTag(name, tagName)) {
                        currentItem = new RssFeedItem();
                        entryDepth = parser.getDepth();
                    }
                } else {
                    readEntryElement(parser, name, currentItem);
                }
            } else if (eventType == XmlPullParser.END_TAG && currentItem != null && parser.getDepth() == entryDepth) {
                // Items without a guid or id fall back to their link as id, which haveSameIds then
                // compares.
                if (Utils.isEmptyString(currentItem.getRssItemId())) {
                    currentItem.setRssItemId(currentItem.articleLink);
                }
                items.add(currentItem);
                currentItem = null;
            }
            // When readText ran, it has already consumed the element's end tag, so next moves past
            // the element; for elements left unread, next descends into their children.
            eventType = parser.next();
        }

        return items;
    }

    private static boolean isEntryTag(String name, String tagName) {
        if (Utils.isEmptyString(tagName)) {
            return "item".equals(name) || "entry".equals(name);
        }
        return tagName.equals(name);
    }

    /**
     * Reads one child element of an entry. Elements not listed are skipped; nested ones are read
     * as if they were direct children.
     */
    private static void readEntryElement(XmlPullParser parser, String name, RssFeedItem item) throws XmlPullParserException, IOException {
        switch (name) {
            case "guid":
            case "id":
                item.setRssItemId(readText(parser));
                break;
            case "title":
                item.title = readText(parser);
                break;
            case "description":
            case "summary":
            case "subtitle":
                // The first non-empty description-like element wins, with its HTML markup removed.
                if (Utils.isEmptyString(item.subtitle)) {
                    item.subtitle = stripHtml(readText(parser));
                }
                break;
            case "link": {
                // Atom links carry the URL in href and have no text, while RSS links carry it as
                // text; the first link found is kept.
                String href = parser.getAttributeValue(null, "href");
                String link = href != null ? href : readText(parser);
                if (Utils.isEmptyString(item.articleLink)) {
                    item.articleLink = link;
                }
                break;
            }
            case "comments":
                item.commentsURL = readText(parser);
                break;
            case "enclosure":
            // These are handed to readMediaElement without reading their text, so the text of an
            // Atom content element is not stored, and the main loop then visits its children.
            case "content":
            case "thumbnail":
                readMediaElement(parser, item);
                break;
            case "duration":
                item.duration = formatDuration(readText(parser));
                break;
            case "pubDate":
            case "published":
            case "updated":
            case "date":
                // Only the first date element is used, so an item with both published and updated
                // takes whichever comes first in the document.
                if (Utils.isEmptyString(item.publicationDate)) {
                    item.publicationDate = formatDate(readText(parser));
                }
                break;
            case "articleFreeLink":
                item.articleFreeLink = readText(parser);
                break;
            case "articlePaidLink":
                item.articlePaidLink = readText(parser);
                break;
            case "accessPermission":
                item.accessPermission = readText(parser);
                break;
            default:
                break;
        }
    }

    /**
     * An audio enclosure makes the entry an AUDIO item; an image gives its picture.
     */
    private static void readMediaElement(XmlPullParser parser, RssFeedItem item) {
        String url = parser.getAttributeValue(null, "url");
        if (Utils.isEmptyString(url)) {
            return;
        }
        String type = parser.getAttributeValue(null, "type");
        String medium = parser.getAttributeValue(null, "medium");

        // Audio is detected from a MIME type such as audio/mpeg or from a medium attribute. A
        // later audio element replaces the media URL, while only the first image is kept.
        if ((type != null && type.startsWith("audio")) || "audio".equals(medium)) {
            item.mediaUrl = url;
            item.rssFeedItemType = RssFeedItem.FeedItemType.AUDIO;
        } else if (Utils.isEmptyString(item.imageLink)
                && ("thumbnail".equals(parser.getName()) || "image".equals(medium) || (type != null && type.startsWith("image")))) {
            item.imageLink = url;
        }
    }

    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        int eventType = parser.next();
        // Text of nested elements (e.g. XHTML content) is kept, their tags dropped.
        while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT) {
                text.append(parser.getText());
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                // Stops at end of document so a truncated feed cannot keep the loop running
                // forever.
                break;
            }
            eventType = parser.next();
        }
        return text.toString().trim();
    }

    private static String stripHtml(String text) {
        // Tags are removed and runs of whitespace collapse to one space, so <p>Hi  there</p>
        // becomes Hi there.
        return text.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * "754" (seconds) becomes "12:34"; "12:34" and "1:02:03" are kept.
     */
    private static String formatDuration(String duration) {
        if (!duration.matches("\\d+")) {
            return duration;
        }
        // Only all-digit strings are converted. For example, 3723 seconds gives 3723 / 3600 = 1
        // hour, then 123 / 60 = 2 minutes and 3 seconds, which is 1:02:03.
        long seconds = Long.parseLong(duration);
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String formatDate(String date) {
        String[] patterns = {GenericConst.RSS_DATE_FORMAT_1, GenericConst.RSS_DATE_FORMAT_2};
        for (String pattern : patterns) {
            try {
                // Parsing uses English day and month names as feeds write them; the result is
                // shown in the device's default locale with a medium date and a short time.
                Date parsedDate = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(date);
                if (parsedDate != null) {
                    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(parsedDate);
                }
            } catch (ParseException | IllegalArgumentException e) {
                // next pattern
            }
        }
        // Dates that neither pattern parses are shown as the feed wrote them.
        return date;
    }
}
