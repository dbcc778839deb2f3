/*
 * Holds app-wide settings as public static, non-final fields, and the class is used without
 * creating instances. Nothing here assigns a value, so each field keeps its Java default until
 * other code writes it: null for strings, lists, enums and the JSONObject, false for booleans, and
 * 0 for numbers. Because the fields are static, one write is seen by every later reader in the
 * process, and a later write replaces the value for everyone. Readers therefore get useful values
 * only after those writes have happened.
 */
package com.melvarex.model;

import java.util.List;

import org.json.JSONObject;

public class AppParameters {

	public static String APP_ID;

    public static String CORPORATE_WEB_LOGIN_URL;
    public static String CORPORATE_WEB_LOGIN_INTERCEPTED_URL;

    public static String LOGIN_TO_CORPORATE_URL;
    public static String LOGIN_TO_CORPORATE_BY_PROFILE_URL;
    public static String LOGIN_TO_EDITOR_URL;

    public static String CORPORATE_PASSWORD_CHANGE_URL;

    public static String CORPORATE_SIGN_IN_PAGE_TITLE;
    public static String CORPORATE_SIGN_IN_PAGE_DESCRIPTION;

    public static String EDITOR_SUBSCRIPTION_URL;
    public static String EDITOR_SUBSCRIPTION_PAGE_TITLE;
    public static String EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;

    public static String EDITOR_WEB_LOGIN_BUTTON_TEXT;
    public static String EDITOR_WEB_LOGIN_URL;

    public static String EDITOR_PASSWORD_CHANGE_URL;

    public static String CHECK_CONTENT_UPDATE_URL;

    public static String FETCH_CONTENT_URL;
    public static String FETCH_RUBRIC_LIST_URL;

	/**
	 * These flags read false until assigned, so any check on one of them takes the false branch
	 * before the settings are written.
	 */
	public static boolean ANALYTICS_GATHERING_ACTIVATED;
	public static boolean ERROR_REPORTING_ACTIVATED;

	public static boolean CONSENT_TRACKING_ENABLED;

	public static boolean IS_APPLICATION_FREE;
    
    public static boolean IS_FREE_DEVICE;

	public static boolean IS_TEST_DEVICE;
    
    public static boolean IS_MOZZO_READER_DEVICE;
	
	public static boolean IS_SIGNATURE_VISIBLE;

    public static boolean FEEDBACK_POPUP_ENABLED;

    public static boolean EDITOR_SUBSCRIPTION_ENABLED;

    public static boolean IS_APPLICATION_A_CORPORATE;

    public static boolean CLOSE_LOGIN_VIEW_AFTER_SIGN_IN;

    /**
     * Enum-typed fields start as null, so a switch over one of them throws NullPointerException if
     * it runs before a value is assigned.
     */
    public static CoverBandPlacement COVER_BAND_PLACEMENT_STRATEGY;

    public static LandingScreenDisplayMode LANDING_SCREEN_DISPLAY_MODE;
    public static boolean LANDING_SCREEN_SKIPPABLE;
    public static String LANDING_SCREEN_URL;

    public static PreviewMode PREVIEW_MODE;
    public static String PREVIEW_IMAGES_BASE_URL;
	/**
	 * Numeric fields start at 0, so a read before assignment gives 0 rather than a configured
	 * value.
	 */
	public static int DEFAULT_PREVIEW_DURATION_IN_SECONDS;
	/**
	 * List fields start as null rather than empty, so iterating one before it is assigned throws
	 * NullPointerException.
	 */
	public static List<Integer> DEFAULT_PREVIEW_PAGES;
	public static String WEB_PREVIEW_TEMPLATE_URL;

	public static boolean REFLOW_TEXT_TO_SPEECH_AVAILABLE;

    public static int REFRESH_DATA_FREQ_IN_SECONDS;
    public static int PULL_TO_REFRESH_DATA_FREQ_IN_SECONDS;

    public static SearchMode SEARCH_MODE;
    public static String CONTENT_SEARCH_ENGINE_URL;
    public static String MC_SEARCH_URL;
    public static TagMode TAG_MODE;

