/*
 * Drives the account gate that the app puts in front of a store purchase started from a link. Each
 * test prepares a store that will pay for the article's product through
 * WorkerFragmentBillingTest.payingStore. It then performs the purchase link on the MainActivity
 * from AccountTestBase, and reads and presses the dialogs shown using the AccountScreens helpers.
 * Outcomes are judged by the verifyPurchase requests the local server received and by the tokens
 * the store acknowledged.
 */
package com.melvarex.billing;

import static com.melvarex.controllers.AccountScreens.latestDialog;
import static com.melvarex.controllers.AccountScreens.perform;
import static com.melvarex.controllers.AccountScreens.press;
import static com.melvarex.controllers.AccountScreens.shown;
import static com.melvarex.controllers.AccountScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.billingclient.api.PaidStore;
import com.melvarex.helpers.WorkerFragmentBillingTest;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StorePurchaseNotificationMode;
import com.melvarex.controllers.AccountTestBase;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;


/** The account gate before a store purchase (an article bought from a mozzo:// link). */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest extends AccountTestBase {
    /**
     * The productId in this link is the one each test passes to payingStore; the articleId becomes
     * the contentId of the receipt.
     */
    private static final String BUY_ARTICLE = "mozzo://purchase_article?articleId=a1&productId=grimper_article_a1";
    /** Optional gate: "Se connecter" opens the reader account screen and abandons the purchase. */
    @Test
    public void loginChoiceOpensTheAccountAndAbandonsThePurchase() throws Exception {
        PaidStore store = WorkerFragmentBillingTest.payingStore("grimper_article_a1");
        perform(main, BUY_ARTICLE);
        View gate = latestDialog();
        // The optional gate is recognised by its text; the required gate's text is checked in its
        // own test.
        assertTrue(texts(gate).contains(main.getString(R.string.optional_store_purchase_popup_text)));
        press(gate, main.getString(R.string.login_action));

        assertNotNull(shown(main, "editor_subscription_fragment"));
        // Without a receipt sent or a token acknowledged, the purchase went no further once the
        // login choice was made.
        assertTrue(server.received("verifyPurchase").isEmpty());
        assertTrue(store.acknowledgedTokens.isEmpty());
    }

    /** "Créer un compte": a bad address is asked again; a good one goes with the receipt, which is refused. */
    @Test
    public void createdAccountGoesWithTheReceipt() throws Exception {
        WorkerFragmentBillingTest.payingStore("grimper_article_a1");
        perform(main, BUY_ARTICLE);
        press(latestDialog(), main.getString(R.string.create_account));
        // An invalid address shows a toast and leaves the prompt asking again, so the second
        // enterEmail still finds a prompt through latestDialog.
        enterEmail("pas-une-adresse");
        assertEquals(main.getString(R.string.email_store_purchase_toast_text), ShadowToast.getTextOfLatestToast());
        enterEmail("nouveau@grimper.example");
        // Gives the verification request time to reach the server before its record is read.
        TestDevice.runFor(1000);

        Map<String, String> receipt = server.received("verifyPurchase").get(0);
        assertEquals("nouveau@grimper.example", receipt.get("newLogin"));
        // The contentId comes from articleId in the link, not from the productId.
        assertEquals("a1", receipt.get("contentId"));
    }

    /** Required gate: no skipping, and cancelling asks nothing of the store. */
    @Test
    public void requiredGateCanOnlyBeCancelled() throws Exception {
        // Set on a static field before the link is performed, so the gate is shown in its required
        // form.
        AppParameters.STORE_PURCHASE_NOTIFICATION_MODE = StorePurchaseNotificationMode.REQUIRED;
        PaidStore store = WorkerFragmentBillingTest.payingStore("grimper_article_a1");
        perform(main, BUY_ARTICLE);
        View gate = latestDialog();
        assertTrue(texts(gate).contains(main.getString(R.string.required_store_purchase_popup_text)));
        // The required gate offers no skip button; cancel is its only way out, and it sends
        // nothing.
        assertFalse(texts(gate).contains(main.getString(R.string.skip)));
        press(gate, main.getString(R.string.cancel));
        TestDevice.runFor(500);
        assertTrue(server.received("verifyPurchase").isEmpty());
        assertTrue(store.acknowledgedTokens.isEmpty());
    }

    /**
     * Types into the first EditText of the latest dialog, then presses its create button.
     */
    private void enterEmail(String email) {
        View prompt = latestDialog();
        editText(prompt).setText(email);
        press(prompt, main.getString(R.string.create));
    }

    /**
     * Depth-first search, children in order, for the first EditText under the view. Returns null
     * when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The loop condition checks for ViewGroup on every pass, so a leaf view ends the loop at
        // once without a bad cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
