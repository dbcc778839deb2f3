/*
 * Models one catalogue issue or supplement: identity and purchase data, cover and publication
 * details, the URLs, sizes and file names of the PDF and its optional indexes, enrichment and
 * reflow parts, preview rules, articles, nested supplements and the set of parts chosen for
 * download. fillObjectFromJSON fills it from a JSON object, deriving missing file names and
 * reading partsToDownload only after the has-flags it depends on. parseToJSON writes the same keys
 * back. addPartToBeDownloaded and isPartGoingToBeDownloaded both consult hasPart, so what a
 * download covers follows the has-flags at the time of each call.
 */
package com.melvarex.model;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.billing.PurchaseItemType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One issue (or supplement) of the catalogue. A new Issue() is nil: empty contentId and empty
 * lists. parseToJSON writes every field under the key fillObjectFromJSON reads, so a copy read
 * back from the download dump or the issue folder equals the original.
 */
public class Issue implements JSONParcelable, NullObject {

    /**
     * ALL is never stored: addPartToBeDownloaded expands it into the other values, and
     * isPartGoingToBeDownloaded checks them one by one.
     */
    public enum PartToDownload {
        ALL,
        DOCUMENT,
        INDEXES,
        ENRICHMENT,
        REFLOW
    }

    /**
     * Each key is shared by fillObjectFromJSON and parseToJSON, so renaming one changes both
     * sides, and JSON saved earlier would no longer fill that field.
     */
    private static final String CONTENT_ID = "contentId";
    private static final String ISSUE_NAME = "issueName";
    private static final String ID_FOR_PUBLISHER = "idForPublisher";
    private static final String PRODUCT_ID = "productId";
    private static final String PURCHASE_ITEM_TYPE = "purchaseItemType";
    private static final String IS_NOT_PURCHASABLE = "isNotPurchasable";
    private static final String IS_SUPPLEMENT = "isSupplement";
    private static final String WEB_PREVIEW_DISABLED = "webPreviewDisabled";
    private static final String COVER_URL = "coverURL";
    private static final String COVER_HD_URL = "coverHDURL";
    private static final String COVER_SPARE_URL = "coverSpareURL";
    private static final String COVER_HD_SPARE_URL = "coverHDSpareURL";
    private static final String COVER_TIMESTAMP = "coverTimestamp";
    private static final String PUBLICATION_TIMESTAMP = "publicationTimestamp";
    private static final String PUBLICATION_DATE = "publicationDate";
    private static final String RUBRIC_ID = "rubricId";
    private static final String TAGS = "tags";
    private static final String HAS_INDEXES = "hasIndexes";
    private static final String HAS_ENRICHMENT = "hasEnrichment";
    private static final String HAS_REFLOW = "hasReflow";
    private static final String HAS_TABLE_OF_CONTENTS = "hasTableOfContents";
    private static final String SEARCH_ENABLED = "searchEnabled";
    private static final String TABLE_OF_CONTENTS_URL = "tableOfContentsURL";
    private static final String TABLE_OF_CONTENTS_TIMESTAMP = "tableOfContentsTimestamp";
    private static final String PDF_URL = "pdfURL";
    private static final String PDF_SPARE_URL = "pdfSpareURL";
    private static final String PDF_SIZE = "pdfSize";
    private static final String PDF_ORIGINAL_FILE_NAME = "pdfOriginalFileName";
    private static final String PDF_NAME = "pdfName";
    private static final String PDF_DECRYPTION_KEY = "pdfDecryptionKey";
    private static final String INDEXES_URL = "indexesURL";
    private static final String INDEXES_SPARE_URL = "indexesSpareURL";
    private static final String INDEXES_FILE_NAME = "indexesFileName";
    private static final String INDEXES_SIZE = "indexesSize";
    private static final String ENRICHMENT_URL = "enrichmentURL";
    private static final String ENRICHMENT_SPARE_URL = "enrichmentSpareURL";
    private static final String ENRICHMENT_FILE_NAME = "enrichmentFileName";
    private static final String ENRICHMENT_SIZE = "enrichmentSize";
    private static final String REFLOW_URL = "reflowURL";
    private static final String REFLOW_SPARE_URL = "reflowSpareURL";
    private static final String REFLOW_FILE_NAME = "reflowFileName";
    private static final String REFLOW_SIZE = "reflowSize";
    private static final String PREVIEW_DURATION_IN_SECONDS = "previewDurationInSeconds";
    private static final String EXTRACT_PAGES = "extractPages";
    private static final String READER_PROPERTIES = "readerProperties";
    private static final String READER_AD = "readerAd";
    private static final String PDF_KEY = "pdfKey";
    private static final String ARTICLES = "articles";
    private static final String SUPPLEMENTS = "supplements";
    private static final String PARTS_TO_DOWNLOAD = "partsToDownload";

