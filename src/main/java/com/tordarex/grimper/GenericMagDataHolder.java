/*
 * Holds the state shared by the whole process. onCreate wires up the shared instance, activity
 * tracking, the native library, Firebase, a Volley queue and a two-thread executor, then sets
 * device-dependent AppParameters before local storage is refreshed. loadApplicationData later
 * takes one JSON object: it writes its "parameters" into AppParameters' public static fields by
 * reflection, then replaces or merges the catalogue fields that the lookup methods read. Catalogue
 * lists are swapped whole by plain assignment, while issues pile up in a concurrent map keyed by
 * contentId. The current activity sits in a static weak reference that the lifecycle callbacks
 * keep up to date.
 */
package com.tordarex.grimper;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.firebase.FirebaseApp;
import com.melvarex.helpers.AudioPlayerManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.LandingScreenDisplayMode;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.model.RssFeed;
import com.melvarex.model.StorePurchaseNotificationMode;
import com.melvarex.model.StoreSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: shared instance, current activity, network queue and executor, and the
 * catalogue (issues, rubrics, categories, RSS feeds, plus section, store subscriptions, overview
 * entries) filled by WorkerFragment. Lookups never return null: unknown ids give nil objects.
 */
public class GenericMagDataHolder extends Application {

    private static final String TAG = "GenericMagDataHolder";

    /**
     * The identifier of the home screen's overview entries; catalogues use their own.
     */
    public static final String MAIN_OVERVIEW_IDENTIFIER = "overview";

    /**
     * AppParameters fields set by the device (paths, settings), never by the application data.
     */
    private static final Set<String> LOCAL_PARAMETERS = new HashSet<>(Arrays.asList(
            "APP_ID", "CACHE_FILES_PATH", "ISSUE_FILES_PATH", "IMG_FILES_PATH", "RSS_FILES_PATH",
            "OFFLINE_FILES_PATH", "ISSUE_TABLE_OF_CONTENTS_PATH", "PUSH_DISABLED", "DOWNLOAD_ON_WIFI_ONLY",
            "ANALYTICS_GATHERING_ACTIVATED", "ERROR_REPORTING_ACTIVATED", "PARAMS_LOADED_FROM_CACHE"));

    /**
     * Assigned in onCreate, so code that runs before the Application has been created sees null
     * here.
     */
    private static GenericMagDataHolder sharedInstance;
    /**
     * Weak, so the holder never keeps an activity alive after the system drops it. It starts
     * empty, so getCurrentActivity returns null until the first activity is created.
     */
    private static WeakReference<Activity> currentActivityReference = new WeakReference<>(null);

    private RequestQueue volleyRequestQueue;
    /**
     * A fixed pool of two threads: at most two submitted tasks run at once, and the rest wait in
     * the pool's queue.
     */
    private ExecutorService executor;
    /**
     * Volatile, so a flag written on one thread is seen by reads on other threads without locking.
     */
    private volatile boolean appStartupCompleted;

    /**
     * Concurrent, so lookups from worker threads can run while addIssues inserts. An issue that
     * arrives later with the same contentId replaces the earlier one.
     */
    private final Map<String, Issue> issuesMap = new ConcurrentHashMap<>();
    /**
     * These lists are replaced whole by loadApplicationData or the setters and never edited in
     * place here; readers iterate whichever list was assigned last.
     */
    private List<IssueRubric> rubricList = new ArrayList<>();
    private List<IssueCategory> categoryList = new ArrayList<>();
    private List<RssFeed> rssFeedList = new ArrayList<>();
    private List<PlusSectionCategory> plusSectionCategoryList = new ArrayList<>();
    private List<StoreSubscription> storeSubscriptions = new ArrayList<>();
    /**
     * Keyed by overview identifier; the MAIN_OVERVIEW_IDENTIFIER key holds the home screen's list.
     */
    private Map<String, List<OverviewEntry>> overviewEntriesMap = new HashMap<>();

    public static GenericMagDataHolder getSharedInstance() {
        return sharedInstance;
    }

