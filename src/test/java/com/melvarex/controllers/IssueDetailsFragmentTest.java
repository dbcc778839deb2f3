package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import localserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailsFragmentTest {
    private PublisherServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        TestDevice.prepare();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.runFor(1500);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's own requests
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private IssueDetailsActivity openDetails(String contentId) {
        UIAction open = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        open.addParameter("contentId", contentId);
        UIActionManager.performUIAction(main, open);
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestDevice.runFor(1500);
        return details;
    }

    @Test
    public void probe() throws Exception {
        IssueDetailsActivity details = openDetails("101");
        System.out.println(TestDevice.describeScreen(details));
        System.out.println("MAIN=" + details.<TextView>findViewById(R.id.header_main_action_button).getText());
        details.findViewById(R.id.header_preview_button).performClick();
        TestDevice.runFor(1000);
        for (Fragment f : details.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        System.out.println(TestDevice.describeScreen(details));
    }
}
