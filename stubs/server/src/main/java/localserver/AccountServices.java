package localserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account web services: editor and corporate logins checked against account/accounts.json, the
 * receipt check and the purchase restore. Nothing is granted: the accounts carry no subscription period
 * and no delivered content, no receipt is accepted (the server holds no store key to check one), and a
 * restore finds no purchase, since none was ever verified.
 */
final class AccountServices {
    private AccountServices() {
    }

    static void register(PublisherServer server) {
        server.addService("loginToEditor", params -> {
            JSONObject account = findAccount(server, "editor", params);
            return new JSONObject().put("message", "Bienvenue " + account.getString("name"))
                    .put("userId", account.getString("userId"))
                    .put("profile", account.optString("profile"))
                    .put("rssArticleAccessAllowed", 0);
        });
        server.addService("loginToCorporate", params -> {
            JSONObject account = findAccount(server, "corporate", params);
            JSONArray profiles = account.getJSONArray("profiles");
            if (profiles.length() > 1) {
                return new JSONObject().put("profiles", profiles);
            }
            return corporateSession(account, profiles.getString(0));
        });
        server.addService("loginToCorporateByProfile", params -> {
            JSONObject account = findAccount(server, "corporate", params);
            String profile = params.getOrDefault("profile", "");
            JSONArray profiles = account.getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                if (profiles.getString(i).equals(profile)) {
                    return corporateSession(account, profile);
                }
            }
            throw new IllegalArgumentException("Profil inconnu : " + profile);
        });
        server.addService("verifyPurchase", params -> {
            throw new IllegalStateException("Reçu refusé pour " + params.getOrDefault("productId", "?") + " : achat non vérifiable");
        });
        server.addService("restorePurchases", params -> new JSONObject()
                .put("products", new JSONArray()).put("subscriptions", new JSONArray()));
    }

    /** The account of that kind whose login and password match the request's, else a refusal. */
    private static JSONObject findAccount(PublisherServer server, String kind, Map<String, String> params) throws JSONException, IOException {
        JSONArray accounts = new JSONObject(server.readText("account/accounts.json")).getJSONArray(kind);
        String login = params.getOrDefault("login", "");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("login").equalsIgnoreCase(login) && account.getString("password").equals(params.get("password"))) {
                return account;
            }
        }
        throw new IllegalArgumentException("Identifiant ou mot de passe incorrect");
    }

    private static JSONObject corporateSession(JSONObject account, String profile) throws JSONException {
        String token = UUID.nameUUIDFromBytes((account.getString("login") + "/" + profile).getBytes(StandardCharsets.UTF_8)).toString();
        return new JSONObject().put("kioskUserToken", token).put("profile", profile)
                .put("message", "Connecté à " + account.getString("name"));
    }
}
