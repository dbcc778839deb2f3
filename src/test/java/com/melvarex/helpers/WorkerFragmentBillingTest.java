package com.melvarex.helpers;

import static com.melvarex.controllers.AccountScreens.latestDialog;
import static com.melvarex.controllers.AccountScreens.press;
import static com.melvarex.controllers.AccountScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.PaidStore;
import com.melvarex.billing.BillingManager;
import com.melvarex.controllers.IssueDetailsActivity;
import com.tordarex.grimper.GenericMagDataHolder;
import com.melvarex.controllers.AccountTestBase;
import com.tordarex.grimper.R;
import com.tordarex.grimper.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class WorkerFragmentBillingTest extends AccountTestBase {
    private View openIssue(String contentId) {
        Intent intent = new Intent(main, IssueDetailsActivity.class).putExtra("contentId", contentId);
        View root = Robolectric.buildActivity(IssueDetailsActivity.class, intent).setup().get().getWindow().getDecorView();
        TestDevice.runFor(1000);
        return root;
    }

    /** Google Play cannot be reached here (code 3): no price, the purchase is told impossible, the issue stays locked. */
    @Test
    public void unavailableStoreIsToldAndTheIssueStaysLocked() {
        View issuePage = openIssue("101");
        press(issuePage, main.getString(R.string.unavailable));
        press(latestDialog(), main.getString(R.string.skip)); // the account gate, optional here

        assertTrue(texts(issuePage).contains(main.getString(R.string.store_unavailable)));
        assertTrue(server.received("verifyPurchase").isEmpty());
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(GenericMagDataHolder.getSharedInstance().getIssueByContentId("101")));
    }

    /** With a store made paid by this test, the bought issue goes to the receipt check, which refuses: nothing unlocked nor acknowledged. */
    @Test
    public void receiptRefusedByTheServerUnlocksNothing() throws Exception {
        PaidStore store = payingStore("grimper_issue_101");
        View issuePage = openIssue("101");
        press(issuePage, main.getString(R.string.purchase, "4,99 €"));
        press(latestDialog(), main.getString(R.string.skip));
        String refused = main.getString(R.string.error_contact_support);
        for (int i = 0; i < 20 && !texts(issuePage).contains(refused); i++) {
            TestDevice.runFor(100); // the refusal is a snack bar that leaves after 2.75 s: read it while shown
        }

        Map<String, String> receipt = server.received("verifyPurchase").get(0);
        assertEquals("1", receipt.get("productType"));
        assertEquals("101", receipt.get("contentId"));
        assertEquals("jeton-achat", receipt.get("purchaseToken"));
        assertTrue(texts(issuePage).contains(refused));
        assertTrue(store.acknowledgedTokens.isEmpty());
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(GenericMagDataHolder.getSharedInstance().getIssueByContentId("101")));
    }

    /** Test code only: the worker's BillingManager is given a store that sells productId. */
    public static PaidStore payingStore(String productId) throws Exception {
        Field managerField = WorkerFragment.class.getDeclaredField("billingManager");
        managerField.setAccessible(true);
        BillingManager manager = (BillingManager) managerField.get(WorkerFragment.getWorkerFragment());
        PaidStore store = new PaidStore(manager, productId);
        Field clientField = BillingManager.class.getDeclaredField("billingClient");
        clientField.setAccessible(true);
        clientField.set(manager, store);
        return store;
    }
}
