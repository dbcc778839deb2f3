/*
 * Holds the program's shared values as public static final fields of one class, with no methods
 * and no instance state. Most fields are exact strings: keys for stored or passed values, JSON
 * parameter names, Intent action and category names, fragment tags, file and folder names and date
 * patterns. The rest are integer codes, two ratios and server addresses. The one derived field,
 * FETCH_APPLICATION_DATA_URL, joins a private base address with an endpoint name. Every key is
 * matched by its exact, case-sensitive value, so editing a value changes which entry is matched,
 * while a field's name matters only to Java code.
 */
package com.melvarex.model;

/**
 * List of generic constants used around the project
 */
public class GenericConst {

    /**
     * Held as a String, so it compares as text rather than as a number: by compareTo, "5.10" sorts
     * before "5.9" because '1' comes before '9'.
     */
    public static final String SOFTWARE_VERSION_NUMBER = "5.9";

    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * A format pattern with one %s slot for a file name under the fonts asset folder:
     * String.format(FONTS_ASSET_PATH, "a.ttf") gives "fonts/a.ttf".
     */
    public static final String FONTS_ASSET_PATH = "fonts/%s";

    public static final String ISSUE_ROOT_DIR = "ISSUE_ROOT_DIR";

    public static final String ISSUE_PRICE = "ISSUE_PRICE";

    /**
     * Kept to ten decimal places; comparisons against other doubles built from it carry normal
     * floating-point rounding.
     */
    public static final double GOLDEN_RATIO = 1.6180339887;
    public static final double ISO_A4_RATIO = 1.294117647;

    public static final String PDF_DECRYPTION_KEY   = "PDF_DECRYPTION_KEY";
    public static final String READER_AD            = "READER_AD";
    public static final String ISSUE_DIR_PATH       = "ISSUE_DIR_PATH";
    public static final String HAS_TABLE_OF_CONTENTS= "HAS_TABLE_OF_CONTENTS";
    public static final String HAS_INDEXES          = "HAS_INDEXES";
    /**
     * A bare folder name with no separator, so it has to be joined to a parent directory, as in
     * new File(issueDir, REFLOW_FOLDER), before it names a path.
     */
    public static final String REFLOW_FOLDER        = "reflow";
    public static final String ENRICHMENT_FOLDER    = "enrichment";
    public static final String PLAY_MODE            = "PLAY_MODE";
    /**
     * The stored key is "LAST_SELECTED_PAGE", without the REFLOW_ prefix the field name has, so
     * code reading the value back must use this field, not a string spelled from the name.
     */
    public static final String REFLOW_LAST_SELECTED_PAGE    = "LAST_SELECTED_PAGE";
    // Boolean to make the reflow of opening only if the issue has one
    public static final String REFLOW_FORCED_OPEN   = "REFLOW_FORCED_OPEN";
    public static final String HAS_REFLOW           = "HAS_REFLOW";
    public static final String ID_FOR_PUBLISHER     = "ID_FOR_PUBLISHER";
    public static final String CONTENT_DATE         = "CONTENT_DATE";
    public static final String DOCUMENT_NAME        = "DOCUMENT_NAME";
    public static final String CURRENT_PAGE         = "CURRENT_PAGE";

    // Keywords list and number of search pages, saved in case of paged search.
    public static final String PAGED_SEARCH_KEYWORDS         = "PAGED_SEARCH_KEYWORDS";
    public static final String PAGED_SEARCH_LOOKUP_PAGES     = "PAGED_SEARCH_LOOKUP_PAGES";

    /**
     * The value is camelCase while most neighbouring keys are upper case; matching is
     * case-sensitive, so "FILTERED_KEYWORDS" would not find the same entry.
     */
    public static final String FILTERED_KEYWORDS             = "filteredKeywords";

    public static final String START_PAGE           = "START_PAGE";
    public static final String READING_DIRECTION    = "READING_DIRECTION";
    /**
     * Another camelCase value among upper-case keys; only this exact spelling matches.
     */
    public static final String SIBLING_ISSUE_DISPLAYED_FROM = "siblingIssueDisplayedFrom";
    public static final String READER_MODE          = "readerMode";

