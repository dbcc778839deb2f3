/*
 * Exercises the search screen end to end: each test opens it from MainActivity through the UI
 * action, types keywords, and checks the screen text and the requests the local server recorded.
 * searchFor is the single way a query is sent and waited on, and resultCount parses the header the
 * screen renders, so assertions depend on that French header wording. Results come in pages of
 * twenty, which the paging test checks through the offset of the second request.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.IssueDownloadEvent;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.PublisherServer;

/** The search screen as OPEN_SEARCH_VIEW opens it, against the server's search over the issues' PDFs. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private PublisherServer server;
    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        // The main activity must exist and have loaded its app data before the action can start
        // the search screen. SearchActivity is then built from the started intent, so it gets the
        // same extras it would get in the app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(1500);
        UIActionManager.performUIAction(main, new UIAction(UIAction.UIActionType.OPEN_SEARCH_VIEW));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void keywordsGiveCoversMoreOnScrollAndAPageOpensTheIssueThere() throws Exception {
        searchFor("refuge");
        int total = resultCount("refuge");
        assertTrue(total > 20);
        RecyclerView results = search.findViewById(R.id.recycler_view);
        // The adapter holds one item beyond the twenty results of the first page, which is why
        // every expected count adds 1.
        assertEquals(1 + 20, results.getAdapter().getItemCount());

        // Scrolling far past the end must load the next page. With total above 20 the count
        // becomes 1 + min(total, 40): for example, 57 results give 1 + 40 = 41. The second
        // recorded search request must carry offset 20.
        results.scrollBy(0, 100000);
        TestDevice.runFor(1500);
        assertEquals(1 + Math.min(total, 40), results.getAdapter().getItemCount());
        assertEquals("20", server.received("search").get(1).get("offset"));

        // Position 1 is the first result after the extra item, and tapping it opens the detail
        // dialog listing that issue's pages.
        RssFeedListFragmentTest.tap(results, 1);
        TestDevice.runFor(500);
        DialogFragment details = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("search_detail_fragment");
        RecyclerView pages = details.getView().findViewById(R.id.recycler_view);
        pages.scrollToPosition(1);
        TestDevice.runFor(200);
        // The second row of the details must read Page 4, and tapping it must start the reader on
        // issue 102 with START_PAGE 4 in its action JSON.
        assertEquals("Page 4", ((TextView) pages.getLayoutManager().findViewByPosition(1).findViewById(R.id.page_text_view)).getText().toString());

        RssFeedListFragmentTest.tap(pages, 1);
        Intent reader = shadowOf(search).getNextStartedActivity();
        assertEquals("102", reader.getStringExtra("contentId"));
        JSONObject readerAction = new JSONObject(reader.getStringExtra("action_json"));
        assertEquals(4, readerAction.getInt("START_PAGE"));
    }

    @Test
    public void anEmptySearchAndASearchWithoutResultAreTold() {
        // Blank keywords are turned away before any request: the prompt message is shown and the
        // server records no search.
        searchFor("   ");
        assertTrue(TestDevice.describeScreen(search).contains(search.getString(R.string.search_message)));
        assertTrue(server.received("search").isEmpty());

        searchFor("himalaya");
        assertTrue(TestDevice.describeScreen(search).contains(search.getString(R.string.no_result_found)));
    }

    @Test
    public void theOptionsChangeTheKeywordCombination() {
        // With the combination first in effect this pair finds nothing. Choosing OR sends a second
        // request with searchMode OR, and that request does yield results.
        searchFor("refuge Verdon");
        assertTrue(TestDevice.describeScreen(search).contains(search.getString(R.string.no_result_found)));

        search.findViewById(R.id.search_options).performClick();
        TestDevice.runFor(300);
        DialogFragment options = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("search_options_fragment");
        ((RadioButton) options.getView().findViewById(R.id.keyword_combination_or_button)).setChecked(true);
        options.getView().findViewById(R.id.positive_button).performClick();
        TestDevice.runFor(1500);

        assertEquals("OR", server.received("search").get(1).get("searchMode"));
        assertTrue(resultCount("refuge, Verdon") > 0);
    }

    /** A download reported while the results are shown, then a new search: the new search is told. */
    @Test
    public void aDownloadJustBeforeANewSearch() throws Exception {
        searchFor("refuge");
        EventBus.getDefault().post(new IssueDownloadEvent("102", IssueDownloadEvent.DownloadState.PENDING));
        // The pause gives the posted event time to reach the screen while the first results are
        // still shown, before the second search replaces them.
        Thread.sleep(300);
        searchFor("himalaya");
        assertTrue(TestDevice.describeScreen(search).contains(search.getString(R.string.no_result_found)));
    }

    /** The count the header gives for these keywords. */
    private int resultCount(String keywords) {
        // The pattern is a number, then the keywords between French quotes. The keywords go into
        // the pattern as they are, so callers pass plain words. On failure the assertion message
        // is the whole screen description.
        Matcher header = Pattern.compile("(\\d+) résultats? pour « " + keywords + " »").matcher(TestDevice.describeScreen(search));
        assertTrue(TestDevice.describeScreen(search), header.find());
        return Integer.parseInt(header.group(1));
    }

    private void searchFor(String phrase) {
        EditText input = search.findViewById(R.id.search_edit_text);
        input.setText(phrase);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The loop always takes at least one 300 ms step. It then keeps stepping while the
        // progress bar is visible, up to 50 steps in all.
        for (int i = 0; i < 50 && (i == 0 || search.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE); i++) {
            TestDevice.runFor(300);
        }
    }
}
