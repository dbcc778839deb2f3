/*
 * Checks the catalog screen, a dialog fragment tagged catalog_fragment, reached from the home
 * banner and from open_catalog_view links. It also measures an AssociatedApplicationsView on its
 * own. Views of a given class under a root are listed with the static find of
 * OverviewFragmentTest, and the local texts helper joins the text of every TextView found. Each
 * test gets a fresh server and MainActivity.
 */
package com.melvarex.controllers;

import static com.melvarex.controllers.OverviewFragmentTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.BannerItemView;
import com.melvarex.views.overview.CatalogFragmentView;
import com.melvarex.views.overview.CategoryPreviewView;
import com.melvarex.views.overview.RubricPreviewView;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {
    private PublisherServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(2500);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theBannerOpensTheCatalogOfTheEntryListItNames() {
        // The first banner of the home screen names an entry list, and clicking it opens that
        // list's catalog.
        find(activity.findViewById(R.id.main_fragment_container), BannerItemView.class).get(0).performClick();
        TestDevice.runFor(1000);

        View catalog = catalogView();
        String texts = texts(catalog);
        // The catalog's texts are the assertion message, so a failure shows what was listed.
        assertTrue(texts, texts.contains("Hors-séries") && texts.contains("Tous les hors-séries") && texts.contains("Alpinisme : la sélection"));
        // The rubric module's covers list holds two issues.
        RecyclerView rubricCovers = find(catalog, RubricPreviewView.class).get(0).findViewById(R.id.recycler_view);
        assertEquals(2, rubricCovers.getAdapter().getItemCount());
    }

    @Test
    public void aCategoryFilteredByTagsShowsTheMatchingIssuesAndFollowsTheirDownloads() {
        UIActionManager.performUIAction(activity, UIActionParser.parseUIAction("mozzo://open_catalog_view?title=Hors-s%C3%A9ries&overview_entries_identifier=hors_series"));
        TestDevice.runFor(1000);
        // RubricPreviewView is itself a CategoryPreviewView, so rubrics are skipped, and the last
        // plain category found is kept.
        CategoryPreviewView category = null;
        for (CategoryPreviewView view : find(catalogView(), CategoryPreviewView.class)) {
            if (!(view instanceof RubricPreviewView)) {
                category = view;
            }
        }
        RecyclerView covers = category.findViewById(R.id.recycler_view);
        // Tag "alpinisme" (TAG_MODE OR) keeps 104 and 101 of 104, 102, 101
        assertEquals(2, covers.getAdapter().getItemCount());

        // Child 1 is issue 101, because the tag filter keeps 104 then 101. Posting a PENDING event
        // for it on the default EventBus updates the cover that is already shown.
        EventBus.getDefault().post(new IssueDownloadEvent("101", IssueDownloadEvent.DownloadState.PENDING));
        TestDevice.runFor(300);
        assertEquals(CoverLayerView.CoverLayerState.PENDING, ((IssueCoverView) covers.getChildAt(1)).getCoverLayerView().getCoverLayerViewAdapter().state);
    }

    @Test
    public void anEmptyCatalogShowsItsEmptyText() {
        // An identifier that matches no entry list gives an empty catalog.
        UIActionManager.performUIAction(activity, UIActionParser.parseUIAction("mozzo://open_catalog_view?title=Vide&overview_entries_identifier=inconnu"));
        TestDevice.runFor(1000);
        // Centring a catalog that has no module lays it out as it is
        CatalogFragmentView catalog = find(catalogView(), CatalogFragmentView.class).get(0);
        // requestLayout and the run that follows let a layout pass happen after the centring.
        catalog.centerContent();
        catalog.requestLayout();
        TestDevice.runFor(300);
        TextView emptyText = catalogView().findViewById(R.id.tv_no_issue);
        assertEquals(View.VISIBLE, emptyText.getVisibility());
        assertEquals(activity.getString(R.string.catalog_empty), emptyText.getText().toString());
    }

    @Test
    public void associatedApplicationsDeclaredInALayoutAreMeasured() {
        // Built with an empty attribute set, through the constructor used when the view is
        // declared in a layout.
        AssociatedApplicationsView view = new AssociatedApplicationsView(activity, Robolectric.buildAttributeSet().build());
        AssociatedApplicationsView.AssociatedApplicationsViewAdapter adapter = new AssociatedApplicationsView.AssociatedApplicationsViewAdapter();
        adapter.title = "Nos applications";
        view.fillViewWithData(adapter);
        // An exact width of 1000 with an unspecified height.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The measured width comes out 30 less than the exact 1000 given, and the height is
        // positive once the title is set.
        assertEquals(970, view.getMeasuredWidth());
        assertTrue(view.getMeasuredHeight() > 0);
    }

    private View catalogView() {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment")).requireView();
    }

    /**
     * Joins the text of every TextView that find returns, one per line, empty ones included.
     */
    private static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        for (TextView textView : find(view, TextView.class)) {
            builder.append(textView.getText()).append('\n');
        }
        return builder.toString();
    }
}
