/*
 * Shows an issue's articles as reflowed HTML, one web view per article in the reflow view's pager,
 * with a title list that jumps the pager to an article. onCreate builds the folder path from the
 * ISSUE_ROOT_DIR extra and reads the article list. It then attaches both adapters, which index
 * into that same list by position. The text zoom is kept in the default preferences and reapplied
 * to every page on rebind. The tutorial flag, also kept there, is set once the user moves past the
 * first article.
 */
package com.melvarex.reader.reflow;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.viewer.utils.ReaderUtils;
import com.tordarex.grimper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Article text mode. Reads ISSUE_ROOT_DIR/reflow/reflow.json, an array with one object per
 * article: {"title":..., "html":"file name in reflow/", "pages":[1-based pages]}. Gives back the
 * first page of the last article read as LAST_SELECTED_PAGE (0-based).
 */
public class ReflowActivity extends AppCompatActivity {

    private static final String TUTORIAL_SHOWN_PREF = "reflow_tutorial_shown";
    /**
     * Percentages given to WebSettings.setTextZoom; each zoom click moves 10 points, clamped
     * between 50 and 200.
     */
    private static final int DEFAULT_ZOOM = 100;
    private static final int ZOOM_STEP = 10;
    private static final int MIN_ZOOM = 50;
    private static final int MAX_ZOOM = 200;

    private ReflowView reflowView;
    /**
     * Filled only by readArticles during onCreate; the pager, the title list and the page callback
     * all index into it.
     */
    private final List<ReflowArticle> articles = new ArrayList<>();
    private String reflowFolderPath;
    private int textZoom;
    private SharedPreferences userPrefs;
    private ArticlePagesAdapter articlePagesAdapter;

    /**
     * pages holds the 1-based page numbers from the JSON; a missing pages array leaves it empty.
     */
    private static class ReflowArticle {
        String title;
        String htmlFileName;
        final List<Integer> pages = new ArrayList<>();
    }

    /**
     * Held here: the reflow view keeps only a weak reference to it.
     */
    private final ReflowView.ReflowViewCallback reflowViewCallback = new ReflowView.ReflowViewCallback() {
        @Override
        public void onArticlePageChanged(int currentPosition) {
            // Guards positions outside the list, as when reflow.json could not be parsed and the
            // list is empty.
            if (currentPosition < 0 || currentPosition >= articles.size()) {
                return;
            }
            List<Integer> pages = articles.get(currentPosition).pages;
            if (!pages.isEmpty()) {
                // Example: an article with pages [5, 6] sets LAST_SELECTED_PAGE to 4. The result
                // is rewritten on each change, so the last article shown wins; an article without
                // pages keeps the previous result.
                setResult(RESULT_OK, new Intent().putExtra(GenericConst.REFLOW_LAST_SELECTED_PAGE, pages.get(0) - 1));
            }
            // Reaching any article after the first counts as having learned to swipe, so the
            // tutorial is hidden now and skipped on later openings.
            if (currentPosition > 0) {
                reflowView.hideTutorialCentralView();
                userPrefs.edit().putBoolean(TUTORIAL_SHOWN_PREF, true).apply();
            }
        }

        @Override
        public void onClose() {
            finish();
        }

        @Override
        public void onZoomInClicked() {
            setTextZoom(textZoom + ZOOM_STEP);
        }

        @Override
        public void onZoomOutClicked() {
            setTextZoom(textZoom - ZOOM_STEP);
        }

        @Override
        public void onListButtonClicked() {
        }

        @Override
        public void onArrowLeftClicked() {
            reflowView.getViewPager().setCurrentItem(reflowView.getViewPager().getCurrentItem() - 1);
        }

        @Override
        public void onArrowRightClicked() {
            reflowView.getViewPager().setCurrentItem(reflowView.getViewPager().getCurrentItem() + 1);
        }
    };

