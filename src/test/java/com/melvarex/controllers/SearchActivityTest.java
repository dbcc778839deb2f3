package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.PublisherServer;

/** The search screen as OPEN_SEARCH_VIEW opens it, against the server's search over the issues' PDFs. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private PublisherServer server;
    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestDevice.prepare();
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
        String screen = TestDevice.describeScreen(search);
        assertTrue(screen + server.received("search"), screen.contains("4 résultats pour « refuge »"));
        RecyclerView results = search.findViewById(R.id.recycler_view);
        assertEquals(1 + 3, results.getAdapter().getItemCount());

        results.scrollBy(0, 10000);
        TestDevice.runFor(1500);
        assertEquals(1 + 4, results.getAdapter().getItemCount());

        RssFeedListFragmentTest.tap(results, 1);
        TestDevice.runFor(500);
        DialogFragment details = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("search_detail_fragment");
        RecyclerView pages = details.getView().findViewById(R.id.recycler_view);
        String detailsScreen = TestDevice.describeScreen(search);
        assertTrue(detailsScreen, detailsScreen.contains("Page 4"));

        RssFeedListFragmentTest.tap(pages, 1);
        Intent reader = shadowOf(search).getNextStartedActivity();
        assertEquals("102", reader.getStringExtra("contentId"));
        JSONObject readerAction = new JSONObject(reader.getStringExtra("action_json"));
        assertEquals(4, readerAction.getInt("START_PAGE"));
    }

    @Test
    public void anEmptySearchAndASearchWithoutResultAreTold() {
        searchFor("   ");
        assertTrue(TestDevice.describeScreen(search).contains(search.getString(R.string.search_message)));
        assertTrue(server.received("search").isEmpty());

        searchFor("himalaya");
        assertTrue(TestDevice.describeScreen(search).contains(search.getString(R.string.no_result_found)));
    }

    @Test
    public void theOptionsChangeTheKeywordCombination() {
        searchFor("refuge Verdon");
        assertTrue(TestDevice.describeScreen(search).contains(search.getString(R.string.no_result_found)));

        search.findViewById(R.id.search_options).performClick();
        TestDevice.runFor(300);
        DialogFragment options = (DialogFragment) search.getSupportFragmentManager().findFragmentByTag("search_options_fragment");
        ((RadioButton) options.getView().findViewById(R.id.keyword_combination_or_button)).setChecked(true);
        options.getView().findViewById(R.id.positive_button).performClick();
        TestDevice.runFor(1500);

        assertEquals("OR", server.received("search").get(1).get("searchMode"));
        assertTrue(TestDevice.describeScreen(search).contains("4 résultats pour « refuge, Verdon »"));
    }

    @Test
    public void debugServer() throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/api59/search").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("keywords=%5B%22refuge%22%5D&offset=0&searchMode=AND&sortBy=pertinence".getBytes());
        System.out.println("DEBUG " + new String(c.getInputStream().readAllBytes()));
    }

    private void searchFor(String phrase) {
        EditText input = search.findViewById(R.id.search_edit_text);
        input.setText(phrase);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestDevice.runFor(1500);
    }
}
