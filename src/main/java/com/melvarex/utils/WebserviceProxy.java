/*
 * Sends form-encoded POST requests through a shared Volley queue and hands the parsed outcome to a
 * weakly held callback. A caller configures a WebserviceProxyBuilder, builds a proxy and calls
 * callWebservice, which may first refuse the call based on the time of the last successful call
 * kept in shared preferences. The request body is assembled lazily in getBody from the caller's
 * parameters, standard device properties and a per-call token. Successful responses can be written
 * to an encrypted file named after the URL, and getCachedData reads it back. Both the stored
 * timestamp and the cache file are keyed by getServiceFileName.
 */
package com.melvarex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.core.os.HandlerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the application context taken by the builder, so getBaseContext and getApplicationContext
 * here never refer to an Activity.
 */
public class WebserviceProxy extends ContextWrapper {
    private final String urlString;
    private final boolean minimumDelayBetweenCallsApplied;
    private final boolean fromPullToRefresh;
    private final boolean responseSavedInInternalStorage;
    private final Map<String, String> parameters;
    /**
     * A null referent means no callback was given or it was collected; every delivery path checks
     * get() first and then does nothing.
     */
    private final WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
    private final SharedPreferences systemPrefs;
    /**
     * Preference key for the uptime of the last successful call, shared by every proxy with the
     * same service file name, so separate instances for the same endpoint throttle each other.
     */
    private final String lastCallTimePrefName;
    private final int taskCode;

    /**
     * Error codes put into WebserviceResult.errorCode: NETWORK_ERROR for timeouts and connectivity
     * failures, SYSTEM_ERROR for HTTP 500, DEFAULT_ERROR_CODE for anything else.
     */
    public static final int SYSTEM_ERROR = -1;
    public static final int NETWORK_ERROR = -11;
    public static final int DEFAULT_ERROR_CODE = 99;