    public static final String MEDIA_STATUS         = "status";
    public static final String OS                   = "os";
    public static final String ANDROID              = "ANDROID";

    // Application default preferences name.
    public static final String DISPLAY_AVAILABLE_SUBS       = "display_available_subs";
    /**
     * Preference names in this group use lower snake case, and the value does not repeat the field
     * name, as in IS_MOZZO_READER_PREF_NAME mapping to "mozzo_reader".
     */
    public static final String IS_MOZZO_READER_PREF_NAME    = "mozzo_reader";
    public static final String IS_FREE_APP_PREF_NAME        = "is_free_app";
    public static final String USER_FEEDBACK_SENT_PREF_NAME = "user_feedback_sent";
    public static final String ISSUE_READ_COUNT_PREF_NAME   = "issue_read_count";
    public static final String LAST_ISSUE_READ_TIMESTAMP_PREF_NAME  = "last_issue_read_timestamp";
    public static final String SPLASH_SCREEN_BACKGROUND_URL_PREF_NAME   = "splash_bk_url";
    public static final String SPLASH_SCREEN_LOGO_URL_PREF_NAME         = "splash_logo_url";
    public static final String SPLASH_SCREEN_SIGNATURE_LOGO_URL_PREF_NAME    = "splash_signature_logo_url";
    public static final String VERSION_CODE_PREF_NAME                       = "version_code";

    // Number of issues displayed on a rubric preview
    public static final int ISSUES_COUNT_ON_RUBRIC_PREVIEW               = 12;

    /**
     * Each code is one unit letter followed by a count, so the five values stay distinct: one week
     * is d7, one month m1, three months m3, six months m6 and one year y1.
     */
    public static final String PERIODICITY_ONE_WEEK         = "d7";
    public static final String PERIODICITY_ONE_MONTH        = "m1";
    public static final String PERIODICITY_THREE_MONTHS     = "m3";
    public static final String PERIODICITY_SIX_MONTHS       = "m6";
    public static final String PERIODICITY_ONE_YEAR         = "y1";

    /**
     * A file name with its extension, joined to a directory by the caller, like the folder names
     * above.
     */
    public static final String INDEXES_FILE_NAME            = "indexes.idx";

    // Localization date formats
    public static final String SOURCE_DATE_FORMAT           = "yyyy-MM-dd";
    /**
     * HH is the hour of day from 00 to 23, so if a length of 3725 seconds is formatted in UTC it
     * shows as 01:02:05.
     */
    public static final String TIME_FORMAT_IN_HOURS         = "HH:mm:ss";
    /**
     * Without an hour field, minutes wrap at 60: formatted in UTC, 3725 seconds shows as 02:05 and
     * the hour is lost, which is why the HH:mm:ss pattern exists alongside it.
     */
    public static final String TIME_FORMAT_IN_MINUTES       = "mm:ss";
    /**
     * kk is an hour from 1 to 24 and Z is a numeric zone such as +0000. EEE and MMM are day and
     * month names, so parsing English names needs a formatter built with an English locale.
     */
    public static final String RSS_DATE_FORMAT_1            = "EEE, dd MMM yyyy kk:mm:ss Z";
    /**
     * The quoted 'T' is a literal separator, and XXX is an ISO 8601 offset with a colon, such as
     * +02:00, or the letter Z for UTC.
     */
    public static final String RSS_DATE_FORMAT_2            = "yyyy-MM-dd'T'HH:mm:ssXXX";

