/*
 * Robolectric tests, with native graphics so pages really draw into bitmaps, of the reader opened
 * on issue 105. setUp starts the local server, binds the Firebase sessions service and starts
 * MainActivity, then installs the served files through IssueSetUpHandler. Each test opens the
 * reader as the app does: ReadIssueAction runs on MainActivity, and the intent it starts is popped
 * and used to build ReaderActivity. Helpers turn page points into touch events, sample drawn
 * pixels and drive the menu's dialog fragments by tag. Results are read from page indexes,
 * fragments, preferences and started intents.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.slider.Slider;
import com.google.firebase.sessions.SessionLifecycleService;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.IssueSetUpHandler;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;
import com.melvarex.model.GenericConst;
import com.melvarex.reader.ad.ReaderInterstitialFragment;
import com.melvarex.reader.reflow.ReflowActivity;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.utils.BitmapExtractor;
import com.melvarex.viewer.view.AudioView;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.ReaderPageLayout;
import com.melvarex.viewer.view.SlideshowView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

import localserver.PublisherServer;

/**
 * The reader opened as the app opens it: ReadIssueAction on issue 105 installed in storage from the
 * server's files. The store answers unpaid; an owned issue is owned only by code here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {
    private PublisherServer server;
    private MainActivity mainActivity;
    /**
     * Issue 105 from the shared catalogue, read in setUp once MainActivity's startup has loaded
     * it; every helper and test works on it.
     */
    private Issue issue;
    /**
     * Set by openReader, so tests can pause, stop, recreate or reach the current ReaderActivity
     * after a recreate.
     */
    private ActivityController<ReaderActivity> reader;

    @Before
    public void setUp() throws Exception {
        // Started before the activity so the requests made while MainActivity starts have a server
        // to answer them.
        server = PublisherServer.start();
        TestDevice.prepare();
        // Prints exceptions thrown on any thread, with the thread's name, to standard output, so
        // failures on the reader's background work show in the test log.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
        // Firebase sessions bind their service, as a device would answer.
        Application application = RuntimeEnvironment.getApplication();
        // The intent is built the way the sessions library builds its bind: the action is this
        // process's id and the package is the app's. The shadow hands back the service's binder
        // for a bind with an equal intent.
        Intent intent = new Intent(application, SessionLifecycleService.class).setAction(String.valueOf(Process.myPid())).setPackage(application.getPackageName());
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(application, SessionLifecycleService.class),
                Robolectric.setupService(SessionLifecycleService.class).onBind(intent));
        mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The run lets startup loading finish, because the next line looks issue 105 up in the
        // catalogue and would otherwise get no usable issue.
        TestDevice.runFor(1500);
        issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("105");
        installServedFiles();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The served files become the tmp files of a download, which the app's installer puts in place. */
    private void installServedFiles() throws Exception {
        // mkdirs leaves an existing folder as it is, so the copies below always have a target
        // folder.
        File folder = new File(issue.getLocalStoragePath());
        folder.mkdirs();
        for (String url : new String[]{issue.pdfURL, issue.indexesURL, issue.enrichmentURL, issue.reflowURL}) {
            // The URL path without its /files/ prefix names the stub file; for example a URL path
            // /files/a/b.pdf reads stubs/server/data/a/b.pdf.
            String path = Uri.parse(url).getPath().substring("/files/".length());
            // Each file is copied under its last path segment plus _tmp, the name the installers
            // below look for.
            Files.copy(new File("stubs/server/data", path).toPath(), new File(folder, Uri.parse(url).getLastPathSegment() + "_tmp").toPath());
        }
        // All four installers run, so the reader finds the PDF, indexes, enrichments and reflow in
        // place; each turns its _tmp file into the installed one.
        IssueSetUpHandler installer = new IssueSetUpHandler(mainActivity);
        installer.installPdfOnDevice(issue);
        installer.installIndexesOnDevice(issue);
        installer.installEnrichmentOnDevice(issue);
        installer.installReflowOnDevice(issue);
        // Lets any work posted by the installers finish before a test starts reading.
        TestDevice.runFor(800);
    }

    private ReaderActivity openReader() {
        // MainActivity may have asked for the notification permission first.
        Intent intent = shadowOf(mainActivity).getNextStartedActivity();
        // Intents are popped in start order. Those with no component, such as a notification
        // permission request, are skipped until the reader's intent. A reader intent must be
        // queued, or intent becomes null and the loop throws.
        while (intent.getComponent() == null) {
            intent = shadowOf(mainActivity).getNextStartedActivity();
        }
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        // The 2500 ms run gives the reader time to open the document and draw its first page
        // before tests read views.
        reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        TestDevice.runFor(2500);
        return reader.get();
    }

    private ReaderActivity openOwnedIssue() {
        // Owning the product before ReadIssueAction runs makes it open the full issue; without
        // this, as in previewEndsInBuyPopupWhoseBuyGoesToTheStore, a preview dialog comes first.
        SecureDataHandler.getSecureDataHandler().addOwnedProductIds(Collections.singletonList(issue.productId));
        new ReadIssueAction(mainActivity).execute(issue);
        TestDevice.runFor(1000);
        return openReader();
    }

    private ReaderActivity openOwnedIssueRightToLeft() {
        SecureDataHandler.getSecureDataHandler().addOwnedProductIds(Collections.singletonList(issue.productId));
        new ReadIssueAction(mainActivity).execute(issue);
        TestDevice.runFor(1000);
        // Intents without a component are popped, but the reader's intent is only peeked. It
        // therefore stays queued with the extra added next, and openReader then pops it.
        while (shadowOf(mainActivity).peekNextStartedActivity().getComponent() == null) {
            shadowOf(mainActivity).getNextStartedActivity();
        }
        // The RL extra makes the reader lay pages out right to left, whatever the issue's own
        // reading direction.
        shadowOf(mainActivity).peekNextStartedActivity().putExtra("readingDirection", "RL");
        return openReader();
    }

    private static ReaderViewController controller(ReaderActivity activity) {
        // The fragment placed in reader_fragment_layout is the ReaderViewController; its root view
        // is the DocumentReaderView that docView returns.
        return (ReaderViewController) activity.getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
    }

    private static DocumentReaderView docView(ReaderActivity activity) {
        return (DocumentReaderView) controller(activity).getView();
    }

    /** Taps the displayed page at (x, y) in page points, top left origin. */
    private static void tapPage(ReaderActivity activity, float x, float y) {
        DocumentReaderView docView = docView(activity);
        RectF pageRect = docView.getSelectedView().getPageView().getPageRect();
        // Page points are scaled by the drawn width over 300, the width of issue 105's pages. For
        // example, a rect 600 px wide starting at left 40 gives scale 2, so x 150 lands at 340 px.
        float scale = pageRect.width() / 300f;
        float viewX = pageRect.left + x * scale;
        float viewY = pageRect.top + y * scale;
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart make a tap rather than a drag or a long
        // press.
        docView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
        docView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, viewX, viewY, 0));
        // Idling the main looper 400 ms runs whatever the tap posted, so callers can check its
        // result right away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Opens the search bar from the reader's menu and searches the whole document for word. */
    private static EditText searchFromMenu(ReaderActivity activity, String word) {
        // The menu is opened through the layout's callback instead of its button, so the same path
        // works whatever the bars' visibility.
        activity.readerParentLayoutCallback.onOpenMenuButtonClicked();
        TestDevice.runFor(300);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reader_menu_fragment")).requireView().findViewById(R.id.menu_search_button).performClick();
        TestDevice.runFor(500);
        EditText searchText = activity.findViewById(R.id.search_edit_text);
        // Setting the text and sending IME_ACTION_SEARCH starts the search as the keyboard's
        // search key would.
        searchText.setText(word);
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search runs over the whole document and then moves to the first hit; 1500 ms lets
        // both finish.
        TestDevice.runFor(1500);
        return searchText;
    }

    private static int countPixels(View view, IntPredicate colour) {
        // The view must already be laid out with a non-zero size, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        // Only every second pixel in each direction is tested, so the count is about a quarter of
        // the matching pixels. For example, a 600 x 800 view tests 300 x 400 = 120000 pixels.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                count += colour.test(bitmap.getPixel(x, y)) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void ownedIssueOpensRendersAndFollowsItsLinks() throws Exception {
        ReaderActivity activity = openOwnedIssue();
        ReaderViewController controller = controller(activity);
        // Index 0 is page 1: the reader opens on the first page when no last-read page was saved.
        assertEquals(0, controller.getCurrentPageIndex());
        View pageView = docView(activity).getSelectedView().getPageView();
        // The page's text is drawn in black on white.
        int dark = countPixels(pageView, pixel -> Color.red(pixel) < 80 && Color.green(pixel) < 80 && Color.blue(pixel) < 80);
        // At least 50 dark samples show text was drawn. The samples are a quarter of the pixels,
        // so the limit of width times height over 16 means fewer than a quarter of the samples may
        // be dark, and a page drawn all dark fails.
        assertTrue(dark > 50 && dark < pageView.getWidth() * pageView.getHeight() / 16);
        // Saves what the page looks like into target, to be looked at by hand; nothing is asserted
        // on it.
        TestDevice.screenshot(activity, new File("target/reader-page.png"));

        // The page link of page 1 leads to page 3, the previous page button back to page 1.
        tapPage(activity, 150, 350);
        assertEquals(2, controller.getCurrentPageIndex());
        // Previous goes back to index 0, the page seen before the link, not to index 1, the page
        // before by number.
        activity.findViewById(R.id.previous_image_view).performClick();
        TestDevice.runFor(300);
        assertEquals(0, controller.getCurrentPageIndex());

        // The web link opens the browser.
        tapPage(activity, 150, 280);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.grimper.example/abonnement", browser.getDataString());

        // The page read last is where the reader opens next time.
        controller.goToPage(3);
        // Pausing and stopping the reader saves the current index under a key formatted with the
        // content id, so index 3 is read back; -1 would mean nothing was saved.
        reader.pause().stop();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.page_number_preference_name, "105"), -1));
    }

    @Test
    public void thumbnailsAreExtractedIntoTheCache() {
        ReaderActivity activity = openOwnedIssue();
        TestDevice.runFor(1500);
        // Four thumbnails, one per page of issue 105, stored as thumbCache/<index>.bin.
        for (int i = 0; i < 4; i++) {
            // The cache files are encrypted, so they are read through readEncryptedBytesFromFile
            // before decoding; a null bitmap would mean wrong or missing bytes.
            byte[] bytes = GenericFileUtils.readEncryptedBytesFromFile(new File(issue.getLocalStoragePath(), "thumbCache/" + i + ".bin"));
            Bitmap thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertNotNull("thumbnail " + i, thumbnail);
            // Pages are 300 x 400 points, so a right thumbnail is taller than wide.
            assertTrue(thumbnail.getHeight() > thumbnail.getWidth());
        }
    }

    @Test
    public void menuOpensRailwayContentsSearchIndexesBookmarksAndNightMode() {
        ReaderActivity activity = openOwnedIssue();
        // The first opening uses the button itself; later openings go through the layout callback.
        activity.findViewById(R.id.open_menu_image_view).performClick();
        TestDevice.runFor(300);
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reader_menu_fragment");
        View menuView = menu.requireView();
        menuView.findViewById(R.id.menu_railway_button).performClick();
        TestDevice.runFor(500);
        // The railway fragment only has to appear here; it is dismissed so the next menu opens on
        // top of the reader.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("reader_railway_fragment"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reader_railway_fragment")).dismiss();

        // Table of contents: its last article is on page 4.
        activity.readerParentLayoutCallback.onOpenMenuButtonClicked();
        TestDevice.runFor(300);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reader_menu_fragment")).requireView().findViewById(R.id.menu_table_of_contents_button).performClick();
        TestDevice.runFor(1500);
        DialogFragment contents = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(GenericConst.READER_TABLE_OF_CONTENTS_FRAGMENT_TAG);
        androidx.recyclerview.widget.RecyclerView articles = contents.requireView().findViewById(R.id.recycler_view);
        // Touching 10 px inside the last child reaches the last article shown in the list.
        View lastArticle = articles.getChildAt(articles.getChildCount() - 1);
        long touchTime = SystemClock.uptimeMillis();
        articles.dispatchTouchEvent(MotionEvent.obtain(touchTime, touchTime, MotionEvent.ACTION_DOWN, lastArticle.getX() + 10, lastArticle.getY() + 10, 0));
        articles.dispatchTouchEvent(MotionEvent.obtain(touchTime, touchTime + 50, MotionEvent.ACTION_UP, lastArticle.getX() + 10, lastArticle.getY() + 10, 0));
        TestDevice.runFor(1000);
        // Index 3 is page 4, where that article starts.
        assertEquals(3, controller(activity).getCurrentPageIndex());
        controller(activity).goToPage(0);
        TestDevice.runFor(500);

        // Search of the whole document: "refuges" is on page 4, highlighted there.
        EditText searchText = searchFromMenu(activity, "refuges");
        // The search jumps to the page of its first hit, index 3.
        assertEquals(3, controller(activity).getCurrentPageIndex());
        assertTrue(activity.getReaderSearchViewController().isSearchViewVisible());
        // A word found nowhere clears the yellow box of the word found before.
        View searchedPage = docView(activity).getSelectedView().getPageView();
        // Yellow is told by a high red and a blue under 200; page text is dark and the background
        // white, so neither matches.
        IntPredicate yellow = pixel -> Color.red(pixel) > 200 && Color.blue(pixel) < 200;
        assertTrue(countPixels(searchedPage, yellow) > 0);
        searchText.setText("introuvable");
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestDevice.runFor(1500);
        // The same page view is sampled again: a search with no hit must remove the earlier
        // highlight instead of leaving it drawn.
        assertEquals(0, countPixels(searchedPage, yellow));
        activity.getReaderSearchViewController().dismissSearchView();

        // Index list: "marees" is on page 2.
        activity.readerParentLayoutCallback.onOpenMenuButtonClicked();
        TestDevice.runFor(300);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reader_menu_fragment")).requireView().findViewById(R.id.menu_indexes_button).performClick();
        TestDevice.runFor(500);
        // The fragment's root view is the ReaderSearchListView itself, so the list's own views are
        // found from it.
        ReaderSearchListView indexes = (ReaderSearchListView) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reader_search_list_fragment")).requireView();
        ((EditText) indexes.findViewById(R.id.auto_complete_text_view)).setText("mar");
        TestDevice.runFor(300);
        androidx.recyclerview.widget.RecyclerView results = indexes.findViewById(R.id.recycler_view);
        // Typing "mar" filters the index to exactly one entry.
        assertEquals(1, results.getAdapter().getItemCount());
        View item = results.getChildAt(0);
        long time = SystemClock.uptimeMillis();
        results.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, item.getX() + 10, item.getY() + 10, 0));
        results.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, item.getX() + 10, item.getY() + 10, 0));
        TestDevice.runFor(1000);
        // Index 1 is page 2, the page of the chosen index entry.
        assertEquals(1, controller(activity).getCurrentPageIndex());

        // Bookmark of the page, then night mode.
        activity.readerParentLayoutCallback.onOpenMenuButtonClicked();
        TestDevice.runFor(300);
        View menuAgain = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reader_menu_fragment")).requireView();
        menuAgain.findViewById(R.id.menu_bookmark_button).performClick();
        // One click on the bookmark button stores exactly one bookmark for content 105.
        assertEquals(1, BookmarksManager.getBookmarksManager().getBookmarksListForContentId("105").size());
        activity.readerParentLayoutCallback.onOpenMenuButtonClicked();
        TestDevice.runFor(300);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reader_menu_fragment")).requireView().findViewById(R.id.night_mode_switch).performClick();
        // Night mode is checked both in the controller and in the saved preference, so it outlasts
        // the reader.
        assertTrue(controller(activity).isNightModeActivated());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("night_mode_activated", false));
    }

    @Test
    public void reflowShowsTheArticlesAndGivesBackThePageChosen() throws Exception {
        ReaderActivity activity = openOwnedIssue();
        // The reflow button starts ReflowActivity with the current index in CURRENT_PAGE; it is
        // built below from that intent.
        activity.findViewById(R.id.open_reflow_image_view).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReflowActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("CURRENT_PAGE", -1));
        ReflowActivity reflow = Robolectric.buildActivity(ReflowActivity.class, intent).setup().get();
        androidx.viewpager2.widget.ViewPager2 pager = reflow.findViewById(R.id.view_pager);
        // One reflow page per document page, four in all.
        assertEquals(4, pager.getAdapter().getItemCount());
        // Moving to item 2 without animation must put 2 in the result intent under
        // LAST_SELECTED_PAGE, which the reader reads back when reflow closes.
        pager.setCurrentItem(2, false);
        TestDevice.runFor(300);
        assertEquals(2, shadowOf(reflow).getResultIntent().getIntExtra("LAST_SELECTED_PAGE", -1));

        // The article's link opens the gallery of its images; a swipe turns its page, back leaves the article as it was.
        String html = new String(Files.readAllBytes(new File(issue.getLocalStoragePath(), "reflow/article3.html").toPath()), StandardCharsets.UTF_8);
        // The pager's child 0 is its RecyclerView, and its view at position 2 is that article's
        // WebView.
        WebView article = (WebView) ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(2);
        // The regex keeps only an href value of the article's HTML; (?s) lets .* span lines, and
        // the greedy prefix keeps the last href. Handing it to the WebViewClient stands for a tap
        // on that link.
        shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, html.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1"));
        TestDevice.runFor(500);
        DialogFragment gallery = (DialogFragment) reflow.getSupportFragmentManager().findFragmentByTag(GenericConst.REFLOW_GALLERY_FRAGMENT_TAG);
        ViewPager2 images = gallery.requireView().findViewById(R.id.gallery_page_viewer);
        // The gallery holds the article's two images.
        assertEquals(2, images.getAdapter().getItemCount());
        images.setCurrentItem(1, false);
        TestDevice.runFor(500);
        // After moving to image 1, the label shows the image number counted from one, and the
        // image's drawable is loaded.
        assertEquals("Page 2", ((TextView) gallery.requireView().findViewById(R.id.page_number_text_view)).getText().toString());
        assertNotNull(((ImageView) ((RecyclerView) images.getChildAt(0)).getLayoutManager().findViewByPosition(1)).getDrawable());
        gallery.requireView().findViewById(R.id.go_back_button_view).performClick();
        TestDevice.runFor(300);
        // The back button removes the gallery fragment and leaves the pager on the article it
        // showed.
        assertNull(reflow.getSupportFragmentManager().findFragmentByTag(GenericConst.REFLOW_GALLERY_FRAGMENT_TAG));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void enrichmentsAppearOnTheirPageAndHideOnATap() {
        ReaderActivity activity = openOwnedIssue();
        ReaderPageLayout page = docView(activity).getSelectedView();
        EnrichmentLayout layout = page.getLeftEnrichmentLayout();
        // Page 1 carries three enrichment views in the left layout; the sound is child 2.
        assertEquals(3, layout.getChildCount());
        // The sound, with no AddAfterDelay, shows with its page.
        TestDevice.runFor(300);
        assertTrue(((BaseEnrichmentView) layout.getChildAt(2)).isViewActivated());
        // The slideshow is found by type, not by position, and must start hidden.
        SlideshowView slideshow = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof SlideshowView) {
                slideshow = (SlideshowView) layout.getChildAt(i);
            }
        }
        assertFalse(slideshow.isViewActivated());
        // The button shows the slideshow; a tap on the slideshow shows its next slide.
        tapPage(activity, 0.25f * 300, 0.5f * 400);
        assertTrue(slideshow.isViewActivated());
        assertEquals(0, slideshow.getCurrentSlide());
        // 70 % across and 55 % down falls inside the slideshow, so the tap moves it to slide 1.
        tapPage(activity, 0.7f * 300, 0.55f * 400);
        assertEquals(1, slideshow.getCurrentSlide());
        // A tap elsewhere on the page hides what is not permanent.
        tapPage(activity, 250, 100);
        TestDevice.runFor(1500);
        assertFalse(slideshow.isViewActivated());
        assertTrue(((BaseEnrichmentView) layout.getChildAt(0)).isViewActivated());

        // Page 3 holds two masks; page 2 a web page after one second.
        controller(activity).goToPage(2);
        TestDevice.runFor(800);
        // The number of enrichment views on index 2 is read after 800 ms, once the page is shown.
        assertEquals(2, docView(activity).getSelectedView().getLeftEnrichmentLayout().getChildCount());

        // Page 4's video, with no AddAfterDelay, leaves 3 s after its page shows.
        controller(activity).goToPage(3);
        // The main looper is idled directly so time is exact: 2800 ms is before the 3 s limit and
        // 3500 ms after it, so the video is shown first and then gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
        BaseEnrichmentView video = (BaseEnrichmentView) docView(activity).getSelectedView().getLeftEnrichmentLayout().getChildAt(0);
        assertTrue(video.isViewActivated());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(video.isViewActivated());
    }

    @Test
    public void readerAdShowsOnItsPageAndClosesAfterItsDuration() {
        ReaderActivity activity = openOwnedIssue();
        // Index 1 is the page that carries the interstitial ad, shown as a fragment tagged
        // ReaderInterstitialFragment.
        controller(activity).goToPage(1);
        TestDevice.runFor(500);
        ReaderInterstitialFragment ad = (ReaderInterstitialFragment) activity.getSupportFragmentManager().findFragmentByTag("ReaderInterstitialFragment");
        assertNotNull(ad);
        // After 8 s of main looper time the ad must have removed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ReaderInterstitialFragment"));
    }

    @Test
    public void previewEndsInBuyPopupWhoseBuyGoesToTheStore() {
        // The issue is not owned here, so ReadIssueAction shows the dialog that announces the
        // first preview.
        new ReadIssueAction(mainActivity).execute(issue);
        TestDevice.runFor(800);
        // The first preview of the issue is announced; its button opens the reader.
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.runFor(300);
        ReaderActivity activity = openReader();
        // Reading the preview for 21 s of main looper time brings up the buy popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("buy_popup_fragment");
        assertNotNull(popup);
        // The popup's blurred background lies over the reader until the popup is dismissed.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Two children: the reader's own layout plus the popup's blurred background.
        assertEquals(2, content.getChildCount());
        popup.requireView().findViewById(R.id.buy_issue_button).performClick();
        TestDevice.runFor(1000);
        // Buy removes the background and finishes the reader to go to the store. The store answers
        // unpaid, so the issue stays not owned.
        assertEquals(1, content.getChildCount());
        assertTrue(activity.isFinishing());
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
    }

    // The railway slider, the reflow button, the previous page button, the ad and the reflow views.

    @Test
    public void railwaySliderStandsOnTheShownPageAndTakesAOnePageStrip() {
        ReaderActivity activity = openOwnedIssue();
        controller(activity).goToPage(3);
        TestDevice.runFor(300);
        activity.readerParentLayoutCallback.onOpenMenuButtonClicked();
        TestDevice.runFor(300);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reader_menu_fragment")).requireView().findViewById(R.id.menu_railway_button).performClick();
        TestDevice.runFor(500);
        View railwayView = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reader_railway_fragment")).requireView();
        // The slider's value is the shown index, 3; the delta 0 asks for an exact match.
        assertEquals(3, ((Slider) railwayView.findViewById(R.id.pages_slider)).getValue(), 0);
        // The strip of a one-page issue draws.
        RailwayView.RailwayViewAdapter onePage = new RailwayView.RailwayViewAdapter();
        onePage.coverFilePath = new File(issue.getLocalStoragePath(), "thumbCache/0.bin").getPath();
        RailwayItemView.RailwayItemViewAdapter page = new RailwayItemView.RailwayItemViewAdapter();
        page.thumbFilePath = onePage.coverFilePath;
        page.pageNumber = 1;
        page.thumbnailAlignment = RailwayItemView.ThumbnailAlignment.CENTER;
        onePage.railwayItemViewAdapterList.add(page);
        RailwayView railway = (RailwayView) activity.getLayoutInflater().inflate(R.layout.reader_railway_layout, null);
        railway.fillViewWithData(onePage);
        // Measuring, laying out and drawing at 400 x 800 is the whole check: the test passes if
        // none of these throws.
        railway.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        railway.layout(0, 0, 400, 800);
        railway.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void reflowButtonShownAgainWhileItHidesStaysShown() {
        ReaderActivity activity = openOwnedIssue();
        View reflowButton = activity.findViewById(R.id.open_reflow_image_view);
        assertEquals(View.VISIBLE, reflowButton.getVisibility());
        // Hiding and then showing at once, before the hide animation ends, must leave the button
        // visible and fully opaque after the animations run.
        activity.getReaderParentLayout().setReflowButtonShownAnimated(false);
        activity.getReaderParentLayout().setReflowButtonShownAnimated(true);
        TestDevice.runFor(500);
        assertEquals(View.VISIBLE, reflowButton.getVisibility());
        assertEquals(1f, reflowButton.getAlpha(), 0);
    }

    @Test
    public void previousPageOfARightToLeftIssueGoesBackToThePageLeft() {
        ReaderActivity activity = openOwnedIssueRightToLeft();
        ReaderViewController controller = controller(activity);
        // From its cover, the last view, to page 3 (view 1), then page 4 (view 0), and back.
        controller.goToPage(1);
        TestDevice.runFor(300);
        controller.goToPage(0);
        TestDevice.runFor(300);
        activity.findViewById(R.id.previous_image_view).performClick();
        TestDevice.runFor(300);
        assertEquals(1, controller.getCurrentPageIndex());
    }

    @Test
    public void readerAdRecreatedCountsDownOnceAndIgnoresALinkNoAppOpens() {
        ReaderActivity activity = openOwnedIssue();
        controller(activity).goToPage(1);
        // Idling lets the ad fragment of index 1 appear before the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        reader.recreate();
        // Its skip of 2 s goes on at the same pace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ReaderInterstitialFragment ad = (ReaderInterstitialFragment) reader.get().getSupportFragmentManager().findFragmentByTag("ReaderInterstitialFragment");
        ViewGroup adView = (ViewGroup) ad.requireView();
        assertEquals("1", ((TextView) adView.getChildAt(2)).getText().toString());
        // Child 1 stays hidden while the countdown runs.
        assertEquals(View.GONE, adView.getChildAt(1).getVisibility());
        // With checkActivities on, Robolectric throws when a started intent resolves to no
        // activity. Clicking the ad's view must therefore survive a link no app opens, and the ad
        // still closes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        adView.getChildAt(0).performClick();
        TestDevice.runFor(300);
        assertNull(reader.get().getSupportFragmentManager().findFragmentByTag("ReaderInterstitialFragment"));
        // Closing the reader lets the next reader register its ads again.
        reader.get().finishActivity();
    }

    @Test
    public void reflowOnALandscapeTabletKeepsItsViewsInsideTheirBars() throws Exception {
        ReaderActivity activity = openOwnedIssue();
        activity.findViewById(R.id.open_reflow_image_view).performClick();
        // The qualifiers change after the click but before ReflowActivity is built, so only the
        // reflow is created as a landscape tablet.
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        ReflowActivity reflow = Robolectric.buildActivity(ReflowActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // System bars of 40 px at the top and 30 px at the bottom, dispatched by hand as a device
        // would send them.
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 30)).build();
        ViewCompat.dispatchApplyWindowInsets(reflow.findViewById(R.id.reflow_view), bars);
        TestDevice.runFor(300);
        // The pager beside the docked list, the buttons in the bar below the status bar.
        View pager = reflow.findViewById(R.id.view_pager);
        // On this tablet the list is docked beside the pager, so the pager starts at the list's
        // right edge.
        assertEquals(reflow.findViewById(R.id.list_container).getRight(), pager.getLeft());
        // The pager is laid out at its full measured height, not cut short by the bars.
        assertEquals(pager.getMeasuredHeight(), pager.getHeight());
        assertTrue(reflow.findViewById(R.id.close_reflow_image_view).getTop() > 40);

        // The gallery, set 60 px down in its window, keeps its pager inside it.
        ((ViewPager2) pager).setCurrentItem(2, false);
        TestDevice.runFor(300);
        String html = new String(Files.readAllBytes(new File(issue.getLocalStoragePath(), "reflow/article3.html").toPath()), StandardCharsets.UTF_8);
        WebView article = (WebView) ((RecyclerView) ((ViewPager2) pager).getChildAt(0)).getLayoutManager().findViewByPosition(2);
        shadowOf(article).getWebViewClient().shouldOverrideUrlLoading(article, html.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1"));
        TestDevice.runFor(500);
        View gallery = ((DialogFragment) reflow.getSupportFragmentManager().findFragmentByTag(GenericConst.REFLOW_GALLERY_FRAGMENT_TAG)).requireView();
        ((ViewGroup.MarginLayoutParams) gallery.getLayoutParams()).topMargin = 60;
        ViewCompat.dispatchApplyWindowInsets(gallery, bars);
        TestDevice.runFor(300);
        View images = gallery.findViewById(R.id.gallery_page_viewer);
        // The pager ends 30 px above the gallery's bottom, which is the bottom bar's inset.
        assertEquals(gallery.getHeight() - 30, images.getBottom());
        assertEquals(images.getMeasuredHeight(), images.getHeight());
    }

    // Viewer: spreads read right to left, the thumbnail cache, a sound enrichment shown again.

    /** Issue 105 (4 pages of 300 x 400 points) read right to left two pages a view: spread 0, the last view, is page 1 alone in the left half; spread 2 is page 4 alone in the right half. */
    @Test
    public void spreadsReadRightToLeftKeepLinksHitsAndThumbnailsOnTheirPages() {
        // +land adds landscape to the current qualifiers, which makes the reader show two pages a
        // view.
        RuntimeEnvironment.setQualifiers("+land");
        ReaderActivity activity = openOwnedIssueRightToLeft();
        PDFCore core = ReaderDataHolder.getReaderDataHolder().getPDFCore();
        assertEquals(2, core.getDisplayedPagesCount());

        // Page 1's link to page 3 is tapped where page 1 is drawn (tapPage's points, halved on a spread).
        docView(activity).setDisplayedViewIndex(2);
        TestDevice.runFor(800);
        // On a spread the page rect spans 600 points, so tapPage's scale is doubled; halving the
        // points makes up for it. For example, 150 / 2 = 75 points becomes 75 x 2 = 150 points on
        // page 1.
        tapPage(activity, 150 / 2f, 350 / 2f);
        // Following page 1's link to page 3 leads to view index 1.
        assertEquals(1, docView(activity).getDisplayedViewIndex());

        // "refuges" of page 4 is found in the right half.
        RectF[] hits = core.searchTextInPage(2, "refuges");
        assertTrue(hits.length > 0);
        for (RectF hit : hits) {
            assertTrue(hit.left >= 300);
        }
        // A page's thumbnail is that page, with its text.
        Bitmap thumbnail = core.thumbOfPageAtPosition(3, 300);
        int[] pixels = new int[thumbnail.getWidth() * thumbnail.getHeight()];
        thumbnail.getPixels(pixels, 0, thumbnail.getWidth(), 0, 0, thumbnail.getWidth(), thumbnail.getHeight());
        assertTrue(Arrays.stream(pixels).filter(pixel -> Color.alpha(pixel) == 255 && Color.red(pixel) < 80).count() > 50);
    }

    /** Replaces the issue's PDF by a document of one's own: one page of 300 x 400 points, a title and a web link over a dark band. */
    private void writeOnePageDocument() throws Exception {
        try (PDDocument document = new PDDocument()) {
            // PDF coordinates start at the bottom left, so the band from y 100 to 140 lies at 260
            // to 300 from the top. tapPage's y of 280 therefore falls inside it.
            PDPage page = new PDPage(new PDRectangle(300, 400));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 20);
                content.newLineAtOffset(40, 340);
                content.showText("Affiche du festival");
                content.endText();
                content.setNonStrokingColor(0.2f, 0.2f, 0.2f);
                content.addRect(0, 100, 300, 40);
                content.fill();
            }
            PDActionURI festival = new PDActionURI();
            festival.setURI("http://www.grimper.example/festival");
            PDAnnotationLink link = new PDAnnotationLink();
            // The link covers exactly the band's rectangle, so a tap inside the band follows it.
            link.setRectangle(new PDRectangle(0, 100, 300, 40));
            link.setAction(festival);
            page.getAnnotations().add(link);
            // Saved under the issue's pdfName in its storage folder, so it replaces the installed
            // PDF before the reader opens.
            document.save(new File(issue.getLocalStoragePath(), issue.pdfName));
        }
    }

    /** A one-page document read right to left two pages a view: its page is drawn in the right half, with its link and hits. */
    @Test
    public void onePageDocumentReadRightToLeftKeepsItsLinkAndHitsInTheRightHalf() throws Exception {
        writeOnePageDocument();
        RuntimeEnvironment.setQualifiers("+land");
        ReaderActivity activity = openOwnedIssueRightToLeft();
        PDFCore core = ReaderDataHolder.getReaderDataHolder().getPDFCore();
        assertEquals(2, core.getDisplayedPagesCount());

        // The blank left half opens nothing; the band where the page is drawn opens the browser.
        shadowOf(activity).clearNextStartedActivities();
        // 75 points into a 600-point spread is the blank left half, where no page is drawn.
        tapPage(activity, 150 / 2f, 280 / 2f);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // (300 + 150) / 2 doubles back to 450 points, which is x 150 on the page drawn in the
        // right half, at the band's height.
        tapPage(activity, (300 + 150) / 2f, 280 / 2f);
        assertEquals("http://www.grimper.example/festival", shadowOf(activity).getNextStartedActivity().getDataString());
        RectF[] hits = core.searchTextInPage(0, "festival");
        assertTrue(hits.length > 0);
        for (RectF hit : hits) {
            // Every hit must lie in the right half, at 300 points or more in spread space.
            assertTrue(hit.left >= 300);
        }
    }

    /** The search bar's first search looks at the one view of a one-page document and highlights the word. */
    @Test
    public void searchOfAOnePageDocumentFindsItsWord() throws Exception {
        writeOnePageDocument();
        ReaderActivity activity = openOwnedIssue();
        searchFromMenu(activity, "festival");
        // The yellow sample count is taken on the only view the document has.
        assertTrue(countPixels(docView(activity).getSelectedView().getPageView(), pixel -> Color.red(pixel) > 200 && Color.blue(pixel) < 200) > 0);
    }

    @Test
    public void cachedThumbnailsPreviewMasksAndLateRequestsAreDropped() throws Exception {
        ReaderActivity activity = openOwnedIssue();
        TestDevice.runFor(1500);
        ReaderDataHolder holder = ReaderDataHolder.getReaderDataHolder();
        // Page 3's mask of the page's own zone shows that zone of the cached thumbnail, then of the page.
        List<Bitmap> shown = new ArrayList<>();
        // Records every bitmap BitmapExtractor sets, so the order and the number of updates can be
        // checked.
        ImageView zoneView = new ImageView(activity) {
            @Override
            public void setImageBitmap(Bitmap bitmap) {
                shown.add(bitmap);
                super.setImageBitmap(bitmap);
            }
        };
        // Runnable::run makes the extraction run on this thread, so the idle below is enough for
        // its updates to land.
        new BitmapExtractor(zoneView, holder.getDocumentPageAtIndex(2).enrichments.get(1).placementZone, 2).executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Two bitmaps: first the zone cut from the cached thumbnail, then the same zone from the
        // rendered page.
        assertEquals(2, shown.size());

        // A thumbnail asked for while the closed reader's last extraction ends is dropped.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch finishing = new CountDownLatch(1);
        // The callback runs on another thread: it marks itself started, then blocks until
        // finishing opens, ignoring interruptions so that it outlasts the reader's close.
        holder.extractThumbnailForPage(0, 50, thumbnail -> {
            running.countDown();
            while (finishing.getCount() > 0) {
                try {
                    finishing.await();
                } catch (InterruptedException closing) {
                    // The close interrupts the extraction, which ends its page.
                }
            }
        });
        // Waits until the extraction is inside its callback before the reader closes.
        assertTrue(running.await(10, TimeUnit.SECONDS));
        activity.onBackPressed();
        // A thumbnail is asked for while the first one is still running and the reader is closed;
        // releasing the latch then lets it end. The test passes if nothing throws.
        holder.extractThumbnailForPage(1, 50, thumbnail -> { });
        finishing.countDown();
    }

    @Test
    public void soundShownAgainReleasesItsFormerPlayer() {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the sound creates, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ReaderActivity activity = openOwnedIssue();
        AudioView sound = (AudioView) docView(activity).getSelectedView().getLeftEnrichmentLayout().getChildAt(2);
        sound.deactivate();
        // The list is cleared after the first hide, so players.get(0) is the player made by the
        // next activate.
        players.clear();
        sound.activate();
        sound.deactivate();
        sound.activate();
        // Showing the sound again must end the player it made before; END is the state Android's
        // MediaPlayer reaches after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}
