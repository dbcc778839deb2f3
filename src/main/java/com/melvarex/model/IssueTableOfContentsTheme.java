/*
 * Holds one table-of-contents theme of an issue: a category title and an ordered list of article
 * entries, each with a title, description and page number. Both the theme and its entries convert
 * to and from JSON through the JSONParcelable methods. fillObjectFromJSON replaces the article
 * list only when the input has a non-null "articles" array, and parseToJSON writes that array only
 * when the list is non-empty. Two themes are equal when their category titles match, and two
 * entries are equal when their title and description match.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueTableOfContentsTheme implements JSONParcelable {
    private static final String CATEGORY = "category";
    private static final String ARTICLES = "articles";
    private static final String DESCRIPTION = "description";
    private static final String PAGE = "page";

    /**
     * Final, and getArticlesList returns it without copying, so callers read and change the same
     * list that parsing fills.
     */
    private final List<ArticleEntry> articlesList = new ArrayList<>();
    public String themeTitle;

    public static class ArticleEntry implements JSONParcelable {
        public String title;
        public String description;
        public int page;

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) {
            title = jsonObject.optString("title");
            description = jsonObject.optString(DESCRIPTION);
            // optInt gives 0 when "page" is missing or not numeric, so 0 also means "no page".
            page = jsonObject.optInt(PAGE);
        }

        @Override
        public JSONObject parseToJSON() {
            final JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("title", title);
                jsonObject.put(DESCRIPTION, description);
                jsonObject.put(PAGE, page);
            } catch (JSONException e) {
                e.printStackTrace();
                // A failed put makes the whole entry serialize as null rather than as a partial
                // object.
                return null;
            }

            return jsonObject;
        }

        @Override
        public boolean equals(Object obj) {
            if (getClass() != obj.getClass())
                return false;

            final ArticleEntry articleEntry = (ArticleEntry) obj;
            // Page is not compared, so two entries that differ only in page are equal.
            return TextUtils.equals(articleEntry.title, title) &&
                TextUtils.equals(articleEntry.description, description);
        }
    }

    public List<ArticleEntry> getArticlesList() {
        return articlesList;
    }

    public boolean isDefaultTheme() {
        // TextUtils.equals accepts null, so a theme with no title is simply not the default one.
        return TextUtils.equals(themeTitle, "default");
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        themeTitle = jsonObject.optString(CATEGORY);

        // When "articles" is missing or null, the existing entries stay. getJSONArray throws
        // before the clear if the value is not an array, so the old list also survives that case.
        if (jsonObject.has(ARTICLES) && !jsonObject.isNull(ARTICLES)) {
            final JSONArray articlesJsonArray = jsonObject.getJSONArray(ARTICLES);
            if (!articlesList.isEmpty())
                articlesList.clear();

            for (int i = 0 ; i < articlesJsonArray.length() ; ++i) {
                final ArticleEntry articleEntry = new ArticleEntry();
                // getJSONObject throws for a non-object element, leaving the list cleared and
                // holding only the entries before it.
                articleEntry.fillObjectFromJSON(articlesJsonArray.getJSONObject(i));
                articlesList.add(articleEntry);
            }
        }
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(CATEGORY, themeTitle);
            // An empty list leaves out the "articles" key, and parsing that output leaves the
            // target list as it was.
            if (!articlesList.isEmpty()) {
                final JSONArray articlesJsonArray = new JSONArray();
                for (ArticleEntry articleEntry : articlesList)
                    articlesJsonArray.put(articleEntry.parseToJSON());

                jsonObject.put(ARTICLES, articlesJsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject;
    }

    @Override
    public boolean equals(Object obj) {
        if (getClass() != obj.getClass())
            return false;

        final IssueTableOfContentsTheme issueTableOfContentsTheme = (IssueTableOfContentsTheme) obj;
        // Articles are ignored: two themes with the same category but different entries are equal.
        return TextUtils.equals(issueTableOfContentsTheme.themeTitle, themeTitle);
    }
}