    // Fragment tags
    public static final String ISSUE_TABLE_OF_CONTENTS_FRAGMENT_TAG     = "table_of_contents";
    /**
     * Each fragment tag here is a distinct string, so looking one up by tag cannot return a
     * fragment registered under another tag.
     */
    public static final String CORPORATE_CONNECTION_FRAGMENT_TAG        = "corporate_connection_fragment";
    public static final String STORE_SUBSCRIPTION_OWNED_FRAGMENT_TAG    = "store_subscription_owned_fragment";
    public static final String STORE_SUBSCRIPTION_AVAILABLE_FRAGMENT_TAG= "store_subscription_available_fragment";
    public static final String FULLSCREEN_FRAGMENT_TITLE                = "fullscreen_fragment";
    public static final String SEARCH_OPTIONS_FRAGMENT_TAG              = "search_options_fragment";
    public static final String SEARCH_DETAIL_FRAGMENT_TAG               = "search_detail_fragment";
    public static final String READER_TABLE_OF_CONTENTS_FRAGMENT_TAG    = "reader_table_of_contents_fragment";
    public static final String READER_SEARCH_LIST_FRAGMENT_TAG          = "reader_search_list_fragment";
    public static final String EDITOR_SUBSCRIPTION_FRAGMENT_TAG         = "editor_subscription_fragment";
    public static final String READER_RAILWAY_FRAGMENT_TAG              = "reader_railway_fragment";
    public static final String READER_BOOKMARKS_FRAGMENT_TAG            = "reader_bookmarks_fragment";
    public static final String BOOKMARKS_FRAGMENT_TAG                   = "bookmarks_fragment";
    public static final String READER_MENU_FRAGMENT_TAG                 = "reader_menu_fragment";
    public static final String SETTINGS_FRAGMENT_TAG                    = "settings_fragment";
    public static final String DOWNLOAD_FRAGMENT_TAG                    = "download_fragment";
    public static final String CATALOG_FRAGMENT_TAG                     = "catalog_fragment";
    public static final String PODCAST_FRAGMENT_TAG                     = "podcast_fragment";
    public static final String LANDING_SCREEN_FRAGMENT_TAG              = "landing_screen_fragment";
    public static final String USER_FEEDBACK_FRAGMENT_TAG               = "user_feedback_fragment";
    public static final String EXTRACTS_FRAGMENT_TAG                    = "extracts_fragment";
    public static final String ABOUT_FRAGMENT_TAG                       = "about_fragment";
    public static final String USER_CONSENT_POPUP_FRAGMENT_TAG          = "user_consent_popup_fragment";
    public static final String CONSENT_FRAGMENT_TAG                     = "consent_fragment";
    public static final String PERSISTENT_DIALOG_TAG                    = "persistent_dialog_tag";

    public static final String MC_SEARCH_FRAGMENT_TAG                   = "mc_search_web_fragment";
    public static final String BUY_POPUP_FRAGMENT_TAG                   = "buy_popup_fragment";
    public static final String REFLOW_GALLERY_FRAGMENT_TAG             = "reflow_gallery_fragment";
    public static final String WORK_FRAGMENT_TAG                        = "work_fragment";
    public static final String WEB_FRAGMENT_TAG                         = "web_fragment";

    // Zoom factor of reflow view
    public static final String REFLOW_ZOOM_FACTOR = "reflow_zoom_factor";

    /**
     * The value is "SEARCH_ENABLED", without the READER_ prefix in the field name; only this exact
     * string matches.
     */
    public static final String READER_SEARCH_ENABLED = "SEARCH_ENABLED";

    // Audio player
    public static final String ACTION_AUDIO_PLAY = "com.tordarex.grimper.audioplayer.ACTION_PLAY";
    /**
     * Intent actions match by exact string, so ACTION_AUDIO_PAUSE and ACTION_AUDIO_PLAYER_PAUSE
     * further down are different actions, and a receiver listening for one does not get the other.
     */
    public static final String ACTION_AUDIO_PAUSE = "com.tordarex.grimper.audioplayer.ACTION_PAUSE";
    public static final String ACTION_AUDIO_SET_POSITION = "com.tordarex.grimper.audioplayer.ACTION_SET_POSITION";
    public static final String ACTION_AUDIO_FORWARD = "com.tordarex.grimper.audioplayer.ACTION_FORWARD";
    public static final String ACTION_AUDIO_REWIND = "com.tordarex.grimper.audioplayer.ACTION_REWIND";
    public static final String ACTION_AUDIO_SET_SPEED = "com.tordarex.grimper.audioplayer.ACTION_SET_SPEED";
    public static final String ACTION_AUDIO_STOP = "com.tordarex.grimper.audioplayer.ACTION_STOP";