    /**
     * Starting as the empty string makes a new Issue nil until contentId is read. contentId is
     * also the folder name and the only field that equality uses.
     */
    public String contentId = "";
    public String issueName;
    public String idForPublisher;
    public String productId;
    /**
     * Also the fallback when the JSON names a type that PurchaseItemType does not have.
     */
    public PurchaseItemType purchaseItemType = PurchaseItemType.MANAGED;
    public boolean isNotPurchasable;
    public boolean isSupplement;
    public boolean webPreviewDisabled;

    public String coverURL;
    public String coverHDURL;
    public String coverSpareURL;
    public String coverHDSpareURL;
    public long coverTimestamp;

    public long publicationTimestamp;
    /**
     * "yyyy-MM-dd", compared as a string with editor subscription periods.
     */
    public String publicationDate;
    public String rubricId;

    public boolean hasIndexes;
    public boolean hasEnrichment;
    public boolean hasReflow;
    public boolean hasTableOfContents;

    public String tableOfContentsURL;
    public long tableOfContentsTimestamp;

    public String pdfURL;
    public String pdfSpareURL;
    public long pdfSize;
    /**
     * Name of the downloaded file, the one URLUtil.guessFileName gives for pdfURL.
     */
    public String pdfOriginalFileName;
    /**
     * Name of the installed PDF in the issue folder.
     */
    public String pdfName;
    public String pdfDecryptionKey;

    public String indexesURL;
    public String indexesSpareURL;
    public String indexesFileName;
    public long indexesSize;

    public String enrichmentURL;
    public String enrichmentSpareURL;
    public String enrichmentFileName;
    public long enrichmentSize;

    public String reflowURL;
    public String reflowSpareURL;
    public String reflowFileName;
    public long reflowSize;

    public JSONObject readerAd;

    private boolean searchEnabled;
    /**
     * -1 until given: the application default applies.
     */
    private int previewDurationInSeconds = -1;
    /**
     * Null until given: the application default applies.
     */
    private List<Integer> extractPages;
    private String pdfKey;
    private List<String> tags = new ArrayList<>();
    /**
     * articles, supplements and readerProperties start empty, never null, and are replaced rather
     * than merged when their key is present in the JSON.
     */
    private Map<String, String> readerProperties = new LinkedHashMap<>();
    private List<Article> articles = new ArrayList<>();
    private List<Issue> supplements = new ArrayList<>();
    /**
     * Holds only the parts the issue had when each was added, and ALL itself is never stored. As
     * an EnumSet, it is written back in declaration order.
     */
    private final Set<PartToDownload> partsToDownload = EnumSet.noneOf(PartToDownload.class);

    public Issue() { }

    @Override
    public boolean isNil() {
        // TextUtils.isEmpty treats null and "" alike, so a contentId set to null from outside also
        // counts as nil.
        return TextUtils.isEmpty(contentId);
    }

    /**
     * The issue folder, named after contentId, without a trailing separator.
     */
    public String getLocalStoragePath() {
        // java.io.File joins ISSUE_FILES_PATH and contentId with the platform separator, so on
        // Android contentId abc gives ISSUE_FILES_PATH/abc.
        return new File(AppParameters.ISSUE_FILES_PATH, contentId).getPath();
    }

