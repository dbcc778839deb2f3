package com.melvarex.controllers;

import static com.melvarex.controllers.AccountScreens.perform;
import static com.melvarex.controllers.AccountScreens.shown;
import static com.melvarex.controllers.AccountScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import com.melvarex.model.AppParameters;
import com.tordarex.grimper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest extends AccountTestBase {

    /** About shows the publisher's text under the plus item's title. */
    @Test
    public void aboutShowsThePublisherText() {
        // The fullscreen_fragment parameter is percent-encoded UTF-8 and gives the title checked
        // below.
        perform(main, "mozzo://open_credits_view?fullscreen_fragment=%C3%80%20propos");
        String shown = texts(shown(main, "about_fragment"));
        assertTrue(shown, shown.contains("À propos") && shown.contains(AppParameters.ABOUT_VIEW_DESCRIPTION));
    }

    /** Without a description, on a short screen, the learn-more button still ends within the view. */
    @Test
    public void learnMoreEndsWithinTheViewWithoutADescription() {
        // The layout is inflated without a parent and measured directly, so no description is
        // filled in.
        View about = LayoutInflater.from(main).inflate(R.layout.about_layout, null).findViewById(R.id.about_view);
        // A height of 10 forces a screen too short for the content; even then the button's bottom
        // must equal the measured height.
        about.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY));
        about.layout(0, 0, about.getMeasuredWidth(), about.getMeasuredHeight());
        assertEquals(about.getMeasuredHeight(), about.findViewById(R.id.learn_more_button).getBottom());
    }

    /** Support and editorial mails go to their addresses; reset data reloads every issue from the server. */
    @Test
    public void mailsAndResetData() {
        perform(main, "mozzo://contact_support");
        assertEquals(AppParameters.SUPPORT_SERVICE_EMAIL, mailTo());
        perform(main, "mozzo://send_mail?to=redaction%40grimper.example");
        assertEquals("redaction@grimper.example", mailTo());

        // Counts the fetches made so far, so the reset's own request is found at index calls.
        int calls = server.received("fetchApplicationData").size();
        perform(main, "mozzo://reset_data");
        assertEquals(calls + 1, server.received("fetchApplicationData").size());
        // The reset asks with contentTs 0, so every issue is sent again rather than only those
        // changed since a stored time.
        assertEquals("0", server.received("fetchApplicationData").get(calls).get("contentTs"));
    }

    /**
     * The started activity is a chooser. The mail intent sits inside its EXTRA_INTENT, and only
     * the first recipient is compared.
     */
    private String mailTo() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
    }
}