    /**
     * Ends in PLAY_NEW_AUDIO with no ACTION_ segment, unlike the player actions above; code must
     * use this exact value.
     */
    public static final String ACTION_PLAY_NEW_AUDIO = "com.tordarex.grimper.audioplayer.PLAY_NEW_AUDIO";

    // Text to speech
    public static final String ACTION_TTS_PLAY = "com.tordarex.grimper.tts.ACTION_PLAY";
    /**
     * These differ from the audio player actions only in their middle segment, so a TTS pause and
     * an audio pause are separate actions and each needs its own handling.
     */
    public static final String ACTION_TTS_PAUSE = "com.tordarex.grimper.tts.ACTION_PAUSE";
    public static final String ACTION_TTS_STOP = "com.tordarex.grimper.tts.ACTION_STOP";

    // Download
    public static final String ACTION_RESUME_DOWNLOAD = "com.tordarex.grimper.action.RESUME_DOWNLOAD";
    /**
     * Four separate actions, so a handler that wants to react to both stopping and cancelling a
     * download has to match both strings.
     */
    public static final String ACTION_START_DOWNLOAD = "com.tordarex.grimper.action.START_DOWNLOAD";
    public static final String ACTION_STOP_DOWNLOAD = "com.tordarex.grimper.action.STOP_DOWNLOAD";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.tordarex.grimper.action.CANCEL_DOWNLOAD";

    // Media categories
    public static final String CATEGORY_TTS = "com.tordarex.grimper.category.TTS";
    /**
     * When used as Intent categories, an Intent matches a filter only if the filter lists every
     * category the Intent carries.
     */
    public static final String CATEGORY_PODCAST = "com.tordarex.grimper.category.PODCAST";
    public static final String CATEGORY_DOWNLOAD = "com.tordarex.grimper.category.DOWNLOAD";

    // Media parameters
    public static final String AUDIO_URLS = "audio_urls";
    /**
     * The value "audio_url" differs from AUDIO_URLS' "audio_urls" by a single trailing letter, so
     * these two keys are easy to mix up.
     */
    public static final String AUDIO_MEDIA_URL = "audio_url";
    public static final String MEDIA_IMAGE_URL = "image_url";
    public static final String AUDIO_SPEED = "audio_speed";
    public static final String MEDIA_POSITION = "media_position";
    public static final String MEDIA_LENGTH = "media_length";
    public static final String SUB_TITLE = "sub_title";


    /**
     * Neither type uses 0, so an int field left at its default value matches no purchase type.
     */
    public static final int PURCHASE_TYPE_IN_APP          = 1;
    public static final int PURCHASE_TYPE_SUBSCRIPTION    = 2;

    // ============================= Billing error codes =========================================

    public static final int BILLING_ERROR_DEFAULT         = 1;
    /**
     * Codes 1, 7 and 11 are distinct, so each can be matched on its own; no other numbers are
     * defined here.
     */
    public static final int BILLING_ERROR_ALREADY_OWNED   = 7;
    public static final int BILLING_NETWORK_ERROR         = 11;

    // ============================= Products and Subscriptions json parameters ====================================

    public static final String PRODUCT_TYPE     = "productType";
    /**
     * JSON keys in this group are camelCase and compared exactly; FORMER_PRODUCT_ID and
     * FORMER_PURCHASE_TOKEN differ from the current ones only by the "former" prefix.
     */
    public static final String PRODUCT_ID       = "productId";
    public static final String FORMER_PRODUCT_ID= "formerProductId";
    public static final String PURCHASE_TOKEN   = "purchaseToken";
    public static final String FORMER_PURCHASE_TOKEN   = "formerPurchaseToken";
    public static final String RANDOM           = "random";
    public static final String USER_ID          = "userId";
    public static final String UUID             = "uuId";
    public static final String START_DATE       = "startDate";
    public static final String END_DATE         = "endDate";
    public static final String AUTO_RENEWING    = "autoRenewing";
    public static final String PERIODICITY      = "periodicity";
    public static final String COMPILATION_TYPE = "compilationType";
    public static final String VISIBLE          = "visible";
    /**
     * The field name says in-app but the key is plain "products", so the JSON side uses the
     * shorter word.
     */
    public static final String IN_APP_PRODUCTS  = "products";
    public static final String SUBSCRIPTIONS    = "subscriptions";
    public static final String IN_APP_HISTORY   = "inAppsHistory";
    public static final String SUBS_HISTORY     = "subsHistory";

