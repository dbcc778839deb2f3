/*
 * Checks the rating prompt that reading an issue can raise. Preferences seed a read count and the
 * time of the last read. An owned issue is then downloaded and read from its details screen, and
 * the prompt and its answer are observed through the latest dialog and the server's monitoring
 * requests. Dialogs are compared by identity, so a dialog shown during the download is never taken
 * for the prompt.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class UserFeedbackManagerTest {
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Two reads counted two days ago; app data asks after 3 reads a day apart: the third read asks once, the answer is monitored. */
    @Test
    public void theThirdReadAsksOnceAndTheAnswerGoesToMonitoring() {
        Context context = RuntimeEnvironment.getApplication();
        // A count of 2 with the last read two days back (2 × 86,400,000 ms) is more than a day
        // apart, so the next read is the third and must ask. commit stores this synchronously,
        // before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(GenericConst.ISSUE_READ_COUNT_PREF_NAME, 2)
                .putLong(GenericConst.LAST_ISSUE_READ_TIMESTAMP_PREF_NAME, System.currentTimeMillis() - 2 * 86400000L)
                .commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(1500);
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("101");
        // Owning issue 101 lets the first main-button click download it. The long wait lets the
        // download install, so the following click reads the issue.
        SecureDataHandler.getSecureDataHandler().addOwnedItem(issue.contentId, issue.productId);
        UIAction openIssue = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        openIssue.addParameter("contentId", "101");
        UIActionManager.performUIAction(main, openIssue);
        Intent detailsIntent = shadowOf(main).getNextStartedActivity();
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, detailsIntent).setup().get();
        TestDevice.runFor(500);
        details.findViewById(R.id.header_main_action_button).performClick();
        TestDevice.runFor(3000);
        // The dialog is recorded after the download, so anything that download opened is not
        // mistaken for the prompt.
        Dialog before = ShadowDialog.getLatestDialog();

        details.findViewById(R.id.header_main_action_button).performClick();
        TestDevice.runFor(300);
        // The third read must open a new AlertDialog, and its positive button gives the yes
        // answer.
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, popup);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.runFor(500);
        // The first monitoring report must carry the user-feedback context and the yes answer.
        Map<String, String> report = server.received("monitoring").get(0);
        assertEquals("Avis utilisateur", report.get("context"));
        assertEquals("Avis : Oui", report.get("message"));

        // A further read must not raise another prompt, so the latest dialog stays the same one.
        details.findViewById(R.id.header_main_action_button).performClick();
        TestDevice.runFor(300);
        assertSame(popup, ShadowDialog.getLatestDialog());
    }
}
