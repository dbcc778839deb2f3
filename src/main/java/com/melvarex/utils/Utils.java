/*
 * Static helpers shared across the app: string and list checks, connectivity queries, dp and
 * action bar sizes, hashing and HMAC to lower-case hex, browser and keyboard actions, time and
 * date formatting, and preview image URLs. Every hash and MAC helper ends in toHex, and both
 * thumbnail URL helpers end in getThumbUrl, which reads the base from AppParameters. Background
 * work runs on one cached thread pool kept in a static field.
 */
package com.melvarex.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Utils {

    /**
     * A cached pool reuses idle threads and creates new ones on demand, so a task starts at once
     * instead of waiting behind earlier ones.
     */
    private static final ExecutorService TASK_EXECUTOR = Executors.newCachedThreadPool();

    private Utils() {}

    public static boolean isEmptyString(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isNetworkReachable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // False when there is no active network or it is not connected.
        android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // From API 23 the active network's capabilities decide; when they are null, as with no
        // active network, the legacy NetworkInfo check below runs instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        }
        android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static int convertDpToPx(Context context, int dp) {
        // Example: 8 dp at density 2.0 gives 16 px; at density 1.5 it gives 12 px, and 5 dp at 2.5
        // gives 12.5, which Math.round takes to 13.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Runs the task on a background thread. Results are posted back by the caller.
     */
    public static void executeTask(Runnable task) {
        TASK_EXECUTOR.execute(task);
    }

    public static int getFlagImmutable() {
        // FLAG_IMMUTABLE exists only from API 23; below it 0 adds no flag, so callers can OR the
        // result into their flags on every version.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    public static String sha1(String text) {
        return digest("SHA-1", text);
    }

    public static String md5(String text) {
        return digest("MD5", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            // String.valueOf turns a null text into "null", which is then hashed like any other
            // text.
            byte[] bytes = messageDigest.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            return toHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            // An unavailable algorithm gives an empty string rather than an exception.
            return "";
        }
    }

    /**
     * HMAC-SHA1 of data with key, in lower-case hex.
     */
    public static String HMAC(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        return mac("HmacSHA1", data, key);
    }

    public static String hmacSha256(String data, String key) {
        try {
            // Unlike HMAC, every failure here, including a key SecretKeySpec rejects with
            // IllegalArgumentException, gives an empty string instead of being thrown.
            return mac("HmacSHA256", data, key);
        } catch (NoSuchAlgorithmException | InvalidKeyException | IllegalArgumentException e) {
            return "";
        }
    }

    private static String mac(String algorithm, String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(algorithm);
        // Key and data are both the UTF-8 bytes of their strings, with null read as "null".
        mac.init(new SecretKeySpec(String.valueOf(key).getBytes(StandardCharsets.UTF_8), algorithm));
        return toHex(mac.doFinal(String.valueOf(data).getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff widens the signed byte to 0..255 so %02x prints exactly two digits: byte -1
            // becomes "ff", not "ffffffff", and byte 10 becomes "0a".
            builder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static void openWebPageInBrowser(Context context, String url) {
        if (context == null || isEmptyString(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
        // otherwise Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app able to show the URL, the trace is printed and the call returns quietly.
            e.printStackTrace();
        }
    }

    /**
     * "mm:ss", or "H:mm:ss" from one hour on.
     */
    public static String milliSecondsToHourString(long milliSeconds) {
        // Negative input gives "00:00". Example: 3725000 ms is 3725 s, so 1 hour, 125 % 60...
        // traced as 3725 % 3600 = 125, 125 / 60 = 2 minutes, 3725 % 60 = 5 seconds, giving
        // "1:02:05"; 125000 ms gives "02:05".
        long totalSeconds = Math.max(0, milliSeconds / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Timestamps below 10^11 are taken as seconds, others as milliseconds.
     */
    public static String timestampToDateString(long timestamp) {
        // Example: 1600000000 is below the cut-off and is multiplied by 1000, while 1600000000000
        // is used unchanged; the date is then written in the device locale's long style.
        long milliSeconds = timestamp < 100000000000L ? timestamp * 1000 : timestamp;
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(new Date(milliSeconds));
    }

    /**
     * Page images lie under PREVIEW_IMAGES_BASE_URL: &lt;base&gt;/&lt;contentId&gt;/hd/&lt;pageIndex&gt;.jpg
     */
    public static String getHDThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        return getThumbUrl(issue, "hd", pageIndex);
    }

    public static String getSmallThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        return getThumbUrl(issue, "sd", pageIndex);
    }

    private static String getThumbUrl(Issue issue, String quality, int pageIndex) {
        // A null base becomes empty, so the URL then starts with "/"; one trailing slash is cut so
        // the join never yields "//". For contentId 42, quality "sd" and page 3 the result is
        // "<base>/42/sd/3.jpg".
        String baseUrl = AppParameters.PREVIEW_IMAGES_BASE_URL == null ? "" : AppParameters.PREVIEW_IMAGES_BASE_URL;
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return String.format(Locale.US, "%s/%s/%s/%d.jpg", baseUrl, issue.contentId, quality, pageIndex);
    }

    /**
     * Adds the device language as "locale" to the URL's query.
     */
    public static String appendLocalParameters(String url) {
        // Null or empty input gives an empty string rather than a URL holding only the parameter.
        if (isEmptyString(url)) {
            return "";
        }
        // appendQueryParameter keeps existing parameters and encodes the value; a locale parameter
        // already present is not replaced, a second one is added.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("locale", Locale.getDefault().getLanguage())
                .build()
                .toString();
    }

    public static void closeEditorSubscriptionScreen(FragmentActivity activity) {
        // Does nothing when no fragment has this tag or it is not a DialogFragment;
        // dismissAllowingStateLoss lets it close even after the activity has saved its state.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("editor_subscription_fragment");
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * True when both lists hold the same strings, in any order.
     */
    public static boolean compareTwoStringLists(List<String> firstList, List<String> secondList) {
        if (firstList == null || secondList == null) {
            // Two null lists count as equal; one null list against a non-null one does not.
            return firstList == secondList;
        }
        if (firstList.size() != secondList.size()) {
            return false;
        }
        // Sorted copies leave the callers' lists untouched, and comparing them makes duplicates
        // count: [a, a, b] and [a, b, b] have the same size but differ.
        List<String> firstSorted = new ArrayList<>(firstList);
        List<String> secondSorted = new ArrayList<>(secondList);
        Collections.sort(firstSorted, Utils::compareNullable);
        Collections.sort(secondSorted, Utils::compareNullable);
        return firstSorted.equals(secondSorted);
    }

    /**
     * Orders nulls first so lists holding null elements can be sorted without a
     * NullPointerException.
     */
    private static int compareNullable(String first, String second) {
        if (first == null) {
            return second == null ? 0 : -1;
        }
        return second == null ? 1 : first.compareTo(second);
    }

    public static int computeSpacingForIssueGridView(Context context) {
        // Fixed 8 dp of spacing, converted to pixels for the current density.
        return convertDpToPx(context, 8);
    }

    /**
     * "a, b, c"
     */
    public static String formatStringList(List<String> stringList) {
        if (stringList == null) {
            // A null list gives an empty string, as an empty list does through join.
            return "";
        }
        return android.text.TextUtils.join(", ", stringList);
    }

    public static int getActionBarHeight(Context context) {
        // Reads the theme's actionBarSize in pixels, 0 when the theme does not define it; the
        // TypedArray is recycled once the value is read.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.actionBarSize});
        int actionBarHeight = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();
        return actionBarHeight;
    }

    public static void hideKeyboardFromView(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token tells the input method which window's keyboard to hide, so
        // nothing is done without a view.
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // toggleSoftInput toggles: if the keyboard is already showing, this call hides it.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