    // ============================= Intent ===============================================================

    public static final String ACTION_PREFIX                = "mozzo://";
    /**
     * Keys in this group mostly start with "action_" in snake case; ACTION_MAIL_TO is "to", and
     * ACTION_MCI_SEARCH and ACTION_RVF_SEARCH are camelCase.
     */
    public static final String ACTION_PARAM_IDENTIFIER      = "action_identifier";
    public static final String ACTION_MAIL_TO                = "to";
    public static final String ACTION_PARAM_PROTECTION_NAME = "protection_algorithm";
    public static final String ACTION_PARAM_URL             = "action_url";
    public static final String ACTION_PARAM_JSON            = "action_json";
    public static final String ACTION_PARAM_STORE_URL       = "action_store_url";
    public static final String ACTION_MCI_SEARCH            = "mciSearch";
    public static final String ACTION_RVF_SEARCH            = "rvfSearch";
    /**
     * A full dotted action string, unlike the short "action" key on the next lines; the two are
     * not interchangeable.
     */
    public static final String ACTION_READ                  = "com.tordarex.grimper.action.READ";
    public static final String ACTION                       = "action";
    public static final String ACTION_OVERVIEW_ENTRIES_IDENTIFIER = "overview_entries_identifier";
    public static final String CATEGORY_ACTION              = "com.tordarex.grimper.category.ACTION";
    public static final String CATEGORY_AUDIO_PLAYER        = "com.tordarex.grimper.category.AUDIO_PLAYER";
    /**
     * These three use the "action" namespace segment, not "audioplayer", so they never equal the
     * ACTION_AUDIO_* values above.
     */
    public static final String ACTION_AUDIO_PLAYER_PAUSE    = "com.tordarex.grimper.action.AUDIO_PLAYER_PAUSE";
    public static final String ACTION_AUDIO_PLAYER_NEXT     = "com.tordarex.grimper.action.AUDIO_PLAYER_NEXT";
    public static final String ACTION_AUDIO_PLAYER_PREV     = "com.tordarex.grimper.action.AUDIO_PLAYER_PREV";

    public static final String INTENT_CATEGORY              = "intent_category";



    // =========================== Download management shared prefs keys ======================================

    public static final String SYSTEM_PREFS = "system_prefs";

    // ============================= User login behavior =================================================

    public static final String PROFILES     = "profiles";
    /**
     * LOGIN and NEW_LOGIN are separate keys, "login" and "newLogin", so a value stored under one
     * is not read by the other.
     */
    public static final String LOGIN        = "login";
    public static final String NEW_LOGIN    = "newLogin";
    public static final String PASSWORD     = "password";
    public static final String TOKEN        = "token";
    public static final String KIOSK_USER_TOKEN = "kioskUserToken";

    // ====================== Keys used to interact with the corporate user cache ==========================
    public static final String CORPORATE_PROFILE        = "profile";


    // ====================== Re-flow =====================================================================
    public static final String REFLOW_GALLEY_URL= "http://reflow.launchgallery.example";


    // ============================= Network values/parameters ========================================================