    /**
     * The last resumed activity still alive, or null.
     */
    @Nullable
    public static Activity getCurrentActivity() {
        return currentActivityReference.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so the later steps of onCreate can already reach getSharedInstance.
        sharedInstance = this;
        // Registered before any activity exists, so the first onActivityCreated is already caught.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        // If the native library is missing, the error is logged and startup carries on.
        try {
            System.loadLibrary("grimper");
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.e(TAG, "native library grimper not loaded", e);
        }

        FirebaseApp.initializeApp(this);

        // The disk cache lives in a "volley" folder under the app cache dir and the network goes
        // through HurlStack. The queue dispatches nothing until start() runs on the next line.
        volleyRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        volleyRequestQueue.start();
        executor = Executors.newFixedThreadPool(2);

        // Runs before the stored-issues refresh on the next line, so the folder paths are already
        // in AppParameters when that refresh runs.
        seedAppParameters();
        LocalStorageManager.getLocalStorageManagerSharedInstance().refreshStoredIssuesMap();
    }

    /**
     * What must be set before any screen: the application id and the storage folders. The rest comes
     * with the application data (WorkerFragment).
     */
    private void seedAppParameters() {
        // The id and the paths below are all listed in LOCAL_PARAMETERS, so loadApplicationData
        // never overwrites them. The four enum defaults further down are reset on every call,
        // while the two null-guarded fields keep any value they already hold.
        AppParameters.APP_ID = getPackageName();
        AppParameters.CACHE_FILES_PATH = getCacheDir().getPath();
        AppParameters.ISSUE_FILES_PATH = makeFolder("issues");
        AppParameters.IMG_FILES_PATH = makeFolder("images");
        AppParameters.RSS_FILES_PATH = makeFolder("rss");
        AppParameters.OFFLINE_FILES_PATH = makeFolder("offline");
        AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH = makeFolder("tableOfContents");
        // Filled only when null, so a list that is already present survives a new onCreate.
        if (AppParameters.SPARE_APPLIANCE_CODES == null) {
            AppParameters.SPARE_APPLIANCE_CODES = new ArrayList<>();
        }
        if (AppParameters.WEB_PREVIEW_TEMPLATE_URL == null) {
            AppParameters.WEB_PREVIEW_TEMPLATE_URL = "";
        }
        // Switches on these never see null.
        AppParameters.LANDING_SCREEN_DISPLAY_MODE = LandingScreenDisplayMode.ALWAYS_DISPLAYED;
        AppParameters.STORE_PURCHASE_NOTIFICATION_MODE = StorePurchaseNotificationMode.NONE;
        AppParameters.COVER_BAND_PLACEMENT_STRATEGY = CoverBandPlacement.NONE;
        AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY = CorporateAutoConnect.NONE;
    }

    /**
     * Creates the folder under the app's private files dir; mkdirs also creates any missing
     * parents. The path is returned whether the folder existed before or not.
     */
    private String makeFolder(String name) {
        File folder = new File(getFilesDir(), name);
        if (!folder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
        }
        return folder.getPath();
    }

    public RequestQueue getVolleyRequestQueue() {
        return volleyRequestQueue;
    }

    /**
     * Handed out as a plain Executor, so callers can submit work but cannot shut the pool down
     * through this type.
     */
    public Executor getExecutor() {
        return executor;
    }

    public boolean isAppStartupCompleted() {
        return appStartupCompleted;
    }

    public void setAppStartupCompleted(boolean appStartupCompleted) {
        this.appStartupCompleted = appStartupCompleted;
    }

    /**
     * Called when the task is swiped away: stops the audio and removes the notifications. Downloads,
     * previews and bookmarks are saved by their managers on each change.
     */
    public void cleanupResources() {
        // Null-checked: the podcast audio is stopped only when a manager is returned.
        PodcastManager podcastManager = PodcastManager.getPodcastManager();
        if (podcastManager != null) {
            podcastManager.stopAudio();
        }
        AudioPlayerManager.getInstance(this).pause();
        // cancelAll removes every notification this app has posted.
        NotificationManagerCompat.from(this).cancelAll();
    }

    // region application data

