package localserver;

import org.json.JSONObject;

/**
 * The issue web services: whether an issue on the device changed since it was downloaded, from the
 * publisher's revisions in data/issue/updates.json.
 */
final class IssueServices {
    private IssueServices() {
    }

    static void register(PublisherServer server) {
        server.addService("checkContentUpdate", params -> {
            String contentId = params.getOrDefault("contentId", "");
            long downloadTimeMillis = Long.parseLong(params.getOrDefault("contentTs", "0"));
            long revisionSeconds = new JSONObject(server.readText("issue/updates.json")).getJSONObject("updates").optLong(contentId);
            return new JSONObject().put("contentId", contentId).put("updated", revisionSeconds * 1000 > downloadTimeMillis);
        });
    }
}
