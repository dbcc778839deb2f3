/*
 * Opens an RSS article in a single WebFragment found by the tag "web_fragment": it either shows a
 * new one or updates the one already displayed. An article with neither a free nor a paid link
 * goes straight to the fragment. Otherwise FileLoader downloads the chosen link into the RSS files
 * directory. Its callback reads the file in a background task, decrypts it when the paid copy was
 * fetched, and posts back to the main thread to set the HTML and show the fragment.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.HandlerCompat;
import androidx.fragment.app.FragmentManager;

import com.melvarex.helpers.FileLoader;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

public class RssArticleHandler extends ContextWrapper {

    private final SecureDataHandler secureDataHandler;
    private final WebFragmentParams.Builder webFragmentParamsBuilder;
    /**
     * The current article. The file callback and performUIActionWithParam read it, so
     * processSelectedRssArticle sets it before any load starts.
     */
    private RssFeedItem rssFeedItem;
    /**
     * NONE until setProtectionAlgoType is called.
     */
    private ProtectionAlgoType protectionAlgoType;
    private final FileLoader fileLoader;

    private final FileLoader.FileLoaderCallback fileLoaderCallback = new FileLoader.FileLoaderCallback() {
        @Override
        public void onFileLoaded(String path) {
            processArticleInFilePath(path);
        }

        @Override
        public void onFileLoadFailed() {
            // On failure it reads whatever file sits in the RSS files directory under the name
            // guessed from the same link.
            String guessedFileName = URLUtil.guessFileName(getOfflineCapableArticleLink(), null, null);
            File file = new File(AppParameters.RSS_FILES_PATH, guessedFileName);
            processArticleInFilePath(file.getPath());
        }

        private void processArticleInFilePath(String path) {
            // Reading and decrypting run off the main thread. The result is posted to the main
            // looper because fragment transactions must run there.
            Utils.executeTask(() -> {
                String htmlDataFromFile = GenericFileUtils.readFileFromExternalStorage(path);
                String htmlData = htmlDataFromFile;
                boolean articleIsOwned = secureDataHandler.isArticleOwned(rssFeedItem);

                // The same test getOfflineCapableArticleLink uses to choose the paid link, so only
                // a paid copy is decrypted.
                if (!Utils.isEmptyString(rssFeedItem.articlePaidLink) && articleIsOwned) {
                    htmlData = GenericFileUtils.decodeAndDecryptText(htmlDataFromFile);
                }

                final String finalHtmlData = htmlData;
                Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
                handler.post(() -> {
                    webFragmentParamsBuilder.withHtmlData(finalHtmlData);
                    performUIActionWithParam();
                });
            });
        }
    };

    public RssArticleHandler(Context base) {
        super(base);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        fileLoader = new FileLoader();
        fileLoader.setFileLoaderCallback(fileLoaderCallback);
        protectionAlgoType = ProtectionAlgoType.NONE;
        webFragmentParamsBuilder = new WebFragmentParams.Builder();
    }

    public void setProtectionAlgoType(@NonNull ProtectionAlgoType protectionAlgoType) {
        this.protectionAlgoType = protectionAlgoType;
    }

    public void processSelectedRssArticle(RssFeedItem selectedItem) {
        // A null item is ignored, and the previous article stays current.
        if (selectedItem == null) {
            return;
        }
        rssFeedItem = selectedItem;

        // With both links empty, nothing is downloaded and the fragment opens without calling
        // withHtmlData.
        if (Utils.isEmptyString(rssFeedItem.articleFreeLink) && Utils.isEmptyString(rssFeedItem.articlePaidLink)) {
            performUIActionWithParam();
        } else {
            processOfflineCapableArticle();
        }
    }

    public RssFeedItem getRssFeedItem() {
        return rssFeedItem;
    }

    public boolean isArticleDisplayed() {
        return getDisplayedWebArticleFragment() != null;
    }

    private void processOfflineCapableArticle() {
        fileLoader.loadFileAtUrl(getOfflineCapableArticleLink(), AppParameters.RSS_FILES_PATH);
    }

    /**
     * Example: free "f" and paid "p" give "p" if the article is owned and "f" if not; an empty
     * paid link always gives "f".
     */
    private String getOfflineCapableArticleLink() {
        String currentLink = rssFeedItem.articleFreeLink;
        if (!Utils.isEmptyString(rssFeedItem.articlePaidLink) && secureDataHandler.isArticleOwned(rssFeedItem)) {
            currentLink = rssFeedItem.articlePaidLink;
        }
        return currentLink;
    }

    private void performUIActionWithParam() {
        // The resolver lambda reads the rssFeedItem field when it is invoked, not when it is
        // built, so it sees whichever article is current at that time.
        webFragmentParamsBuilder
                .withGuid(rssFeedItem.getRssItemId())
                .withTitle(rssFeedItem.title)
                .withSharedURL(rssFeedItem.articleLink)
                .withUnlockContentEventHandled(true)
                .withProtectedURLResolver(() -> ProtectedURLHelper.buildRssArticleProtectedUrl(rssFeedItem.articleLink, rssFeedItem.getRssItemId(), protectionAlgoType));

        WebFragment webArticleFragment = getDisplayedWebArticleFragment();

        if (webArticleFragment == null) {
            // The base context must be an AppCompatActivity, or this cast throws
            // ClassCastException.
            WebFragment.newInstance(webFragmentParamsBuilder.build())
                    .show(((AppCompatActivity) getBaseContext()).getSupportFragmentManager(), "web_fragment");
        } else {
            webArticleFragment.updateWebFragmentParams(webFragmentParamsBuilder.build());
        }
    }

    private WebFragment getDisplayedWebArticleFragment() {
        FragmentManager fragmentManager =
                ((AppCompatActivity) getBaseContext()).getSupportFragmentManager();
        return (WebFragment) fragmentManager.findFragmentByTag("web_fragment");
    }
}