    /**
     * A link to REFLOW_GALLEY_URL/image/image… opens those images of the reflow folder in a
     * gallery; any other link opens in the browser, as in a web view with no client.
     */
    private final WebViewClient articleWebViewClient = new WebViewClient() {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the gallery prefix followed by a slash counts. The URL's path segments are
            // copied into a list and handed to the gallery together with the reflow folder path.
            if (url.startsWith(GenericConst.REFLOW_GALLEY_URL + "/")) {
                ReflowGalleryFragment.newInstance(reflowFolderPath, new ArrayList<>(Uri.parse(url).getPathSegments()))
                        .show(getSupportFragmentManager(), GenericConst.REFLOW_GALLERY_FRAGMENT_TAG);
            } else {
                ReaderUtils.openWebPageInBrowser(ReflowActivity.this, url);
            }
            // Returning true keeps every link out of the article's web view, so the article page
            // itself never navigates away.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reflow_layout);
        reflowView = findViewById(R.id.reflow_view);
        reflowView.setReflowViewCallback(reflowViewCallback);
        userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The zoom chosen in an earlier session, or 100 on first use.
        textZoom = userPrefs.getInt(GenericConst.REFLOW_ZOOM_FACTOR, DEFAULT_ZOOM);

        Intent intent = getIntent();
        String issueRootDir = intent.getStringExtra("ISSUE_ROOT_DIR");
        // A missing extra leaves the root empty; without this check, string concatenation would
        // insert the text "null".
        reflowFolderPath = (issueRootDir == null ? "" : issueRootDir) + GenericConst.REFLOW_FOLDER + File.separator;
        // Runs before the adapters are attached, so the pager and the list see every article
        // without a change notification.
        readArticles();

        articlePagesAdapter = new ArticlePagesAdapter();
        reflowView.getViewPager().setAdapter(articlePagesAdapter);
        fillArticlesList();
        reflowView.resolveArticleListVisibilityForOrientation();

        if (!userPrefs.getBoolean(TUTORIAL_SHOWN_PREF, false)) {
            reflowView.showTutorialCentralView();
            reflowView.showTutorialArrows();
        } else {
            reflowView.hideTutorialArrows();
        }

        // Only on a first creation: a recreated activity does not jump back to the page it was
        // opened on.
        if (savedInstanceState == null) {
            int currentPage = intent.getIntExtra(GenericConst.CURRENT_PAGE, 0);
            // CURRENT_PAGE is 0-based while the JSON pages are 1-based, hence the + 1. Example:
            // opened on page 4, the reader shows the first article listing page 5, or article 0
            // when none does.
            reflowView.showHtmlPageAtIndex(articleIndexForPage(currentPage + 1));
        }
    }

    private void readArticles() {
        try {
            // A parse failure jumps to the catch with articles still empty, so the pager and the
            // list show nothing.
            JSONArray articlesArray = new JSONArray(ReaderUtils.readClearDataFromLocalFile(reflowFolderPath, "reflow.json"));
            for (int i = 0; i < articlesArray.length(); i++) {
                JSONObject articleObject = articlesArray.optJSONObject(i);
                // Entries that are not objects are skipped, so article indexes count only the
                // objects.
                if (articleObject == null) {
                    continue;
                }
                ReflowArticle article = new ReflowArticle();
                article.title = articleObject.optString("title");
                article.htmlFileName = articleObject.optString("html");
                JSONArray pages = articleObject.optJSONArray("pages");
                if (pages != null) {
                    for (int j = 0; j < pages.length(); j++) {
                        // optInt gives 0 for a non-numeric entry, and 0 matches no 1-based page.
                        article.pages.add(pages.optInt(j));
                    }
                }
                articles.add(article);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first article holding the 1-based page, or the first article.
     */
    private int articleIndexForPage(int pageNumber) {
        for (int i = 0; i < articles.size(); i++) {
            // A page listed by two articles resolves to the earlier one.
            if (articles.get(i).pages.contains(pageNumber)) {
                return i;
            }
        }
        return 0;
    }

    private void setTextZoom(int zoom) {
        // Example: at 200, a zoom-in asks for 210 and stays at 200; at 50, a zoom-out stays at 50.
        textZoom = Math.max(MIN_ZOOM, Math.min(zoom, MAX_ZOOM));
        userPrefs.edit().putInt(GenericConst.REFLOW_ZOOM_FACTOR, textZoom).apply();
        // Rebinds every page so each web view takes the new zoom. The URL tag check in
        // onBindViewHolder keeps this rebind from reloading the HTML.
        articlePagesAdapter.notifyDataSetChanged();
    }

    private void fillArticlesList() {
        FrameLayout listContainer = findViewById(R.id.list_container);
        RecyclerView articlesRecyclerView = new RecyclerView(this);
        articlesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        articlesRecyclerView.setAdapter(new ArticleTitlesAdapter());
        listContainer.addView(articlesRecyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View view) {
            super(view);
        }
    }

    private class ArticlePagesAdapter extends RecyclerView.Adapter<SimpleViewHolder> {
        @NonNull
        @Override
        public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            WebView webView = new WebView(parent.getContext());
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.getSettings().setAllowFileAccess(true);
            webView.setWebViewClient(articleWebViewClient);
            return new SimpleViewHolder(webView);
        }

        @Override
        public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
            WebView webView = (WebView) holder.itemView;
            webView.getSettings().setTextZoom(textZoom);
            String url = "file://" + reflowFolderPath + articles.get(position).htmlFileName;
            // The tag holds the URL this recycled web view last loaded. A rebind for the same
            // article, such as after a zoom change, only updates the zoom and does not reload the
            // page.
            if (!url.equals(webView.getTag())) {
                webView.setTag(url);
                webView.loadUrl(url);
            }
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }
    }

    private class ArticleTitlesAdapter extends RecyclerView.Adapter<SimpleViewHolder> {
        @NonNull
        @Override
        public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SimpleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.reflow_article_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(articles.get(position).title);
            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time, so a recycled row opens the article it shows
                // now.
                reflowView.getViewPager().setCurrentItem(holder.getBindingAdapterPosition());
                // Where the layout requires the list to stay visible, it stays open; otherwise it
                // closes after the jump.
                if (!reflowView.articlesListMustStayVisible()) {
                    reflowView.hideArticlesListContainerView();
                }
            });
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }
    }
}