    private WebserviceProxy(WebserviceProxyBuilder builder) {
        super(builder.context);
        this.urlString = builder.urlString;
        this.minimumDelayBetweenCallsApplied = builder.minimumDelayBetweenCallsApplied;
        this.fromPullToRefresh = builder.fromPullToRefresh;
        this.responseSavedInInternalStorage = builder.responseSavedToInternalStorage;
        // The caller's map is kept by reference, not copied, and getBody later adds standard and
        // token entries to that same map.
        this.parameters = (builder.parameters == null) ? new HashMap<>() : builder.parameters;
        this.webserviceProxyCallbackWeakReference = builder.webserviceProxyCallbackWeakReference;
        this.taskCode = builder.taskCode;

        this.systemPrefs = getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE);
        // Computed once, from the parameters as passed in; the entries getBody adds later do not
        // change this key.
        this.lastCallTimePrefName = String.format("%s_last_call", getServiceFileName());
    }

    /**
     * Returns the data saved in cache
     *
     * @return a JsonObject instance
     * @throws JSONException if the cached data isn't valid JSON
     */
    public JSONObject getCachedData() throws JSONException {
        // Reads back the full response stored by a successful call and returns only its "data"
        // object, or an empty object if that key is absent.
        return getDataJsonObject(new JSONObject(GenericFileUtils.readEncryptedFileFromInternalStorage(getBaseContext(), getServiceFileName())));
    }

    /**
     * Calls the web service represented by the urlString parameter
     */
    public void callWebservice() {
        // The pull-to-refresh gate is checked before the general delay gate; either one reports
        // onRequestBlocked and sends nothing.
        if (fromPullToRefresh && !pullToRefreshDelayElapsed()) {
            if (webserviceProxyCallbackWeakReference.get() != null) {
                webserviceProxyCallbackWeakReference.get().onRequestBlocked();
            }
            return;
        }

        if (minimumDelayBetweenCallsApplied && !minimumDelayBetweenCallsElapsed()) {
            if (webserviceProxyCallbackWeakReference.get() != null) {
                webserviceProxyCallbackWeakReference.get().onRequestBlocked();
            }
            return;
        }

        // POST with a null JSON body, so the form body comes only from the getBody override below.
        JsonObjectRequest webserviceCallRequest = new JsonObjectRequest(Request.Method.POST,
                urlString, null, response -> {
            // The listeners run on the main thread; with no live callback, the response is dropped
            // without logging, caching or updating the timestamp.
            if (webserviceProxyCallbackWeakReference.get() == null) {
                return;
            }
            logLongMessage("LOG_VOLLEY", String.format("%s => %s", urlString, response.toString()));
            JSONObject dataObject = getDataJsonObject(response);
            // A missing "status" reads as 0 and counts as success; only the value 1 is treated as
            // a service-level failure.
            int updateStatus = response.optInt("status", 0);
            WebserviceResult result = new WebserviceResult();
            result.responseJsonObject = dataObject;
            result.taskCode = taskCode;
            // On status 1 the last-call time is left unchanged, so a failed call does not start
            // the throttling delays.
            if (updateStatus == 1) {
                webserviceProxyCallbackWeakReference.get().onServiceError(result);
                sendMonitoringMessage(response.toString());
                return;
            }

            // The timestamp is stored before any file work, so the delay gates apply even while
            // the cache write is still running.
            systemPrefs.edit().putLong(lastCallTimePrefName, SystemClock.elapsedRealtime()).apply();
            if (responseSavedInInternalStorage) {
                Utils.executeTask(() -> {
                    // Compares SHA-1 digests of the stored file and the new response text, and
                    // rewrites the file only when they differ; dataRefreshed tells the callback
                    // whether the cache changed.
                    boolean dataHasChanged = !TextUtils.equals(Utils.sha1(GenericFileUtils.readEncryptedFileFromInternalStorage(getBaseContext(), getServiceFileName())), Utils.sha1(response.toString()));
                    if (dataHasChanged) {
                        GenericFileUtils.saveEncryptedDataInPrivateStorage(getBaseContext(), getServiceFileName(), response.toString());
                    }

                    result.dataRefreshed = dataHasChanged;
                    // The file work runs through Utils.executeTask, and the result is posted back
                    // to the main looper so the callback runs on the main thread, as in the direct
                    // path.
                    Handler handlerCompat = HandlerCompat.createAsync(Looper.getMainLooper());
                    handlerCompat.post(() -> {
                        // the callback may have been released while the response was being saved
                        WebserviceProxyCallback callback = webserviceProxyCallbackWeakReference.get();
                        if (callback != null) {
                            callback.onJSONObjectReturned(result);
                        }
                    });
                });
            } else {
                webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(result);
            }
        }, error -> {
            if (webserviceProxyCallbackWeakReference.get() == null) {
                return;
            }
            int errorCode;
            // Timeouts and connectivity failures become NETWORK_ERROR, HTTP 500 becomes
            // SYSTEM_ERROR, and every other error, including a response with no status, becomes
            // DEFAULT_ERROR_CODE.
            if (error instanceof TimeoutError || error instanceof NetworkError) {
                errorCode = NETWORK_ERROR;
            } else {
                if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    errorCode = SYSTEM_ERROR;
                } else {
                    errorCode = DEFAULT_ERROR_CODE;
                }
            }

            WebserviceResult result = new WebserviceResult();
            result.taskCode = taskCode;
            result.errorCode = errorCode;

            // Only DEFAULT_ERROR_CODE is reported to monitoring and sent to onServiceError;
            // NETWORK_ERROR and SYSTEM_ERROR both go to onNetworkError.
            if (result.errorCode == DEFAULT_ERROR_CODE) {
                sendMonitoringMessage(error.getMessage());
                webserviceProxyCallbackWeakReference.get().onServiceError(result);
                return;
            }
            webserviceProxyCallbackWeakReference.get().onNetworkError(result);
        }) {
            @Override
            public String getBodyContentType() {
                // Declares the charset Volley uses for the parameter encoding, so the content type
                // matches the bytes produced by encodeParameters.
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }

            @Override
            public byte[] getBody() {
                // Adds the standard device entries and a fresh random, timestamp and token each
                // time the body is built, writing them into the shared parameters map.
                WebserviceProxy.addStandardPropertiesToMap(getBaseContext(), parameters);
                addTokenRelatedParams();
                Log.e("parameters", String.format("%s => %s", urlString, parameters.toString()));
                // After the standard entries have been added the map is never empty, so the null
                // body branch is reached only if the map was empty to begin with.
                if (parameters.size() > 0) {
                    try {
                        return encodeParameters(parameters, getParamsEncoding());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    return null;
                }
            }
        };
        // Sets an initial timeout of 0 and a retry count of -1; with a negative maximum, Volley's
        // DefaultRetryPolicy allows no second attempt.
        webserviceCallRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                0.0F)
        );

        // Tagging with the URL lets cancelWebserviceCall cancel pending requests by URL; it
        // cancels every queued request for that URL, from any proxy.
        webserviceCallRequest.setTag(urlString);
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(webserviceCallRequest);
    }

    private void logLongMessage(String tag, String message) {
        // Logs in chunks of 1000 characters: a 2500-character message gives chunks 0–1000,
        // 1000–2000 and 2000–2500, and a length that is an exact multiple such as 2000 also logs
        // an empty final chunk.
        for (int i = 0; i <= message.length() / 1000; i++) {
            int start = i * 1000;
            int end = (i + 1) * 1000;
            end = end > message.length() ? message.length() : end;
            Log.d(tag, message.substring(start, end));
        }

    }

    private void sendMonitoringMessage(String serviceMessage) {
        // Combines the URL, the service message, the parameter map and the device model and
        // manufacturer into one " => "-separated monitoring line.
        String monitoringMessage = String.format("%s => %s => %s => %s", urlString, serviceMessage, parameters.toString(), String.format("%s / %s", Build.MODEL, Build.MANUFACTURER));
        MonitoringManager.sendMonitoringMessage(getBaseContext(), MonitoringManager.MonitoringActionType.DATA_PARSING_ERROR, monitoringMessage);
    }

    /**
     * Builds key=value pairs joined by '&', each URL-encoded in the given charset; for {a=1, b=x
     * y} this gives "a=1&b=x+y", in the map's iteration order.
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
            encodedParams.append('=');
            encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
            encodedParams.append('&');
        }
        // Removes the trailing '&' left by the loop; an empty map skips this and produces an empty
        // byte array.
        if (encodedParams.length() > 0) {
            encodedParams.setLength(encodedParams.length() - 1);
        }
        return encodedParams.toString().getBytes(paramsEncoding);
    }

    public void cancelWebserviceCall() {
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().cancelAll(urlString);
    }

    private String getServiceFileName() {
        // Base name taken from the URL, prefixed with "corporate_" when the parameters contain a
        // kioskUserToken key, so kiosk and regular responses use separate cache files and
        // timestamps.
        String serviceFileName = URLUtil.guessFileName(urlString, null, null);
        for (String key : parameters.keySet()) {
            if (TextUtils.equals(key, "kioskUserToken")) {
                serviceFileName = String.format("%s_%s", "corporate", serviceFileName);
                break;
            }
        }
        return serviceFileName;
    }

    private JSONObject getDataJsonObject(JSONObject response) {
        // Any response without a "data" object, or with a non-object value there, yields an empty
        // JSONObject rather than null.
        JSONObject dataObject = response.optJSONObject("data");
        if (dataObject == null) {
            dataObject = new JSONObject();
        }

        return dataObject;
    }

    private long getLastCallTimestamp() {
        // A missing entry reads as 0, so before the first successful call the gap equals the time
        // since boot.
        return systemPrefs.getLong(lastCallTimePrefName, 0);
    }

    private boolean minimumDelayBetweenCallsElapsed() {
        long now = SystemClock.elapsedRealtime();
        // Seconds are truncated before the strict comparison: with a frequency of 60, a gap of
        // 60999 ms becomes 60 and the call is still blocked. The uptime clock restarts at boot, so
        // a last call stored later than now was made before a restart and blocks nothing.
        long timeIntervalInMillis = now - getLastCallTimestamp();
        return timeIntervalInMillis < 0 || TimeUnit.MILLISECONDS.toSeconds(timeIntervalInMillis) > AppParameters.REFRESH_DATA_FREQ_IN_SECONDS;
    }

    private boolean pullToRefreshDelayElapsed() {
        long now = SystemClock.elapsedRealtime();
        long timeIntervalInMillis = now - getLastCallTimestamp();
        // Same rule as the general delay, but compared against the pull-to-refresh frequency.
        return timeIntervalInMillis < 0 || TimeUnit.MILLISECONDS.toSeconds(timeIntervalInMillis) > AppParameters.PULL_TO_REFRESH_DATA_FREQ_IN_SECONDS;
    }

    /**
     * Public and static, so other callers can add the same device properties to their own maps;
     * existing values under these keys are overwritten.
     */
    public static void addStandardPropertiesToMap(Context context, Map<String, String> parameters) {
        parameters.put("appId", AppParameters.APP_ID);
        parameters.put("locale", Locale.getDefault().getLanguage());
        parameters.put("os", "ANDROID");
        parameters.put("deviceType", context.getResources().getBoolean(R.bool.deviceIsATablet) ? "T" : "S");
        parameters.put("screenResolution", String.format(Locale.US, "%d", context.getResources().getDisplayMetrics().densityDpi));
        // The Android ID is sent as "uuId"; screenResolution is the density in dpi, formatted with
        // Locale.US so the digits stay ASCII.
        @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        parameters.put("uuId", androidId);
        parameters.put("androidVersion", String.valueOf(Build.VERSION.SDK_INT));
        parameters.put("version", "5.9");
        parameters.put("readerMode", String.valueOf(AppParameters.IS_MOZZO_READER_DEVICE ? 1 : 0));

        // The login is added only when non-blank; otherwise any "login" value the caller supplied
        // is left in place.
        String login = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().getEditorSubscriptionLogin();
        if (login != null && !login.isBlank()) {
            parameters.put("login", login);
        }
    }

    private void addTokenRelatedParams() {
        int min = 100000;
        int max = 1000000000;
        // nextInt(max) is in 0..999999999, so the value sent is in 100000..1000099999, which stays
        // below Integer.MAX_VALUE.
        String random = Integer.toString(new Random().nextInt(max) + min);
        parameters.put("random", random);
        String currentTs = Long.toString(System.currentTimeMillis());
        parameters.put("currentTs", currentTs);
        // The token input is built in native code from the URL, the wall-clock time, the app id
        // and the random value, and the result is hashed with Utils.sha1 before it is sent.
        String webServiceToken = getWebServiceToken(urlString, currentTs, AppParameters.APP_ID, random);
        String token = Utils.sha1(webServiceToken);
        parameters.put("token", token);
    }

    /**
     * Implemented in a native library; calling it before that library is loaded throws
     * UnsatisfiedLinkError.
     */
    private static native String getWebServiceToken(String url, String currentTs, String appId, String rand);

    /**
     * Exactly one method is called per call that reaches a delivery step; nothing is called if the
     * callback has been collected.
     */
    public interface WebserviceProxyCallback {
        void onJSONObjectReturned(WebserviceResult data);

        void onServiceError(WebserviceResult result);

        void onNetworkError(WebserviceResult result);

        void onRequestBlocked();
    }

    public static class WebserviceProxyBuilder {
        private final Context context;
        private final String urlString;
        private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
        private Map<String, String> parameters;
        private int taskCode = -1;
        private boolean responseSavedToInternalStorage;
        private boolean minimumDelayBetweenCallsApplied;
        private boolean fromPullToRefresh;

        public WebserviceProxyBuilder(Context context, String urlString) {
            // Holds only the application context, so a proxy does not keep an Activity alive; the
            // callback itself is kept weakly.
            this.context = context.getApplicationContext();
            this.urlString = urlString;
            // Starts with an empty weak reference so the proxy never has to handle a null
            // reference, only a null referent.
            webserviceProxyCallbackWeakReference = new WeakReference<>(null);
        }

        public WebserviceProxyBuilder withParameters(Map<String, String> rawParameters) {
            // The map is kept by reference, and the proxy later adds its own entries to it.
            this.parameters = rawParameters;
            return this;
        }

        public WebserviceProxyBuilder saveToInternalStorage() {
            responseSavedToInternalStorage = true;
            return this;
        }

        public WebserviceProxyBuilder applyDelayBetweenCalls(boolean applyDelayBetweenCalls) {
            minimumDelayBetweenCallsApplied = applyDelayBetweenCalls;
            return this;
        }

        public WebserviceProxyBuilder fromPullToRefresh(boolean fromPullToRefresh) {
            this.fromPullToRefresh = fromPullToRefresh;
            return this;
        }

        public WebserviceProxyBuilder responseCallback(WebserviceProxyCallback myCallback) {
            webserviceProxyCallbackWeakReference = new WeakReference<>(myCallback);
            return this;
        }

        public WebserviceProxyBuilder withTaskCode(int taskCode){
            this.taskCode = taskCode;
            return this;
        }

        public WebserviceProxy build() {
            return new WebserviceProxy(this);
        }
    }

    /**
     * Shared result type: success fills responseJsonObject and dataRefreshed, failure fills
     * errorCode, and both carry taskCode, which defaults to -1.
     */
    public static final class WebserviceResult {
        public JSONObject responseJsonObject;
        /**
         * Set only on the caching path; it stays false when the response is not saved to internal
         * storage.
         */
        public boolean dataRefreshed;
        public int errorCode;
        public int taskCode;
    }
}