    public int getPreviewDurationInSeconds() {
        // Any negative value means unset. 0 counts as a given duration, so a stored 0 returns 0,
        // while -1 returns DEFAULT_PREVIEW_DURATION_IN_SECONDS.
        return previewDurationInSeconds >= 0 ? previewDurationInSeconds : AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS;
    }

    /**
     * 1-based page numbers of the free extract.
     */
    public List<Integer> getExtractPagesList() {
        // The issue's own list wins, even when it is empty. Otherwise the application default is
        // used, and if that is null an immutable empty list is returned.
        if (extractPages != null)
            return extractPages;
        if (AppParameters.DEFAULT_PREVIEW_PAGES != null)
            return AppParameters.DEFAULT_PREVIEW_PAGES;
        return Collections.emptyList();
    }

    /**
     * Audio URL of each article that has one, by articleId.
     */
    public HashMap<String, String> getArticlesAudioUrls() {
        final HashMap<String, String> audioUrls = new HashMap<>();
        // Articles with a null or empty audio URL are left out, and when two articles share an id,
        // the later URL is kept.
        for (Article article : articles)
            if (!TextUtils.isEmpty(article.getAudioURL()))
                audioUrls.put(article.getArticleId(), article.getAudioURL());
        return audioUrls;
    }

    /**
     * Returns the live list, so changes made through it alter this issue and its JSON output.
     */
    public List<Article> getArticles() {
        return articles;
    }