    public static final String APP_ID_PARAM = "appId";
    /**
     * Network parameters are short camelCase names that travel as exact keys.
     */
    public static final String REGISTRATION_ID_PARAM = "regId";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String MESSAGE = "message";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String ERROR_CODE = "errorCode";
    public static final String OFFSET = "offset";
    public static final String CONTEXT = "context";
    public static final String LOCALE       = "locale";
    public static final String COLOR = "color";
    public static final String VERSION = "version";
    public static final String ANDROID_VERSION = "androidVersion";
    public static final String CURRENT_TS = "currentTs";
    /**
     * The field name is plural but the value is singular "contentTs", so the value must be used as
     * written.
     */
    public static final String CONTENTS_TS = "contentTs";
    public static final String SCREEN_RESOLUTION = "screenResolution";
    public static final String ISSUE_DISPLAY_RANGE = "issueDisplayRange";
    /**
     * Upper case, unlike the camelCase network keys around it; only exact matches count.
     */
    public static final String DEBUG_ENVIRONMENT = "DEBUG";

    // ============================= Tracking =================================================

    public static final String TRACKING_CONSENT = "trackingConsent";

    // ============================= Sharing ====================================================================

    public static final String ARTICLE_URL = "articleUrl";
    public static final String FILE_URL = "fileUrl";
    /**
     * The value capitalises URL as "iconURL", while the sharing keys above use "Url"; the two
     * forms do not match each other.
     */
    public static final String ICON_URL = "iconURL";


    // ============================= Searches ====================================================================

    public static final String SEARCH_ID = "searchId";
    public static final String SEARCH_MODE = "searchMode";
    /**
     * The three search modes are upper-case words, so a lower-case "and" would not match
     * SEARCH_MODE_AND.
     */
    public static final String SEARCH_MODE_AND = "AND";
    public static final String SEARCH_MODE_OR   = "OR";
    public static final String SEARCH_MODE_EQUAL= "EQUAL";

    // ============================= Rubrics =================================================================

    public static final String RUBRICS      = "rubrics";
    /**
     * Singular and plural keys, "rubricId" and "rubricIds", name separate entries; the same
     * pattern appears for categories and contents below.
     */
    public static final String RUBRIC_ID    = "rubricId";
    public static final String RUBRIC_IDS   = "rubricIds";
    public static final String OFFERED_ISSUES = "offeredIssues";
    public static final String ISSUES       = "issues";

    // ============================= Article =================================================================

    public static final String CONTAINER_ID= "containerId";
    /**
     * PROTECTION_ALGORITHM is camelCase, while ACTION_PARAM_PROTECTION_NAME in the Intent group is
     * "protection_algorithm"; the two keys are distinct.
     */
    public static final String ARTICLE_ID   = "articleId";
    public static final String PROTECTION_ALGORITHM = "protectionAlgorithm";
    public static final String XML_FILES    = "xmlFiles";

    // =======================================================================================================
    public static final String CATEGORY_ID = "categoryId";
    public static final String CATEGORY_IDS = "categoryIds";
    public static final String TITLE = "title";
    public static final String MODULE_TITLE_FONT = "moduleTitleFont";
    public static final String MODULE_BACKGROUND_COLOR = "moduleBackgroundColor";
    public static final String FEED_URL = "feedUrl";
    public static final String ITEM_ID = "itemId";
    public static final String CONTENT_NAME = "contentName";
    public static final String CONTENT_ID = "contentId";
    public static final String CONTENT_IDS = "contentIds";
    public static final String ORDER_ID = "orderId";
    public static final String KEYWORDS = "keywords";

    // ========================= Sorting ====================================================================
    public static final String SORT_BY = "sortBy";
    /**
     * Sort values are lower-case words, unlike the upper-case search modes.
     */
    public static final String SORT_BY_DATE = "date";
    public static final String SORT_BY_PERTINENCE = "pertinence";


    private static final String SERVER_NAME = "https://kiosk.example/api59/";

    /**
     * Ends in a slash, so an endpoint name appended to it becomes its own last path segment
     * instead of merging into the segment before it.
     */
    private static final String prod = "https://kiosk.example/api59/";
    private static final String preprod = "https://preprod-kiosk.example/api59/";

    /**
     * Joins the base address with the endpoint name; since both parts are final string literals,
     * the result is a constant expression fixed when the class is compiled.
     */
    public static final String FETCH_APPLICATION_DATA_URL = prod + "fetchApplicationData";
}
