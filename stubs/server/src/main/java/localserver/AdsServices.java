package localserver;

import org.json.JSONObject;

/**
 * The ads web service: the FC ad server's interstitials (data/ads/interstitials.json), by
 * "interstitialId".
 */
public final class AdsServices {
    private AdsServices() {
    }

    static void register(PublisherServer server) {
        server.addService("fcInterstitial", params ->
                new JSONObject(server.readText("ads/interstitials.json")).getJSONObject(params.get("interstitialId")));
    }
}
