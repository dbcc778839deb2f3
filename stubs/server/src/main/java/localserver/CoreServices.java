package localserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core web services: the application data, the issues by id, the rubric list, the update check of
 * an issue, push registration, monitoring and the spare-server notice. The last three only take note
 * (see PublisherServer.received).
 */
final class CoreServices {
    private CoreServices() {
    }

    static void register(PublisherServer server) {
        server.addService("fetchApplicationData", params -> server.applicationData());
        server.addService("fetchContent", params -> {
            List<String> contentIds = Arrays.asList(params.getOrDefault("contentIds", "").split(","));
            JSONArray issues = new JSONArray();
            for (JSONObject issue : allIssues(server)) {
                if (contentIds.contains(issue.getString("contentId"))) {
                    issues.put(issue);
                }
            }
            return new JSONObject().put("issues", issues);
        });
        server.addService("fetchRubricList", params -> new JSONObject().put("rubrics", server.applicationData().getJSONArray("rubrics")));
        server.addService("registerToPush", params -> new JSONObject().put("registered", !params.getOrDefault("regId", "").isEmpty()));
        server.addService("monitoring", params -> new JSONObject());
        server.addService("notifySpareActivation", params -> new JSONObject());
    }

    /** The catalogue's issues and their supplements, then the archive's issues, which the app data lacks. */
    static List<JSONObject> allIssues(PublisherServer server) throws JSONException, IOException {
        List<JSONObject> issues = new ArrayList<>();
        JSONArray array = server.applicationData().optJSONArray("issues");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject issue = array.getJSONObject(i);
            issues.add(issue);
            JSONArray supplements = issue.optJSONArray("supplements");
            for (int j = 0; supplements != null && j < supplements.length(); j++) {
                issues.add(supplements.getJSONObject(j));
            }
        }
        JSONArray archive = new JSONObject(server.readText("archive/issues.json")).getJSONArray("issues");
        for (int i = 0; i < archive.length(); i++) {
            issues.add(archive.getJSONObject(i));
        }
        return issues;
    }
}
