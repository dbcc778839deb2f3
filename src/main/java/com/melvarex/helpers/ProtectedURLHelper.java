/*
 * Appends signed access parameters to a URL when the protection type is not NONE. The two public
 * builders differ only in the TokenResolver they pass. Web links use the native web-link token
 * with the app id. RSS articles use the native RSS token, which also takes the subscription type,
 * the article id and the algorithm's name and index. buildProtectedUrl gathers a timestamp, the
 * editor login and the subscription type from SecureDataHandler. It hashes the resolved token with
 * SHA-1, signs the hash with HMAC under the algorithm's secret, and adds the results as query
 * parameters.
 */
package com.melvarex.helpers;

import android.net.Uri;

import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.utils.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class ProtectedURLHelper {

    private interface TokenResolver {
        String resolveToken(String timeStamp, String login, String subscriptionType);
    }

    public interface ProtectedURLResolver {
        String resolveProtectedUrl();
    }

    /**
     * The native library must be loaded before any of these methods is first called, or the call
     * throws UnsatisfiedLinkError.
     */
    private native static String getProtectionAlgorithmSecretByIndex(int selectedAlgorithmIndex);

    private native static String getTokenForRSSWithIndex(String timeStamp, String login,
                                                         String subscriptionType, String articleId,
                                                         String appId, String selectedAlgorithm,
                                                         int selectedAlgorithmIndex);

    private native static String getTokenForWebLink(String timeStamp, String login, String appId);

    // Builds a protected web link
    public static String buildProtectedWebLink(String url, ProtectionAlgoType algoType) {
        return buildProtectedUrl(url, algoType,
                (timeStamp, login, subscriptionType) -> getTokenForWebLink(timeStamp, login, AppParameters.APP_ID));
    }

    // Builds a protected RSS article url
    public static String buildRssArticleProtectedUrl(String url, String articleId,
                                                     ProtectionAlgoType algoType) {
        // The algorithm is passed both by name and by ordinal. Reordering ProtectionAlgoType's
        // constants therefore changes the index the native side receives.
        return buildProtectedUrl(url, algoType,
                (timeStamp, login, subscriptionType) ->
                        getTokenForRSSWithIndex(timeStamp, login, subscriptionType,
                                articleId, AppParameters.APP_ID, algoType.toString(), algoType.ordinal()));
    }

    public static String getProtectionAlgorithmSecret(ProtectionAlgoType algoType) {
        // Also keyed by ordinal, so the secret follows the constant's position in the enum.
        return getProtectionAlgorithmSecretByIndex(algoType.ordinal());
    }

    // Returns the url with protection parameters appended, or the url unchanged
    private static String buildProtectedUrl(String url, ProtectionAlgoType algoType, TokenResolver tokenResolver) {

        if (algoType != ProtectionAlgoType.NONE) {
            SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

            // Milliseconds since the epoch as a decimal string. The same value feeds the token and
            // the timestamp parameter.
            String timeStamp = Long.toString(System.currentTimeMillis());

            String editorSubscriptionLogin = secureDataHandler.getActiveEditorSubscription().getEditorSubscriptionLogin();

            String subscriptionType = "NONE";
            EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();

            // Editor access needs both a connection and RSS access allowed. Store plus editor
            // access gives STORE_AND_EDITOR, store without full editor access gives STORE, and
            // editor access without store gives EDITOR. With neither, the type stays NONE.
            if ((secureDataHandler.hasActiveStoreSubscription() &&
                    editorSubscription.isConnectedToEditor() && editorSubscription.isRSSArticleAccessAllowed())) {
                subscriptionType = "STORE_AND_EDITOR";
            } else if (secureDataHandler.hasActiveStoreSubscription() &&
                    (!editorSubscription.isConnectedToEditor() || !editorSubscription.isRSSArticleAccessAllowed())) {
                subscriptionType = "STORE";
            } else if (!secureDataHandler.hasActiveStoreSubscription() &&
                    editorSubscription.isConnectedToEditor() && editorSubscription.isRSSArticleAccessAllowed()) {
                subscriptionType = "EDITOR";
            }

            String token = tokenResolver.resolveToken(timeStamp, editorSubscriptionLogin, subscriptionType);

            // An empty token returns the URL unchanged, just as NONE does.
            if (!token.isEmpty()) {
                String hashedToken = Utils.sha1(token);

                // If HMAC throws, the URL is still built, with sign left at its initial value.
                String sign = "";
                try {
                    sign = Utils.HMAC(hashedToken, getProtectionAlgorithmSecret(algoType));
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    e.printStackTrace();
                }

                // appendQueryParameter encodes each value and keeps any query the URL already had.
                Uri.Builder urlBuilder = Uri.parse(url).buildUpon()
                        .appendQueryParameter("token", hashedToken)
                        .appendQueryParameter("sign", sign)
                        .appendQueryParameter("timestamp", timeStamp)
                        .appendQueryParameter("subscriptionType", subscriptionType);

                // login is added only when present and non-empty.
                if (editorSubscriptionLogin != null && !editorSubscriptionLogin.isEmpty()) {
                    urlBuilder.appendQueryParameter("login", editorSubscriptionLogin);
                }

                return urlBuilder.build().toString();
            }
        }
        return url;
    }
}