    /**
     * Fills AppParameters and the catalogue from the "data" of fetchApplicationData:
     * <pre>
     * {"parameters": {"&lt;AppParameters field name&gt;": value, ...},
     *  "issues": [Issue], "rubrics": [IssueRubric], "categories": [IssueCategory],
     *  "rssFeeds": [RssFeed], "plusSection": [PlusSectionCategory],
     *  "storeSubscriptions": [{"rubricIds": [String], "offers": [StoreSubscriptionOffer]}],
     *  "overviewEntries": {"&lt;identifier&gt;": [OverviewEntry], ...}}
     * </pre>
     * Parameter values take the field's type: string, boolean, number, "#RRGGBB" for int colours,
     * array for lists, object for JSONObject, the constant's name for enums. A missing key keeps
     * the current value.
     */
    public void loadApplicationData(JSONObject data) {
        // Parameters are applied first, so the issue and list parsing below runs after
        // AppParameters has been updated.
        JSONObject parameters = data.optJSONObject("parameters");
        if (parameters != null) {
            fillAppParameters(parameters);
        }

        JSONArray issuesArray = data.optJSONArray("issues");
        if (issuesArray != null) {
            // Issues are merged, not replaced: issues with other ids stay, and matching ids are
            // overwritten. For example, a map holding {101} plus data [102] gives {101, 102}.
            addIssues(parseList(issuesArray, Issue::new));
        }
        JSONArray rubricsArray = data.optJSONArray("rubrics");
        if (rubricsArray != null) {
            // Each remaining key replaces its whole list. An absent key, or one whose value is not
            // an array, leaves the current list as it is.
            rubricList = parseList(rubricsArray, IssueRubric::new);
        }
        JSONArray categoriesArray = data.optJSONArray("categories");
        if (categoriesArray != null) {
            categoryList = parseList(categoriesArray, IssueCategory::new);
        }
        JSONArray rssFeedsArray = data.optJSONArray("rssFeeds");
        if (rssFeedsArray != null) {
            rssFeedList = parseList(rssFeedsArray, RssFeed::new);
        }
        JSONArray plusSectionArray = data.optJSONArray("plusSection");
        if (plusSectionArray != null) {
            plusSectionCategoryList = parseList(plusSectionArray, PlusSectionCategory::new);
        }
        JSONArray storeSubscriptionsArray = data.optJSONArray("storeSubscriptions");
        if (storeSubscriptionsArray != null) {
            storeSubscriptions = parseStoreSubscriptions(storeSubscriptionsArray);
        }
        JSONObject overviewEntriesObject = data.optJSONObject("overviewEntries");
        if (overviewEntriesObject != null) {
            // Replaces the whole map, so any identifier missing from the new object now gets an
            // empty list from getOverviewEntries.
            overviewEntriesMap = parseOverviewEntries(overviewEntriesObject);
        }
    }

    /**
     * Supplies a fresh model for each JSON element, so every list item is its own instance for
     * fillObjectFromJSON to fill. It is used with constructor references such as Issue::new.
     */
    private interface ModelFactory<T> {
        T create();
    }

