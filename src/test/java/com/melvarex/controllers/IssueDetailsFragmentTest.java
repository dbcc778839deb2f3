/*
 * Tests the issue details screen, opened from MainActivity through an OPEN_ISSUE_VIEW action,
 * against the local publisher server. setUp starts the server, prepares the device, builds
 * MainActivity and drains its start-up intents, so openDetails can take the next started intent as
 * the details one. The tests walk the rows and header buttons of an issue not paid for and follow
 * the main button through ownership, download, cancel and reading. They also download and then
 * open an owned issue's supplement, including from its notification. Every activity is kept and
 * destroyed newest first, before the server stops.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;
import com.tordarex.grimper.DownloadNotificationActionsTest;
import com.tordarex.grimper.GenericMagDataHolder;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Semaphore;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailsFragmentTest {
    private PublisherServer server;
    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> screens = new java.util.ArrayList<>();
    /**
     * Built in setUp and kept first, so it sits at index 0 of screens; the last test depends on
     * that.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        main = keep(Robolectric.buildActivity(MainActivity.class).setup()).get();
        TestDevice.runFor(1500);
        // The empty loop drains intents queued by the start-up, leaving the queue to the tests'
        // own actions.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's own requests
        }
    }

    private <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> keep(org.robolectric.android.controller.ActivityController<T> screen) {
        screens.add(screen);
        return screen;
    }

    @After
    public void tearDown() {
        java.util.Collections.reverse(screens);
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            screen.pause().stop().destroy(); // no subscriber left for the next test
        }
        server.stop();
    }

    /**
     * Performs the action, builds the details activity from the intent MainActivity queued, and
     * gives it 1500 ms to load before returning it.
     */
    private IssueDetailsActivity openDetails(String contentId) {
        UIAction open = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        open.addParameter("contentId", contentId);
        UIActionManager.performUIAction(main, open);
        IssueDetailsActivity details = keep(Robolectric.buildActivity(IssueDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup()).get();
        TestDevice.runFor(1500);
        return details;
    }

    /**
     * Reads a TextView's text as a String so it can be compared with assertEquals.
     */
    private static String text(IssueDetailsActivity details, int id) {
        return String.valueOf(details.<TextView>findViewById(id).getText());
    }

    /** An issue not paid: header, supplement and other editions rows, preview, audio, more menu and share, subscribe, sign in. */
    @Test
    public void detailsOfAnIssueNotPaidOfferItsRowsAndButtons() {
        IssueDetailsActivity details = openDetails("102");
        assertEquals("Le Grimpeur n° 102", text(details, R.id.header_title_text_view));
        assertEquals("Indisponible", text(details, R.id.header_main_action_button)); // the store answers no price
        RecyclerView rows = details.findViewById(R.id.recycler_view);
        assertEquals(5, rows.getAdapter().getItemCount()); // header, "Supplément", 202, "Autres éditions", 101

        // The preview opens as a fragment tagged extracts_fragment whose pager holds one page per
        // extract, two here.
        details.findViewById(R.id.header_preview_button).performClick();
        TestDevice.runFor(500);
        FragmentManager fragments = details.getSupportFragmentManager();
        ViewPager2 extracts = fragments.findFragmentByTag("extracts_fragment").requireView().findViewById(R.id.view_pager);
        assertEquals(2, extracts.getAdapter().getItemCount());

        details.findViewById(R.id.header_audio_button).performClick();
        // The audio button starts an activity for the same content id.
        assertEquals("102", shadowOf(details).getNextStartedActivity().getStringExtra("contentId"));

        details.findViewById(R.id.header_more_button).performClick();
        AlertDialog more = (AlertDialog) ShadowDialog.getLatestDialog();
        // The more menu's second entry is share; clicking it starts a chooser that wraps the share
        // intent.
        assertEquals("Partager", more.getListView().getAdapter().getItem(1));
        shadowOf(more.getListView()).performItemClick(1);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Le Grimpeur n° 102"));
        // The attached file is shared through the app's content provider authority, not as a file
        // path.
        assertEquals("com.tordarex.grimper.provider", share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());

        // Both buttons are clicked before time passes; each shows its own fragment under its own
        // tag.
        details.findViewById(R.id.header_subscribe_button).performClick();
        details.findViewById(R.id.header_sign_in_button).performClick();
        TestDevice.runFor(500);
        assertNotNull(fragments.findFragmentByTag("store_subscription_available_fragment"));
        assertNotNull(fragments.findFragmentByTag("editor_subscription_fragment"));

        // Scrolling to the last row binds rows 0 to 4, so the holders at positions 2 and 4 exist;
        // row 2 is supplement 202 and row 4 is edition 101.
        rows.scrollToPosition(4);
        TestDevice.runFor(100);
        // An issue not owned cannot open its supplement; the dialog tells the reader to buy the
        // issue.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        Dialog supplementDialog = ShadowDialog.getLatestDialog();
        assertEquals(details.getString(R.string.buy_issue_to_access_supplement), String.valueOf(((TextView) supplementDialog.findViewById(android.R.id.message)).getText()));
        supplementDialog.dismiss();
        // The other edition row opens the details of issue 101.
        rows.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals("101", shadowOf(details).getNextStartedActivity().getStringExtra("contentId"));
    }

    /** The main button's meaning: buy (no price), download once owned, cancel while downloading, read once stored; the articles button reads in reflow. */
    @Test
    public void mainButtonFollowsOwnershipAndDownloadState() {
        // Holds the issue's PDF on the server until permits are released on the returned
        // semaphore, so the download is still running when Cancel is pressed.
        Semaphore release = DownloadNotificationActionsTest.holdFile(server, "core/issues/103/grimper-103.pdf");
        IssueDetailsActivity details = openDetails("103");
        // Before ownership the store gives no price, so the button reads unavailable.
        assertEquals("Indisponible", text(details, R.id.header_main_action_button));

        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("103");
        SecureDataHandler.getSecureDataHandler().addOwnedItem(issue.contentId, issue.productId);
        // Ownership changes behind the screen; the unlock event makes the open details refresh its
        // button.
        EventBus.getDefault().post(new UnlockContentEvent());
        TestDevice.runFor(500);
        assertEquals("Télécharger", text(details, R.id.header_main_action_button));

        details.findViewById(R.id.header_main_action_button).performClick();
        TestDevice.runFor(500);
        // While downloading, the main button turns into cancel.
        assertEquals(details.getString(R.string.cancel), text(details, R.id.header_main_action_button));
        details.findViewById(R.id.header_main_action_button).performClick();
        // Ten permits free the held file only after the cancel, so the cancelled download could
        // not complete first; the button must return to download.
        release.release(10);
        TestDevice.runFor(1000);
        assertEquals("Télécharger", text(details, R.id.header_main_action_button));

        details.findViewById(R.id.header_main_action_button).performClick();
        // A second download runs unheld; 3000 ms lets it finish, after which the button reads
        // read.
        TestDevice.runFor(3000);
        assertEquals("Lire", text(details, R.id.header_main_action_button));
        details.findViewById(R.id.header_main_action_button).performClick();
        TestDevice.runFor(1000);
        Intent reader = shadowOf(details).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // Reading from the main button opens the reader in standard mode.
        assertEquals("STANDARD", reader.getStringExtra("PLAY_MODE"));

        details.findViewById(R.id.header_article_button).performClick();
        TestDevice.runFor(1000);
        // The articles button opens the reader with reflow forced open.
        assertTrue(shadowOf(details).getNextStartedActivity().getBooleanExtra("REFLOW_FORCED_OPEN", false));
    }

    /** The supplement of an owned issue downloads from its row, then opens in full, not in the timed preview, as from its notification's Read. */
    @Test
    public void supplementOfAnOwnedIssueDownloadsFromItsRowThenOpensInFull() {
        // The issue is owned before its details open, so the supplement row downloads instead of
        // asking the reader to buy.
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("102");
        SecureDataHandler.getSecureDataHandler().addOwnedItem(issue.contentId, issue.productId);
        IssueDetailsActivity details = openDetails("102");
        RecyclerView rows = details.findViewById(R.id.recycler_view);
        rows.scrollToPosition(4);
        TestDevice.runFor(100);
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        // 3000 ms lets the supplement download finish; the issue's first supplement is then on
        // storage.
        TestDevice.runFor(3000);
        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue.getSupplementsList().get(0)));

        // A second click on the same row opens the stored supplement in the reader in standard
        // mode, not in a preview.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestDevice.runFor(1000);
        Intent reader = shadowOf(details).getNextStartedActivity();
        assertNotNull(reader);
        assertEquals("STANDARD", reader.getStringExtra("PLAY_MODE"));

        android.app.NotificationManager notifications = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // screens.get(0) is MainActivity; handing it the first notification's saved content intent
        // acts like tapping that notification.
        screens.get(0).newIntent(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        TestDevice.runFor(1000);
        // The reader started from MainActivity names the supplement's file, 202.pdf.
        assertEquals("202.pdf", shadowOf(main).getNextStartedActivity().getStringExtra("DOCUMENT_NAME"));
    }
}
