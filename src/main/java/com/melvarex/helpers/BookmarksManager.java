/*
 * Keeps all bookmarks in one shared in-memory list and moves that list to and from an encrypted
 * file in internal storage. Loading reads the file asynchronously, parses it as a JSON array,
 * replaces the list and sorts it by content id; saving writes the list back as a JSON array. The
 * file name depends on the signed-in corporate account when session protection is on, so each such
 * account keeps its own bookmarks. Changes made through the add and remove methods stay in memory
 * until saveBookmarksData runs.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.model.Bookmark;
import com.melvarex.model.CorporateData;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksManager {

    private static BookmarksManager bookmarksManager = null;
    /**
     * getBookmarksList returns this list itself, so callers who change it change the manager's
     * bookmarks.
     */
    private final List<Bookmark> bookmarksList;


    private BookmarksManager() {
        bookmarksList = new ArrayList<>();
    }

    public static BookmarksManager getBookmarksManager() {
        if (bookmarksManager == null)
            bookmarksManager = new BookmarksManager();
        return bookmarksManager;
    }

    /**
     * An empty result, or text that is not a JSON array, leaves the list unchanged and skips the
     * callback; a bad element is caught inside fillBookmarksListFromJSON, so the callback still
     * runs.
     */
    public void loadBookmarksFromStorage(Context context, Runnable loadFinishedCallback) {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(context, getBookmarksFileName(), bookmarksString -> {
            try {
                if (!Utils.isEmptyString(bookmarksString)) {
                    JSONArray parsedBookmarks = new JSONArray(bookmarksString);
                    fillBookmarksListFromJSON(parsedBookmarks);
                    if (loadFinishedCallback != null)
                        loadFinishedCallback.run();
                }
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        });
    }

    private String getBookmarksFileName() {
        // For example, with protection enabled and login 'ABC' signed in, the name is 'bookmarks_'
        // plus Utils.md5 of 'abc'; lowercasing makes logins that differ only in case share one
        // file.
        CorporateData corporateInfos = SecureDataHandler.getSecureDataHandler().getCorporateData();
        CorporateData.CorporateAccount corporateAccount = corporateInfos.getSignedInCorporateAccount();
        boolean useCorporateData = corporateInfos.isSessionProtectionEnabled() && corporateAccount.isAccountSignedIn();
        return useCorporateData ? String.format("bookmarks_%s", Utils.md5(corporateAccount.getCorporateLogin().toLowerCase())) : "bookmarks";
    }

    public List<Bookmark> getBookmarksListForContentId(String contentId) {
        // Returns a new list, in stored order, of the bookmarks whose contentId equals the given
        // one; TextUtils.equals also treats two nulls as equal.
        List<Bookmark> articleBookmarks = new ArrayList<>();
        for (Bookmark bookmark : bookmarksList)
            if (TextUtils.equals(contentId, bookmark.contentId))
                articleBookmarks.add(bookmark);

        return articleBookmarks;
    }

    public boolean removeBookmarksForContentId(String contentId) {
        boolean hasBookmark = false;

        // Removes through the iterator so that the list can shrink during the loop; the result
        // tells whether any bookmark matched.
        Iterator<Bookmark> itr = bookmarksList.iterator();
        while (itr.hasNext()){
            Bookmark element = itr.next();

            if (TextUtils.equals(contentId, element.contentId)) {
                itr.remove();
                hasBookmark = true;
            }
        }

        return hasBookmark;
    }

    public List<Bookmark> getBookmarksList() {
        return bookmarksList;
    }

    public void addBookmark(Bookmark bookmark) {
        bookmarksList.add(bookmark);
    }

    public void removeBookmarkAtPosition(int position) {
        bookmarksList.remove(position);
    }

    public void clearAllBookmarks() {
        if (!bookmarksList.isEmpty()) {
            bookmarksList.clear();
        }
    }

    private void fillBookmarksListFromJSON(JSONArray bookmarksArray) {
        // Clears first so that a reload replaces the list rather than appending to it; if an
        // element fails to parse, the bookmarks before it stay and the sort is skipped.
        if (!this.bookmarksList.isEmpty())
            this.bookmarksList.clear();

        try {
            for (int i = 0; i < bookmarksArray.length(); i++) {
                JSONObject bookmarkObject = bookmarksArray.getJSONObject(i);
                Bookmark parsedBookmark = new Bookmark();
                parsedBookmark.fillObjectFromJSON(bookmarkObject);
                this.bookmarksList.add(parsedBookmark);
            }

            // sort the bookmarks by contentId
            Collections.sort(this.bookmarksList, (o1, o2) -> o1.contentId.compareTo(o2.contentId));

        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    public void saveBookmarksData(Context context) {
        // Serializes on the calling thread, then saves asynchronously with no completion callback.
        String toSave = storeBookmarksListToJSONArray().toString();
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(context, getBookmarksFileName(), toSave, null);
    }

    private JSONArray storeBookmarksListToJSONArray() {
        JSONArray bookmarksArray = new JSONArray();
        for (Bookmark bookmark : this.bookmarksList) {
            JSONObject bookmarkObject = bookmark.parseToJSON();
            bookmarksArray.put(bookmarkObject);
        }

        return bookmarksArray;
    }
}