    /**
     * Each supplement is a full Issue, with its own parts, articles and possibly nested
     * supplements.
     */
    public List<Issue> getSupplementsList() {
        return supplements;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Returns the live map, which parseToJSON writes back as a JSON object of strings.
     */
    public Map<String, String> getReaderProperties() {
        return readerProperties;
    }

    public boolean isInReaderSearchEnabled() {
        return searchEnabled;
    }

    public String getPDFKey() {
        return pdfKey;
    }

    /**
     * ALL adds the document and each optional part the issue has. An optional part the issue
     * lacks is never added.
     */
    public void addPartToBeDownloaded(PartToDownload part) {
        // For ALL, each other value goes through this method again. For an issue with only
        // hasIndexes set, ALL adds DOCUMENT and INDEXES and drops ENRICHMENT and REFLOW.
        if (part == PartToDownload.ALL) {
            for (PartToDownload each : PartToDownload.values())
                if (each != PartToDownload.ALL)
                    addPartToBeDownloaded(each);
        } else if (hasPart(part)) {
            // hasPart is checked at call time, so a part added before its has-flag is true is not
            // added, and it is not added later either.
            partsToDownload.add(part);
        }
    }

    public boolean isPartGoingToBeDownloaded(PartToDownload part) {
        // ALL is true when every part the issue has is already chosen. Parts it lacks are ignored,
        // so an issue with no optional parts needs only DOCUMENT.
        if (part == PartToDownload.ALL) {
            for (PartToDownload each : PartToDownload.values())
                if (each != PartToDownload.ALL && hasPart(each) && !partsToDownload.contains(each))
                    return false;
            return true;
        }
        // A stored part whose has-flag was cleared after it was added reports false.
        return hasPart(part) && partsToDownload.contains(part);
    }

    private boolean hasPart(PartToDownload part) {
        switch (part) {
            case INDEXES:
                return hasIndexes;
            case ENRICHMENT:
                return hasEnrichment;
            case REFLOW:
                return hasReflow;
            // DOCUMENT, and ALL if it is passed, always count as present.
            default:
                return true;
        }
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when contentId is missing or null. Because this is the
        // first step, the issue is then left unchanged.
        contentId = jsonObject.getString(CONTENT_ID);
        // Every optional read below passes the field's current value as its fallback.
        issueName = ModelJSONUtils.optString(jsonObject, ISSUE_NAME, issueName);
        idForPublisher = ModelJSONUtils.optString(jsonObject, ID_FOR_PUBLISHER, idForPublisher);
        productId = ModelJSONUtils.optString(jsonObject, PRODUCT_ID, productId);
        final String purchaseItemTypeName = ModelJSONUtils.optString(jsonObject, PURCHASE_ITEM_TYPE, null);
        // An absent key keeps the current type, and an unknown name resets it to MANAGED rather
        // than failing the parse.
        if (purchaseItemTypeName != null) {
            try {
                purchaseItemType = PurchaseItemType.valueOf(purchaseItemTypeName);
            } catch (IllegalArgumentException e) {
                purchaseItemType = PurchaseItemType.MANAGED;
            }
        }
        isNotPurchasable = jsonObject.optBoolean(IS_NOT_PURCHASABLE, isNotPurchasable);
        // optBoolean keeps the current value when the key is absent, so a supplement keeps the
        // isSupplement already set on it before filling.
        isSupplement = jsonObject.optBoolean(IS_SUPPLEMENT, isSupplement);
        webPreviewDisabled = jsonObject.optBoolean(WEB_PREVIEW_DISABLED, webPreviewDisabled);

        coverURL = ModelJSONUtils.optString(jsonObject, COVER_URL, coverURL);
        coverHDURL = ModelJSONUtils.optString(jsonObject, COVER_HD_URL, coverHDURL);
        coverSpareURL = ModelJSONUtils.optString(jsonObject, COVER_SPARE_URL, coverSpareURL);
        coverHDSpareURL = ModelJSONUtils.optString(jsonObject, COVER_HD_SPARE_URL, coverHDSpareURL);
        coverTimestamp = jsonObject.optLong(COVER_TIMESTAMP, coverTimestamp);

        publicationTimestamp = jsonObject.optLong(PUBLICATION_TIMESTAMP, publicationTimestamp);
        publicationDate = ModelJSONUtils.optString(jsonObject, PUBLICATION_DATE, publicationDate);
        rubricId = ModelJSONUtils.optString(jsonObject, RUBRIC_ID, rubricId);
        tags = ModelJSONUtils.optStringList(jsonObject, TAGS, tags);

        hasIndexes = jsonObject.optBoolean(HAS_INDEXES, hasIndexes);
        hasEnrichment = jsonObject.optBoolean(HAS_ENRICHMENT, hasEnrichment);
        hasReflow = jsonObject.optBoolean(HAS_REFLOW, hasReflow);
        hasTableOfContents = jsonObject.optBoolean(HAS_TABLE_OF_CONTENTS, hasTableOfContents);
        searchEnabled = jsonObject.optBoolean(SEARCH_ENABLED, searchEnabled);

        tableOfContentsURL = ModelJSONUtils.optString(jsonObject, TABLE_OF_CONTENTS_URL, tableOfContentsURL);
        tableOfContentsTimestamp = jsonObject.optLong(TABLE_OF_CONTENTS_TIMESTAMP, tableOfContentsTimestamp);

        pdfURL = ModelJSONUtils.optString(jsonObject, PDF_URL, pdfURL);
        pdfSpareURL = ModelJSONUtils.optString(jsonObject, PDF_SPARE_URL, pdfSpareURL);
        // Sizes use optLong, so a missing size keeps the current value, which is 0 for a fresh
        // issue.
        pdfSize = jsonObject.optLong(PDF_SIZE, pdfSize);
        pdfOriginalFileName = ModelJSONUtils.optString(jsonObject, PDF_ORIGINAL_FILE_NAME, pdfOriginalFileName);
        pdfName = ModelJSONUtils.optString(jsonObject, PDF_NAME, pdfName);
        pdfDecryptionKey = ModelJSONUtils.optString(jsonObject, PDF_DECRYPTION_KEY, pdfDecryptionKey);

        indexesURL = ModelJSONUtils.optString(jsonObject, INDEXES_URL, indexesURL);
        indexesSpareURL = ModelJSONUtils.optString(jsonObject, INDEXES_SPARE_URL, indexesSpareURL);
        indexesFileName = ModelJSONUtils.optString(jsonObject, INDEXES_FILE_NAME, indexesFileName);
        indexesSize = jsonObject.optLong(INDEXES_SIZE, indexesSize);

        enrichmentURL = ModelJSONUtils.optString(jsonObject, ENRICHMENT_URL, enrichmentURL);
        enrichmentSpareURL = ModelJSONUtils.optString(jsonObject, ENRICHMENT_SPARE_URL, enrichmentSpareURL);
        enrichmentFileName = ModelJSONUtils.optString(jsonObject, ENRICHMENT_FILE_NAME, enrichmentFileName);
        enrichmentSize = jsonObject.optLong(ENRICHMENT_SIZE, enrichmentSize);

        reflowURL = ModelJSONUtils.optString(jsonObject, REFLOW_URL, reflowURL);
        reflowSpareURL = ModelJSONUtils.optString(jsonObject, REFLOW_SPARE_URL, reflowSpareURL);
        reflowFileName = ModelJSONUtils.optString(jsonObject, REFLOW_FILE_NAME, reflowFileName);
        reflowSize = jsonObject.optLong(REFLOW_SIZE, reflowSize);

        // File names not given are the ones a download of the URL gets.
        if (TextUtils.isEmpty(pdfOriginalFileName) && !TextUtils.isEmpty(pdfURL))
            pdfOriginalFileName = URLUtil.guessFileName(pdfURL, null, null);
        // pdfName is set even without a pdfURL, from contentId alone: contentId abc gives abc.pdf.
        if (TextUtils.isEmpty(pdfName))
            pdfName = contentId + ".pdf";
        if (TextUtils.isEmpty(indexesFileName) && !TextUtils.isEmpty(indexesURL))
            indexesFileName = URLUtil.guessFileName(indexesURL, null, null);
        if (TextUtils.isEmpty(enrichmentFileName) && !TextUtils.isEmpty(enrichmentURL))
            enrichmentFileName = URLUtil.guessFileName(enrichmentURL, null, null);
        if (TextUtils.isEmpty(reflowFileName) && !TextUtils.isEmpty(reflowURL))
            reflowFileName = URLUtil.guessFileName(reflowURL, null, null);

        // Stays -1 when the key is absent, so getPreviewDurationInSeconds keeps using the
        // application default.
        previewDurationInSeconds = jsonObject.optInt(PREVIEW_DURATION_IN_SECONDS, previewDurationInSeconds);
        // The fallback handed to optIntegerList is the current list, which is null for a fresh
        // issue.
        extractPages = ModelJSONUtils.optIntegerList(jsonObject, EXTRACT_PAGES, extractPages);

        final JSONObject readerPropertiesObject = jsonObject.optJSONObject(READER_PROPERTIES);
        // The map is replaced only when the key holds an object. Each value is stored in its
        // string form through optString, so numbers or nested objects become text.
        if (readerPropertiesObject != null) {
            readerProperties = new LinkedHashMap<>();
            final Iterator<String> keys = readerPropertiesObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                readerProperties.put(key, readerPropertiesObject.optString(key));
            }
        }

        // The has check matters: an absent key keeps readerAd, while a key holding a non-object
        // sets it to null.
        if (jsonObject.has(READER_AD))
            readerAd = jsonObject.optJSONObject(READER_AD);
        pdfKey = ModelJSONUtils.optString(jsonObject, PDF_KEY, pdfKey);

        final JSONArray articlesArray = jsonObject.optJSONArray(ARTICLES);
        // A present array replaces the articles. Each element must be an object, or JSONException
        // propagates with the fields above already overwritten.
        if (articlesArray != null) {
            articles = new ArrayList<>();
            for (int i = 0; i < articlesArray.length(); i++) {
                final Article article = new Article();
                // Article.fillObjectFromJSON requires articleId, so a single article without one
                // aborts the parse of the whole issue.
                article.fillObjectFromJSON(articlesArray.getJSONObject(i));
                articles.add(article);
            }
        }

        // As with articles, a present array replaces the whole supplement list.
        final JSONArray supplementsArray = jsonObject.optJSONArray(SUPPLEMENTS);
        if (supplementsArray != null) {
            supplements = new ArrayList<>();
            for (int i = 0; i < supplementsArray.length(); i++) {
                final Issue supplement = new Issue();
                // Set before filling, so a supplement whose JSON lacks isSupplement is still
                // marked as one. An explicit false in the JSON overrides it.
                supplement.isSupplement = true;
                // Recursive: a supplement can hold supplements of its own, which are also marked.
                supplement.fillObjectFromJSON(supplementsArray.getJSONObject(i));
                supplements.add(supplement);
            }
        }

        // Read last because addPartToBeDownloaded filters by hasIndexes, hasEnrichment and
        // hasReflow, which must already hold the values read above. The set is cleared only when
        // the array is present.
        final JSONArray partsArray = jsonObject.optJSONArray(PARTS_TO_DOWNLOAD);
        if (partsArray != null) {
            partsToDownload.clear();
            for (int i = 0; i < partsArray.length(); i++) {
                try {
                    // A name that PartToDownload lacks is logged and skipped, and a stored ALL
                    // expands as usual.
                    addPartToBeDownloaded(PartToDownload.valueOf(partsArray.getString(i)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public JSONObject parseToJSON() {
        // Null strings are left out. A JSONException is caught and logged, and whatever was put
        // before the failure is returned.
        final JSONObject jsonObject = new JSONObject();
        try {
            // Written unconditionally: org.json drops a key put with a null value, and reading
            // that output back would then throw.
            jsonObject.put(CONTENT_ID, contentId);
            ModelJSONUtils.putStringIfNotNull(jsonObject, ISSUE_NAME, issueName);
            ModelJSONUtils.putStringIfNotNull(jsonObject, ID_FOR_PUBLISHER, idForPublisher);
            ModelJSONUtils.putStringIfNotNull(jsonObject, PRODUCT_ID, productId);
            // A null type writes no key, so reading back keeps MANAGED.
            if (purchaseItemType != null)
                jsonObject.put(PURCHASE_ITEM_TYPE, purchaseItemType.name());
            // Numbers and booleans are always written, so reading back replaces them even when
            // they hold defaults.
            jsonObject.put(IS_NOT_PURCHASABLE, isNotPurchasable);
            jsonObject.put(IS_SUPPLEMENT, isSupplement);
            jsonObject.put(WEB_PREVIEW_DISABLED, webPreviewDisabled);

            ModelJSONUtils.putStringIfNotNull(jsonObject, COVER_URL, coverURL);
            ModelJSONUtils.putStringIfNotNull(jsonObject, COVER_HD_URL, coverHDURL);
            ModelJSONUtils.putStringIfNotNull(jsonObject, COVER_SPARE_URL, coverSpareURL);
            ModelJSONUtils.putStringIfNotNull(jsonObject, COVER_HD_SPARE_URL, coverHDSpareURL);
            jsonObject.put(COVER_TIMESTAMP, coverTimestamp);

            jsonObject.put(PUBLICATION_TIMESTAMP, publicationTimestamp);
            ModelJSONUtils.putStringIfNotNull(jsonObject, PUBLICATION_DATE, publicationDate);
            ModelJSONUtils.putStringIfNotNull(jsonObject, RUBRIC_ID, rubricId);
            jsonObject.put(TAGS, ModelJSONUtils.toJSONArray(tags));

            jsonObject.put(HAS_INDEXES, hasIndexes);
            jsonObject.put(HAS_ENRICHMENT, hasEnrichment);
            jsonObject.put(HAS_REFLOW, hasReflow);
            jsonObject.put(HAS_TABLE_OF_CONTENTS, hasTableOfContents);
            jsonObject.put(SEARCH_ENABLED, searchEnabled);

            ModelJSONUtils.putStringIfNotNull(jsonObject, TABLE_OF_CONTENTS_URL, tableOfContentsURL);
            jsonObject.put(TABLE_OF_CONTENTS_TIMESTAMP, tableOfContentsTimestamp);

            ModelJSONUtils.putStringIfNotNull(jsonObject, PDF_URL, pdfURL);
            ModelJSONUtils.putStringIfNotNull(jsonObject, PDF_SPARE_URL, pdfSpareURL);
            jsonObject.put(PDF_SIZE, pdfSize);
            ModelJSONUtils.putStringIfNotNull(jsonObject, PDF_ORIGINAL_FILE_NAME, pdfOriginalFileName);
            ModelJSONUtils.putStringIfNotNull(jsonObject, PDF_NAME, pdfName);
            ModelJSONUtils.putStringIfNotNull(jsonObject, PDF_DECRYPTION_KEY, pdfDecryptionKey);

            ModelJSONUtils.putStringIfNotNull(jsonObject, INDEXES_URL, indexesURL);
            ModelJSONUtils.putStringIfNotNull(jsonObject, INDEXES_SPARE_URL, indexesSpareURL);
            ModelJSONUtils.putStringIfNotNull(jsonObject, INDEXES_FILE_NAME, indexesFileName);
            jsonObject.put(INDEXES_SIZE, indexesSize);

            ModelJSONUtils.putStringIfNotNull(jsonObject, ENRICHMENT_URL, enrichmentURL);
            ModelJSONUtils.putStringIfNotNull(jsonObject, ENRICHMENT_SPARE_URL, enrichmentSpareURL);
            ModelJSONUtils.putStringIfNotNull(jsonObject, ENRICHMENT_FILE_NAME, enrichmentFileName);
            jsonObject.put(ENRICHMENT_SIZE, enrichmentSize);

            ModelJSONUtils.putStringIfNotNull(jsonObject, REFLOW_URL, reflowURL);
            ModelJSONUtils.putStringIfNotNull(jsonObject, REFLOW_SPARE_URL, reflowSpareURL);
            ModelJSONUtils.putStringIfNotNull(jsonObject, REFLOW_FILE_NAME, reflowFileName);
            jsonObject.put(REFLOW_SIZE, reflowSize);

            // Unset values, a -1 duration and null pages, are left out, so a read back keeps them
            // unset and the application defaults keep applying.
            if (previewDurationInSeconds >= 0)
                jsonObject.put(PREVIEW_DURATION_IN_SECONDS, previewDurationInSeconds);
            if (extractPages != null)
                jsonObject.put(EXTRACT_PAGES, ModelJSONUtils.toJSONArray(extractPages));
            // Written even when empty, which makes a read back replace the reader map.
            jsonObject.put(READER_PROPERTIES, new JSONObject(readerProperties));
            if (readerAd != null)
                jsonObject.put(READER_AD, readerAd);
            ModelJSONUtils.putStringIfNotNull(jsonObject, PDF_KEY, pdfKey);

            // Each article and supplement writes itself through its own parseToJSON.
            final JSONArray articlesArray = new JSONArray();
            for (Article article : articles)
                articlesArray.put(article.parseToJSON());
            jsonObject.put(ARTICLES, articlesArray);

            // Supplements nest recursively, and each writes its own isSupplement flag.
            final JSONArray supplementsArray = new JSONArray();
            for (Issue supplement : supplements)
                supplementsArray.put(supplement.parseToJSON());
            jsonObject.put(SUPPLEMENTS, supplementsArray);

            final JSONArray partsArray = new JSONArray();
            // The names match the enum constants, so valueOf in fillObjectFromJSON reads them
            // back.
            for (PartToDownload part : partsToDownload)
                partsArray.put(part.name());
            jsonObject.put(PARTS_TO_DOWNLOAD, partsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Issues compare by contentId only.
     */
    @Override
    public boolean equals(Object obj) {
        // Only contentId is compared, through TextUtils.equals, so two nil issues with empty ids
        // are equal, and fields such as partsToDownload do not matter.
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return TextUtils.equals(contentId, ((Issue) obj).contentId);
    }

    @Override
    public int hashCode() {
        // Hashes only contentId to match equals. The null branch covers a contentId set to null
        // from outside.
        return contentId == null ? 0 : contentId.hashCode();
    }
}
