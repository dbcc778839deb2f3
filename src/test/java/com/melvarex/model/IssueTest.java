/*
 * Fills an Issue from the first entry of the stub server's core.json, serialises it with
 * parseToJSON and fills a second Issue from that JSON. The copy must serialise to the same string
 * and keep its list, map and nested fields. The check is run under Robolectric.
 */
package com.melvarex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IssueTest {

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        JSONObject served = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/app/core.json")), StandardCharsets.UTF_8))
                .getJSONArray("issues").getJSONObject(0);
        Issue issue = new Issue();
        issue.fillObjectFromJSON(served);
        // Marks a download part before serialising, so the round trip also has to carry that
        // state, which is checked on the copy below.
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);

        Issue copy = new Issue();
        copy.fillObjectFromJSON(new JSONObject(issue.parseToJSON().toString()));
        // Comparing the two serialised strings catches any field that parseToJSON writes but
        // fillObjectFromJSON drops, or the reverse.
        assertEquals(issue.parseToJSON().toString(), copy.parseToJSON().toString());
        assertEquals(Arrays.asList(1, 2), copy.getExtractPagesList());
        assertEquals("LR", copy.getReaderProperties().get("readingDirection"));
        assertEquals("201", copy.getSupplementsList().get(0).contentId);
        assertTrue(copy.getSupplementsList().get(0).isSupplement);
        assertTrue(copy.isPartGoingToBeDownloaded(Issue.PartToDownload.ALL));
        assertEquals(served.getLong("pdfSize"), copy.pdfSize);
    }
}