    /**
     * Keeps the element order. Non-object elements are skipped, and an element whose fill throws
     * JSONException is reported and dropped while the rest are kept. For example, [{good}, 5,
     * {bad}] gives a one-item list.
     */
    private <T extends com.melvarex.model.JSONParcelable> List<T> parseList(JSONArray jsonArray, ModelFactory<T> factory) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject == null) {
                continue;
            }
            try {
                T item = factory.create();
                item.fillObjectFromJSON(jsonObject);
                list.add(item);
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
        return list;
    }

    private List<StoreSubscription> parseStoreSubscriptions(JSONArray jsonArray) {
        List<StoreSubscription> subscriptions = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject subscriptionObject = jsonArray.optJSONObject(i);
            if (subscriptionObject == null) {
                continue;
            }
            // A subscription is added even when it has neither key, which gives one with no rubric
            // ids and no offers.
            StoreSubscription storeSubscription = new StoreSubscription();
            JSONArray rubricIds = subscriptionObject.optJSONArray("rubricIds");
            if (rubricIds != null) {
                List<String> ids = new ArrayList<>();
                for (int j = 0; j < rubricIds.length(); j++) {
                    // optString renders each element as text, so a numeric id such as 7 arrives as
                    // "7".
                    ids.add(rubricIds.optString(j));
                }
                storeSubscription.addAssociatedRubricIds(ids);
            }
            JSONArray offers = subscriptionObject.optJSONArray("offers");
            if (offers != null) {
                // Offers go through parseList, so a bad offer is reported and dropped while the
                // others are added in order.
                for (StoreSubscription.StoreSubscriptionOffer offer : parseList(offers, StoreSubscription.StoreSubscriptionOffer::new)) {
                    storeSubscription.addStoreSubscriptionOffer(offer);
                }
            }
            subscriptions.add(storeSubscription);
        }
        return subscriptions;
    }

    private Map<String, List<OverviewEntry>> parseOverviewEntries(JSONObject jsonObject) {
        Map<String, List<OverviewEntry>> entriesMap = new HashMap<>();
        // Each identifier comes once. The order does not matter, since the results go into a
        // HashMap.
        Iterator<String> identifiers = jsonObject.keys();
        while (identifiers.hasNext()) {
            String identifier = identifiers.next();
            // A value that is not an array still gives its identifier an entry, mapped to an empty
            // list.
            JSONArray entriesArray = jsonObject.optJSONArray(identifier);
            List<OverviewEntry> entries = new ArrayList<>();
            if (entriesArray != null) {
                for (int i = 0; i < entriesArray.length(); i++) {
                    JSONObject entryObject = entriesArray.optJSONObject(i);
                    // Entries that are not objects, and those for which createFromJSON returns
                    // null, are skipped.
                    OverviewEntry entry = entryObject == null ? null : OverviewEntry.createFromJSON(entryObject);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }
            entriesMap.put(identifier, entries);
        }
        return entriesMap;
    }

    private void fillAppParameters(JSONObject parameters) {
        Iterator<String> keys = parameters.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // An explicit JSON null keeps the current value, just as a missing key does.
            // Device-set keys are skipped whatever they hold.
            if (LOCAL_PARAMETERS.contains(key) || parameters.isNull(key)) {
                continue;
            }
            try {
                // getField finds only public fields, inherited ones included. A key with no such
                // field throws NoSuchFieldException and is ignored.
                Field field = AppParameters.class.getField(key);
                // Only static, non-final fields are written: set(null, …) needs a static field,
                // and a final field would refuse the write.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    setAppParameter(field, parameters, key);
                }
            } catch (NoSuchFieldException e) {
                // a parameter this version does not know
            } catch (IllegalAccessException | IllegalArgumentException | JSONException e) {
                // A value of the wrong type, an unknown enum name or a bad colour is logged and
                // skipped, and the keys after it are still applied.
                android.util.Log.e(TAG, "bad parameter " + key, e);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setAppParameter(Field field, JSONObject parameters, String key) throws IllegalAccessException, JSONException {
        // Dispatches on the field's declared type. A field of any other type, such as double or
        // Map, is left unchanged without an error.
        Class<?> type = field.getType();
        if (type == String.class) {
            field.set(null, parameters.getString(key));
        } else if (type == boolean.class) {
            field.setBoolean(null, parameters.getBoolean(key));
        } else if (type == int.class) {
            // get() returns the raw value, so a "#…" string can be told apart from a number before
            // a parser is chosen.
            Object value = parameters.get(key);
            if (value instanceof String && ((String) value).startsWith("#")) {
                // Color.parseColor returns a packed ARGB int; for example, "#FF8800" becomes
                // 0xFFFF8800, with full alpha.
                field.setInt(null, Color.parseColor((String) value));
            } else {
                field.setInt(null, parameters.getInt(key));
            }
        } else if (type == long.class) {
            field.setLong(null, parameters.getLong(key));
        } else if (type == JSONObject.class) {
            field.set(null, parameters.getJSONObject(key));
        } else if (type == List.class) {
            JSONArray jsonArray = parameters.getJSONArray(key);
            // Reads the element type from the generic declaration: a List<Integer> takes getInt
            // for each element, and any other element type takes getString.
            boolean integers = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] == Integer.class;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(integers ? (Object) jsonArray.getInt(i) : jsonArray.getString(i));
            }
            // A new list replaces the field, so the previous contents are dropped, not merged.
            field.set(null, list);
        } else if (type.isEnum()) {
            // The name is uppercased with Locale.US, so "none" sets NONE whatever the device
            // locale. An unknown name makes valueOf throw IllegalArgumentException, which
            // fillAppParameters logs.
            field.set(null, Enum.valueOf((Class<Enum>) type, parameters.getString(key).toUpperCase(Locale.US)));
        }
    }

    // endregion

    // region catalogue

    /**
     * A supplement is found through the issue that holds it.
     */
    public Issue getIssueByContentId(String contentId) {
        // A null id skips both lookups and falls through to a fresh nil Issue.
        Issue issue = contentId == null ? null : issuesMap.get(contentId);
        if (issue == null && contentId != null) {
            // Supplements are searched only after a top-level miss, by walking every parent's
            // supplements; the map has no fixed iteration order.
            for (Issue parent : issuesMap.values()) {
                for (Issue supplement : parent.getSupplementsList()) {
                    if (contentId.equals(supplement.contentId)) {
                        return supplement;
                    }
                }
            }
        }
        // A fresh nil object is created on every miss, so callers must test isNil() rather than
        // compare instances.
        return issue != null ? issue : new Issue();
    }

    public java.util.Collection<Issue> getIssues() {
        // A live view of the concurrent map: later addIssues calls show up in it, and iterating it
        // does not throw while inserts happen.
        return issuesMap.values();
    }

    public void addIssues(List<Issue> issues) {
        for (Issue issue : issues) {
            // Nil issues are never stored, so a lookup never returns a stored nil issue.
            if (!issue.isNil()) {
                issuesMap.put(issue.contentId, issue);
            }
        }
    }

    public IssueRubric getRubricById(String rubricId) {
        for (IssueRubric rubric : rubricList) {
            // TextUtils.equals treats two nulls as equal, so a null id matches a rubric whose id
            // is null.
            if (TextUtils.equals(rubric.getRubricId(), rubricId)) {
                return rubric;
            }
        }
        return new IssueRubric();
    }

    /**
     * The issue's own rubric when it is known, else the first rubric listing the issue.
     */
    public IssueRubric getRubricForContentId(String contentId) {
        Issue issue = getIssueByContentId(contentId);
        // The issue's own rubricId is tried first. If that rubric is not in the list, the method
        // falls through to the scan instead of returning a nil rubric.
        if (!issue.isNil() && !TextUtils.isEmpty(issue.rubricId)) {
            IssueRubric rubric = getRubricById(issue.rubricId);
            if (!rubric.isNil()) {
                return rubric;
            }
        }
        for (IssueRubric rubric : rubricList) {
            // The scan uses the contentId as given, so a supplement is matched by its own id. The
            // first rubric in list order wins.
            if (rubric.getContentIds().contains(contentId)) {
                return rubric;
            }
        }
        return new IssueRubric();
    }

    public void setRubricList(List<IssueRubric> rubricList) {
        this.rubricList = rubricList;
    }

    public IssueCategory getCategoryById(String categoryId) {
        for (IssueCategory category : categoryList) {
            if (TextUtils.equals(category.getCategoryId(), categoryId)) {
                return category;
            }
        }
        return new IssueCategory();
    }

    public void setCategoryList(List<IssueCategory> categoryList) {
        this.categoryList = categoryList;
    }

    public List<RssFeed> getRssFeedList() {
        return rssFeedList;
    }

    public RssFeed getRssFeedByURL(String feedUrl) {
        for (RssFeed rssFeed : rssFeedList) {
            // A feed matches when the URL is any one of its feed URLs; the first such feed in list
            // order wins.
            if (rssFeed.getFeedUrls().contains(feedUrl)) {
                return rssFeed;
            }
        }
        return new RssFeed();
    }

    public RssFeed getRssFeedByTitle(String title) {
        for (RssFeed rssFeed : rssFeedList) {
            if (TextUtils.equals(rssFeed.getTitle(), title)) {
                return rssFeed;
            }
        }
        return new RssFeed();
    }

    public void setRssFeedList(List<RssFeed> rssFeedList) {
        this.rssFeedList = rssFeedList;
    }

    public List<PlusSectionCategory> getPlusSectionCategoryList() {
        return plusSectionCategoryList;
    }

    public void setPlusSectionCategoryList(List<PlusSectionCategory> plusSectionCategoryList) {
        this.plusSectionCategoryList = plusSectionCategoryList;
    }

    public List<StoreSubscription> getStoreSubscriptions() {
        return storeSubscriptions;
    }

    public void setStoreSubscriptions(List<StoreSubscription> storeSubscriptions) {
        this.storeSubscriptions = storeSubscriptions;
    }

    /**
     * The overview modules listed under that identifier (null for the home screen's, else a
     * catalogue's), empty when unknown.
     */
    public List<OverviewEntry> getOverviewEntries(String identifier) {
        // A null identifier maps to MAIN_OVERVIEW_IDENTIFIER, so the home screen passes null.
        List<OverviewEntry> overviewEntries = overviewEntriesMap.get(identifier == null ? MAIN_OVERVIEW_IDENTIFIER : identifier);
        // An unknown identifier gives Collections.emptyList(), which is immutable. A known
        // identifier returns the stored list itself.
        return overviewEntries != null ? overviewEntries : Collections.emptyList();
    }

    public void setOverviewEntriesMap(Map<String, List<OverviewEntry>> overviewEntriesMap) {
        this.overviewEntriesMap = overviewEntriesMap;
    }

    // endregion

    private final ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            // Also set at creation, so an activity can be reached during its own onCreate, before
            // it resumes.
            currentActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Resuming makes the returning activity current again, for example after going back to
            // an earlier screen.
            currentActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Cleared only when the destroyed activity is the current one, so finishing a
            // background activity leaves the foreground one in place.
            if (currentActivityReference.get() == activity) {
                currentActivityReference = new WeakReference<>(null);
            }
        }
    };
}