    public static StorePurchaseNotificationMode STORE_PURCHASE_NOTIFICATION_MODE;
    public static String STORE_PURCHASE_NOTIFICATION_POPUP_TEXT;
    public static String STORE_PURCHASE_NOTIFICATION_NEW_LOGIN_POPUP_TEXT;

    public static String LOGIN_TEXT;
    public static SubscriptionType DEFAULT_SUBSCRIPTION_REDIRECTION;

    public static String EMPTY_SUBSCRIPTION_MESSAGE;
    public static String SUBSCRIPTION_USAGE_INFO;

    public static boolean IGNORE_REGISTERED_PURCHASES;

    public static int READER_BACKGROUND_COLOR;

    public static String GOOGLE_PURCHASE_RESTORE_URL;

    public static String GOOGLE_BILLING_URL;

    public static String MOZZO_STORE_URL;
	
	public static String SHARE_APP_URL;

	public static String APP_STORE_PAGE_URL;
	
	public static String REGISTER_TO_PUSH_URL;

    public static String NOTIFY_SPARE_ACTIVATION_URL;

    public static String MONITORING_URL;

    public static CorporateAutoConnect CORPORATE_AUTO_CONNECT_STRATEGY;

    public static String CACHE_FILES_PATH;
	public static String ISSUE_FILES_PATH;
	public static String IMG_FILES_PATH;
	public static String RSS_FILES_PATH;
	public static String OFFLINE_FILES_PATH;
	public static String ISSUE_TABLE_OF_CONTENTS_PATH;

    public static boolean IS_CORPORATE_PRIVATE_LIBRARY_ENABLED;

	public static String ATI_SITE_ID;
	public static String ATI_LOG;
	public static String ATI_LOG_SSL;
	public static String ATI_COLLECT_DOMAIN;

    public static String CONSENT_FOR_NEEDED;

    public static String CONSENT_FOR_ANALYTICS;

    public static String CONSENT_FOR_ERROR_REPORTING;

    public static String CONSENT_POPUP_TEXT;

    public static String CONSENT_INTRO_TEXT;

    public static boolean PUSH_DISABLED;

    /**
     * Starts false like every other boolean here and becomes true only when some code sets it.
     */
    public static boolean PARAMS_LOADED_FROM_CACHE;

	public static int SAS_SITE_ID;
	public static String SAS_BASE_URL;
	public static String SAS_INTERSTITIAL_PAGE_ID;
	public static long SAS_INTERSTITIAL_FORMAT_ID;
    public static int SAS_INTERSTITIAL_PAGE_COUNT;
	public static String FCAD_SERVER_URL;
	public static String FCAD_INTERSTITIAL_ID;
	/**
	 * The field holds a reference to the JSONObject, so a change made through any reference to
	 * that object is seen by every reader of this field.
	 */
	public static JSONObject DEFAULT_READER_AD;
    public static String SUPPORT_SERVICE_EMAIL;
    public static boolean SAS_HIDDEN_FOR_SUBSCRIBERS;

    public static String SPLASHSCREEN_BACKGROUND_URL;
    public static String SPLASHSCREEN_LOGO_URL;
    public static String ABOUT_VIEW_LOGO_URL;
    public static String SPLASHSCREEN_SIGNATURE_LOGO_URL;
    public static boolean DOWNLOAD_ON_WIFI_ONLY;
    public static String ABOUT_VIEW_DESCRIPTION;
    public static String ABOUT_VIEW_SIGNATURE_URL;
    /**
     * These lists follow the same null-until-assigned rule, and once assigned each list is shared,
     * so adding to it through this field changes it for every reader.
     */
    public static List<String> OVERVIEW_ENTRIES;
    public static List<String> SPARE_APPLIANCE_CODES;

	/**
	 * Both thresholds read 0 until assigned.
	 */
	public static int READER_USAGE_COUNT_THRESHOLD;
	public static int READER_USAGE_MIN_TIME_INTERVAL;

}
